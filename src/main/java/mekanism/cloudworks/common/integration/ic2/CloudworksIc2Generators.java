/*
 * Registers IndustrialCraft's generator variants, told apart by metadata on the shared ic2:te
 * block item, as CloudWorks machines whose energy figures are converted from EU to joules.
 * Fuel-burning variants get one recipe mode. That mode's adapter freezes a list of fuel recipes,
 * each pairing one input batch with the energy it yields. Ambient variants get no recipe modes and
 * instead an energy generator that freezes a plan from the machine's inputs, weather and simulated
 * height. The public register reads IC2's config and registries once and hands everything to the
 * overload, which takes every source as a parameter.
 */
package mekanism.cloudworks.common.integration.ic2;

import ic2.api.info.Info;
import ic2.api.recipe.ISemiFluidFuelManager;
import ic2.api.recipe.Recipes;
import ic2.core.init.MainConfig;
import ic2.core.item.type.NuclearResourceType;
import ic2.core.ref.ItemName;
import ic2.core.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.environment.CloudworksGenerationPlan;
import mekanism.cloudworks.api.machine.CloudworksEnergyGenerator;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.CloudworksMachineContext;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Freezes IndustrialCraft² primary machines through the CloudWorks generator model. */
public final class CloudworksIc2Generators {

    /**
     * Metadata values that select each generator variant on the ic2:te item; machineStack turns
     * one of these into the machine's registration stack.
     */
    static final int GENERATOR_META = 3;
    static final int GEO_META = 4;
    static final int RTG_META = 6;
    static final int SEMIFLUID_META = 7;
    static final int SOLAR_META = 8;
    static final int WATER_META = 10;
    static final int WIND_META = 11;
    /**
     * Internal buffer sizes in EU. register multiplies each by euToJoules, so 4,000 EU at a ratio
     * of 2.5 becomes a 10,000 J capacity.
     */
    static final int GENERATOR_STORAGE_EU = 4_000;
    static final int GEO_STORAGE_EU = 2_400;
    static final int SEMIFLUID_STORAGE_EU = 32_000;
    static final int RTG_STORAGE_EU = 20_000;
    static final int SOLAR_STORAGE_EU = 2;
    static final int WIND_STORAGE_EU = 32;
    static final int WATER_STORAGE_EU = 4;
    /**
     * Cap on pellets counted per machine by RtgPlanGenerator; it is also the capacity of the RTG's
     * item port.
     */
    static final int RTG_PELLET_SLOTS = 6;
    /**
     * Constant strength handed to WindPlanGenerator, so frozen wind output varies only with
     * weather and simulated height.
     */
    static final double WIND_STEADY_STRENGTH = 15;
    /**
     * Default fluid port size in mB. The water generator uses a fifth of it (2,000), and
     * geothermal passes 8,000 directly.
     */
    static final int FLUID_PORT_CAPACITY = 10_000;

    /**
     * Set only after the public register finishes, so a throw from the block lookup or config
     * reading leaves it false and a later call tries again.
     */
    private static boolean registered;

    private CloudworksIc2Generators() {
    }

