// Stand-in for Mekanism 1.12.2's mekanism.api.gas.Gas (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import mekanism.common.util.LangUtils;
import net.minecraftforge.fluids.Fluid;

/** A kind of gas, known by its lower-case name once registered in GasRegistry. */
public class Gas {
    private final String name;
    private String translationKey;
    private ResourceLocation iconLocation;
    private int tint = 0xFFFFFF;
    private Fluid fluid;
    private boolean visible = true;
    private boolean radiation;

    public Gas(String name, String icon) {
        this(name, new ResourceLocation(icon));
    }

    public Gas(String name, ResourceLocation icon) {
        this.name = name;
        this.translationKey = name;
        this.iconLocation = icon;
    }

    public Gas(String name, int tint) {
        this(name, "mekanism:blocks/liquid/liquid");
        this.tint = tint;
    }

    public Gas(Fluid fluid) {
        // This stub gives a fluid-based gas the generic liquid icon and leaves its tint white
        // (0xFFFFFF); Mekanism takes the fluid's still texture as the icon and the fluid's colour
        // as the tint.
        this(fluid.getName(), "mekanism:blocks/liquid/liquid");
        this.fluid = fluid;
    }

    public String getName() {
        return name;
    }

    public String getTranslationKey() {
        return "gas." + translationKey;
    }

    public Gas setTranslationKey(String key) {
        this.translationKey = key;
        return this;
    }

    public String getLocalizedName() {
        String key = getTranslationKey();
        // Falls back to the raw gas name when the key has no translation; Mekanism's own method
        // only localizes the key.
        return LangUtils.canLocalize(key) ? LangUtils.localize(key) : name;
    }

    public ResourceLocation getIcon() {
        return iconLocation;
    }

    public int getTint() {
        return tint;
    }

    public Gas setTint(int tint) {
        this.tint = tint;
        return this;
    }

    public boolean hasFluid() {
        return fluid != null;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public Gas setFluid(Fluid fluid) {
        this.fluid = fluid;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Gas setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isRadiation() {
        return radiation;
    }

    public Gas setRadiation(boolean radiation) {
        this.radiation = radiation;
        return this;
    }

    public int getID() {
        return GasRegistry.getGasID(this);
    }

    public NBTTagCompound write(NBTTagCompound tag) {
        tag.func_74778_a("gasName", name);
        return tag;
    }

    public static Gas readFromNBT(NBTTagCompound tag) {
        return tag == null || !tag.func_74764_b("gasName") ? null : GasRegistry.getGas(tag.func_74779_i("gasName"));
    }

    @Override
    public String toString() {
        return name;
    }
}
