package com.eldato.api.ray;

/** Named runtime profile to apply without depending on Pulse Runtime classes. */
public enum PulseRayProfile {
    /**
     * Constant names must match the runtime profile enum, because the bridge looks them up by
     * name.
     */
    GENERIC,
    SOUND,
    SOUND_REFLECTIVE,
    AI_VISIBILITY,
    COMBAT_OCCLUSION
}
