// Stand-in for the Paper API's AdvancementDisplay.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public final class AdvancementDisplay {
    private final Component title;
    private final boolean announce;

    public AdvancementDisplay(Component title, boolean announce) {
        this.title = title;
        this.announce = announce;
    }

    public Component title() { return title; }
    public boolean doesAnnounceToChat() { return announce; }
}
