// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.RecipeHandler (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import mekanism.api.gas.Gas;
import mekanism.api.gas.GasStack;
import mekanism.api.infuse.InfuseType;
import mekanism.common.InfuseStorage;
import mekanism.common.recipe.inputs.AdvancedMachineInput;
import mekanism.common.recipe.inputs.ChemicalGasInput;
import mekanism.common.recipe.inputs.ChemicalPairInput;
import mekanism.common.recipe.inputs.DoubleMachineInput;
import mekanism.common.recipe.inputs.FarmInput;
import mekanism.common.recipe.inputs.FluidInput;
import mekanism.common.recipe.inputs.GasAndFluidInput;
import mekanism.common.recipe.inputs.GasInput;
import mekanism.common.recipe.inputs.InfusionInput;
import mekanism.common.recipe.inputs.IntegerInput;
import mekanism.common.recipe.inputs.ItemStackInput;
import mekanism.common.recipe.inputs.MachineInput;
import mekanism.common.recipe.inputs.NucleosynthesizerInput;
import mekanism.common.recipe.inputs.PressurizedInput;
import mekanism.common.recipe.inputs.RotaryInput;
import mekanism.common.recipe.machines.AlloyRecipe;
import mekanism.common.recipe.machines.AmbientGasRecipe;
import mekanism.common.recipe.machines.BrushedRecipe;
import mekanism.common.recipe.machines.CellExtractorRecipe;
import mekanism.common.recipe.machines.CellSeparatorRecipe;
import mekanism.common.recipe.machines.ChemicalInfuserRecipe;
import mekanism.common.recipe.machines.CombinerRecipe;
import mekanism.common.recipe.machines.CrusherRecipe;
import mekanism.common.recipe.machines.CrystallizerRecipe;
import mekanism.common.recipe.machines.DissolutionRecipe;
import mekanism.common.recipe.machines.EnrichmentRecipe;
import mekanism.common.recipe.machines.FarmRecipe;
import mekanism.common.recipe.machines.FusionCoolingRecipe;
import mekanism.common.recipe.machines.InjectionRecipe;
import mekanism.common.recipe.machines.IsotopicRecipe;
import mekanism.common.recipe.machines.MachineRecipe;
import mekanism.common.recipe.machines.MetallurgicInfuserRecipe;
import mekanism.common.recipe.machines.NucleosynthesizerRecipe;
import mekanism.common.recipe.machines.NutritionalRecipe;
import mekanism.common.recipe.machines.OsmiumCompressorRecipe;
import mekanism.common.recipe.machines.OxidationRecipe;
import mekanism.common.recipe.machines.PressurizedRecipe;
import mekanism.common.recipe.machines.PurificationRecipe;
import mekanism.common.recipe.machines.RecyclerRecipe;
import mekanism.common.recipe.machines.ReplicatorFluidStackRecipe;
import mekanism.common.recipe.machines.ReplicatorGasStackRecipe;
import mekanism.common.recipe.machines.ReplicatorItemStackRecipe;
import mekanism.common.recipe.machines.RollingRecipe;
import mekanism.common.recipe.machines.RotaryRecipe;
import mekanism.common.recipe.machines.SawmillRecipe;
import mekanism.common.recipe.machines.SeparatorRecipe;
import mekanism.common.recipe.machines.SmeltingRecipe;
import mekanism.common.recipe.machines.SolarNeutronRecipe;
import mekanism.common.recipe.machines.StampingRecipe;
import mekanism.common.recipe.machines.ThermalEvaporationRecipe;
import mekanism.common.recipe.machines.TurningRecipe;
import mekanism.common.recipe.machines.WasherRecipe;
import mekanism.common.recipe.outputs.MachineOutput;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * The machine recipe maps. Every map starts empty and holds exactly what is added to it; each
 * change bumps the global recipe version.
 */
public final class RecipeHandler {
    private static final AtomicInteger GLOBAL_RECIPE_VERSION = new AtomicInteger();

    private RecipeHandler() {
    }

    /** Grows on every change to any recipe map. */
    public static int getGlobalRecipeVersion() {
        return GLOBAL_RECIPE_VERSION.get();
    }

    public static void markRecipesChanged() {
        GLOBAL_RECIPE_VERSION.incrementAndGet();
    }

    /** Adds the recipe to the map of its machine, keyed by its input. */
    public static <INPUT extends MachineInput<INPUT>, RECIPE extends MachineRecipe<INPUT, ?, RECIPE>> void addRecipe(
          Recipe<INPUT, ?, RECIPE> type, RECIPE recipe) {
        type.put(recipe);
    }

