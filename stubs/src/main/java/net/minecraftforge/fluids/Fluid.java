// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.Fluid (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.translation.I18n;

/** A kind of fluid, known by its unique name. */
public class Fluid {
    public static final int BUCKET_VOLUME = 1000;

    protected final String fluidName;
    protected String unlocalizedName;
    protected final ResourceLocation still;
    protected final ResourceLocation flowing;
    protected int color = 0xFFFFFFFF;
    protected int temperature = 300;
    protected int density = 1000;
    protected int viscosity = 1000;
    protected int luminosity;
    protected boolean isGaseous;

    public Fluid(String fluidName, ResourceLocation still, ResourceLocation flowing) {
        this.fluidName = fluidName.toLowerCase(java.util.Locale.ENGLISH);
        this.unlocalizedName = this.fluidName;
        this.still = still;
        this.flowing = flowing;
    }

    public Fluid(String fluidName, ResourceLocation still, ResourceLocation flowing, int color) {
        this(fluidName, still, flowing);
        this.color = color;
    }

    public final String getName() {
        return fluidName;
    }

    public Fluid setUnlocalizedName(String unlocalizedName) {
        this.unlocalizedName = unlocalizedName;
        return this;
    }

    public String getUnlocalizedName() {
        return "fluid." + unlocalizedName;
    }

    public String getUnlocalizedName(FluidStack stack) {
        return getUnlocalizedName();
    }

    public String getLocalizedName(FluidStack stack) {
        return I18n.func_74838_a(getUnlocalizedName(stack));
    }

    public ResourceLocation getStill() {
        return still;
    }

    public ResourceLocation getFlowing() {
        return flowing;
    }

    public Fluid setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public int getColor(FluidStack stack) {
        return getColor();
    }

    public Fluid setTemperature(int temperature) {
        this.temperature = temperature;
        return this;
    }

    public int getTemperature() {
        return temperature;
    }

    public Fluid setDensity(int density) {
        this.density = density;
        return this;
    }

    public int getDensity() {
        return density;
    }

    public Fluid setViscosity(int viscosity) {
        this.viscosity = viscosity;
        return this;
    }

    public int getViscosity() {
        return viscosity;
    }

    public Fluid setLuminosity(int luminosity) {
        this.luminosity = luminosity;
        return this;
    }

    public int getLuminosity() {
        return luminosity;
    }

    public Fluid setGaseous(boolean isGaseous) {
        this.isGaseous = isGaseous;
        return this;
    }

    public boolean isGaseous() {
        return isGaseous;
    }

    @Override
    public String toString() {
        return "Fluid[" + fluidName + "]";
    }
}
