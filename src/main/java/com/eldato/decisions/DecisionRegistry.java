/*
 * Maps decision keys to handlers in a concurrent map; register silently ignores a null key or
 * handler, and handlerFor returns null when nothing is registered.
 */
package com.eldato.decisions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DecisionRegistry {
    private final Map<DecisionKey, DecisionHandler> handlers =
            new ConcurrentHashMap<>();

    public DecisionHandler handlerFor(DecisionKey key) {
        return handlers.get(key);
    }

    @SuppressWarnings("unused")
    public boolean contains(DecisionKey key) {
        return handlers.containsKey(key);
    }

    public void register(DecisionKey key, DecisionHandler handler) {
        if (key == null || handler == null) return;
        // A later registration under an equal key replaces the earlier one.
        handlers.put(key, handler);
    }

    public void clear() {
        handlers.clear();
    }

    public int size() {
        return handlers.size();
    }
}
