/*
 * Defines three execution modes: synchronous, async-preferred and async-override.
 */
package com.eldato.governor;

public enum ExecutionMode {
    SYNC,
    ASYNC_PREFERRED,
    ASYNC_OVERRIDE
}
