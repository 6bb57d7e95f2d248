// Stand-in host for a Bukkit/Paper server: an online player.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** An op player; messages sent to it are printed as "[to name] message" and kept. */
public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private volatile boolean online = true;

    StandInPlayer(String name, UUID uuid, Location spawn) {
        super(EntityType.PLAYER, uuid, spawn);
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String permission) { return true; }

    void setOnline(boolean online) { this.online = online; }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        System.out.println("[to " + name + "] " + plain);
        synchronized (messages) { messages.add(plain); }
    }

    /** Messages sent to this player, colour codes stripped, oldest first. */
    public List<String> messages() {
        synchronized (messages) { return new ArrayList<>(messages); }
    }

    public void clearMessages() {
        synchronized (messages) { messages.clear(); }
    }
}
