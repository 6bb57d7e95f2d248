/*
 * Serializable record of thread-pool and task counters, filled in by
 * EldaToAPI.getThreadHealthSnapshot.
 */
package com.eldato.api;

import java.io.Serializable;

public record ThreadHealthSnapshot(int cpuThreads, int cpuActive, int cpuQueued, int ioThreads, int ioActive,
                                   int ioQueued, boolean efficiencyEnabled, int efficiencyThreads, int efficiencyActive,
                                   int efficiencyQueued, int virtualActive, int virtualCompleted, int pendingApply)
        implements Serializable {
   /**
    * Efficiency threads count only when enabled, and virtual threads never count; for example, 8
    * CPU and 4 IO threads with efficiency off give 12.
    */
   public int totalPlatformThreads() {
      return cpuThreads + ioThreads + (efficiencyEnabled ? efficiencyThreads : 0);
   }
}
