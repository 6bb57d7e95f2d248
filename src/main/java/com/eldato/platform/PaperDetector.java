package com.eldato.platform;

/**
 * Detects whether Paper's PluginBootstrap class is available on the server.
 */
public final class PaperDetector {
    public static final boolean PAPER_PRESENT;

    static {
        boolean p;
        try {
            // Catching Throwable means a missing class or a linkage error both leave PAPER_PRESENT
            // false.
            Class.forName("io.papermc.paper.plugin.bootstrap.PluginBootstrap");
            p = true;
        } catch (Throwable ignored) {
            p = false;
        }
        PAPER_PRESENT = p;
    }

    private PaperDetector() {}
}
