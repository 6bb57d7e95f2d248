// Stand-in host for a Bukkit/Paper server: the console command sender.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/** The console: op, holds every permission, prints what it is sent and keeps it. */
public final class StandInConsole implements CommandSender {
    private final List<String> messages = new ArrayList<>();

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        System.out.println(plain);
        synchronized (messages) { messages.add(plain); }
    }

    /** Messages sent so far, colour codes stripped, oldest first. */
    public List<String> messages() {
        synchronized (messages) { return new ArrayList<>(messages); }
    }

    public void clearMessages() {
        synchronized (messages) { messages.clear(); }
    }
}
