/*
 * Load levels chosen by Governor each tick, each with its own rules.
 */
package com.eldato.governor;

public enum GovernorLevel {
    NORMAL,
    AGGRESSIVE,
    DEGRADED,
    SAFE
}
