/*
 * Registers five Thermal Expansion device variants (water generator, nullifier, tapper, fisher and
 * factorizer) as Cloudworks machines. Each variant gets a slot layout, a single-process execution
 * profile and an adapter lambda. Recipe specs are built only when the adapter is invoked, so that
 * is when Thermal Expansion's manager tables are read by reflection. The public register() runs
 * once and feeds the live tapper table into the package-private overload, which tests can call
 * with their own table supplier. A shared environment module is attached to the water generator
 * and fisher, scaling their durations and letting the water generator run only in an ocean or in
 * rain.
 */
package mekanism.cloudworks.common.integration.te;

import cofh.core.inventory.ComparableItemStack;
import cofh.core.util.ItemWrapper;
import cofh.thermalexpansion.block.device.BlockDevice;
import cofh.thermalexpansion.init.TEBlocks;
import cofh.thermalexpansion.util.managers.device.FactorizerManager;
import cofh.thermalexpansion.util.managers.device.FisherManager;
import cofh.thermalexpansion.util.managers.device.TapperManager;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.IMachineModule;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.recipe.CloudworksResourceMatcher;
import mekanism.cloudworks.api.recipe.RecipeCandidateContext;
import mekanism.cloudworks.api.recipe.RecipeCandidateDecision;
import mekanism.cloudworks.api.work.PreWorkContext;
import mekanism.cloudworks.api.work.WorkContribution;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

@SuppressWarnings("deprecation")
public final class CloudworksTeDevices {
    /**
     * Block metadata values pick out each device variant's item stack; the environment module
     * compares the machine identity's value from func_77952_i against these to decide which rule
     * applies.
     */
    static final int WATER_GEN_META = BlockDevice.Type.WATER_GEN.getMetadata();
    static final int NULLIFIER_META = BlockDevice.Type.NULLIFIER.getMetadata();
    static final int TAPPER_META = BlockDevice.Type.TAPPER.getMetadata();
    static final int FISHER_META = BlockDevice.Type.FISHER.getMetadata();
    static final int FACTORIZER_META = BlockDevice.Type.FACTORIZER.getMetadata();
    /**
     * Fuel prepaid per fertilizer item: one fertilizer pays for 8 boosted tapper cycles.
     */
    static final int TAPPER_CYCLE_TICKS = 500;
    static final int TAPPER_FERTILIZER_CYCLES = 8;
    static final int FACTORIZER_TICKS = 16;
    static final int WATER_GEN_TICKS = 40;
    /**
     * Fluid amount produced by one water generator batch every WATER_GEN_TICKS, so 4,000 per 40
     * ticks before environment scaling.
     */
    static final int WATER_GEN_AMOUNT = 4_000;
    static final int FISHER_TICKS = 2_400;
    /**
     * A bait with multiplier m prepays 8 * m fishing draws, e.g. a multiplier of 3 prepays 24.
     */
    static final int BAIT_BOOST_CYCLES = 8;
    /**
     * Bait recipes needing more draws than this are dropped, so any multiplier above 512 (8 * 512
     * = 4,096) is skipped.
     */
    static final int MAX_BAIT_DRAWS = 4_096;
    static final int MAX_PORT_AMOUNT = Integer.MAX_VALUE;
    private static boolean registered;

    private CloudworksTeDevices() {
    }