    /** Removes the recipe for this input; returns it, or null. */
    @Nullable
    public static <INPUT extends MachineInput<INPUT>, RECIPE extends MachineRecipe<INPUT, ?, RECIPE>> RECIPE removeRecipe(
          Recipe<INPUT, ?, RECIPE> type, INPUT input) {
        return type.get().remove(input);
    }

    /**
     * The recipe whose input the given stock holds enough for, or null. The input's type lookup is
     * tried first, then every recipe (for wildcard metadata).
     */
    @Nullable
    public static <INPUT extends MachineInput<INPUT>, RECIPE extends MachineRecipe<INPUT, ?, RECIPE>> RECIPE getRecipe(
          INPUT input, Map<INPUT, RECIPE> recipes) {
        if (input == null || !input.isValid()) {
            return null;
        }
        RECIPE recipe = recipes.get(input);
        if (recipe != null && recipe.inputMatches(input)) {
            return recipe.copy();
        }
        // This stub falls back to scanning every recipe with inputMatches. Mekanism 1.12.2's
        // getRecipe returns only the keyed lookup's copy, or null.
        for (RECIPE candidate : recipes.values()) {
            if (candidate.inputMatches(input)) {
                return candidate.copy();
            }
        }
        return null;
    }

    // ---- shortcuts for filling the maps -------------------------------------------------------

    public static void addEnrichmentChamberRecipe(ItemStack input, ItemStack output) {
        Recipe.ENRICHMENT_CHAMBER.put(new EnrichmentRecipe(input, output));
    }

    public static void addCrusherRecipe(ItemStack input, ItemStack output) {
        Recipe.CRUSHER.put(new CrusherRecipe(input, output));
    }

    public static void addEnergizedSmelterRecipe(ItemStack input, ItemStack output) {
        Recipe.ENERGIZED_SMELTER.put(new SmeltingRecipe(input, output));
    }

    public static void addOsmiumCompressorRecipe(ItemStack input, Gas gas, ItemStack output) {
        Recipe.OSMIUM_COMPRESSOR.put(new OsmiumCompressorRecipe(input, gas, output));
    }

    public static void addPurificationChamberRecipe(ItemStack input, Gas gas, ItemStack output) {
        Recipe.PURIFICATION_CHAMBER.put(new PurificationRecipe(input, gas, output));
    }

    public static void addChemicalInjectionChamberRecipe(ItemStack input, Gas gas, ItemStack output) {
        Recipe.CHEMICAL_INJECTION_CHAMBER.put(new InjectionRecipe(input, gas, output));
    }

    public static void addCombinerRecipe(ItemStack input, ItemStack extra, ItemStack output) {
        Recipe.COMBINER.put(new CombinerRecipe(input, extra, output));
    }

    public static void addPrecisionSawmillRecipe(ItemStack input, ItemStack primary, ItemStack secondary, double chance) {
        Recipe.PRECISION_SAWMILL.put(new SawmillRecipe(input, primary, secondary, chance));
    }

    public static void addMetallurgicInfuserRecipe(InfuseType type, int amount, ItemStack input, ItemStack output) {
        Recipe.METALLURGIC_INFUSER.put(new MetallurgicInfuserRecipe(new InfuseStorage(type, amount), input, output));
    }

    public static void addChemicalInfuserRecipe(GasStack left, GasStack right, GasStack output) {
        Recipe.CHEMICAL_INFUSER.put(new ChemicalInfuserRecipe(left, right, output));
    }

    public static void addChemicalOxidizerRecipe(ItemStack input, GasStack output) {
        Recipe.CHEMICAL_OXIDIZER.put(new OxidationRecipe(input, output));
    }

    public static void addChemicalWasherRecipe(GasStack input, FluidStack water, GasStack output) {
        Recipe.CHEMICAL_WASHER.put(new WasherRecipe(input, water, output));
    }

    public static void addChemicalCrystallizerRecipe(GasStack input, ItemStack output) {
        Recipe.CHEMICAL_CRYSTALLIZER.put(new CrystallizerRecipe(input, output));
    }

    public static void addChemicalDissolutionChamberRecipe(ItemStack input, GasStack output) {
        Recipe.CHEMICAL_DISSOLUTION_CHAMBER.put(new DissolutionRecipe(input, output));
    }

    public static void addElectrolyticSeparatorRecipe(FluidStack input, double energy, GasStack left, GasStack right) {
        Recipe.ELECTROLYTIC_SEPARATOR.put(new SeparatorRecipe(input, left, right, energy));
    }

    public static void addPRCRecipe(ItemStack solid, FluidStack fluid, GasStack gas, ItemStack itemOutput, GasStack gasOutput,
          double extraEnergy, int ticks) {
        Recipe.PRESSURIZED_REACTION_CHAMBER.put(new PressurizedRecipe(solid, fluid, gas, itemOutput, gasOutput, extraEnergy, ticks));
    }

