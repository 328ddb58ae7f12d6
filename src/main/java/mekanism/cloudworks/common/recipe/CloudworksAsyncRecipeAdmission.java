/*
 * Caches one frozen recipe view per adapter and decides when a new freeze may run.
 * freezeRegisteredAdapters first freezes pump recipes, then claims the calling thread as owner,
 * captures every registered adapter and sets complete. After that, capture only returns cached
 * entries. A cached view counts only while its source version matches the global recipe version.
 * checkpoint and restore save and reinstate the cache, both flags and the pump state together.
 */
package mekanism.cloudworks.common.recipe;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.recipe.RecipeHandler;

public final class CloudworksAsyncRecipeAdmission {

    /**
     * An IdentityHashMap matches adapters by reference rather than equals. An empty Optional
     * records a refused freeze, so capture does not retry it.
     */
    private static final Map<CloudworksMachineAdapter, Optional<CloudworksFrozenRecipeView>> FROZEN =
            new IdentityHashMap<>();
    /**
     * Set once the bulk freeze has finished. After that, capture refuses any new freeze.
     */
    private static boolean complete;
    /**
     * The thread running the bulk freeze. While it is set, other threads cannot start new
     * captures.
     */
    private static Thread owner;

    private CloudworksAsyncRecipeAdmission() {
    }

    public static synchronized Optional<CloudworksFrozenRecipeView> capture(
            final CloudworksMachineAdapter adapter) {
        if (adapter == null) {
            return Optional.empty();
        }
        final Optional<CloudworksFrozenRecipeView> cached = FROZEN.get(adapter);
        // A cached refusal is returned unchanged. A cached view is returned only while its version
        // is current; a stale view falls through to a fresh capture if one is still allowed.
        if (cached != null && (!cached.isPresent() || current(cached.get()))) {
            return cached;
        }
        // A new capture is refused once admission is complete, on worker threads, or when another
        // thread owns the freeze. Because && binds tighter than ||, the owner test applies only
        // when an owner is set.
        if (complete || CloudworksNativeContracts.isWorker() || owner != null
                && owner != Thread.currentThread()) {
            return Optional.empty();
        }
        final Optional<CloudworksFrozenRecipeView> view = CloudworksRecipeCompiler.capture(adapter,
                CloudworksMachineAdapters.registration(adapter));
        FROZEN.put(adapter, view);
        return view;
    }

    /**
     * Never freezes. A missing entry, a cached refusal and a stale view all come back as empty.
     */
    public static synchronized Optional<CloudworksFrozenRecipeView> peek(
            final CloudworksMachineAdapter adapter) {
        final Optional<CloudworksFrozenRecipeView> cached = FROZEN.get(adapter);
        return cached != null && cached.isPresent() && current(cached.get()) ? cached
                : Optional.empty();
    }

    /**
     * Freezes with the given registration instead of the registry's, and overwrites any cached
     * entry, even after complete is set. A refused freeze throws instead of being cached.
     */
    public static synchronized CloudworksFrozenRecipeView admitDerived(
            final CloudworksMachineAdapter adapter, final CloudworksMachineRegistration registration) {
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Derived contracts cannot freeze on Runtime workers");
        }
        final CloudworksFrozenRecipeView view = CloudworksRecipeCompiler.capture(adapter, registration)
                .orElseThrow(() -> new IllegalArgumentException("Mechanism recipe freeze refused"));
        FROZEN.put(adapter, Optional.of(view));
        return view;
    }

    public static synchronized void freezeRegisteredAdapters() {
        if (complete) {
            return;
        }
        // Pump recipes are frozen before the owner is claimed and before any adapter is captured.
        CloudworksPumpRecipes.freeze();
        owner = Thread.currentThread();
        for (List<CloudworksMachineAdapter> adapters : CloudworksMachineAdapters.snapshot().values()) {
            for (CloudworksMachineAdapter adapter : adapters) {
                capture(adapter);
            }
        }
        // Set only after the loop, so the capture calls inside it are not refused by the complete
        // check.
        complete = true;
    }

    /**
     * Not synchronized, because it reads no shared state. A null adapter gets its own message.
     */
    public static String rejectionReason(final CloudworksMachineAdapter adapter) {
        return adapter == null ? "no recipe adapter"
                : "API recipe freeze refused: " + adapter.getClass().getName();
    }

    /**
     * A null view never counts as current.
     */
    public static boolean current(final CloudworksFrozenRecipeView view) {
        return view != null && view.sourceVersion() == RecipeHandler.getGlobalRecipeVersion();
    }

    /**
     * The map is copied so that later cache changes do not alter the saved state. The returned
     * Object is meant only to be passed back to restore.
     */
    public static synchronized Object checkpoint() {
        return new Snapshot(new IdentityHashMap<>(FROZEN), complete, owner,
                CloudworksPumpRecipes.checkpoint());
    }

    /**
     * The cast is unchecked, so any object not produced by checkpoint throws ClassCastException.
     */
    public static synchronized void restore(final Object checkpoint) {
        final Snapshot snapshot = (Snapshot) checkpoint;
        FROZEN.clear();
        FROZEN.putAll(snapshot.views);
        complete = snapshot.complete;
        owner = snapshot.owner;
        CloudworksPumpRecipes.restore(snapshot.pumps);
    }

    /** Undoes admitDerived for an adapter that is no longer used. */
    public static synchronized void forgetDerived(final CloudworksMachineAdapter adapter) {
        FROZEN.remove(adapter);
    }

    public static synchronized void resetForTests() {
        FROZEN.clear();
        complete = false;
        owner = null;
        CloudworksPumpRecipes.resetForTests();
    }

    /**
     * Drops cached views of pump adapters so they are captured again. This is allowed only before
     * the bulk freeze completes.
     */
    static synchronized void invalidatePumpAdapters() {
        if (complete) {
            throw new IllegalStateException("Pump recipe admission is frozen");
        }
        FROZEN.keySet().removeIf(adapter -> adapter instanceof CloudworksPumpRecipeAdapter);
    }

    private static final class Snapshot {

        final Map<CloudworksMachineAdapter, Optional<CloudworksFrozenRecipeView>> views;
        final boolean complete;
        final Thread owner;
        final Object pumps;
        Snapshot(final Map<CloudworksMachineAdapter, Optional<CloudworksFrozenRecipeView>> views,
                final boolean complete, final Thread owner, final Object pumps) {
            this.views = views;
            this.complete = complete;
            this.owner = owner;
            this.pumps = pumps;
        }
    }

    /** A special adapter that can capture its own frozen view. */
    public interface FreezableView {
        Optional<CloudworksFrozenRecipeView> captureFrozenView();
    }
}
