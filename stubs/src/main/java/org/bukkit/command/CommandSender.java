// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    /** Delivers the text: it is printed with whom it went to and kept in {@link #getReceivedMessages()}. */
    void sendMessage(String message);

    /**
     * Flattened to plain text here, so colours and styling that Paper would deliver are lost.
     */
    default void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    List<String> getReceivedMessages();
}
