/*
 * Unlike its static neighbours, callers must construct this before calling its method.
 */
package com.eldato.enterprise.internal;

public final class InternalHooks {

    /**
     * 空操作钩子，不执行任何操作。
     */
    public void hook() {
    }
}
