// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.FluidRegistry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

/** Fluids by name; water and lava are always there. */
public final class FluidRegistry {
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();

    public static final Fluid WATER = new Fluid("water", new ResourceLocation("blocks/water_still"),
          new ResourceLocation("blocks/water_flow")).setUnlocalizedName("water");
    public static final Fluid LAVA = new Fluid("lava", new ResourceLocation("blocks/lava_still"),
          new ResourceLocation("blocks/lava_flow")).setLuminosity(15).setDensity(3000).setViscosity(6000)
          .setTemperature(1300).setUnlocalizedName("lava");

    static {
        registerFluid(WATER);
        registerFluid(LAVA);
    }

    private FluidRegistry() {
    }

    /** Registers the fluid under its name; false when the name is already taken. */
    public static synchronized boolean registerFluid(Fluid fluid) {
        if (FLUIDS.containsKey(fluid.getName())) {
            return false;
        }
        FLUIDS.put(fluid.getName(), fluid);
        return true;
    }

    public static synchronized boolean isFluidRegistered(@Nullable Fluid fluid) {
        // A fluid counts here only if it is the very object stored under its name, so another
        // Fluid that shares a registered name gives false; Forge checks only that the name is
        // registered.
        return fluid != null && FLUIDS.get(fluid.getName()) == fluid;
    }

    public static synchronized boolean isFluidRegistered(String fluidName) {
        return FLUIDS.containsKey(fluidName);
    }

    @Nullable
    public static synchronized Fluid getFluid(String fluidName) {
        return FLUIDS.get(fluidName);
    }

    @Nullable
    public static String getFluidName(@Nullable Fluid fluid) {
        return fluid == null ? null : fluid.getName();
    }

    @Nullable
    public static String getFluidName(@Nullable FluidStack stack) {
        return stack == null ? null : stack.getFluid().getName();
    }

    @Nullable
    public static FluidStack getFluidStack(String fluidName, int amount) {
        Fluid fluid = getFluid(fluidName);
        return fluid == null ? null : new FluidStack(fluid, amount);
    }

    public static synchronized Map<String, Fluid> getRegisteredFluids() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(FLUIDS));
    }
}