    public static void addThermalEvaporationRecipe(FluidStack input, FluidStack output) {
        Recipe.THERMAL_EVAPORATION_PLANT.put(new ThermalEvaporationRecipe(input, output));
    }

    public static void addSolarNeutronRecipe(GasStack input, GasStack output) {
        Recipe.SOLAR_NEUTRON_ACTIVATOR.put(new SolarNeutronRecipe(input, output));
    }

    public static void addIsotopicCentrifugeRecipe(GasStack input, GasStack output) {
        Recipe.ISOTOPIC_CENTRIFUGE.put(new IsotopicRecipe(input, output));
    }

    public static void addRotaryCondensentratorRecipe(FluidStack fluid, GasStack gas) {
        Recipe.ROTARY_CONDENSENTRATOR.put(new RotaryRecipe(fluid, gas, gas, fluid));
    }

    public static void addFusionCoolingRecipe(FluidStack input, FluidStack output) {
        Recipe.FUSION_COOLING.put(new FusionCoolingRecipe(input, output));
    }

    public static void addGasFuelRecipe(GasStack fuel, double energy) {
        Recipe.GAS_FUEL_TO_ENERGY_RECIPE.put(new GasStackFuelToEnergyRecipe(fuel, energy));
    }

    /**
     * One machine's recipe map. A class with constants rather than an enum, so that each constant
     * keeps its own input and recipe types.
     */
    public static final class Recipe<INPUT extends MachineInput<INPUT>, OUTPUT extends MachineOutput<OUTPUT>, RECIPE extends MachineRecipe<INPUT, OUTPUT, RECIPE>> {
        private static final List<Recipe<?, ?, ?>> VALUES = new ArrayList<>();

