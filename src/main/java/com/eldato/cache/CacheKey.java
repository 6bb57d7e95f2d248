package com.eldato.cache;

import java.util.Objects;

/**
 * Cache identity: namespace + optional world/region + version.
 *
 * Why a CacheKey exists:
 * - We want a single, consistent way to refer to a cache entry (namespace + optional
 *   world/region + version).
 * - It is used by in-flight de-duplication (InFlightTasks) so the same cache is not built
 *   multiple times concurrently.
 *
 * Key design:
 * - namespace: which cache family this belongs to.
 * - world/rx/rz: optional coordinates for region-scoped caches.
 * - version: a manual version bump value.
 *
 * Concurrency contract:
 * - CacheKey is immutable and thread-safe (final fields).
 * - equals/hashCode are derived from all identity-relevant fields.
 */
public final class CacheKey {
    /**
     * -1 marks rx/rz as unset, so of(ns, null, -1, -1, v) equals ofNamespace(ns, v). With no
     * world, a real region at (-1, -1) cannot be told apart from a namespace key.
     */
    public final String namespace;
    public final String world;       // nullable
    public final int rx, rz;         // -1 when unset
    public final long version;       // manual bump

    public CacheKey(String ns, String world, int rx, int rz, long version) {
        // Only namespace is required; world may be null.
        this.namespace = Objects.requireNonNull(ns, "namespace");
        this.world = world;
        this.rx = rx;
        this.rz = rz;
        this.version = version;
    }

    public static CacheKey ofNamespace(String ns, long version) {
        return new CacheKey(ns, null, -1, -1, version);
    }

    public static CacheKey of(String ns, String world, int rx, int rz, long version) {
        return new CacheKey(ns, world, rx, rz, version);
    }

    // equals/hashCode/toString
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // world is compared with Objects.equals because it is nullable. Version is part of
        // identity, so bumping it gives a distinct key that never matches an older in-flight
        // build.
        if (!(o instanceof CacheKey k)) return false;
        return rx == k.rx && rz == k.rz && version == k.version
                && namespace.equals(k.namespace)
                && Objects.equals(world, k.world);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so map lookups in InFlightTasks stay consistent with
        // equality.
        return Objects.hash(namespace, world, rx, rz, version);
    }

    @Override
    public String toString() {
        return "CacheKey{ns='" + namespace + "', world='" + world +
                "', rx=" + rx + ", rz=" + rz + ", v=" + version + "}";
    }
}
