/*
 * Adapts a script declaration to CraftTweaker's IAction: submit passes a new action to
 * CraftTweakerAPI.apply, and when CraftTweaker calls apply the declaration is wrapped with error
 * reporting and queued on CloudworksScriptRegistry's normal or final queue. It runs when the
 * registry runs that queue.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.CraftTweakerAPI;
import crafttweaker.IAction;

import mekanism.cloudworks.common.integration.CloudworksScriptRegistry;

/** CraftTweaker action that queues one script declaration on the Cloudworks script registry. */
final class CloudworksScriptAction implements IAction {

    private final String description;
    private final Runnable declaration;
    private final boolean finalPhase;

    private CloudworksScriptAction(final String description, final Runnable declaration,
          final boolean finalPhase) {
        this.description = description;
        this.declaration = declaration;
        this.finalPhase = finalPhase;
    }

    /**
     * Defaults to the normal queue; the multiblock methods in this package use this overload.
     */
    static void submit(final String description, final Runnable declaration) {
        submit(description, declaration, false);
    }

    static void submit(final String description, final Runnable declaration,
          final boolean finalPhase) {
        CraftTweakerAPI.apply(new CloudworksScriptAction(description, declaration, finalPhase));
    }

    @Override
    public void apply() {
        Runnable checked = () -> {
            try {
                declaration.run();
            } catch (RuntimeException failure) {
                CraftTweakerAPI.logError(description, failure);
                throw new IllegalStateException(description + ": " + failure.getMessage(), failure);
            }
        };
        if (finalPhase) {
            CloudworksScriptRegistry.enqueueFinal(checked);
        } else {
            CloudworksScriptRegistry.enqueue(checked);
        }
    }

    @Override
    public String describe() {
        return description;
    }
}
