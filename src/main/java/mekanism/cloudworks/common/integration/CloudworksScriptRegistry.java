/*
 * Queues script declarations and runs them once in apply, in two phases placed around
 * CloudworksScriptMachines.finish. Failures in a declaration or in finish are logged rather than
 * rethrown, so the remaining work still runs. Every public method locks on the class, and once
 * apply has run, further queueing throws.
 */
package mekanism.cloudworks.common.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.common.Mekanism;

public final class CloudworksScriptRegistry {

    private static final List<Runnable> DECLARATIONS = new ArrayList<>();
    private static final List<Runnable> FINAL_DECLARATIONS = new ArrayList<>();
    private static boolean applied;

    private CloudworksScriptRegistry() {
    }

    /**
     * Rejected after apply or once Cloudworks registration has closed, since declarations queued
     * later would never run.
     */
    public static synchronized void enqueue(Runnable declaration) {
        if (applied || !CloudworksAPI.registrationOpen()) {
            throw new IllegalStateException("Cloudworks scripts require a restart");
        }
        DECLARATIONS.add(Objects.requireNonNull(declaration));
    }

    public static synchronized void enqueueFinal(Runnable declaration) {
        if (applied || !CloudworksAPI.registrationOpen()) {
            throw new IllegalStateException("Cloudworks scripts require a restart");
        }
        FINAL_DECLARATIONS.add(Objects.requireNonNull(declaration));
    }

    /**
     * The order is ordinary declarations, then finish, then final declarations, so final
     * declarations see the adapters that finish registered. A repeat call returns at once, and the
     * finally block marks the registry applied even if an Error escapes.
     */
    public static synchronized void apply() {
        if (applied) {
            return;
        }
        try {
            for (Runnable declaration : DECLARATIONS) {
                applyOne(declaration);
            }
            try {
                CloudworksScriptMachines.finish();
            } catch (RuntimeException failure) {
                Mekanism.logger.error("Cloudworks script machine finalization failed", failure);
            }
            for (Runnable declaration : FINAL_DECLARATIONS) {
                applyOne(declaration);
            }
        } finally {
            DECLARATIONS.clear();
            FINAL_DECLARATIONS.clear();
            applied = true;
        }
    }

    /**
     * Only RuntimeException is caught and logged; Errors propagate out of apply.
     */
    private static void applyOne(Runnable declaration) {
        try {
            declaration.run();
        } catch (RuntimeException failure) {
            Mekanism.logger.error("Cloudworks script declaration failed", failure);
        }
    }
}
