/*
 * Lists the three editions, from most limited to least limited.
 */
package com.eldato.edition;

public enum Edition {
    // 基础版，限制最保守
    COMMUNITY,
    // 增强版，上限更高，解锁策略引擎和健康观测，可以启用实验功能
    PRO,
    // 上限最高，内部开发功能需要单独开关
    ENTERPRISE
}
