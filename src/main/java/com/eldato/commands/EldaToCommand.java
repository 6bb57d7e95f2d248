/*
 * Handles the /eldato command and its tab completion on a Bukkit server. onCommand lower-cases the
 * first argument and sends it to one private handler per subcommand. The read-only handlers pull
 * live numbers from Governor, TaskManager, MetricsLogger, TurboManager, the rate limiter and
 * Bukkit's world list, and render every line through the shared MessageFormatter. The mode, turbo,
 * dump and reload handlers change state through Governor, TurboManager, DebugDump and the plugin.
 * Beyond the three final references set in the constructor no state is kept between calls, so the
 * handlers can run in any order.
 */
package com.eldato.commands;

import com.eldato.EldaToCore;
import com.eldato.edition.Edition;
import com.eldato.edition.EditionFeature;
import com.eldato.edition.EditionResolver;
import com.eldato.governor.DebugDump;
import com.eldato.governor.Governor;
import com.eldato.governor.GovernorLevel;
import com.eldato.governor.ThrottleSettings;
import com.eldato.metrics.MetricsLogger;
import com.eldato.ratelimit.RateLimiter;
import com.eldato.threading.TaskManager;
import com.eldato.turbo.TurboManager;
import com.eldato.ui.MessageFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Primary command handler for EldaTo.
 * Responsibility:
 * - Parse subcommands and dispatch to UI/status helpers.
 */
