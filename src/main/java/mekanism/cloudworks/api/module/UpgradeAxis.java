package mekanism.cloudworks.api.module;

/** Typed machine-upgrade axes recognized by Cloudworks. */
public enum UpgradeAxis {
    /**
     * Renaming or reordering these constants changes their names and ordinals.
     */
    SPEED,
    ENERGY
}
