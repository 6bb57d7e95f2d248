package com.eldato.governor;

public record ThrottleSettings(GovernorLevel mode, double mspt, double slowMspt,
                               int cpuThreads, int ioThreads, int efficiencyThreads,
                               int applyQueue, int applyBatch, int applyBudgetMs, String reason) {

    public GovernorLevel getMode() { return mode; }
    public double getMspt() { return mspt; }
    public double getSlowMspt() { return slowMspt; }
    public int getCpuThreads() { return cpuThreads; }
    public int getIoThreads() { return ioThreads; }
    public int getEfficiencyThreads() { return efficiencyThreads; }
    public int getApplyQueue() { return applyQueue; }
    public int getApplyBatch() { return applyBatch; }
    public int getApplyBudgetMs() { return applyBudgetMs; }
    public String getReason() { return reason; }

    /**
     * Starts at NORMAL with both MSPT values at 20.0, an empty apply queue, apply batch 50 and a
     * 1 ms budget; only the three pool sizes vary.
     */
    public static ThrottleSettings create(int cpuThreads, int ioThreads, int efficiencyThreads) {
        return new ThrottleSettings(GovernorLevel.NORMAL, 20.0, 20.0, cpuThreads, ioThreads, efficiencyThreads, 0, 50, 1, "init");
    }
}