    /**
     * Synchronized and guarded by the registered flag. The flag is set only after every step
     * returns, so an exception leaves it false and a later call starts over.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // The device item is looked up from the TEBlocks block through func_150898_a, and the live
        // tapper table is passed as a method reference, so it is read only when the tapper adapter
        // runs.
        registerInfiniteEnergyItem();
        register(Item.func_150898_a(TEBlocks.blockDevice),
                CloudworksTeDevices::tapperTable);
        registered = true;
    }

    private static void registerInfiniteEnergyItem() {
        Item cell = Item.func_150898_a(TEBlocks.blockCell);
        // Matches stacks whose item is the cell block's item, where func_77942_o holds and the
        // "Creative" key read from func_77978_p is true.
        CloudworksAPI.registerInfiniteEnergyItem(stack -> stack.func_77973_b() == cell
                && stack.func_77942_o() && stack.func_77978_p().func_74767_n("Creative"));
    }

    /**
     * Unlike the public register(), this overload has no run-once guard, so each call registers
     * the five machines and the module again.
     */
    static synchronized void register(Item deviceItem,
            Supplier<Map<ItemWrapper, FluidStack>> tapperItems) {
        Objects.requireNonNull(deviceItem, "device item");

        registerWaterGen(deviceItem);
        registerNullifier(deviceItem);
        registerTapper(deviceItem, tapperItems);
        registerFisher(deviceItem);
        registerFactorizer(deviceItem);
        // The module type is registered before it is attached as an environment behavior, and it
        // may only be sourced from a machine environment. Only the water generator and fisher
        // stacks receive it; the module's meta checks cover just those two.
        MachineModuleType<DeviceEnvironmentModule> environmentBehavior =
                MachineModuleType.custom(ENVIRONMENT_BEHAVIOR_ID,
                                1, "auxiliary.cloudworks.thermalexpansion.device_environment",
                                new DeviceEnvironmentModule())
                        .allowedSources(MachineModuleSource.MACHINE_ENVIRONMENT);
        CloudworksAPI.registerMachineModule(environmentBehavior);
        CloudworksAPI.registerMachineEnvironmentBehavior(
                new ItemStack(deviceItem, 1, WATER_GEN_META), environmentBehavior);
        CloudworksAPI.registerMachineEnvironmentBehavior(
                new ItemStack(deviceItem, 1, FISHER_META), environmentBehavior);
    }

