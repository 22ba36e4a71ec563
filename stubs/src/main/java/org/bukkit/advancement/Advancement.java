// Stand-in for the Paper API's Advancement.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

public final class Advancement {
    private final AdvancementDisplay display;

    public Advancement(AdvancementDisplay display) { this.display = display; }

    public AdvancementDisplay getDisplay() { return display; }
}
