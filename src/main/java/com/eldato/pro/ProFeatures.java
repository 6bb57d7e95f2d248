package com.eldato.pro;

import com.eldato.edition.EditionResolver;

/**
 * Guardrail: Pro-only modules should not run unless the edition is Pro/Enterprise.
 */
public final class ProFeatures {

    private ProFeatures() {
    }

    /**
     * Returns whether premium Pro features should be considered enabled.
     * <p>Experimental Enterprise also unlocks Pro runtime modules.</p>
     */
    public static boolean isProActive() {
        // Either experimental edition counts as active, so Enterprise also unlocks every Pro-gated
        // module.
        return EditionResolver.isProExperimental() || EditionResolver.isEnterpriseExperimental();
    }
}
