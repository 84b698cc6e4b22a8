// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The console holds every permission. */
public final class ConsoleCommandSender implements CommandSender {
    private final List<String> receivedMessages = new CopyOnWriteArrayList<>();

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        this.receivedMessages.add(message);
        System.out.println("[console] " + message);
    }

    @Override
    public List<String> getReceivedMessages() {
        return this.receivedMessages;
    }
}
