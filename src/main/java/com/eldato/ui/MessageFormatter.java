/*
 * Builds coloured chat lines for command output, picking each icon and colour from the plugin's
 * config with built-in fallbacks. Every public method assembles text from getIcon and getColor
 * lookups, and every lookup reads the config again on each call. getIcon gives console senders
 * ASCII tags unless ui.icons.console-unicode is on, while players get glyphs. A status key outside
 * the seven known ones still gets an icon, but its colour is looked up under "info". Only
 * sendHeader sends anything itself; the other methods return strings for the caller to send.
 */
package com.eldato.ui;

import com.eldato.EldaToCore;
import com.eldato.governor.GovernorLevel;
import com.eldato.governor.ThrottleSettings;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageFormatter {
    /**
     * Supplies the configuration read on every formatting call; nothing is cached here.
     */
    private final EldaToCore plugin;

    public MessageFormatter(EldaToCore plugin) {
        this.plugin = plugin;
    }

    private boolean isPlayer(CommandSender sender) {
        return sender instanceof Player;
    }

    private String getBranding() {
        return plugin.getConfig().getString("ui.branding.text", "\u256cEmberHollow");
    }

    /**
     * Returns an empty string when icons are disabled. Otherwise the key is lowercased to build
     * the config path. For example, a console sender with "WARN" reads ui.console-icons.warn and
     * falls back to "[WARN]", while a player reads ui.player-icons.warn and falls back to a glyph.
     */
    private String getIcon(CommandSender sender, String key) {
        if (!plugin.getConfig().getBoolean("ui.icons.enabled", true)) {
            return "";
        }
        boolean consoleUnicode = plugin.getConfig().getBoolean("ui.icons.console-unicode", false);
        if (!isPlayer(sender) && !consoleUnicode) {
            return plugin.getConfig().getString("ui.console-icons." + normalizeKey(key), asciiTag(key));
        }
        return plugin.getConfig().getString("ui.player-icons." + normalizeKey(key), iconFor(key));
    }

    /**
     * Reads ui.colors.<key> as given, without lowercasing, defaulting to colorCode, and turns '&'
     * codes into real colour codes. Callers therefore pass lowercase keys.
     */
    private String getColor(CommandSender sender, String key) {
        return ChatColor.translateAlternateColorCodes('&',
            plugin.getConfig().getString("ui.colors." + key, colorCode(key)));
    }

    private static String normalizeKey(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Any unknown status becomes "info". colorCode has no "info" case, so such lines get its
     * default "&b" unless ui.colors.info is set.
     */
    private static String normalizeStatus(String key) {
        String k = normalizeKey(key);
        return switch (k) {
            case "ok", "warn", "hot", "turbo", "player", "cool", "pool" -> k;
            default -> "info";
        };
    }

    /**
     * Maps SAFE to "HOT" and DEGRADED to "WARN", and every other level to "OK". The result feeds
     * both the icon lookup and, lowercased by normalizeStatus, the colour lookup.
     */
    private static String modeStatus(GovernorLevel level) {
        return switch (level) {
            case SAFE -> "HOT";
            case DEGRADED -> "WARN";
            default -> "OK";
        };
    }

    private static String iconFor(String key) {
        String status = normalizeKey(key);
        return switch (status) {
            case "ok" -> "\u2713";
            case "warn" -> "\u26A0";
            case "hot" -> "\uD83D\uDD25";
            case "turbo" -> "\u26A1";
            case "player" -> "\u263B";
            case "cool" -> "\u2744";
            case "pool" -> "\uD83E\uDDF5";
            default -> "\u2022";
        };
    }

    /**
     * Console fallback tags. Note that "cool" shows as "[IDLE]", and unknown keys show a bare "-".
     */
    private static String asciiTag(String key) {
        String status = normalizeKey(key);
        return switch (status) {
            case "ok" -> "[OK]";
            case "warn" -> "[WARN]";
            case "hot" -> "[HOT]";
            case "turbo" -> "[TURBO]";
            case "player" -> "[PLAYER]";
            case "cool" -> "[IDLE]";
            case "pool" -> "[POOL]";
            default -> "-";
        };
    }

    /**
     * Default '&' colour codes used when ui.colors has no entry. Keys are lowercased before
     * matching, and unknown keys fall to "&b".
     */
    private static String colorCode(String key) {
            return switch (normalizeKey(key)) {
                case "header" ->
                    "&b";
                case "ok" ->
                    "&a";
                case "brand" ->
                    "&7";
                case "muted" ->
                    "&8";
                case "warn" ->
                    "&e";
                case "player" ->
                    "&f";
                case "cool" ->
                    "&b";
                case "hot" ->
                    "&c";
                case "pool" ->
                    "&7";
                case "turbo" ->
                    "&e";
                case "value" ->
                    "&f";
                default ->
                    "&b";
            };
    }

    /**
     * Removes '&' followed by a hex digit, k to o, or r, ignoring case, so "&aHi&R" becomes "Hi".
     * Codes already translated to the section sign are left alone.
     */
    private static String stripColors(String text) {
        if (text == null) {
            return "";
        }
        // Remove legacy ChatColor codes (&a, &b, etc.)
        return text.replaceAll("(?i)&[0-9A-FK-OR]", "");
    }

    /**
     * Builds the header as header colour, player icon and title. With branding on, it appends a
     * muted dash and the branding text in the brand colour. The optional blank line is a message
     * holding only the muted colour code.
     */
    public void sendHeader(CommandSender sender, String title, boolean branding) {
        String brand = branding ? (" " + formatMuted(sender, "\u2014") + " " + getColor(sender, "brand") + getBranding()) : "";
        sender.sendMessage(getColor(sender, "header") + getIcon(sender, "PLAYER") + " " + title + brand);
        if (plugin.getConfig().getBoolean("ui.layout.blank-line-after-header", true)) {
            sender.sendMessage(formatMuted(sender, ""));
        }
    }

    /**
     * Produces "icon label: value (detail)". For example, state "ok", label "Pool", value "4" and
     * detail "max" give the ok icon, "Pool" in the ok colour, a muted ": ", then "4" and a muted
     * "(max)". The detail part is omitted when it is null or empty.
     */
    public String formatSetting(CommandSender sender, String state, String label, String value, String detail) {
        String icon = getIcon(sender, state);
        String statusKey = normalizeStatus(state);
        String base = icon + " " + getColor(sender, statusKey) + label + getColor(sender, "muted") + ": ";
        String valText = getColor(sender, "value") + value;
        if (detail != null && !detail.isEmpty()) {
            valText += " " + getColor(sender, "muted") + "(" + detail + ")";
        }
        return base + valText;
    }

    /**
     * Produces "icon label - detail", with the label coloured by status and the detail in the
     * value colour.
     */
    public String formatLine(CommandSender sender, String status, String label, String detail) {
        String icon = getIcon(sender, status);
        String statusKey = normalizeStatus(status);
        return icon + " " + getColor(sender, statusKey) + label + " " + getColor(sender, "muted") + "- " + getColor(sender, "value") + detail;
    }

    public String formatOk(CommandSender sender, String text) {
        return getIcon(sender, "OK") + " " + getColor(sender, "ok") + text;
    }

    public String formatWarn(CommandSender sender, String text) {
        return getIcon(sender, "WARN") + " " + getColor(sender, "warn") + text;
    }

    public String formatHot(CommandSender sender, String text) {
        return getIcon(sender, "HOT") + " " + getColor(sender, "hot") + text;
    }

    public String formatMuted(CommandSender sender, String text) {
        return getColor(sender, "muted") + text;
    }

    /**
     * The status colour comes before the icon here, so it tints the icon itself. The value has its
     * '&' codes stripped, so they are removed rather than rendered.
     */
    public String formatPair(CommandSender sender, String key, String value) {
        String statusKey = normalizeStatus(key);
        return getColor(sender, statusKey) + getIcon(sender, key) + " " + getColor(sender, "value") + stripColors(value);
    }

    public String formatChunks(CommandSender sender, String dimension, int chunks) {
        return getColor(sender, "muted") + "  - " + getColor(sender, "value") + dimension + getColor(sender, "muted") + ": "
            + getColor(sender, "value") + "chunks=" + chunks;
    }

    /**
     * Produces an indented line such as "  - name (online) pending=3 last=x". "online" is in the
     * ok colour and "offline" in the muted colour.
     */
    public String formatPlayerStatus(CommandSender sender, String name, boolean online, int queued, String last) {
        String on = online ? getColor(sender, "ok") + "online" : getColor(sender, "muted") + "offline";
        return getColor(sender, "muted") + "  - " + getColor(sender, "value") + name + getColor(sender, "muted") + " (" + on + getColor(sender, "muted") + ") "
            + getColor(sender, "muted") + "pending=" + getColor(sender, "value") + queued + getColor(sender, "muted") + " last="
            + getColor(sender, "value") + last;
    }

    /**
     * Shows the mode through its mapped status. For example, SAFE gives the HOT icon and the hot
     * colour, followed by "| pref=… | override=…" segments in muted and value colours.
     */
    public String formatGovernor(CommandSender sender, ThrottleSettings settings, String pref, String override) {
        String modeStatus = modeStatus(settings.getMode());
        String line = getIcon(sender, modeStatus) + " " + getColor(sender, normalizeStatus(modeStatus)) + settings.getMode().name();
        String p = getColor(sender, "muted") + "pref=" + getColor(sender, "value") + pref;
        String o = getColor(sender, "muted") + "override=" + getColor(sender, "value") + override;
        return line + " " + getColor(sender, "muted") + "| " + p + " " + getColor(sender, "muted") + "| " + o;
    }
}
