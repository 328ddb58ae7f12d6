package mekanism.cloudworks.api.module;

/** Origin of a machine module's contribution. */
public enum MachineModuleSource {
    /**
     * Reordering these constants changes their ordinal and compareTo order.
     */
    UPGRADE,
    AUXILIARY_NODE,
    ENVIRONMENT_NODE,
    MACHINE_ENVIRONMENT
}
