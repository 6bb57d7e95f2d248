package com.eldato.edition;

/**
 * Every constant needs a case in EditionResolver.isFeatureEnabled, whose switch must stay
 * exhaustive.
 */
public enum EditionFeature {
    // Pro 以上可用：策略引擎。
    POLICY_ENGINE,
    // Pro 以上可用：健康观测。
    HEALTH_OBSERVABILITY,
    // Enterprise 专用：世界可见性。
    WORLD_VISIBILITY,
    // Enterprise 内部开发：仅在专门开关下可用。
    ENTERPRISE_INTERNAL_DEV
}
