// Stand-in for Thermal Expansion's cofh.thermalexpansion.util.managers.dynamo.ReactantManager (outside code, served by no registry): only what the mod uses.
package cofh.thermalexpansion.util.managers.dynamo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cofh.core.inventory.ComparableItemStack;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;

/** Reactant Dynamo reactions (item + fluid -> RF) and the elemental sets, holding what is added. */
public final class ReactantManager {

    private static final List<Reaction> REACTIONS = new ArrayList<>();
    private static final Set<ComparableItemStack> ELEMENTAL_REACTANTS = new HashSet<>();
    private static final Set<String> ELEMENTAL_FLUIDS = new HashSet<>();

    private ReactantManager() {
    }

    public static Reaction[] getReactionList() {
        return REACTIONS.toArray(new Reaction[0]);
    }

    /**
     * This stub stores every reaction it is given, even one with an empty reactant or a null
     * fluid, and always returns it; Thermal Expansion's own manager returns null for such input
     * instead of adding it.
     */
    public static Reaction addReaction(ItemStack reactant, Fluid fluid, int energy) {
        Reaction reaction = new Reaction(reactant, fluid, energy);
        REACTIONS.add(reaction);
        return reaction;
    }

    public static void addElementalReactant(ItemStack reactant) {
        ELEMENTAL_REACTANTS.add(new ComparableItemStack(reactant));
    }

    public static void addElementalFluid(Fluid fluid) {
        ELEMENTAL_FLUIDS.add(fluid.getName());
    }

    public static boolean validReactantElemental(ItemStack reactant) {
        return reactant != null && !reactant.func_190926_b() && ELEMENTAL_REACTANTS.contains(new ComparableItemStack(reactant));
    }

    public static boolean validFluidElemental(Fluid fluid) {
        return fluid != null && ELEMENTAL_FLUIDS.contains(fluid.getName());
    }

    public static void clear() {
        REACTIONS.clear();
        ELEMENTAL_REACTANTS.clear();
        ELEMENTAL_FLUIDS.clear();
    }

    public static class Reaction {

        final ItemStack reactant;
        final Fluid fluid;
        final int energy;

        Reaction(ItemStack reactant, Fluid fluid, int energy) {
            this.reactant = reactant == null || reactant.func_190926_b() ? ItemStack.field_190927_a : reactant.func_77946_l();
            this.fluid = fluid;
            this.energy = energy;
        }

        public ItemStack getReactant() {
            return reactant;
        }

        public Fluid getFluid() {
            return fluid;
        }

        public int getEnergy() {
            return energy;
        }
    }
}
