/*
 * Creates a FacetRouter and passes it to a registrar class, which is looked up by name at run time
 * and fills the router with handles.
 */
package com.eldato.core.bootstrap;

import com.eldato.core.facet.FacetRouter;

public final class CoreFacetBootstrap {

    private CoreFacetBootstrap() {
    }

    public static FacetRouter wireRuntimeFacets() {
        FacetRouter router = new FacetRouter();
        try {
            Class<?> registrarType = Class.forName(
                    "com.pulseruntime.runtime.RuntimeFacetRegistrar"
            );
            registrarType
                    .getMethod("register", FacetRouter.class)
                    .invoke(null, router);
            return router;
        } catch (Throwable failure) {
            throw new IllegalStateException(
                    "PulseRuntime facet registration failed",
                    failure
            );
        }
    }
}
