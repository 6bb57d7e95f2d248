// Stand-in for the PulseRuntime plug-in: ray profiles, named like com.eldato.api.ray.PulseRayProfile.
package com.pulseruntime.runtime.api;

/** The stand-in tracer only echoes the profile back; it does not change how the ray is traced. */
public enum RayProfile {
    GENERIC,
    SOUND,
    SOUND_REFLECTIVE,
    AI_VISIBILITY,
    COMBAT_OCCLUSION
}
