// Stand-in for Mekanism 1.12.2's mekanism.common.MekanismFluids (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import mekanism.api.gas.Gas;
import mekanism.api.gas.GasRegistry;

import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraft.util.ResourceLocation;

/** Mekanism's gases (registered in the gas registry) and its heavy water and steam fluids. */
public final class MekanismFluids {
    public static final Gas Hydrogen = gas("hydrogen", 0xFFFFFF);
    public static final Gas Oxygen = gas("oxygen", 0x6CE2FF);
    public static final Gas Steam = gas("steam", 0xDDDDDD);
    public static final Gas Deuterium = gas("deuterium", 0xFF3232);
    public static final Gas Tritium = gas("tritium", 0x64FF70);
    public static final Gas FusionFuel = gas("fusionfuel", 0x7E007D);
    public static final Gas Sodium = gas("sodium", 0xE9FEF4);
    public static final Gas SuperheatedSodium = gas("superheatedsodium", 0xD19469);
    public static final Gas FissileFuel = gas("fissilefuel", 0x2E332F);
    public static final Gas NuclearWaste = gas("nuclearwaste", 0x4F412A).setRadiation(true);
    public static final Gas Polonium = gas("polonium", 0x1B1B19).setRadiation(true);
    public static final Gas Antimatter = gas("antimatter", 0xA464B3);

    public static final Fluid HeavyWater = fluid("heavywater");
    /** The fluid form of steam (Mekanism registers one for it, as for its other gases that have a liquid). */
    public static final Fluid SteamFluid = fluid("steam");

    private MekanismFluids() {
    }

    private static Gas gas(String name, int tint) {
        Gas existing = GasRegistry.getGas(name);
        return existing != null ? existing : GasRegistry.register(new Gas(name, tint).setTranslationKey("gas." + name));
    }

    private static Fluid fluid(String name) {
        Fluid existing = FluidRegistry.getFluid(name);
        if (existing != null) {
            return existing;
        }
        Fluid fluid = new Fluid(name, new ResourceLocation(Mekanism.MODID, "blocks/liquid/liquid" + name),
              new ResourceLocation(Mekanism.MODID, "blocks/liquid/liquid" + name));
        FluidRegistry.registerFluid(fluid);
        return fluid;
    }
}
