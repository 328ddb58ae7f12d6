// Stand-in for Mekanism's mekanism.client.gui.element.slot.SlotType (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.slot;

/** Slot frame styles, with their size. */
public enum SlotType {
    NORMAL(18, 18),
    DIGITAL(18, 18),
    POWER(18, 18),
    INPUT(18, 18),
    OUTPUT(18, 18),
    EXTRA(18, 18),
    ORE(18, 18),
    OUTPUT_LARGE(26, 26),
    OUTPUT_WIDE(42, 26),
    INNER_HOLDER_SLOT(18, 18);

    private final int width;
    private final int height;

    SlotType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
