/*
 * Holds the fixed numeric ceilings for one edition; instances come only from forEdition, and the
 * fields are final, so a built instance never changes.
 */
package com.eldato.edition;

public final class EditionLimits {
    public final Edition edition;
    public final int primaryLimit;
    public final int secondaryLimit;
    public final int queueCapacity;
    public final int taskCapacity;
    public final int timeBudget;

    private EditionLimits(Edition edition, int primaryLimit, int secondaryLimit,
                          int queueCapacity, int taskCapacity, int timeBudget) {
        this.edition = edition;
        this.primaryLimit = primaryLimit;
        this.secondaryLimit = secondaryLimit;
        this.queueCapacity = queueCapacity;
        this.taskCapacity = taskCapacity;
        this.timeBudget = timeBudget;
    }

    /**
     * 不同版本决定不同限制
     */
    public static EditionLimits forEdition(Edition edition) {
        // The switch covers every Edition constant, so no default branch is needed; a null edition
        // throws NullPointerException here, and each call builds a new instance.
        return switch (edition) {
            case COMMUNITY -> new EditionLimits(edition, 6, 8, 256, 512, 25000);
            case PRO -> new EditionLimits(edition, 9, 12, 512, 1024, 75000);
            case ENTERPRISE -> new EditionLimits(edition, 50, 80, 16384, 65536, 500000);
        };
    }
}