public final class EldaToCommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin; it supplies the config and data folder used for dumps, runs the suite reload,
     * and is handed to the formatter.
     */
    private final EldaToCore plugin;
    /**
     * Only read here, for the global count that the status screen shows.
     */
    private final RateLimiter rateLimiter;
    private final MessageFormatter ui; // Output formatting helper (presentation-only).

    public EldaToCommand(EldaToCore plugin, RateLimiter rateLimiter) {
        this.plugin = plugin;
        this.rateLimiter = rateLimiter;
        // One formatter is built per command instance and reused by every handler.
        this.ui = new MessageFormatter(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command shows status; otherwise the first argument is lower-cased
        // with Locale.ROOT so matching does not depend on the server locale, e.g. "STATUS" still
        // matches "status".
        String sub = (args.length == 0) ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "help" -> sendHelp(sender);
            case "status" -> sendStatus(sender);
            case "pools" -> sendPools(sender);
            case "players" -> sendPlayers(sender);
            case "governor" -> sendGovernor(sender);
            case "mode" -> doMode(sender, args);
            case "turbo" -> doTurbo(sender, args);
            case "policy" -> sendPolicy(sender);
            case "dump" -> doDump(sender);
            case "reload" -> doReload(sender);
            // Unmatched names get a plain colored error built with color() rather than through the
            // formatter.
            default -> sender.sendMessage(color("&cUnknown subcommand. Use /eldato help"));
        }
        // Always returns true, so Bukkit never falls back to printing the command's usage text,
        // even for unknown subcommands.
        return true;
    }

    /**
     * The help text is static, so it has to be kept in step by hand with the switch in onCommand
     * and the names offered in onTabComplete.
     */
    private void sendHelp(CommandSender sender) {
        ui.sendHeader(sender, "EldaTo", true);
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato status", "Quick health + queues"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato pools",  "Thread pool sizes"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato governor", "Governor state + mode"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato mode <normal|aggressive|degraded|safe|clear>", "Set preference / overrides"));
        sender.sendMessage(ui.formatLine(sender, "TURBO", "/eldato turbo <world>", "Request per-world TURBO (credit-based, SAFE abort)"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato policy", "Policy (v9 stub; Pro/Enterprise only)"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato dump",   "Write debug dump to plugins/EldaToCore/debug/"));
        sender.sendMessage(ui.formatLine(sender, "INFO", "/eldato reload", "Reload the whole SIS suite (best-effort)"));
    }

    private void sendPolicy(CommandSender sender) {
        // Read before the feature check but used only on the enabled path.
        Edition edition = EditionResolver.getEdition();

        ui.sendHeader(sender, "EldaTo Policy", false);
        // When POLICY_ENGINE is off, the handler stops after the two explanatory lines and never
        // prints the edition.
        if (!EditionResolver.isFeatureEnabled(EditionFeature.POLICY_ENGINE)) {
            sender.sendMessage(ui.formatWarn(sender, "Policy engine is disabled in Community (v9)."));
            sender.sendMessage(ui.formatMuted(sender, "This is intentional: policy enforcement ships in v10."));
            return;
        }

        // v9: policy engine is present but intentionally stubbed (no enforcement in implementation).
        sender.sendMessage(ui.formatSetting(sender, "INFO", "Edition", edition.name(), ""));
        sender.sendMessage(ui.formatWarn(sender, "Policy engine is a v9 stub (log-only / pass-through)."));
        sender.sendMessage(ui.formatMuted(sender, "No work is denied by policy in v9. Use governor + turbo for throughput control."));
    }

    /**
     * Needs a world name as the second argument; any later arguments are ignored.
     */
    private void doTurbo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ui.formatHot(sender, "Usage: /eldato turbo <world>"));
            return;
        }

        String world = args[1];
        // The world name is passed unchanged, in its original case; TurboManager.engage alone
        // decides the outcome, and this method only picks the reply from its boolean result.
        boolean ok = TurboManager.engage(world, sender);
        if (ok) {
            sender.sendMessage(ui.formatOk(sender, "TURBO requested for " + world + "."));
        } else {
            // A false result carries no reason, so the reply can only give a general hint.
            sender.sendMessage(ui.formatWarn(sender, "TURBO denied for " + world + " (check MSPT/credits)."));
        }
    }

    /**
     * The MSPT, active mode, reason and apply numbers all come from one Governor.getState()
     * snapshot, so they are shown consistently with each other.
     */
    private void sendStatus(CommandSender sender) {
        ThrottleSettings settings = Governor.getState();

        ui.sendHeader(sender, "EldaTo Status", false);
        sender.sendMessage(ui.formatSetting(sender, "OK", "MSPT", String.format("%.2f / %.2f", settings.getMspt(), settings.getSlowMspt()), "fast/slow"));

        // Preferred mode and override are read from Governor directly rather than from the
        // snapshot; the active mode shown comes from settings.
        String pref = Governor.getPreferredMode().name().toLowerCase(Locale.ROOT);
        String active = settings.getMode().name().toLowerCase(Locale.ROOT);
        // A null override is shown as "none".
        String override = Governor.getOverride() == null ? "none" : Governor.getOverride().name().toLowerCase(Locale.ROOT);

        sender.sendMessage(ui.formatSetting(sender, "INFO", "Governor", ui.formatGovernor(sender, settings, pref, override), settings.getReason()));

        String turboLabel = TurboManager.activeWorldLabel();
        // The TURBO line appears only when TurboManager returns a non-null label.
        if (turboLabel != null) {
            sender.sendMessage(ui.formatPair(sender, "TURBO", turboLabel));
        }

        sender.sendMessage(ui.formatSetting(sender, "HOT", "Apply", "queue=" + settings.getApplyQueue(),
                        "batch=" + settings.getApplyBatch() + ", budgetMs=" + settings.getApplyBudgetMs()));
        sender.sendMessage(ui.formatSetting(sender, "INFO", "RateLimiter", String.valueOf(rateLimiter.getGlobalCount()), "global"));

        // total adds the CPU and IO pool sizes, plus the efficiency pool size only when that pool
        // exists; e.g. cpu 4, io 2 and an efficiency pool of 2 give total=8, followed by cpu=a/4
        // io=b/2 eff=c/2 with active counts as numerators. Virtual threads appear only as an
        // active count and are not part of total.
        sender.sendMessage(ui.formatSetting(sender, "POOL", "Threads",
                "total=" + (TaskManager.getCpuPoolSize() + TaskManager.getIoPoolSize() + (TaskManager.hasEfficiencyPool() ? TaskManager.getEfficiencyPoolSize() : 0)),
                "cpu=" + TaskManager.getCpuActiveCount() + "/" + TaskManager.getCpuPoolSize()
                        + " io=" + TaskManager.getIoActiveCount() + "/" + TaskManager.getIoPoolSize()
                        + (TaskManager.hasEfficiencyPool()
                        ? (" eff=" + TaskManager.getEfficiencyActiveCount() + "/" + TaskManager.getEfficiencyPoolSize())
                        : "") + " virtActive=" + MetricsLogger.getVirtualActive()));

        // Completed counts come from MetricsLogger, not from the pools themselves.
        sender.sendMessage(ui.formatSetting(sender, "POOL", "Completed",
                "CPU=" + MetricsLogger.getCpuCompleted()
                        + " IO=" + MetricsLogger.getIoCompleted()
                        + " VIRT=" + MetricsLogger.getVirtualCompleted(),
                ""));

        // The world list is read again for the loop below, which prints one chunk line per loaded
        // world after this count.
        sender.sendMessage(ui.formatSetting(sender, "INFO", "Worlds", String.valueOf(Bukkit.getWorlds().size()), "loaded"));
        for (World world : Bukkit.getWorlds()) {
            sender.sendMessage(ui.formatChunks(sender, world.getName(), world.getLoadedChunks().length));
        }
    }

    /**
     * Shows active/size and queue length per pool; the efficiency row still appears, as
     * "disabled", when that pool is absent, so the screen always has four pool rows.
     */
    private void sendPools(CommandSender sender) {
        ui.sendHeader(sender, "EldaTo Pools", false);
        sender.sendMessage(ui.formatSetting(sender, "POOL", "CPU", TaskManager.getCpuActiveCount() + "/" + TaskManager.getCpuPoolSize(), "queued=" + TaskManager.getCpuQueueSize()));
        sender.sendMessage(ui.formatSetting(sender, "POOL", "IO", TaskManager.getIoActiveCount() + "/" + TaskManager.getIoPoolSize(), "queued=" + TaskManager.getIoQueueSize()));
        if (TaskManager.hasEfficiencyPool()) {
            sender.sendMessage(ui.formatSetting(sender, "POOL", "Efficiency", TaskManager.getEfficiencyActiveCount() + "/" + TaskManager.getEfficiencyPoolSize(), "queued=" + TaskManager.getEfficiencyQueueSize()));
        } else {
            sender.sendMessage(ui.formatSetting(sender, "POOL", "Efficiency", "disabled", ""));
        }
        // Virtual threads have no pool size or queue here, so this row shows active and completed
        // counts from MetricsLogger instead.
        sender.sendMessage(ui.formatSetting(sender, "POOL", "Virtual", "active=" + MetricsLogger.getVirtualActive(), "completed=" + MetricsLogger.getVirtualCompleted()));
    }

    private void sendPlayers(CommandSender sender) {
        ui.sendHeader(sender, "EldaTo Players", false);
        // The queue count and pending total cover all player queues, while the list below shows at
        // most ten of them.
        sender.sendMessage(ui.formatSetting(sender, "PLAYER", "Queues", String.valueOf(TaskManager.playerQueueCount()), "pending=" + TaskManager.pendingTasks()));

        // At most ten queue snapshots are requested; which ones and in what order is decided by
        // TaskManager.
        List<TaskManager.QueueSnapshot> snapshots = TaskManager.snapshotPlayerQueues(10);
        if (snapshots.isEmpty()) {
            sender.sendMessage(ui.formatMuted(sender, "(no active player apply queues)"));
            return;
        }

        for (TaskManager.QueueSnapshot snapshot : snapshots) {
            // A negative wait means the time is unknown and is printed as "?"; otherwise
            // milliseconds become seconds with one decimal, e.g. 2500 becomes "2.5s".
            String last = snapshot.getWaitMillis() < 0 ? "?" : String.format("%.1fs", snapshot.getWaitMillis() / 1000.0);
            sender.sendMessage(ui.formatPlayerStatus(sender, snapshot.getName(), snapshot.isOnline(), snapshot.getQueueSize(), last));
        }
    }

    /**
     * Unlike status, this screen lists the thread targets held in settings rather than the live
     * pool sizes, along with the enabled flag, preferred mode and override.
     */
    private void sendGovernor(CommandSender sender) {
        ThrottleSettings settings = Governor.getState();

        ui.sendHeader(sender, "EldaTo Governor", false);
        sender.sendMessage(ui.formatSetting(sender, "INFO", "Enabled", String.valueOf(Governor.isEnabled()), ""));
        String pref = Governor.getPreferredMode().name().toLowerCase(Locale.ROOT);
        String override = Governor.getOverride() == null ? "none" : Governor.getOverride().name().toLowerCase(Locale.ROOT);
        sender.sendMessage(ui.formatSetting(sender, "INFO", "State", settings.getMode().name(), settings.getReason()));
        sender.sendMessage(ui.formatSetting(sender, "INFO", "Preferred", pref, "policy"));
        sender.sendMessage(ui.formatSetting(sender, "INFO", "Override", override, "runtime"));
        sender.sendMessage(ui.formatSetting(sender, "OK", "MSPT", String.format("%.2f / %.2f", settings.getMspt(), settings.getSlowMspt()), "fast/slow"));
        // Eff is listed only when the efficiency pool exists.
        sender.sendMessage(ui.formatSetting(sender, "POOL", "Targets",
                "CPU=" + settings.getCpuThreads() + " IO=" + settings.getIoThreads()
                        + (TaskManager.hasEfficiencyPool() ? (" Eff=" + settings.getEfficiencyThreads()) : ""),
                "threads"));
        // The same three apply values as status, in budget, batch, queue order on one line.
        sender.sendMessage(ui.formatSetting(sender, "HOT", "Apply", "budgetMs=" + settings.getApplyBudgetMs()
                        + " batch=" + settings.getApplyBatch()
                        + " queue=" + settings.getApplyQueue(),
                ""));
    }

    private void doDump(CommandSender sender) {
        // The directory comes from governor.watchdog.dump-subdir, defaulting to "debug/dumps", and
        // is resolved under the plugin data folder.
        String dirName = plugin.getConfig().getString("governor.watchdog.dump-subdir", "debug/dumps");
        File dir = new File(plugin.getDataFolder(), dirName);
        // mkdirs() creates any missing parent folders as well and leaves an existing directory as
        // it is.
        dir.mkdirs();

        // The reply shows only the returned file's name, not its full path.
        File f = DebugDump.writeDebugDump(plugin, dir, "manual");
        sender.sendMessage(ui.formatOk(sender, "Dump written: " + f.getName()));
    }

    private void doReload(CommandSender sender) {
        // The success message is sent as soon as reloadSIS returns; any detail about what failed
        // has to come from reloadSIS itself through the sender it receives.
        plugin.reloadSIS(sender);
        sender.sendMessage(ui.formatOk(sender, "SIS reload complete (best-effort)."));
    }

    /**
     * normal and aggressive first clear any override and then set the preferred mode; degraded and
     * safe set an override tagged "manual" and leave the preferred mode alone; clear removes only
     * the override.
     */
    private void doMode(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ui.formatHot(sender, "Usage: /eldato mode <normal|aggressive|degraded|safe|clear>"));
            return;
        }

        String mode = args[1].toLowerCase(Locale.ROOT);
        switch (mode) {
            case "normal" -> {
                Governor.clearOverride();
                Governor.setPreferredMode(GovernorLevel.NORMAL);
                sender.sendMessage(ui.formatOk(sender, "Preferred mode: NORMAL"));
            }
            case "aggressive" -> {
                Governor.clearOverride();
                Governor.setPreferredMode(GovernorLevel.AGGRESSIVE);
                sender.sendMessage(ui.formatOk(sender, "Preferred mode: AGGRESSIVE"));
            }
            case "degraded" -> {
                Governor.setOverride(GovernorLevel.DEGRADED, "manual");
                sender.sendMessage(ui.formatWarn(sender, "Governor override: DEGRADED"));
            }
            case "safe" -> {
                Governor.setOverride(GovernorLevel.SAFE, "manual");
                sender.sendMessage(ui.formatWarn(sender, "Governor override: SAFE"));
            }
            case "clear" -> {
                Governor.clearOverride();
                sender.sendMessage(ui.formatOk(sender, "Governor override cleared. (Preferred mode unchanged)"));
            }
            default -> sender.sendMessage(ui.formatHot(sender, "Unknown mode. Use normal|aggressive|degraded|safe|clear"));
        }
    }

    /**
     * Turns '&' color codes into Bukkit's section-sign codes, e.g. "&c" becomes red.
     */
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

    /**
     * Returns null instead of throwing when s is null or not a decimal int, e.g. "12" gives 12 and
     * "x" gives null.
     */
    private static Integer tryParseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * Suggestions are returned unfiltered, whatever the player has typed so far.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // First argument: every subcommand name, in a fixed order.
        if (args.length == 1) {
            out.add("status");
            out.add("pools");
            out.add("players");
            out.add("governor");
            out.add("mode");
            out.add("turbo");
            out.add("policy");
            out.add("dump");
            out.add("reload");
            out.add("help");
            return out;
        }
        // Second-argument suggestions exist only for mode and turbo, matched case-insensitively;
        // any other position or subcommand gets an empty list, never null.
        if (args.length == 2 && args[0].equalsIgnoreCase("mode")) {
            out.add("normal");
            out.add("aggressive");
            out.add("degraded");
            out.add("safe");
            out.add("clear");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("turbo")) {
            // Turbo suggests the names of the currently loaded worlds, which are the names
            // TurboManager.engage receives.
            Bukkit.getWorlds().forEach(w -> out.add(w.getName()));
        }
        return out;
    }
}
