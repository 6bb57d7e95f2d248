/*
 * Gives internal enterprise code two checks, both tied to the enterprise internal dev flag
 * resolved in EditionResolver.
 */
package com.eldato.enterprise.internal;

import com.eldato.edition.EditionResolver;
import org.bukkit.configuration.file.FileConfiguration;

public final class EnterpriseConfig {

    private EnterpriseConfig() {
    }

    public static boolean isInternalDevAllowed() {
        return InternalDevGate.isInternalDevEnabled();
    }

    public static boolean isConfigFlagEnabled(FileConfiguration config, String path) {
        if (!EditionResolver.isEnterpriseInternalDev()) {
            return false;
        }
        // A config key counts only while that flag is set; a null config or an absent key gives
        // false.
        return config != null && config.getBoolean(path, false);
    }
}
