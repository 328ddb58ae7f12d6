/*
 * Works out, once per module class, which of the six work and recipe callbacks that class supplies
 * itself rather than taking the default body from ICustomMachineModule. The first lookup for a
 * class runs six reflective checks, and the six flags are stored in a class-keyed cache. Each
 * later call to of reads those flags from the cache, so the checks never repeat for that class.
 */
package mekanism.cloudworks.common.service;

import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.recipe.RecipeCandidateContext;
import mekanism.cloudworks.api.work.PostWorkContext;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkCancelledContext;
import mekanism.cloudworks.api.work.WorkCommittedContext;
import mekanism.cloudworks.api.work.WorkStartedContext;

/**
 * Records, once per module class, which callbacks that class overrides instead of inheriting the defaults from
 * {@link ICustomMachineModule}.
 */
public final class CloudworksModuleCallbacks {
    /**
     * ClassValue computes one instance lazily per Class on its first get and returns that same
     * instance afterwards, so the reflective work is paid once per module class.
     */
    private static final ClassValue<CloudworksModuleCallbacks> CACHE = new ClassValue<CloudworksModuleCallbacks>() {
        @Override
        protected CloudworksModuleCallbacks computeValue(Class<?> type) {
            return new CloudworksModuleCallbacks(type);
        }
    };

    /**
     * Each flag is true when the public method found for that callback is declared somewhere other
     * than ICustomMachineModule. A class that overrides only onPostWork gets postWork true and the
     * other five flags false.
     */
    public final boolean preWork;
    public final boolean candidate;
    public final boolean postWork;
    public final boolean started;
    public final boolean committed;
    public final boolean cancelled;

    private CloudworksModuleCallbacks(Class<?> type) {
        preWork = overrides(type, "onPreWork", PreWorkContext.class);
        candidate = overrides(type, "onRecipeCandidate", RecipeCandidateContext.class);
        // onPostWork is the only callback here that takes a second argument, a List, after its
        // context.
        postWork = overrides(type, "onPostWork", PostWorkContext.class, java.util.List.class);
        started = overrides(type, "onWorkStarted", WorkStartedContext.class);
        committed = overrides(type, "onWorkCommitted", WorkCommittedContext.class);
        cancelled = overrides(type, "onWorkCancelled", WorkCancelledContext.class);
    }

    static CloudworksModuleCallbacks of(ICustomMachineModule<?> module) {
        return CACHE.get(module.getClass());
    }

    private static boolean overrides(Class<?> type, String method, Class<?>... context) {
        // Every callback takes the IMachineModule as its first parameter, so the lookup signature
        // is that type followed by the given context types.
        Class<?>[] signature = new Class<?>[context.length + 1];
        signature[0] = IMachineModule.class;
        System.arraycopy(context, 0, signature, 1, context.length);
        try {
            // getMethod also finds public methods inherited from superinterfaces, so an
            // unoverridden default resolves with ICustomMachineModule as its declaring class and
            // gives false.
            return type.getMethod(method, signature).getDeclaringClass() != ICustomMachineModule.class;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            // Unknown or inaccessible plugin implementations retain the conservative callback behaviour.
            return true;
        }
    }
}
