package com.eldato.governor;

public record ThrottleSettings(GovernorLevel mode, double tps, double maxTps,
                               int loadedCount, int minCount, int maxCount,
                               int offset, int threshold, int step, String label) {

    /**
     * Starts at NORMAL with both TPS values at 20.0, offset 0, threshold 50, step 1; only the
     * three counts vary.
     */
    public GovernorLevel getMode() { return mode; }
    public double getTps() { return tps; }
    public double getMaxTps() { return maxTps; }
    public int getLoadedCount() { return loadedCount; }
    public int getMinCount() { return minCount; }
    public int getMaxCount() { return maxCount; }
    public int getOffset() { return offset; }
    public int getThreshold() { return threshold; }
    public int getStep() { return step; }
    public String getLabel() { return label; }

    /** The governor stores its decision reason as the label. */
    public String getReason() { return label; }

    /** The governor stores the smoothed MSPT in the tps component. */
    public double mspt() { return tps; }

    /** The governor stores the pending apply count in the offset component. */
    public int queueSize() { return offset; }

    public static ThrottleSettings create(int loadedCount, int minCount, int maxCount) {
        return new ThrottleSettings(GovernorLevel.NORMAL, 20.0, 20.0, loadedCount, minCount, maxCount, 0, 50, 1, "init");
    }
}
