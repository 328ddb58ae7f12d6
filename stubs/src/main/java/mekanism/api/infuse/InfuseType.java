// Stand-in for Mekanism 1.12.2's mekanism.api.infuse.InfuseType (outside code, served by no registry): only what the mod calls.
package mekanism.api.infuse;

import net.minecraft.util.ResourceLocation;
import mekanism.common.util.LangUtils;

/** A kind of infusion (carbon, redstone, ...), known by its upper-case name. */
public final class InfuseType {
    public final String name;
    public final ResourceLocation iconResource;
    public String unlocalizedName;
    public int color = 0xFFFFFF;

    public InfuseType(String name, ResourceLocation icon) {
        this.name = name;
        this.iconResource = icon;
        this.unlocalizedName = name.toLowerCase(java.util.Locale.ROOT);
    }

    public InfuseType setTranslationKey(String key) {
        this.unlocalizedName = key;
        return this;
    }

    public InfuseType setColor(int color) {
        this.color = color;
        return this;
    }

    public String getTranslationKey() {
        return "infuse." + unlocalizedName;
    }

    public String getLocalizedName() {
        String key = getTranslationKey();
        return LangUtils.canLocalize(key) ? LangUtils.localize(key) : name;
    }

    @Override
    public String toString() {
        return name;
    }
}
