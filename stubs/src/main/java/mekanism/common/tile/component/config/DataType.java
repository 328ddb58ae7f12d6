// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.config.DataType (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component.config;

import mekanism.api.EnumColor;

/** What a side of a machine does for one transmission type. */
public enum DataType {
    NONE(EnumColor.GREY),
    INPUT(EnumColor.DARK_RED),
    INPUT_1(EnumColor.DARK_RED),
    INPUT_2(EnumColor.ORANGE),
    OUTPUT(EnumColor.DARK_BLUE),
    OUTPUT_1(EnumColor.DARK_BLUE),
    OUTPUT_2(EnumColor.AQUA),
    INPUT_OUTPUT(EnumColor.PURPLE),
    ENERGY(EnumColor.DARK_GREEN),
    EXTRA(EnumColor.YELLOW);

    private final EnumColor color;

    DataType(EnumColor color) {
        this.color = color;
    }

    public EnumColor getColor() {
        return color;
    }

    public boolean canInput() {
        return this == INPUT || this == INPUT_1 || this == INPUT_2 || this == INPUT_OUTPUT || this == ENERGY;
    }

    public boolean canOutput() {
        return this == OUTPUT || this == OUTPUT_1 || this == OUTPUT_2 || this == INPUT_OUTPUT;
    }

    public DataType getNext() {
        return values()[(ordinal() + 1) % values().length];
    }
}