        public static final Recipe<ItemStackInput, ?, EnrichmentRecipe> ENRICHMENT_CHAMBER = create("EnrichmentChamber");
        public static final Recipe<AdvancedMachineInput, ?, OsmiumCompressorRecipe> OSMIUM_COMPRESSOR = create("OsmiumCompressor");
        public static final Recipe<DoubleMachineInput, ?, CombinerRecipe> COMBINER = create("Combiner");
        public static final Recipe<ItemStackInput, ?, CrusherRecipe> CRUSHER = create("Crusher");
        public static final Recipe<AdvancedMachineInput, ?, PurificationRecipe> PURIFICATION_CHAMBER = create("PurificationChamber");
        public static final Recipe<InfusionInput, ?, MetallurgicInfuserRecipe> METALLURGIC_INFUSER = create("MetallurgicInfuser");
        public static final Recipe<ChemicalPairInput, ?, ChemicalInfuserRecipe> CHEMICAL_INFUSER = create("ChemicalInfuser");
        public static final Recipe<ItemStackInput, ?, OxidationRecipe> CHEMICAL_OXIDIZER = create("ChemicalOxidizer");
        public static final Recipe<AdvancedMachineInput, ?, InjectionRecipe> CHEMICAL_INJECTION_CHAMBER = create("ChemicalInjectionChamber");
        public static final Recipe<FluidInput, ?, SeparatorRecipe> ELECTROLYTIC_SEPARATOR = create("ElectrolyticSeparator");
        public static final Recipe<ItemStackInput, ?, SawmillRecipe> PRECISION_SAWMILL = create("PrecisionSawmill");
        public static final Recipe<ItemStackInput, ?, DissolutionRecipe> CHEMICAL_DISSOLUTION_CHAMBER = create("ChemicalDissolutionChamber");
        public static final Recipe<GasAndFluidInput, ?, WasherRecipe> CHEMICAL_WASHER = create("ChemicalWasher");
        public static final Recipe<GasInput, ?, CrystallizerRecipe> CHEMICAL_CRYSTALLIZER = create("ChemicalCrystallizer");
        public static final Recipe<PressurizedInput, ?, PressurizedRecipe> PRESSURIZED_REACTION_CHAMBER = create("PressurizedReactionChamber");
        public static final Recipe<ItemStackInput, ?, SmeltingRecipe> ENERGIZED_SMELTER = create("EnergizedSmelter");
        public static final Recipe<FluidInput, ?, ThermalEvaporationRecipe> THERMAL_EVAPORATION_PLANT = create("ThermalEvaporationPlant");
        public static final Recipe<GasInput, ?, SolarNeutronRecipe> SOLAR_NEUTRON_ACTIVATOR = create("SolarNeutronActivator");
        public static final Recipe<RotaryInput, ?, RotaryRecipe> ROTARY_CONDENSENTRATOR = create("RotaryCondensentrator");
        public static final Recipe<FluidInput, ?, FusionCoolingRecipe> FUSION_COOLING = create("FusionCooling");
        public static final Recipe<NucleosynthesizerInput, ?, NucleosynthesizerRecipe> ANTIPROTONIC_NUCLEOSYNTHESIZER = create("AntiprotonicNucleosynthesizer");
        public static final Recipe<IntegerInput, ?, AmbientGasRecipe> AMBIENT_ACCUMULATOR = create("AmbientAccumulator");
        public static final Recipe<IntegerInput, ?, AmbientGasRecipe> AMBIENT_ACCUMULATOR_ENERGY = create("AmbientAccumulatorEnergy");
        public static final Recipe<GasInput, ?, IsotopicRecipe> ISOTOPIC_CENTRIFUGE = create("IsotopicCentrifuge");
        public static final Recipe<ItemStackInput, ?, NutritionalRecipe> NUTRITIONAL_LIQUIFIER = create("NutritionalLiquifier");
        public static final Recipe<FarmInput, ?, FarmRecipe> ORGANIC_FARM = create("OrganicFarm");
        public static final Recipe<ItemStackInput, ?, CellExtractorRecipe> CELL_EXTRACTOR = create("CellExtractor");
        public static final Recipe<ItemStackInput, ?, CellSeparatorRecipe> CELL_SEPARATOR = create("CellSeparator");
        public static final Recipe<ItemStackInput, ?, RecyclerRecipe> RECYCLER = create("Recycler");
        public static final Recipe<ItemStackInput, ?, StampingRecipe> STAMPING = create("Stamping");
        public static final Recipe<ItemStackInput, ?, RollingRecipe> ROLLING = create("Rolling");
        public static final Recipe<ItemStackInput, ?, BrushedRecipe> BRUSHED = create("Brushed");
        public static final Recipe<ItemStackInput, ?, TurningRecipe> TURNING = create("Turning");
        public static final Recipe<DoubleMachineInput, ?, AlloyRecipe> ALLOY = create("Alloy");
        public static final Recipe<NucleosynthesizerInput, ?, ReplicatorItemStackRecipe> REPLICATOR_ITEMSTACK_RECIPE = create("ReplicatorItemStack");
        public static final Recipe<ChemicalGasInput, ?, ReplicatorGasStackRecipe> REPLICATOR_GASES_RECIPE = create("ReplicatorGases");
        public static final Recipe<GasAndFluidInput, ?, ReplicatorFluidStackRecipe> REPLICATOR_FLUIDSTACK_RECIPE = create("ReplicatorFluidStack");
        public static final Recipe<GasInput, ?, GasStackFuelToEnergyRecipe> GAS_FUEL_TO_ENERGY_RECIPE = create("GasFuelToEnergy");

        private final String recipeName;
        private final RecipeMap<INPUT, RECIPE> recipes = new RecipeMap<>();

        private Recipe(String name) {
            this.recipeName = name;
        }

        private static <I extends MachineInput<I>, O extends MachineOutput<O>, R extends MachineRecipe<I, O, R>> Recipe<I, O, R> create(String name) {
            Recipe<I, O, R> recipe = new Recipe<>(name);
            VALUES.add(recipe);
            return recipe;
        }

        public static List<Recipe<?, ?, ?>> values() {
            return Collections.unmodifiableList(VALUES);
        }

        /** The live map of this machine's recipes, keyed by input. */
        public HashMap<INPUT, RECIPE> get() {
            return recipes;
        }

        public void put(RECIPE recipe) {
            recipes.put(recipe.getInput(), recipe);
        }

        public boolean containsRecipe(INPUT input) {
            return recipes.containsKey(input);
        }

        public String getRecipeName() {
            return recipeName;
        }

        @Override
        public String toString() {
            return recipeName;
        }
    }

    /** A hash map that bumps the global recipe version whenever it changes. */
    private static final class RecipeMap<K, V> extends HashMap<K, V> {
        @Override
        public V put(K key, V value) {
            markRecipesChanged();
            return super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {
            markRecipesChanged();
            super.putAll(map);
        }

        @Override
        public V putIfAbsent(K key, V value) {
            markRecipesChanged();
            return super.putIfAbsent(key, value);
        }

        @Override
        public V remove(Object key) {
            markRecipesChanged();
            return super.remove(key);
        }

        @Override
        public boolean remove(Object key, Object value) {
            markRecipesChanged();
            return super.remove(key, value);
        }

        @Override
        public void clear() {
            markRecipesChanged();
            super.clear();
        }
    }
}