    private static void registerWaterGen(Item deviceItem) {
        // A single 8,000-capacity fluid output port; one batch of 4,000 leaves room for two
        // batches before the port fills.
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, 8000);
        registerDevice(deviceItem, WATER_GEN_META, layout, device(1, WATER_GEN_TICKS),
                "cloudworks:te_water_gen", waterGenAdapter());
    }

    private static void registerNullifier(Item deviceItem) {
        // The nullifier has only an input port; its recipe consumes whatever item arrives, one per
        // tick.
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, 64);
        registerDevice(deviceItem, NULLIFIER_META, layout, device(1, 1),
                "cloudworks:te_nullifier", nullifierAdapter());
    }

    private static void registerTapper(Item deviceItem,
            Supplier<Map<ItemWrapper, FluidStack>> tapperItems) {
        // The log is a one-item configuration port rather than a consumed input. The 8,000 fluid
        // capacity is the same bound the tapper adapter checks against when it keeps or drops
        // recipes.
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("item_template", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.CONFIGURATION, 1, false)
                .add("item_fertilizer", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, 64)
                .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, 8000);
        registerDevice(deviceItem, TAPPER_META, layout,
                device(1, TAPPER_CYCLE_TICKS), "cloudworks:te_tapper",
                tapperAdapter(tapperItems));
    }

    private static void registerFisher(Item deviceItem) {
        // The fisher's output capacity comes from fisherOutputCapacity(), which reads the fish and
        // bait tables during layout construction.
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, 64)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, fisherOutputCapacity());
        registerDevice(deviceItem, FISHER_META, layout, device(1, FISHER_TICKS),
                "cloudworks:te_fisher", fisherAdapter());
    }

    private static void registerFactorizer(Item deviceItem) {
        MachineSlotLayout layout = new MachineSlotLayout()
                .add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.INPUT, 64)
                .add("item_output", QIOResourceCodecs.ITEM_STACK_ID,
                        MachineSlotLayout.PortRole.OUTPUT, 64);
        // Combine and split share one layout and the 16-tick profile and differ only in which
        // factorizer recipe list their adapter reads.
        List<CloudworksRecipeMode> modes = new ArrayList<>();
        modes.add(new CloudworksRecipeMode("cloudworks:te_factorizer_combine", 0, layout,
                factorizerAdapter(false, "te_factorizer_combine")));
        modes.add(new CloudworksRecipeMode("cloudworks:te_factorizer_split", 0, layout,
                factorizerAdapter(true, "te_factorizer_split")));
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(
                new ItemStack(deviceItem, 1, FACTORIZER_META), device(1, FACTORIZER_TICKS),
                layout, MachineIdentityPolicy.none(), Collections.unmodifiableList(modes)));
    }

    /**
     * Wraps a single recipe mode, using the same layout and no identity policy, into a machine
     * definition keyed by the device item stack with the given metadata.
     */
    private static void registerDevice(Item deviceItem, int meta, MachineSlotLayout layout,
            MachineExecutionProfile profile, String modeId,
            CloudworksMachineAdapter adapter) {
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(
                new ItemStack(deviceItem, 1, meta), profile, layout, MachineIdentityPolicy.none(),
                Collections.singletonList(new CloudworksRecipeMode(modeId, 0, layout, adapter))));
    }

    static CloudworksMachineAdapter waterGenAdapter() {
        // The registration argument is ignored; the result is always one batch producing 4,000
        // water over 40 ticks.
        return registration -> Collections.singletonList(new CloudworksRecipeBatch()
                .output(new FluidStack(FluidRegistry.WATER, WATER_GEN_AMOUNT))
                .specification("te_water_gen_0", WATER_GEN_TICKS));
    }

    static CloudworksMachineAdapter nullifierAdapter() {
        // One batch that accepts any item with a one-tick specification.
        return registration -> Collections.singletonList(new CloudworksRecipeBatch()
                .anyItem().specification("te_nullifier_0", 1));
    }

    /**
     * One boosted recipe per bait with a multiplier above one, plus the plain
     * fishing recipe; all draw from the same weighted fish pool.
     */
    static CloudworksMachineAdapter fisherAdapter() {
        // The bait and fish tables are read on each invocation, and the pool is built before any
        // bait is processed. If weightedFishPool throws, the exception leaves the adapter, because
        // it is outside the per-bait try.
        return registration -> {
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            TObjectIntHashMap<ComparableItemStack> baits = baitTable();
            List<FishContract> fish = fishTable();
            List<QIOResourceDescriptor> pool = weightedFishPool(fish);
            if (baits != null) {
                // Trove's iterator needs advance() before key() and value(). Bait recipes follow
                // the hash map's iteration order, and the plain recipe is always appended last.
                TObjectIntIterator<ComparableItemStack> it = baits.iterator();
                int index = 1;
                while (it.hasNext()) {
                    it.advance();
                    ComparableItemStack bait = it.key();
                    int multiplier = it.value();
                    // A multiplier of one or less gives no boost over the plain recipe, so it is
                    // skipped.
                    if (bait == null || multiplier <= 1) {
                        continue;
                    }
                    // Computed in long so a large multiplier cannot overflow before the
                    // MAX_BAIT_DRAWS check.
                    long draws = (long) BAIT_BOOST_CYCLES * multiplier;
                    try {
                        ItemStack stack = bait.toItemStack();
                        if (stack.func_190926_b() || draws > MAX_BAIT_DRAWS) {
                            continue;
                        }
                        QIOResourceDescriptor baitResource = QIOResourceCodecs.item(stack);
                        // index++ runs while the builder call is evaluated, so a bait that fails
                        // later in build still uses up its number. Example: multiplier 2 yields
                        // operationsPerCycle 2, one bait consumed from item_input and 16 prepaid
                        // draws.
                        result.add(CloudworksRecipeSpec.builder(
                                        "te_fisher_bait_" + index++)
                                .duration(FISHER_TICKS).operationsPerCycle(multiplier)
                                .matcher(CloudworksResourceMatcher.item(baitResource),
                                        1L, "item_input")
                                .choiceOutput(pool, 1L)
                                .prepaidFuel(baitResource, draws)
                                .build());
                    } catch (IllegalArgumentException bounded) {
                        // Skip baits that cannot be represented as a recipe.
                    }
                }
            }
            // The unboosted recipe has no matcher, so it runs with nothing in item_input and picks
            // one output from the same weighted pool.
            result.add(CloudworksRecipeSpec.builder("te_fisher_0").duration(FISHER_TICKS)
                    .choiceOutput(pool, 1L).build());
            return Collections.unmodifiableList(result);
        };
    }

    /**
     * Expand relative weights into repeated output choices.  The pool stays
     * bounded; the divisor removes unnecessary duplicates when every weight
     * shares a common factor.
     */
    static List<QIOResourceDescriptor> weightedFishPool(List<FishContract> fish) {
        // Euclid's algorithm folds every weight into one greatest common divisor. Starting from 0,
        // the first weight becomes the divisor, because 0 % w is 0. For the fallback weights 120,
        // 50, 4 and 26, the divisor goes 120, 10, 2, 2.
        int divisor = 0;
        for (FishContract entry : fish) {
            int gcd = divisor;
            for (int value = entry.weight; value != 0;) {
                int next = gcd % value;
                gcd = value;
                value = next;
            }
            divisor = gcd;
        }
        List<QIOResourceDescriptor> pool = new ArrayList<>();
        for (FishContract entry : fish) {
            // Each fish appears weight/divisor times. The fallback table gives 60, 25, 2 and 13
            // copies, a 100-entry pool with the same ratios as weights summing to 200. An empty
            // list leaves the divisor at 0, and Math.max keeps the division defined.
            int copies = entry.weight / Math.max(1, divisor);
            // Checked in long before adding copies, so the pool never passes one million entries.
            if ((long) pool.size() + copies > 1_000_000L) {
                throw new IllegalArgumentException(
                        "Native fishing weight pool exceeds frozen representation limit");
            }
            QIOResourceDescriptor descriptor = QIOResourceCodecs.item(entry.stack);
            for (int i = 0; i < copies; i++) {
                pool.add(descriptor);
            }
        }
        return Collections.unmodifiableList(pool);
    }

    private static long fishTotal(List<FishContract> fish) {
        long total = 0;
        for (FishContract entry : fish) {
            total = Math.addExact(total, entry.weight);
        }
        return total;
    }

    /**
     * Reads both tables by reflection and returns a fixed 256-item capacity for the fisher output
     * port.
     */
    static int fisherOutputCapacity() {
        return fisherOutputCapacity(fishTable(), baitTable());
    }

    static int fisherOutputCapacity(List<FishContract> fish,
            TObjectIntHashMap<ComparableItemStack> baits) {
        return 256;
    }

    static final class DeviceEnvironmentModule implements ICustomMachineModule<DeviceEnvironmentModule> {
        @Override
        public WorkContribution onPreWork(IMachineModule<DeviceEnvironmentModule> module,
                PreWorkContext context) {
            // Only the fisher and water generator stacks receive this module, and the identity's
            // func_77952_i value selects their rule.
            int meta = module.getMachineIdentity().func_77952_i();
            if (meta == FISHER_META) {
                // Oceans cut fishing time to a third; rain or thunder cuts it by a further quarter.
                double multiplier = 1.0;
                // The factors multiply, so an ocean in rain gives 1/3 * 0.75 = 0.25, turning the
                // 2,400-tick fishing cycle into 600 ticks.
                if (context.environment().oceanEnvironment()) {
                    multiplier /= 3.0;
                }
                if (context.environment().rainEnvironment()
                        || context.environment().thunderEnvironment()) {
                    multiplier *= 0.75;
                }
                return WorkContribution.builder().durationMultiplier(multiplier).build();
            }
            if (meta == WATER_GEN_META && context.environment().oceanEnvironment()) {
                // An ocean alone cuts the water generator to 0.2 of its 40-tick duration. Rain
                // changes nothing here; it only decides whether the recipe is accepted below.
                return WorkContribution.builder().durationMultiplier(0.2D).build();
            }
            return WorkContribution.neutral();
        }

        @Override
        public RecipeCandidateDecision onRecipeCandidate(IMachineModule<DeviceEnvironmentModule> module,
                RecipeCandidateContext context) {
            if (module.getMachineIdentity().func_77952_i() != WATER_GEN_META) {
                return RecipeCandidateDecision.accept();
            }
            // The water generator only works in an ocean or in rain.
            CloudworksGenerationContext environment = context.environment();
            boolean ocean = environment.oceanEnvironment();
            // Thunder counts as rain. Only a water generator with neither ocean nor rain is
            // rejected.
            boolean rain = environment.rainEnvironment() || environment.thunderEnvironment();
            return !ocean && !rain ? RecipeCandidateDecision.reject() : RecipeCandidateDecision.accept();
        }
    }

    /**
     * Used by register during a method call, after class initialization has set this field, so its
     * place below that code does not matter.
     */
    private static final ResourceLocation ENVIRONMENT_BEHAVIOR_ID =
            new ResourceLocation("thermalexpansion", "device_environment_behavior");

    private static TObjectIntHashMap<ComparableItemStack> baitTable() {
        try {
            // Reads FisherManager's private static baitMap. The returned map is the same object,
            // not a copy, so it reflects later changes to Thermal Expansion's table.
            Field field = FisherManager.class.getDeclaredField("baitMap");
            field.setAccessible(true);
            Object live = field.get(null);
            // A missing field, a different map type or a linkage failure all yield null, which
            // fisherAdapter treats as "no bait recipes".
            if (!(live instanceof TObjectIntHashMap)) {
                return null;
            }
            return (TObjectIntHashMap<ComparableItemStack>) live;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /** Snapshot of ThermalExpansion's fish weights, or a fixed fallback table. */
    private static List<FishContract> fishTable() {
        try {
            Field fishField = FisherManager.class.getDeclaredField("fishList");
            Field weightField = FisherManager.class.getDeclaredField("weightList");
            fishField.setAccessible(true);
            weightField.setAccessible(true);
            // The casts are unchecked. A wrong element type surfaces as a ClassCastException from
            // the loop, which the RuntimeException catch turns into the fallback.
            List<ItemStack> fish = (List<ItemStack>) fishField.get(null);
            List<Integer> weights = (List<Integer>) weightField.get(null);
            List<FishContract> result = new ArrayList<>();
            // Fish and weights are paired by index up to the shorter list. Entries with a null or
            // empty stack, or a missing or non-positive weight, are dropped, so every weight
            // passed on is positive.
            int size = Math.min(fish == null ? 0 : fish.size(),
                    weights == null ? 0 : weights.size());
            for (int index = 0; index < size; index++) {
                ItemStack stack = fish.get(index);
                Integer weight = weights.get(index);
                if (stack != null && !stack.func_190926_b() && weight != null && weight > 0) {
                    result.add(new FishContract(stack, weight));
                }
            }
            // An empty result, from empty tables or all entries dropped, also falls through to the
            // fixed table.
            if (!result.isEmpty()) {
                return result;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            // Fall back to the fixed table below.
        }
        // Four stacks of field_151115_aP at metadata 0 to 3 with weights 120, 50, 4 and 26, which
        // reduce to a 100-entry pool.
        return Arrays.asList(
                new FishContract(new ItemStack(Items.field_151115_aP, 1, 0), 120),
                new FishContract(new ItemStack(Items.field_151115_aP, 1, 1), 50),
                new FishContract(new ItemStack(Items.field_151115_aP, 1, 2), 4),
                new FishContract(new ItemStack(Items.field_151115_aP, 1, 3), 26));
    }

    static final class FishContract {
        final ItemStack stack;
        final int weight;

        /**
         * Stores the result of func_77946_l and applies func_190920_e(1) to that stored stack. The
         * weight is kept as given, so callers other than fishTable must supply a positive weight
         * themselves.
         */
        FishContract(ItemStack stack, int weight) {
            this.stack = stack.func_77946_l();
            this.stack.func_190920_e(1);
            this.weight = weight;
        }
    }

    private static MachineExecutionProfile device(int processes, int ticks) {
        // Builds a profile with the given process count and tick duration, the two fixed zero
        // values and no upgrades allowed.
        return new MachineExecutionProfile(processes, 0.0D, 0.0D, ticks, MachineUpgradePolicy.NONE);
    }

    static CloudworksMachineAdapter tapperAdapter(Supplier<Map<ItemWrapper, FluidStack>> tapperItems) {
        // Binds the live fertilizer table; tests can call the two-argument form with their own
        // supplier.
        return tapperAdapter(tapperItems, CloudworksTeDevices::fertilizerTable);
    }

    /**
     * Convert ThermalExpansion's tapper and fertilizer tables into recipe
     * alternatives.  The log is a configuration template; each fertilizer
     * adds a boosted recipe with scaled fluid output.
     */
    static CloudworksMachineAdapter tapperAdapter(Supplier<Map<ItemWrapper, FluidStack>> tapperItems,
            Supplier<TObjectIntHashMap<ComparableItemStack>> fertilizerTable) {
        return registration -> {
            // Both suppliers are called on each invocation. A null tapper table yields no recipes,
            // while a null fertilizer table only suppresses the boosted recipes.
            Map<ItemWrapper, FluidStack> table = tapperItems.get();
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            if (table == null) {
                return Collections.unmodifiableList(result);
            }
            TObjectIntHashMap<ComparableItemStack> fertilizers = fertilizerTable.get();
            for (Map.Entry<ItemWrapper, FluidStack> entry : table.entrySet()) {
                ItemWrapper trunk = entry.getKey();
                FluidStack fluid = entry.getValue();
                // Entries without an item, without fluid, or with a non-positive amount cannot
                // form a recipe.
                if (trunk == null || trunk.item == null || fluid == null || fluid.amount <= 0) {
                    continue;
                }
                ItemStack log = new ItemStack(trunk.item, 1, trunk.metadata);
                if (log.func_190926_b()) {
                    continue;
                }
                if (fertilizers != null) {
                    // The whole fertilizer map is walked again for every log, so each log gets one
                    // boosted recipe per usable fertilizer, added ahead of its plain recipe.
                    TObjectIntIterator<ComparableItemStack> it = fertilizers.iterator();
                    while (it.hasNext()) {
                        it.advance();
                        ComparableItemStack fertilizer = it.key();
                        int multiplier = it.value();
                        if (fertilizer == null || multiplier <= 1) {
                            continue;
                        }
                        try {
                            ItemStack boost = fertilizer.toItemStack();
                            if (boost.func_190926_b()) {
                                continue;
                            }
                            // Example: a base of 50 with multiplier 4 gives 200 per cycle. Results
                            // above 8,000 would not fit the fluid_output port, and a 0 from
                            // overflow is excluded as well.
                            int fluidAmount = scaledFluidAmount(fluid.amount, multiplier);
                            if (fluidAmount > 0 && fluidAmount <= 8000) {
                                QIOResourceDescriptor fertilizerResource =
                                        QIOResourceCodecs.item(boost);
                                // Boosted and plain recipes share one counter, result.size(), so
                                // ids stay unique across logs without gaps from skipped entries.
                                result.add(CloudworksRecipeSpec.builder(
                                                "te_tapper_boost_" + result.size())
                                        .duration(TAPPER_CYCLE_TICKS)
                                        .matcher(CloudworksResourceMatcher.item(
                                                fertilizerResource), 1L, "item_fertilizer")
                                        .configuration(QIOResourceCodecs.item(log), "item_template")
                                        .unscaledOutput(QIOResourceCodecs.fluid(fluid), fluidAmount,
                                                "fluid_output")
                                        .prepaidFuel(fertilizerResource, TAPPER_FERTILIZER_CYCLES)
                                        .build());
                            }
                        } catch (IllegalArgumentException rejected) {
                            // Skip fertilizers that cannot be represented as a recipe.
                        }
                    }
                }
                try {
                    // Without a fertilizer the fluid is produced unscaled, so base amounts above
                    // the 8,000 port capacity get no plain recipe.
                    if (fluid.amount > 8000) {
                        continue;
                    }
                    result.add(CloudworksRecipeSpec.builder("te_tapper_" + result.size())
                            .duration(TAPPER_CYCLE_TICKS)
                            .configuration(QIOResourceCodecs.item(log), "item_template")
                            .unscaledOutput(QIOResourceCodecs.fluid(fluid), fluid.amount,
                                    "fluid_output")
                            .build());
                } catch (IllegalArgumentException rejected) {
                }
            }
            return Collections.unmodifiableList(result);
        };
    }

    private static int scaledFluidAmount(int base, long multiplier) {
        // Non-positive inputs give 0, which the caller treats as unusable.
        if (base <= 0 || multiplier <= 0L) {
            return 0;
        }
        // The product is formed in long; a result above Integer.MAX_VALUE also maps to 0 instead
        // of wrapping to a negative int.
        long amount = (long) base * multiplier;
        return amount > Integer.MAX_VALUE ? 0 : (int) amount;
    }

    static CloudworksMachineAdapter factorizerAdapter(boolean reverse, String idPrefix) {
        return registration -> {
            // reverse true reads the split recipe list, and false the combine list.
            FactorizerManager.FactorizerRecipe[] recipes =
                    FactorizerManager.getRecipeList(reverse);
            List<CloudworksRecipeSpec> result = new ArrayList<>();
            if (recipes == null) {
                return Collections.unmodifiableList(result);
            }
            for (FactorizerManager.FactorizerRecipe recipe : recipes) {
                if (recipe == null) {
                    continue;
                }
                try {
                    // The id suffix is result.size(), so recipes that fail to build leave no gap
                    // in the numbering.
                    result.add(new CloudworksRecipeBatch()
                            .item(recipe.getInput()).output(recipe.getOutput())
                            .specification(idPrefix + "_" + result.size(), FACTORIZER_TICKS));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return Collections.unmodifiableList(result);
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<ItemWrapper, FluidStack> tapperTable() {
        try {
            // Copies TapperManager's private static itemMap into a LinkedHashMap, preserving its
            // iteration order. Adapters therefore work on a snapshot, and failure yields an empty
            // map, never null.
            Field field = TapperManager.class.getDeclaredField("itemMap");
            field.setAccessible(true);
            Map<ItemWrapper, FluidStack> live = (Map<ItemWrapper, FluidStack>) field.get(null);
            if (live != null) {
                return new LinkedHashMap<>(live);
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError unavailable) {
        }
        return Collections.emptyMap();
    }

    /** Builds a single-entry tapper table without reading game globals. */
    static Map<ItemWrapper, FluidStack> testTapperTable(ItemStack log, FluidStack fluid) {
        // The LinkedHashMap keeps the entry mutable, and the same log and fluid pass through the
        // tapper adapter as a real entry would.
        Map<ItemWrapper, FluidStack> table = new LinkedHashMap<>();
        table.put(new ItemWrapper(log), fluid);
        return table;
    }

    @SuppressWarnings("unchecked")
    private static TObjectIntHashMap<ComparableItemStack> fertilizerTable() {
        try {
            // The same approach as baitTable, applied to TapperManager's fertilizerMap. The live
            // map is returned, and null on any failure or unexpected type.
            Field field = TapperManager.class.getDeclaredField("fertilizerMap");
            field.setAccessible(true);
            Object live = field.get(null);
            if (!(live instanceof TObjectIntHashMap)) {
                return null;
            }
            return (TObjectIntHashMap<ComparableItemStack>) live;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }
}
