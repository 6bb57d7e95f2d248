/*
 * Forwards the resolved enterprise internal dev flag from EditionResolver to this package.
 */
package com.eldato.enterprise.internal;

import com.eldato.edition.EditionResolver;

public final class InternalDevGate {

    private InternalDevGate() {
    }

    public static boolean isInternalDevEnabled() {
        return EditionResolver.isEnterpriseInternalDev();
    }
}
