/*
 * Builds a program from a detached capture's view, the catalog and the symbol families, and
 * installs it into a stopped player runtime whose owner matches the view's owner.
 */
package mekanism.cloudworks.common.runtime;

import mekanism.cloudworks.common.service.CloudworksDetachedState;
import mekanism.cloudworks.common.service.CloudworksResourceSymbols;

public final class CloudworksRuntimeProjection {
    private CloudworksRuntimeProjection() {
    }

    public static void load(
        CloudworksPlayerRuntime runtime,
        CloudworksDetachedState.Capture capture,
        CloudworksRuntimeCatalog catalog,
        CloudworksResourceSymbols symbols
    ) {
        // Both checks throw before install, so a mismatched or running runtime keeps its current
        // program.
        if (!runtime.owner().equals(capture.view().owner)) throw new IllegalArgumentException("Runtime owner mismatch");
        if (runtime.isRunning()) throw new IllegalStateException("Cannot project running Runtime");
        // The runtime itself is handed to the program it will hold.
        runtime.install(new CloudworksRuntimeProgram(capture.view(), catalog, symbols.families(), runtime));
    }
}
