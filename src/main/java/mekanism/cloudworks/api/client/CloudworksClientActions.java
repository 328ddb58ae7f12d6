package mekanism.cloudworks.api.client;

import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/** Narrow actions a child screen may submit. */
public interface CloudworksClientActions {

    /**
     * These two actions have no default, so every implementation must handle them.
     */
    void installCustomUpgrade(String upgradeId);

    void removeCustomUpgrade(String upgradeId);

    /** Starts or pauses the selected node's work. */
    default boolean setMachineActive(UUID node, boolean active) {
        return false;
    }

    /** Changes the selected machine's recipe type. */
    default boolean setMachineRecipeType(UUID node, String recipeType) {
        return false;
    }

    /** Starts or stops the selected channel. */
    default boolean setChannelActive(UUID node, boolean active) {
        return false;
    }

    /** Adds one QIO resource to the selected channel. */
    default boolean addChannelResource(UUID node, QIOResourceDescriptor resource) {
        return false;
    }

    /** Removes one QIO resource from the selected channel. */
    default boolean removeChannelResource(UUID node, QIOResourceDescriptor resource) {
        return false;
    }
}
