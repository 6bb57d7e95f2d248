package com.eldato.governor;

public record ThrottleSettings(GovernorLevel mode, double tps, double maxTps,
                               int loadedCount, int minCount, int maxCount,
                               int offset, int threshold, int step, String label) {

    /**
     * Starts at NORMAL with both TPS values at 20.0, offset 0, threshold 50, step 1; only the
     * three counts vary.
     */
    public static ThrottleSettings create(int loadedCount, int minCount, int maxCount) {
        return new ThrottleSettings(GovernorLevel.NORMAL, 20.0, 20.0, loadedCount, minCount, maxCount, 0, 50, 1, "init");
    }
}
