// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.slot.SlotOverlay (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container.slot;

/** The small icon drawn over a slot; drawing does nothing here. */
public enum SlotOverlay {
    MINUS,
    PLUS,
    POWER,
    INPUT,
    OUTPUT,
    CHECK,
    UPGRADE
}
