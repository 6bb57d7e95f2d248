/*
 * Bridges the public ray API to the PulseRuntime plugin entirely through reflection, so this
 * module compiles without the runtime's classes. The trace path looks up the plugin, walks
 * runtime() then rayTracing(), builds a runtime RayRequest from the request, and invokes trace.
 * The reply's public fields are then copied, by name, into the API's own result and hit objects.
 * Any missing piece, lookup failure or exception along this path yields the shared EMPTY result
 * instead of an error.
 */
package com.eldato.api.ray.internal;

import com.eldato.api.ray.PulseRayHit;
import com.eldato.api.ray.PulseRayProfile;
import com.eldato.api.ray.PulseRayRequest;
import com.eldato.api.ray.PulseRayResult;
import com.eldato.api.ray.PulseRayTracer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Reflection-based bridge to PulseRuntime's ray service; returns
 * {@link PulseRayResult#EMPTY} whenever the runtime cannot be reached.
 */
public final class PulseRayTracingBridge implements PulseRayTracer {
    /**
     * Last plugin lookup outcome, returned by isAvailable while it is under one second old.
     */
    private volatile boolean availableCached = false;
    private volatile long lastCheckMs = 0L;

    @Override
    public boolean isAvailable() {
        long now = System.currentTimeMillis();
        // Example: a check at 5000 ms followed by a call at 5800 ms returns the cached value, and
        // a call at 6000 ms looks up the plugin again.
        if (now - lastCheckMs < 1000L) return availableCached;
        lastCheckMs = now;
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PulseRuntime");
        availableCached = plugin != null && plugin.isEnabled();
        return availableCached;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PulseRayResult trace(PulseRayRequest request) {
        // Catching Throwable turns every reflective failure into EMPTY, including a missing
        // method, an absent class, a failed cast or an exception thrown inside the runtime.
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("PulseRuntime");
            if (plugin == null || !plugin.isEnabled()) return PulseRayResult.EMPTY;

            // Each step is looked up on the object's runtime class, so only the method names and
            // parameter types have to match.
            Object runtime = plugin.getClass().getMethod("runtime").invoke(plugin);
            if (runtime == null) return PulseRayResult.EMPTY;

            Object rayTracer = runtime.getClass().getMethod("rayTracing").invoke(runtime);
            if (rayTracer == null) return PulseRayResult.EMPTY;

            Class<?> rayRequestClass = Class.forName("com.pulseruntime.runtime.api.RayRequest");
            Class<?> rayProfileClass = Class.forName("com.pulseruntime.runtime.api.RayProfile");
            // The profile is matched by constant name, so a name the runtime enum lacks throws
            // IllegalArgumentException and the trace returns EMPTY.
            Object runtimeProfile = Enum.valueOf((Class) rayProfileClass, request.profile.name());
            // A static factory, invoked with a null receiver, whose argument order puts the
            // profile before maxDistance and maxBounces.
            Object runtimeRequest = rayRequestClass
                    .getMethod("global", World.class, Vector.class, Vector.class, rayProfileClass, double.class, int.class)
                    .invoke(null, request.world, request.origin, request.direction, runtimeProfile,
                            request.maxDistance, request.maxBounces);

            Object res = rayTracer.getClass().getMethod("trace", rayRequestClass).invoke(rayTracer, runtimeRequest);
            return convertResult(res);
        } catch (Throwable ignored) {
            return PulseRayResult.EMPTY;
        }
    }

    private PulseRayResult convertResult(Object res) throws Exception {
        if (res == null) return PulseRayResult.EMPTY;
        Class<?> cls = res.getClass();
        // Names are tried in order and each fallback matches the EMPTY defaults. A field that
        // exists but holds null, or holds another type, fails the cast or unboxing, so trace
        // returns EMPTY.
        boolean anyHit = (Boolean) getFieldAny(cls, res, false, "hit", "anyHit");
        double firstDistance = (Double) getFieldAny(cls, res, 0.0d, "distance", "firstDistance");
        double energy = (Double) getFieldAny(cls, res, 0.0d, "energy");
        int bounces = (Integer) getFieldAny(cls, res, 0, "bounces");
        Object profileValue = getFieldAny(cls, res, null, "usedProfile", "profile");
        boolean cached = (Boolean) getFieldAny(cls, res, false, "cached");
        long nanos = (Long) getFieldAny(cls, res, 0L, "computeNanos", "nanos");
        Object rawNote = getFieldAny(cls, res, "", "note");
        // A note field that exists but holds null is turned into an empty string rather than
        // failing.
        String note = rawNote == null ? "" : String.valueOf(rawNote);
        double enclosureScore = (Double) getFieldAny(cls, res, 0.0d, "enclosureScore");
        double verticalOpenness = (Double) getFieldAny(cls, res, 1.0d, "verticalOpenness");
        double horizontalOpenness = (Double) getFieldAny(cls, res, 1.0d, "horizontalOpenness");
        double nearestSolidDistance = (Double) getFieldAny(cls, res, 0.0d, "nearestSolidDistance");
        Vector dominantBlockDirection = (Vector) getFieldAny(cls, res, new Vector(0, 0, 0), "dominantBlockDirection");

        PulseRayProfile profile = PulseRayProfile.GENERIC;
        // A profile that is missing, not an enum, or has no matching constant here falls back to
        // GENERIC.
        if (profileValue instanceof Enum<?> e) {
            try { profile = PulseRayProfile.valueOf(e.name()); } catch (IllegalArgumentException ignored) { }
        }

        List<PulseRayHit> hits = new ArrayList<>();
        Object rawHits = getFieldAny(cls, res, null, "hits");
        // A missing or non-list hits field gives an empty list, and null elements are skipped by
        // convertHit.
        if (rawHits instanceof List<?> list) {
            for (Object obj : list) {
                PulseRayHit hit = convertHit(obj);
                if (hit != null) hits.add(hit);
            }
        }
        return new PulseRayResult(anyHit, firstDistance, energy, bounces, hits, profile, cached,
                enclosureScore, verticalOpenness, horizontalOpenness, nearestSolidDistance, dominantBlockDirection, nanos, note);
    }

    private PulseRayHit convertHit(Object hit) throws Exception {
        if (hit == null) return null;
        Class<?> cls = hit.getClass();
        Vector position = (Vector) getFieldAny(cls, hit, new Vector(0, 0, 0), "position");
        Vector normal = (Vector) getFieldAny(cls, hit, new Vector(0, 0, 0), "normal");
        double distance = (Double) getFieldAny(cls, hit, 0.0d, "distance");
        // A missing target field makes the label the text "null", because String.valueOf renders a
        // null as that text.
        String label = String.valueOf(getFieldAny(cls, hit, null, "target"));
        Object materialClass = getFieldAny(cls, hit, null, "materialClass");
        Object medium = getFieldAny(cls, hit, null, "medium");
        double reflectivity = (Double) getFieldAny(cls, hit, 0.0d, "reflectivity");

        // Unmatched or missing material and medium values fall back to SOLID and AIR.
        PulseRayHit.MaterialClass outMaterial = PulseRayHit.MaterialClass.SOLID;
        if (materialClass instanceof Enum<?> e) {
            try { outMaterial = PulseRayHit.MaterialClass.valueOf(e.name()); } catch (IllegalArgumentException ignored) { }
        }
        PulseRayHit.Medium outMedium = PulseRayHit.Medium.AIR;
        if (medium instanceof Enum<?> e) {
            try { outMedium = PulseRayHit.Medium.valueOf(e.name()); } catch (IllegalArgumentException ignored) { }
        }
        return new PulseRayHit(position, normal, distance, label, outMaterial, outMedium, reflectivity);
    }

    /** Reads the first public field that exists among {@code names}, or returns {@code fallback}. */
    private Object getFieldAny(Class<?> cls, Object target, Object fallback, String... names) {
        // Example: for "hit", "anyHit" on a class with only anyHit, reading hit throws and is
        // ignored, so anyHit is read.
        for (String name : names) {
            try {
                // getField sees only public fields, inherited ones included.
                return cls.getField(name).get(target);
            } catch (Throwable ignored) {
            }
        }
        return fallback;
    }
}
