// Stand-in for Mekanism 1.12.2's mekanism.common.tier.BaseTier (outside code, served by no registry): only what the mod calls.
package mekanism.common.tier;

import mekanism.api.EnumColor;

public enum BaseTier {
    BASIC("Basic", EnumColor.BRIGHT_GREEN),
    ADVANCED("Advanced", EnumColor.DARK_RED),
    ELITE("Elite", EnumColor.DARK_BLUE),
    ULTIMATE("Ultimate", EnumColor.PURPLE),
    CREATIVE("Creative", EnumColor.BLACK);

    private final String name;
    private final EnumColor color;

    BaseTier(String name, EnumColor color) {
        this.name = name;
        this.color = color;
    }

    public String getSimpleName() {
        return name;
    }

    public String getName() {
        return name.toLowerCase(java.util.Locale.ROOT);
    }

    public EnumColor getColor() {
        return color;
    }

    public boolean isObtainable() {
        return this != CREATIVE;
    }
}
