package com.eldato.edition;

/**
 * A new constant passes through resolveSyncPolicy unchanged unless it is handled there.
 */
public enum SyncPolicy {
    // 所有版本可用
    SAFE,
    // 所有版本可用，默认策略
    NORMAL,
    // Pro 以上可用
    AGGRESSIVE,
    // 仅限 Enterprise
    EXTREME
}