    /**
     * Synchronized with the flag check, so repeated or concurrent calls register the machines
     * once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Looks the machine block up by its registry name; null means the block is not registered.
        Block teBlock = net.minecraft.block.Block.func_149684_b("ic2:te");
        if (teBlock == null) {
            throw new IllegalStateException("IndustrialCraft's ic2:te machine block is unavailable");
        }
        // The config values are multipliers. The overload scales the generator one by 10 and the
        // geothermal one by 20 EU/t, while the radioisotope, solar and wind values go straight to
        // their plan generators.
        register(Item.func_150898_a(teBlock), CloudworksIc2Machines.MekanismConfigAccess.euToJoules(),
              ConfigUtil.getFloat(MainConfig.get(), "balance/energy/generator/generator"),
              ConfigUtil.getFloat(MainConfig.get(), "balance/energy/generator/geothermal"),
              ConfigUtil.getFloat(MainConfig.get(), "balance/energy/generator/radioisotope"),
              ConfigUtil.getFloat(MainConfig.get(), "balance/energy/generator/solar"),
              ConfigUtil.getFloat(MainConfig.get(), "balance/energy/generator/wind"),
              fuel -> Info.itemInfo.getFuelValue(fuel, false), ForgeRegistries.ITEMS,
              () -> Recipes.semiFluidGenerator.getFuelProperties(), () -> FluidRegistry.LAVA, () -> FluidRegistry.WATER,
              () -> ItemName.nuclear.getItemStack(NuclearResourceType.rtg_pellet));
        registered = true;
    }

    /**
     * Takes every IC2 lookup as a value, function or supplier. The suppliers and fuel function are
     * invoked only inside the adapters' and generators' freeze methods, so they read the
     * registries at freeze time, not at registration.
     */
    static synchronized void register(Item block, double euToJoules, double generator, double geo, double rtg,
          double solar, double windConfig, ToIntFunction<ItemStack> fuelValue, Iterable<Item> registryItems,
          Supplier<Map<String, ISemiFluidFuelManager.FuelProperty>> semifluid, Supplier<Fluid> lava,
          Supplier<Fluid> water, Supplier<ItemStack> pellet) {
        Objects.requireNonNull(block, "generator item");
        // Rejects NaN, infinite, zero and negative ratios before anything is registered, since
        // every energy amount and capacity below is multiplied by this value.
        if (!Double.isFinite(euToJoules) || euToJoules <= 0) {
            throw new IllegalArgumentException("Invalid IndustrialCraft generator registration inputs");
        }
        // Multipliers become whole EU per tick. A generator multiplier of 1.0 gives 10 EU/t, and
        // 1.25 gives round(12.5) = 13. NaN or a negative value gives 0, which makes that adapter
        // freeze no recipes.
        int generatorProduction = (int) Math.round(10 * nonNegative(generator));
        // A geothermal multiplier of 1.0 yields 20 EU/t, which GeoFuelAdapter turns into 10,000 EU
        // per 1,000 mB of lava.
        int geoProduction = (int) Math.round(20 * nonNegative(geo));
        registerFuel(block, GENERATOR_META, GENERATOR_STORAGE_EU * euToJoules, itemLayout(),
              "cloudworks:ic2_generator",
              new GeneratorFuelAdapter(generatorProduction, euToJoules, fuelValue, registryItems));
        registerFuel(block, GEO_META, GEO_STORAGE_EU * euToJoules, fluidLayout(8_000),
              "cloudworks:ic2_geo_generator", new GeoFuelAdapter(geoProduction, euToJoules, lava));
        registerFuel(block, SEMIFLUID_META, SEMIFLUID_STORAGE_EU * euToJoules, fluidLayout(),
              "cloudworks:ic2_semifluid_generator", new SemifluidFuelAdapter(euToJoules, semifluid));
        registerFuel(block, WATER_META, WATER_STORAGE_EU * euToJoules, fluidLayout(FLUID_PORT_CAPACITY / 5),
              "cloudworks:ic2_water_generator", new WaterFuelAdapter(euToJoules, water));

        // The ambient variants register no recipe modes, only a generator plan. Negative rtg,
        // solar and wind multipliers are raised to zero in the generator constructors rather than
        // by nonNegative.
        registerAmbient(block, RTG_META, RTG_STORAGE_EU * euToJoules,
              new MachineSlotLayout().add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                    MachineSlotLayout.PortRole.INPUT, RTG_PELLET_SLOTS), new RtgPlanGenerator(rtg, euToJoules, pellet));
        registerAmbient(block, SOLAR_META, SOLAR_STORAGE_EU * euToJoules, new MachineSlotLayout(),
              new SolarPlanGenerator(solar, euToJoules));
        registerAmbient(block, WIND_META, WIND_STORAGE_EU * euToJoules, new MachineSlotLayout(),
              new WindPlanGenerator(WIND_STEADY_STRENGTH, windConfig, euToJoules,
                    windCoefficients(256, 62)));
        // Lets the wind machine accept the height module, passing 256, the same height the wind
        // curve above is fitted to.
        CloudworksAPI.acceptMachineUpgrade(machineStack(block, WIND_META), MachineModuleType.height(), 256);
    }

    /**
     * Maps NaN, both infinities, zero and negatives to 0, so a broken config disables output
     * instead of producing negative or non-finite energy.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) && value > 0 ? value : 0;
    }

    /**
     * Registers a fuel variant with a profile of 1, 0 EU per tick, the given joule capacity, 1 and
     * no upgrade policy. The same layout serves as both machine and mode layout, and the adapter's
     * frozen list supplies the mode's recipes.
     */
    private static void registerFuel(Item block, int meta, double storage, MachineSlotLayout layout, String mode,
          CloudworksMachineAdapter adapter) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machineStack(block, meta),
              new MachineExecutionProfile(1, 0, storage, 1, MachineUpgradePolicy.NONE), layout,
              MachineIdentityPolicy.none(),
              Collections.singletonList(new CloudworksRecipeMode(mode, 0, layout, adapter))));
    }

    /**
     * Uses the same profile as registerFuel but an empty mode list, so energy comes only from the
     * generator's frozen plan.
     */
    private static void registerAmbient(Item block, int meta, double storage, MachineSlotLayout layout,
          CloudworksEnergyGenerator generator) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machineStack(block, meta),
              new MachineExecutionProfile(1, 0, storage, 1, MachineUpgradePolicy.NONE), layout,
              MachineIdentityPolicy.none(), Collections.emptyList(), generator, null));
    }

    /**
     * Count 1 plus the variant's metadata; this stack identifies the machine both at registration
     * and when accepting upgrades.
     */
    static ItemStack machineStack(Item block, int meta) {
        return new ItemStack(block, 1, meta);
    }

    /**
     * A single item input port of 64. Each frozen generator recipe consumes a one-item stack.
     */
    private static MachineSlotLayout itemLayout() {
        return new MachineSlotLayout().add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
              MachineSlotLayout.PortRole.INPUT, 64);
    }

    private static MachineSlotLayout fluidLayout() {
        return fluidLayout(FLUID_PORT_CAPACITY);
    }

    /**
     * Capacity is in mB of the single fluid input port.
     */
    private static MachineSlotLayout fluidLayout(int capacity) {
        return new MachineSlotLayout().add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
              MachineSlotLayout.PortRole.INPUT, capacity);
    }

    /**
     * Turns each registered item with an IC2 fuel value of at least 4 into one recipe that burns a
     * single item.
     */
    static final class GeneratorFuelAdapter implements CloudworksMachineAdapter {

        private final int production;
        private final double euToJoules;
        private final ToIntFunction<ItemStack> fuelValue;
        private final Iterable<Item> items;

        GeneratorFuelAdapter(int production, double euToJoules, ToIntFunction<ItemStack> fuelValue,
              Iterable<Item> items) {
            this.production = production;
            this.euToJoules = euToJoules;
            this.fuelValue = fuelValue;
            this.items = items;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            // A disabled generator (production 0) yields no fuel recipes at all.
            if (production <= 0) {
                return Collections.emptyList();
            }
            List<Item> fuels = new ArrayList<>();
            for (Item item : items) {
                if (item != null) {
                    fuels.add(item);
                }
            }
            // Sorting by registry name, with unnamed items last, fixes the order and therefore the
            // numbered recipe ids whenever the item set is the same.
            fuels.sort(Comparator.comparing(Item::getRegistryName,
                  Comparator.nullsLast(Comparator.naturalOrder())));
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (Item item : fuels) {
                ItemStack stack = new ItemStack(item);
                // Skips items whose default stack is empty.
                if (stack.func_190926_b()) {
                    continue;
                }
                int units;
                try {
                    // Integer division of the IC2 fuel value by 4 gives work units: 1,600 gives
                    // 400. Values from 1 to 3 become 0 and are skipped below.
                    units = fuelValue.applyAsInt(stack) / 4;
                } catch (RuntimeException | LinkageError ex) {
                    continue;
                }
                if (units <= 0) {
                    continue;
                }
                try {
                    // Energy per item is units × production EU, converted to joules: 400 × 10 EU =
                    // 4,000 EU. Ids count only accepted fuels, so they stay contiguous but shift
                    // when an earlier fuel appears or disappears.
                    result.add(new CloudworksRecipeBatch().item(stack)
                          .energy(units * (double) production * euToJoules)
                          .specification("ic2_generator_" + result.size(), 1));
                } catch (IllegalArgumentException invalid) {
                    // One rejected IndustrialCraft fuel item must not remove the rest of the set.
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Produces a single recipe: 1,000 mB of lava for 500 ticks' worth of geothermal output.
     */
    static final class GeoFuelAdapter implements CloudworksMachineAdapter {

        private final int production;
        private final double euToJoules;
        private final Supplier<Fluid> lava;

        GeoFuelAdapter(int production, double euToJoules, Supplier<Fluid> lava) {
            this.production = production;
            this.euToJoules = euToJoules;
            this.lava = lava;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            Fluid fluid = lava.get();
            // Missing lava or zero production disables the geothermal recipe.
            if (fluid == null || production <= 0) {
                return Collections.emptyList();
            }
            try {
                return Collections.singletonList(new CloudworksRecipeBatch().fluid(new FluidStack(fluid, 1_000))
                      .energy(500.0 * production * euToJoules)
                      .specification("ic2_geo_generator_0", 1));
            } catch (IllegalArgumentException invalid) {
                // If the recipe builder rejects the batch, the machine is left with no recipes
                // instead of failing its registration.
                return Collections.emptyList();
            }
        }
    }

    /**
     * Produces one recipe per entry in IC2's semi-fluid fuel table, whose keys are fluid names.
     */
    static final class SemifluidFuelAdapter implements CloudworksMachineAdapter {

        private final double euToJoules;
        private final Supplier<Map<String, ISemiFluidFuelManager.FuelProperty>> table;

        SemifluidFuelAdapter(double euToJoules,
              Supplier<Map<String, ISemiFluidFuelManager.FuelProperty>> table) {
            this.euToJoules = euToJoules;
            this.table = table;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            Map<String, ISemiFluidFuelManager.FuelProperty> fuels = table.get();
            if (fuels == null || fuels.isEmpty()) {
                return Collections.emptyList();
            }
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            for (Map.Entry<String, ISemiFluidFuelManager.FuelProperty> entry : fuels.entrySet()) {
                // Skips names unknown to the fluid registry, missing properties and non-positive
                // energy per mB.
                Fluid fluid = FluidRegistry.getFluid(entry.getKey());
                ISemiFluidFuelManager.FuelProperty property = entry.getValue();
                if (fluid == null || property == null || property.energyPerMb <= 0) {
                    continue;
                }
                try {
                    // Energy is energyPerMb × 1,000 mB, so 8 EU/mB gives 8,000 EU per recipe. Ids
                    // follow the map's iteration order over the accepted fluids.
                    result.add(new CloudworksRecipeBatch().fluid(new FluidStack(fluid, 1_000))
                          .energy(property.energyPerMb * 1_000.0 * euToJoules)
                          .specification("ic2_semifluid_generator_" + result.size(), 1));
                } catch (IllegalArgumentException invalid) {
                    // Continue with the remaining fluids in the semi-fluid fuel table.
                }
            }
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Gives a fixed 1,000 EU per 1,000 mB of water; no config multiplier applies to the water
     * generator.
     */
    static final class WaterFuelAdapter implements CloudworksMachineAdapter {

        private final double euToJoules;
        private final Supplier<Fluid> water;

        WaterFuelAdapter(double euToJoules, Supplier<Fluid> water) {
            this.euToJoules = euToJoules;
            this.water = water;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            Fluid fluid = water.get();
            if (fluid == null) {
                return Collections.emptyList();
            }
            try {
                return Collections.singletonList(new CloudworksRecipeBatch().fluid(new FluidStack(fluid, 1_000))
                      .energy(1_000.0 * euToJoules)
                      .specification("ic2_water_generator_0", 1));
            } catch (IllegalArgumentException invalid) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * RTG output depends only on how many pellets each machine holds, not on weather or height.
     */
    static final class RtgPlanGenerator implements CloudworksEnergyGenerator {

        private final double efficiency;
        private final double euToJoules;
        private final Supplier<ItemStack> pellet;

        RtgPlanGenerator(double efficiency, double euToJoules, Supplier<ItemStack> pellet) {
            this.efficiency = Math.max(0, efficiency);
            this.euToJoules = euToJoules;
            this.pellet = pellet;
        }

        @Override
        public CloudworksGenerationPlan freeze(CloudworksMachineContext machine, int workUnits,
              CloudworksGenerationContext context) {
            ItemStack stack = pellet.get();
            if (stack == null || stack.func_190926_b()) {
                return CloudworksGenerationPlan.constant(0);
            }
            // Pellets are counted across the whole group of machines and split evenly between
            // them; a machineCount below 1 is treated as 1.
            long count = machine.inputs().getOrDefault(QIOResourceCodecs.item(stack), 0L);
            // For example, 13 pellets over 2 machines gives min(6, 6) = 6 per machine, while 3
            // pellets over 4 machines gives 0 and a zero plan.
            int slots = (int) Math.min(RTG_PELLET_SLOTS, count / Math.max(1L, machine.machineCount()));
            if (slots <= 0) {
                return CloudworksGenerationPlan.constant(0);
            }
            // Output doubles with each pellet: 1 pellet gives efficiency EU and 6 give 32 ×
            // efficiency. A workUnits value below 1 counts as 1.
            double eu = Math.pow(2, slots - 1) * efficiency;
            return CloudworksGenerationPlan.constant(Math.max(0, eu) * euToJoules * Math.max(1, workUnits));
        }
    }

    /**
     * Solar output is the config multiplier reduced by weather and zeroed in the Nether, handed
     * over as a solar plan rather than a constant one.
     */
    static final class SolarPlanGenerator implements CloudworksEnergyGenerator {

        private final double multiplier;
        private final double euToJoules;

        SolarPlanGenerator(double multiplier, double euToJoules) {
            this.multiplier = Math.max(0, multiplier);
            this.euToJoules = euToJoules;
        }

        @Override
        public CloudworksGenerationPlan freeze(CloudworksMachineContext machine, int workUnits,
              CloudworksGenerationContext context) {
            double daylight = multiplier;
            // Rain scales output by 0.6875. Thunder applies the factor twice, giving 0.6875² ≈
            // 0.473, because it also passes this first check.
            if (context.rainEnvironment() || context.thunderEnvironment()) {
                daylight *= 0.6875;
            }
            if (context.thunderEnvironment()) {
                daylight *= 0.6875;
            }
            if (context.netherEnvironment()) {
                // The Nether gives nothing, whatever the weather.
                daylight = 0;
            }
            return CloudworksGenerationPlan.solar(Math.max(0, daylight) * euToJoules * Math.max(1, workUnits));
        }
    }

    static final class WindPlanGenerator implements CloudworksEnergyGenerator {

        private final double strength;
        private final double multiplier;
        private final double euToJoules;
        private final double[] coefficients;

        WindPlanGenerator(double strength, double multiplier, double euToJoules, double[] coefficients) {
            this.strength = Math.max(0, strength);
            this.multiplier = Math.max(0, multiplier);
            this.euToJoules = euToJoules;
            this.coefficients = Objects.requireNonNull(coefficients);
        }

        @Override
        public CloudworksGenerationPlan freeze(CloudworksMachineContext machine, int workUnits,
              CloudworksGenerationContext context) {
            // The weather bonus is 1.5 in thunder, 1.25 in rain and 1.0 when clear.
            double weather = context.thunderEnvironment() ? 1.5 : (context.rainEnvironment() ? 1.25 : 1.0);
            double height = windHeightMultiplier(coefficients, context.simulatedHeight());
            // With strength 15, a height multiplier of 1 and clear weather: 15 × 2.4 = 36, then ×
            // 0.1 = 3.6 EU times the config multiplier, per work unit.
            double estimated = strength * height * weather * 2.4;
            return CloudworksGenerationPlan.wind(Math.max(0, estimated * 0.1 * multiplier) * euToJoules
                  * Math.max(1, workUnits));
        }
    }

    /** Coefficients of the cubic wind height curve, fitted at the sea-level midpoint and 1.125 * height. */
    static double[] windCoefficients(int height, int seaLevel) {
        // Solves for c1, c2 and c3 in f(h) = c1·h + c2·h² + c3·h³ so that f(seaHeight) = 1 with
        // zero slope there and f(1.125·height) = 0. The curve has no constant term, so f(0) = 0.
        double maxHeight = Math.max(1, height);
        // A sea level at or above the height falls back to half the height, and a negative sea
        // level becomes 0.
        double sealLevelHeight = Math.max(0, seaLevel) < maxHeight
              ? Math.max(0, seaLevel)
              : maxHeight * 0.5;
        // With height 256 and sea level 62, seaHeight = 62 + 194 / 2 = 159 and maxTest = 288.
        double seaHeight = sealLevelHeight + (maxHeight - sealLevelHeight) / 2.0;
        double maxTest = maxHeight * 1.125;
        double a11 = seaHeight;
        double a12 = seaHeight * seaHeight;
        double a13 = seaHeight * seaHeight * seaHeight;
        double a21 = maxTest;
        double a22 = maxTest * maxTest;
        double a23 = maxTest * maxTest * maxTest;
        double a31 = 1;
        double a32 = 2 * seaHeight;
        double a33 = 3 * seaHeight * seaHeight;
        double determinant = a11 * (a22 * a33 - a23 * a32) - a12 * (a21 * a33 - a23 * a31)
              + a13 * (a21 * a32 - a22 * a31);
        // These are the cofactors of row one divided by the determinant, which is the first column
        // of the inverse and thus the solution for the right-hand side (1, 0, 0).
        return new double[] {
                  (a22 * a33 - a23 * a32) / determinant,
                  (a23 * a31 - a21 * a33) / determinant,
                  (a21 * a32 - a22 * a31) / determinant
        };
    }

    /**
     * Evaluates the cubic at the simulated height and clamps any negative result to 0.
     */
    static double windHeightMultiplier(double[] coefficients, double height) {
        return Math.max(0, coefficients[0] * height + coefficients[1] * height * height
              + coefficients[2] * height * height * height);
    }
}
