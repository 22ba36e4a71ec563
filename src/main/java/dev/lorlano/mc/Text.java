/*
 * Turns templates written with '&' legacy color codes into Adventure components, replaces {key}
 * placeholders with values, and flattens components to plain text.
 */
package dev.lorlano.mc;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class Text {

    private Text() {}

    // pairs are key/value in turn; each "{key}" in the template is replaced by its value
    static Component format(String template, Object... pairs) {
        Component out = LegacyComponentSerializer.legacyAmpersand().deserialize(template == null ? "" : template);
        // An odd trailing element has no value and is ignored. For example, ("count", 3) replaces
        // "{count}" with the text "3".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = "{" + pairs[i] + "}";
            Object v = pairs[i + 1];
            // Components keep their own styling. Other values go through String.valueOf, so null
            // shows as "null" and '&' codes in values stay literal.
            Component value = v instanceof Component comp ? comp : Component.text(String.valueOf(v));
            out = out.replaceText(TextReplacementConfig.builder().matchLiteral(key).replacement(value).build());
        }
        return out;
    }

    static String plain(Component c) {
        // A null component yields an empty string.
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }
}
