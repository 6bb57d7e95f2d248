/*
 * Maps each risky feature to a fixed English notice, built once when the class loads; the map
 * holds only text and turns nothing on.
 */
package com.eldato.enterprise.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UnsafeFeatureRegistry {

    public enum RiskyFeature {
        CUSTOM_SCHEDULER,
        UNSAFE_GOVERNOR_OVERRIDES,
        UNSAFE_HOOK_INTERCEPTION
    }

    private static final Map<RiskyFeature, String> notices;

    private UnsafeFeatureRegistry() {
    }

    static {
        // LinkedHashMap keeps insertion order, so iteration follows the order of the puts below,
        // which matches the enum's declaration order.
        Map<RiskyFeature, String> values = new LinkedHashMap<>();
        values.put(RiskyFeature.CUSTOM_SCHEDULER,
                "Custom/replaceable scheduler hooks (disabled by default).");
        values.put(RiskyFeature.UNSAFE_GOVERNOR_OVERRIDES,
                "Unsafe governor/backpressure overrides (disabled by default).");
        values.put(RiskyFeature.UNSAFE_HOOK_INTERCEPTION,
                "Unsafe hook interception/suppression (disabled by default).");
        // The returned map rejects put and remove, and values is not kept elsewhere, so the
        // contents cannot change after loading.
        notices = Collections.unmodifiableMap(values);
    }

    /**
     * Each call returns the same map instance.
     */
    public static Map<RiskyFeature, String> getNotices() {
        return notices;
    }
}
