/*
 * Prints a plain status report and can then fire test listener events. onCommand always sends the
 * rate limiter's global count and the loaded chunks per world, plus the listener count when
 * EldaToAPI has a ListenerManager. An optional first argument then picks one of two test hooks,
 * each of which calls the ListenerManager once for every loaded world.
 */
package com.eldato.commands;

import com.eldato.EldaToCore;
import com.eldato.api.ListenerManager;
import com.eldato.api.EldaToAPI;
import com.eldato.ratelimit.RateLimiter;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class StatusCommand implements CommandExecutor {

    private final EldaToCore plugin;
    private final RateLimiter rateLimiter;

    public StatusCommand(EldaToCore plugin, RateLimiter rateLimiter) {
        this.plugin = plugin;
        this.rateLimiter = rateLimiter;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // May be null, so every use below checks it first; the listener line is left out when it
        // is null.
        ListenerManager lm = EldaToAPI.getListenerManager();

        sender.sendMessage("§e--- EldaTo Status ---");
        sender.sendMessage("§eGlobal tasks in RateLimiter: §f" + rateLimiter.getGlobalCount());
        if (lm != null) {
            sender.sendMessage("§eRegistered listeners: §f" + lm.getListenerCount());
        }
        sender.sendMessage("§eWorlds loaded: §f" + Bukkit.getWorlds().size());

        for (World w : Bukkit.getWorlds()) {
            sender.sendMessage(" §7- " + w.getName() +
                    ": Chunks loaded: " + w.getLoadedChunks().length);
        }

        // Optional test hooks
        if (args.length > 0) {
            // The status block is always sent first, so an unknown test name still prints the full
            // status before the error line. toLowerCase() here uses the default locale, unlike
            // EldaToCommand.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "testchunk" -> runTestChunk(sender, lm);
                case "teststructure" -> runTestStructure(sender, lm);
                default -> sender.sendMessage("§cUnknown test command. Use testchunk or teststructure.");
            }
        }

        // Always returns true, so Bukkit never shows the usage text, even after an unknown test
        // name.
        return true;
    }

    private void runTestChunk(CommandSender sender, ListenerManager lm) {
        if (lm == null) {
            sender.sendMessage("§cNo ListenerManager initialized.");
            return;
        }
        for (World w : Bukkit.getWorlds()) {
            // Sends one chunk-complete notification per world with the fixed arguments 0, 0, 1, so
            // listeners receive test events rather than the result of real chunk work.
            lm.notifyChunkComplete(w, 0, 0, 1);
        }
        sender.sendMessage("§aTest chunk completion triggered for all worlds.");
    }

    private void runTestStructure(CommandSender sender, ListenerManager lm) {
        if (lm == null) {
            sender.sendMessage("§cNo ListenerManager initialized.");
            return;
        }
        for (World w : Bukkit.getWorlds()) {
            // Sends one structure-complete notification per loaded world; with no worlds loaded
            // nothing is sent, but the success line still appears.
            lm.notifyStructureComplete(w);
        }
        sender.sendMessage("§aTest structure completion triggered for all worlds.");
    }
}
