/*
 * Turns IndustrialCraft's machine recipe tables into Cloudworks machine definitions. Each machine
 * is one damage value of the shared ic2:te item. The public register() resolves that item and
 * Mekanism's EU-to-joule factor, then calls the package-private overload. That overload builds an
 * execution profile, a port layout and one or more adapters per machine and hands them to
 * CloudworksAPI through registerMachine or registerModes. The adapters keep only recipe suppliers,
 * which are read when freeze runs; each recipe becomes a CloudworksRecipeBatch through the shared
 * freezeInput, freezeOutputs, safeInputs and safeAmount helpers, and recipes that throw or cannot
 * be expressed are skipped.
 */
package mekanism.cloudworks.common.integration.ic2;

import ic2.api.recipe.IBasicMachineRecipeManager;
import ic2.api.recipe.ICannerBottleRecipeManager;
import ic2.api.recipe.ICannerEnrichRecipeManager;
import ic2.api.recipe.IElectrolyzerRecipeManager;
import ic2.api.recipe.IListRecipeManager;
import ic2.api.recipe.IMachineRecipeManager;
import ic2.api.recipe.IRecipeInput;
import ic2.api.recipe.MachineRecipe;
import ic2.api.recipe.Recipes;
import ic2.core.init.MainConfig;
import ic2.core.item.type.CraftingItemType;
import ic2.core.ref.FluidName;
import ic2.core.ref.ItemName;
import ic2.core.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineLineUpgradePolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.integration.CloudworksUpgradeCurves;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.common.Mekanism;
import mekanism.common.Upgrade;
import mekanism.common.config.MekanismConfig;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Loader;

/**
 * Freezes IndustrialCraft's machine recipes into Cloudworks recipe contracts. Machine energy costs are given in EU and
 * converted with Mekanism's IndustrialCraft energy factor.
 */
public final class CloudworksIc2Machines {

    /**
     * Identity policy shared by every definition registered here.
     */
    static final MachineIdentityPolicy IDENTITY = MachineIdentityPolicy.none();
    /**
     * Damage values of the ic2:te item; machineStack pairs each with the item to form the stack
     * that keys a machine definition.
     */
    static final int CANNER_META = 42;
    static final int COMPRESSOR_META = 43;
    static final int ELECTRIC_FURNACE_META = 44;
    static final int EXTRACTOR_META = 45;
    static final int MACERATOR_META = 47;
    static final int RECYCLER_META = 48;
    static final int SOLID_CANNER_META = 49;
    static final int BLAST_FURNACE_META = 50;
    static final int BLOCK_CUTTER_META = 51;
    static final int CENTRIFUGE_META = 52;
    static final int METAL_FORMER_META = 55;
    static final int ORE_WASHING_META = 56;
    static final int MATTER_GENERATOR_META = 61;
    static final int ELECTROLYZER_META = 76;
    /**
     * Fixed EU drawn per tick by each matter contract, multiplied by the energy factor when a spec
     * is built.
     */
    static final double MATTER_FEED_RATE_EU = 512;
    static final double MATTER_AMPLIFICATION = 6;
    /**
     * Capacity of the canner's fluid ports.
     */
    static final int FLUID_PORT_CAPACITY = 10_000;
    /**
     * Capacity of a single item port; wider outputs use multiples of it, such as three for the
     * centrifuge and ore washing and two for the blast furnace.
     */
    static final int ITEM_PORT_CAPACITY = 64;
    /**
     * Capacity of the blast furnace's air port, which ore washing also uses for its water port.
     */
    static final int BLAST_FURNACE_AIR_PORT_CAPACITY = 8_000;
    /**
     * Guarded by the class lock in register(), so the public entry point runs its work at most
     * once.
     */
    private static boolean registered;

    private CloudworksIc2Machines() {
    }

    /**
     * Entry point for the running game. The flag is set only after every registration succeeds, so
     * an exception leaves it false and a later call tries again.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Looks up the machine block by its registry name. All machines handled here are damage
        // variants of this one block's item.
        Block block = Block.func_149684_b("ic2:te");
        if (block == null) {
            throw new IllegalStateException("IndustrialCraft's ic2:te machine block is unavailable");
        }
        // The item form of the block. Every machine stack below is built from it.
        Item machineItem = Item.func_150898_a(block);
        // Marks the ic2:te stack with damage 86 as an infinite-energy item. The lambda keeps the
        // resolved item, so the check is an identity comparison against it.
        CloudworksAPI.registerInfiniteEnergyItem(stack -> stack.func_77973_b() == machineItem && stack.func_77952_i() == 86);
        // Overclocker multipliers are captured once here. The curve differs when the mod named by
        // RANDOM_COMPLEMENT_MOD_ID is loaded.
        CloudworksUpgradeCurves.Snapshot upgradeCurves = CloudworksUpgradeCurves.capture(Loader.isModLoaded(CloudworksUpgradeCurves.RANDOM_COMPLEMENT_MOD_ID));
        // Recipe managers and fluids are passed as suppliers, so they are read only when an
        // adapter freezes. The UU energy factor and the overclocker values are read now.
        register(machineItem,
              MekanismConfigAccess.euToJoules(),
              () -> Recipes.oreWashing,
              () -> Recipes.cannerBottle,
              () -> Recipes.cannerEnrich,
              () -> Recipes.blastfurnace,
              () -> Recipes.recyclerBlacklist,
              () -> Recipes.recyclerWhitelist,
              () -> FluidName.air.getInstance(),
              () -> ItemName.crafting.getItemStack(CraftingItemType.scrap),
              () -> Recipes.electrolyzer,
              () -> Recipes.matterAmplifier,
              () -> FluidName.uu_matter.getInstance(),
              ConfigUtil.getFloat(MainConfig.get(), "balance/uuEnergyFactor"),
              upgradeCurves.ic2OverclockerTime(),
              upgradeCurves.ic2OverclockerEnergy());
        // Set last, so a registration that fails part way is not recorded as done.
        registered = true;
    }

    /**
     * Registers every supported IndustrialCraft machine. The recipe suppliers are only queried when the adapters freeze
     * their recipes.
     *
     * @param recyclerBlacklist    Supplier for the IndustrialCraft recycler blacklist.
     * @param recyclerWhitelist    Supplier for the IndustrialCraft recycler whitelist. A non-empty whitelist is used instead of the blacklist.
     * @param electrolyzer         Supplier for IndustrialCraft's electrolyzer recipes.
     * @param matterAmplifier      Supplier for IndustrialCraft's matter amplifier recipes.
     * @param uuMatter             Supplier for IndustrialCraft's UU Matter fluid.
     * @param uuEnergyFactor       IndustrialCraft's {@code balance/uuEnergyFactor}. A value that rounds to zero yields no matter contracts.
     * @param ic2OverclockerTime   Overclocker time multiplier.
     * @param ic2OverclockerEnergy Overclocker energy multiplier.
     */
    static synchronized void register(Item machineItem,
          double euToJoules,
          Supplier<IBasicMachineRecipeManager> oreWashing,
          Supplier<ICannerBottleRecipeManager> cannerBottle,
          Supplier<ICannerEnrichRecipeManager> cannerEnrich,
          Supplier<IBasicMachineRecipeManager> blastFurnace,
          Supplier<IListRecipeManager> recyclerBlacklist,
          Supplier<IListRecipeManager> recyclerWhitelist,
          Supplier<Fluid> blastFurnaceAir,
          Supplier<ItemStack> scrapStack,
          Supplier<IElectrolyzerRecipeManager> electrolyzer,
          Supplier<IMachineRecipeManager<IRecipeInput, Integer, ItemStack>> matterAmplifier,
          Supplier<Fluid> uuMatter,
          float uuEnergyFactor,
          double ic2OverclockerTime,
          double ic2OverclockerEnergy) {
        // This overload does not check the registered flag, so each call registers every machine
        // again.
        Objects.requireNonNull(machineItem, "machine item");
        // The factor multiplies every energy figure below. NaN, infinity, zero or a negative value
        // would give unusable costs, so it is rejected before anything is registered.
        if (!Double.isFinite(euToJoules) || euToJoules <= 0) {
            throw new IllegalArgumentException("Invalid IndustrialCraft registration inputs");
        }
        double energyFactor = euToJoules;
        // Upgrade modules are registered with the factor before any machine. The machine stacks
        // are offered to them at the end, once every definition exists.
        CloudworksIc2UpgradeModules.register(energyFactor);
        int slots = 4;
        // A single policy covers four slots, so its speed and energy multipliers are the
        // per-overclocker values raised to the fourth power. For example, a time multiplier of 0.5
        // gives (1/0.5)^4 = 16 and an energy multiplier of 1.6 gives about 6.55.
        MachineUpgradePolicy processing = MachineUpgradePolicy.fixed(slots, 0, Math.pow(1 / ic2OverclockerTime, slots), Math.pow(ic2OverclockerEnergy, slots), 1, 1, false);
        // Arguments are EU per tick and duration in ticks. For the compressor that is 2 EU/t for
        // 300 ticks, which standard() turns into a 1,200 EU buffer, scaled by the energy factor.
        standard(machineItem, COMPRESSOR_META, "compressor", () -> Recipes.compressor, 2, 300, energyFactor, processing);
        standard(machineItem, EXTRACTOR_META, "extractor", () -> Recipes.extractor, 2, 300, energyFactor, processing);
        standard(machineItem, MACERATOR_META, "macerator", () -> Recipes.macerator, 2, 300, energyFactor, processing);
        standard(machineItem, BLOCK_CUTTER_META, "block_cutter", () -> Recipes.blockcutter, 4, 450, energyFactor, processing);
        // The centrifuge's last argument widens its output port to three stacks (192 items),
        // because one recipe can yield several outputs.
        standard(machineItem, CENTRIFUGE_META, "centrifuge", () -> Recipes.centrifuge, 48, 500, energyFactor, processing, 3);
        // The same sizing as standard(): 3 EU/t for 100 ticks is 300 EU per operation, and the 600
        // EU buffer holds two operations. The adapter reads the vanilla smelting table.
        registerMachine(machineItem, ELECTRIC_FURNACE_META,
              new MachineExecutionProfile(1, 3 * energyFactor, 600 * energyFactor, 100).withUpgradePolicy(processing),
              itemLayout(), "cloudworks:ic2_electric_furnace", new ElectricFurnaceAdapter(100));
        // One machine with three recipe modes that share a profile and a layout. Each mode id
        // comes from the adapter's prefix, for example cloudworks:ic2_metalformer_cutting.
        registerModes(machineItem, METAL_FORMER_META,
              new MachineExecutionProfile(1, 10 * energyFactor, 4_000 * energyFactor, 200).withUpgradePolicy(processing), itemLayout(),
              new BasicAdapter("ic2_metalformer_cutting", () -> Recipes.metalformerCutting, 200, null),
              new BasicAdapter("ic2_metalformer_extruding", () -> Recipes.metalformerExtruding, 200, null),
              new BasicAdapter("ic2_metalformer_rolling", () -> Recipes.metalformerRolling, 200, null));
        // Ore washing adds a fluid port for water, whose per-recipe amount the adapter reads from
        // the recipe's "amount" tag. Its output port holds three stacks for multi-output recipes.
        registerMachine(machineItem, ORE_WASHING_META,
              new MachineExecutionProfile(1, 16 * energyFactor, 16_000 * energyFactor, 500).withUpgradePolicy(processing),
              new MachineSlotLayout()
                    .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
                    .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, BLAST_FURNACE_AIR_PORT_CAPACITY)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                          ITEM_PORT_CAPACITY * 3),
              "cloudworks:ic2_ore_washing", new BasicAdapter("ic2_ore_washing", oreWashing, 500, FluidRegistry.WATER));
        // The blast furnace uses no upgrades and is given no energy figures here. Its cost is the
        // air each recipe consumes, and the adapter sets each recipe's own duration.
        registerMachine(machineItem, BLAST_FURNACE_META,
              new MachineExecutionProfile(1, 0, 200).withUpgradePolicy(MachineUpgradePolicy.NONE),
              blastFurnaceLayout(), "cloudworks:ic2_blast_furnace", new BlastFurnaceAdapter(blastFurnace, blastFurnaceAir));
        // Bottling and enriching are two modes of one canner and share cannerLayout(). Bottling
        // uses only the item ports, and enriching uses the fluid ports plus the additive port.
        registerModes(machineItem, CANNER_META, new MachineExecutionProfile(1, 4 * energyFactor, 1_600 * energyFactor, 200).withUpgradePolicy(processing),
              cannerLayout(),
              new CannerBottleAdapter("ic2_canner_bottle", cannerBottle, 200),
              new CannerEnrichAdapter("ic2_canner_enrich", cannerEnrich, 200));
        // The solid canner reuses the bottle recipe table with an item-only layout. Its two inputs
        // are the container and the fill item.
        registerMachine(machineItem, SOLID_CANNER_META, new MachineExecutionProfile(1, 2 * energyFactor, 800 * energyFactor, 200).withUpgradePolicy(processing),
              new MachineSlotLayout()
                    .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
                    .add("item_additive", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
                    .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, ITEM_PORT_CAPACITY),
              "cloudworks:ic2_solid_canner", new CannerBottleAdapter("ic2_solid_canner", cannerBottle, 200));
        // 1 EU/t for 45 ticks with a 90 EU buffer. Each recycled item yields scrap with chance
        // 0.125, that is, one in eight on average.
        registerMachine(machineItem, RECYCLER_META, new MachineExecutionProfile(1, energyFactor, 90 * energyFactor, 45).withUpgradePolicy(processing),
              itemLayout(), "cloudworks:ic2_recycler", new RecyclerAdapter(recyclerTable(recyclerBlacklist, recyclerWhitelist, scrapStack), 0.125, 45));
        // The per-tick figure is zero because each electrolyzer recipe adds its own EU/t through
        // extraEnergy in ElectrolyzerAdapter. The 32,000 EU buffer is scaled by the factor like
        // the rest.
        registerMachine(machineItem,
              ELECTROLYZER_META,
              new MachineExecutionProfile(1, 0.0D, 32_000 * energyFactor, 1).withUpgradePolicy(MachineUpgradePolicy.NONE),
              electrolyzerLayout(),
              "cloudworks:ic2_electrolyzer",
              new ElectrolyzerAdapter(electrolyzer, energyFactor));
        // The matter generator's energy buffer holds the cost of one UU Matter operation.
        double uuCapacity = Math.round(1E06 * uuEnergyFactor);
        // With uuEnergyFactor 1.0 the buffer is 1,000,000 EU times the energy factor. A factor
        // that rounds to zero gives a zero buffer, and MatterAdapter then exports no contracts.
        registerMachine(machineItem, MATTER_GENERATOR_META, new MachineExecutionProfile(1, 0, uuCapacity * energyFactor, 1).withUpgradePolicy(MachineUpgradePolicy.NONE),
              new MachineSlotLayout()
                    .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
                    .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 8_000),
              "cloudworks:ic2_matter_generator", new MatterAdapter(matterAmplifier, uuMatter, uuEnergyFactor,
                    energyFactor));
        // Exactly the eleven machines registered with the processing policy are offered to the
        // upgrade modules. The blast furnace, electrolyzer and matter generator are left out.
        for (int meta : new int[]{COMPRESSOR_META, EXTRACTOR_META, MACERATOR_META, BLOCK_CUTTER_META, CENTRIFUGE_META,
              ELECTRIC_FURNACE_META, METAL_FORMER_META, ORE_WASHING_META, CANNER_META, SOLID_CANNER_META, RECYCLER_META}) {
            CloudworksIc2UpgradeModules.accept(machineStack(machineItem, meta), energyFactor);
        }
    }

    /**
     * Shorthand for a basic machine with a one-stack output port.
     */
    private static void standard(Item machineItem,
          int meta,
          String name,
          Supplier<IBasicMachineRecipeManager> manager,
          int euPerTick,
          int duration,
          double energyFactor,
          MachineUpgradePolicy processingPolicy) {
        standard(machineItem, meta, name, manager, euPerTick, duration, energyFactor, processingPolicy, 1);
    }

    /**
     * Sizes a basic machine from its EU/t and duration. The buffer is twice euPerTick times
     * duration, which is two operations' worth; for example, the block cutter's 4 EU/t for 450
     * ticks gives 3,600 EU.
     */
    private static void standard(Item machineItem,
          int meta,
          String name,
          Supplier<IBasicMachineRecipeManager> manager,
          int euPerTick,
          int duration,
          double energyFactor,
          MachineUpgradePolicy processingPolicy,
          int primaryOutputSlots) {
        // The recipe-mode id and the spec prefix share the name, for example
        // cloudworks:ic2_macerator for the mode and ic2_macerator_0 for the first spec.
        registerMachine(machineItem, meta,
              new MachineExecutionProfile(1, euPerTick * energyFactor, 2.0 * euPerTick * energyFactor * duration, duration).withUpgradePolicy(processingPolicy), itemLayout(
                    primaryOutputSlots), "cloudworks:ic2_" + name, new BasicAdapter("ic2_" + name, manager, duration, null));
    }

    /**
     * One item input and one item output, each a single 64-item stack.
     */
    private static MachineSlotLayout itemLayout() {
        return itemLayout(1);
    }

    /**
     * multiplyExact throws on overflow instead of wrapping the output capacity to a negative
     * number.
     */
    private static MachineSlotLayout itemLayout(int primaryOutputSlots) {
        return new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT,
                    Math.multiplyExact(ITEM_PORT_CAPACITY, primaryOutputSlots));
    }

    /**
     * Five ports shared by both canner modes. Each mode fills only the ports its recipes name.
     */
    private static MachineSlotLayout cannerLayout() {
        return new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
              .add("item_additive", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
              .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, FLUID_PORT_CAPACITY)
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, ITEM_PORT_CAPACITY)
              .add("fluid_output", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, FLUID_PORT_CAPACITY);
    }

    /**
     * The fluid input holds the air a recipe needs, and the output holds two stacks because blast
     * furnace recipes can have several outputs.
     */
    private static MachineSlotLayout blastFurnaceLayout() {
        return new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, ITEM_PORT_CAPACITY)
              .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, BLAST_FURNACE_AIR_PORT_CAPACITY)
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, ITEM_PORT_CAPACITY * 2);
    }

    /**
     * One 8,000 mB input followed by one output port per direction, so recipe outputs can be
     * routed by their tank direction.
     */
    private static MachineSlotLayout electrolyzerLayout() {
        MachineSlotLayout layout = new MachineSlotLayout()
              .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.INPUT, 8_000);
        for (EnumFacing facing : EnumFacing.values()) {
            // One unbounded output tank per face, matching the electrolyzer's directional outputs.
            layout.add(electrolyzerOutputPort(facing), QIOResourceCodecs.FLUID_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, Integer.MAX_VALUE);
        }
        return layout;
    }

    /**
     * Builds names such as fluid_output_north from the lowercase enum name. ElectrolyzerAdapter
     * uses the same method, so the layout and the recipe outputs always agree on port names.
     */
    private static String electrolyzerOutputPort(EnumFacing facing) {
        return "fluid_output_" + facing.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Registers a machine with a single recipe mode whose layout is the machine's own layout.
     */
    private static void registerMachine(Item machineItem,
          int meta,
          MachineExecutionProfile execution,
          MachineSlotLayout layout,
          String id,
          CloudworksMachineAdapter adapter) {
        // Applied before the definition is built, so a machine that accepts speed upgrades
        // registers with the processing line policy already set.
        execution = lineParticipation(execution);
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machineStack(machineItem, meta), execution, layout, IDENTITY,
              Collections.singletonList(new CloudworksRecipeMode(id, 0, layout, adapter))));
    }

    /**
     * Every adapter passed here must implement NamedAdapter, because its prefix forms the mode id;
     * any other adapter would fail the cast.
     */
    private static void registerModes(Item machineItem, int meta, MachineExecutionProfile execution, MachineSlotLayout layout,
          CloudworksMachineAdapter... adapters) {
        // Same line-policy step as registerMachine. The modes keep the order of the adapters.
        execution = lineParticipation(execution);
        List<CloudworksRecipeMode> modes = new ArrayList<>();
        for (CloudworksMachineAdapter adapter : adapters) {
            modes.add(new CloudworksRecipeMode("cloudworks:" + ((NamedAdapter) adapter).idPrefix(), 0, layout, adapter));
        }
        CloudworksAPI.registerMachine(new CloudworksMachineDefinition(machineStack(machineItem, meta), execution, layout, IDENTITY, Collections.unmodifiableList(modes)));
    }

    /**
     * Adds the processing line policy only when the upgrade policy accepts speed upgrades;
     * otherwise the profile is returned unchanged.
     */
    private static MachineExecutionProfile lineParticipation(MachineExecutionProfile execution) {
        return execution.upgradePolicy().accepts(Upgrade.SPEED)
              ? execution.withLineUpgradePolicy(MachineLineUpgradePolicy.PROCESSING)
              : execution;
    }

    /**
     * Always a single-item stack whose damage value selects the machine.
     */
    static ItemStack machineStack(Item machineItem, int meta) {
        return new ItemStack(machineItem, 1, meta);
    }

    /**
     * Adds one input requirement whose alternatives are the stacks the IndustrialCraft input
     * reports. It returns false, leaving the batch unchanged, when there is nothing usable or the
     * input throws.
     */
    private static boolean freezeInput(CloudworksRecipeBatch batch, IRecipeInput input) {
        try {
            if (input == null) {
                return false;
            }
            List<ItemStack> alternatives = input.getInputs();
            // A null or empty list means the input matches nothing, so the recipe is skipped
            // rather than exported with no input.
            if (alternatives == null || alternatives.isEmpty()) {
                return false;
            }
            List<QIOResourceDescriptor> descriptors = new ArrayList<>();
            for (ItemStack alternative : alternatives) {
                // Null and empty stacks are dropped. If every alternative is dropped, the input
                // counts as missing.
                if (alternative != null && !alternative.func_190926_b()) {
                    descriptors.add(QIOResourceCodecs.item(alternative));
                }
            }
            if (descriptors.isEmpty()) {
                return false;
            }
            // The amount is at least one, so an input that reports 0 still consumes one item per
            // operation.
            batch.resources(descriptors, Math.max(1, input.getAmount()), "");
            return true;
        } catch (RuntimeException | LinkageError inaccessible) {
            // Inputs whose classes cannot load, or whose getters throw, make the recipe be skipped
            // instead of ending the freeze.
            return false;
        }
    }

    /**
     * Adds each non-empty stack as a separate output, in iteration order. Null and empty entries
     * are skipped.
     */
    private static void freezeOutputs(CloudworksRecipeBatch batch, Iterable<ItemStack> outputs) {
        for (ItemStack output : outputs) {
            if (output != null && !output.func_190926_b()) {
                batch.output(output);
            }
        }
    }

    /**
     * Adapters that supply the prefix used to build mode ids and spec ids.
     */
    private interface NamedAdapter extends CloudworksMachineAdapter {
        String idPrefix();
    }

    /**
     * Covers the simple one-input recipe tables and can add a fixed fluid ingredient for ore
     * washing.
     */
    static final class BasicAdapter implements NamedAdapter {
        private final String idPrefix;
        private final Supplier<? extends IBasicMachineRecipeManager> manager;
        private final int duration;
        private final Fluid ingredientFluid;

        /**
         * ingredientFluid is null for machines without a fluid input, which disables the metadata
         * lookup in freeze.
         */
        BasicAdapter(String idPrefix, Supplier<? extends IBasicMachineRecipeManager> manager, int duration, Fluid ingredientFluid) {
            this.idPrefix = idPrefix;
            this.manager = manager;
            this.duration = duration;
            this.ingredientFluid = ingredientFluid;
        }

        @Override
        public String idPrefix() {
            return idPrefix;
        }

        /**
         * Reads the manager only now, so recipes added after registration are included. A null
         * manager yields an empty list.
         */
        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            IBasicMachineRecipeManager recipeManager = manager.get();
            if (recipeManager == null) {
                return Collections.emptyList();
            }
            // Each recipe is frozen inside its own try block, so one bad recipe does not stop the
            // rest.
            for (MachineRecipe<IRecipeInput, Collection<ItemStack>> recipe : recipeManager.getRecipes()) {
                try {
                    // A fresh batch per recipe means a recipe skipped part way leaves nothing
                    // behind for the next one.
                    CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                    if (!freezeInput(batch, recipe.getInput())) {
                        continue;
                    }
                    // The fluid amount comes from the recipe's NBT "amount" tag in mB. A missing
                    // tag reads as 0 and adds no fluid.
                    if (ingredientFluid != null && recipe.getMetaData() != null) {
                        int mb = recipe.getMetaData().func_74762_e("amount");
                        if (mb > 0) {
                            batch.fluid(new FluidStack(ingredientFluid, mb));
                        }
                    }
                    freezeOutputs(batch, recipe.getOutput());
                    // Ids use the count of specs exported so far, so they stay dense: if recipe 1
                    // is skipped, recipe 2 gets suffix _1.
                    specs.add(batch.specification(idPrefix + "_" + specs.size(), duration));
                } catch (RuntimeException | LinkageError sourceRecipe) {
                    // Skip recipes that cannot be frozen.
                }
            }
            // The list is unmodifiable once built.
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * The blast furnace consumes its air per tick, so a recipe's air demand is the per-tick amount times its duration.
     * Recipes whose total air exceeds the int fluid range are skipped.
     */
    static final class BlastFurnaceAdapter implements NamedAdapter {
        /**
         * Supplier for the blast furnace recipe table, read only during freeze.
         */
        private final Supplier<? extends IBasicMachineRecipeManager> manager;
        /**
         * Supplier for the air fluid. A null result disables every blast furnace recipe.
         */
        private final Supplier<Fluid> air;

        BlastFurnaceAdapter(Supplier<? extends IBasicMachineRecipeManager> manager,
              Supplier<Fluid> air) {
            this.manager = manager;
            this.air = air;
        }

        @Override
        public String idPrefix() {
            return "ic2_blast_furnace";
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            // Both suppliers are read together. Either one being null yields no contracts.
            Fluid airFluid = air.get();
            IBasicMachineRecipeManager recipeManager = manager.get();
            if (airFluid == null || recipeManager == null) {
                return Collections.emptyList();
            }
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            for (MachineRecipe<IRecipeInput, Collection<ItemStack>> recipe : recipeManager.getRecipes()) {
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                if (!freezeInput(batch, recipe.getInput())) {
                    continue;
                }
                NBTTagCompound data = recipe.getMetaData();
                // Duration and air per tick come from the NBT keys "duration" and "fluid". A
                // recipe without metadata reads both as 0.
                int ticks = data == null ? 0 : data.func_74762_e("duration");
                int airPerTick = data == null ? 0 : data.func_74762_e("fluid");
                // A recipe that needs no time or no air cannot be expressed, so it is skipped.
                if (ticks <= 0 || airPerTick <= 0) {
                    continue;
                }
                // The multiplication is done in long, so the overflow check can see the true
                // total. For example, 6,000 ticks at 1 mB/t gives 6,000 mB.
                long totalAir = (long) ticks * airPerTick;
                // A product such as 100,000 ticks × 30,000 mB/t = 3,000,000,000 exceeds int range,
                // so the recipe is skipped instead of being cast to a negative amount.
                if (totalAir > Integer.MAX_VALUE) {
                    continue;
                }
                // The whole run's air becomes a single fluid input, and the recipe's own tick
                // count is used as the spec's duration below.
                batch.fluid(new FluidStack(airFluid, (int) totalAir));
                freezeOutputs(batch, recipe.getOutput());
                try {
                    // Only the specification step is guarded here, so errors from reading the
                    // input or metadata propagate out of freeze.
                    specs.add(batch.specification(idPrefix() + "_" + specs.size(), ticks));
                } catch (IllegalArgumentException tooLarge) {
                    // Skip recipes the batch cannot express.
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * Freezes container-plus-fill recipes into one item output. It is used by both the canner's
     * bottle mode and the solid canner.
     */
    static final class CannerBottleAdapter implements NamedAdapter {

        private final String idPrefix;
        private final Supplier<? extends ICannerBottleRecipeManager> manager;
        private final int duration;

        CannerBottleAdapter(String idPrefix,
              Supplier<? extends ICannerBottleRecipeManager> manager,
              int duration) {
            this.idPrefix = idPrefix;
            this.manager = manager;
            this.duration = duration;
        }

        @Override
        public String idPrefix() {
            return idPrefix;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            // The manager is read when freeze runs. A null manager yields an empty list.
            ICannerBottleRecipeManager recipeManager = manager.get();
            if (recipeManager == null) {
                return Collections.emptyList();
            }
            for (MachineRecipe<ICannerBottleRecipeManager.Input, ItemStack> recipe : recipeManager.getRecipes()) {
                // A fresh batch per recipe, so a container frozen before its fill fails does not
                // carry over to the next recipe.
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                ICannerBottleRecipeManager.Input input = recipe.getInput();
                // Both inputs must freeze; the container is added first, then the fill. If the
                // container fails, the fill is not tried.
                if (!freezeInput(batch, input.container) || !freezeInput(batch, input.fill)) {
                    continue;
                }
                // A recipe with no output item is skipped rather than exported as a contract that
                // produces nothing.
                ItemStack output = recipe.getOutput();
                if (output == null || output.func_190926_b()) {
                    continue;
                }
                batch.output(output);
                try {
                    // Specs the batch rejects are dropped silently, and the next one takes the
                    // same index.
                    specs.add(batch.specification(idPrefix + "_" + specs.size(), duration));
                } catch (IllegalArgumentException invalid) {
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * Freezes fluid-plus-additive recipes into a fluid output for the canner's enrich mode.
     */
    static final class CannerEnrichAdapter implements NamedAdapter {

        private final String idPrefix;
        private final Supplier<? extends ICannerEnrichRecipeManager> manager;
        private final int duration;

        CannerEnrichAdapter(String idPrefix,
              Supplier<? extends ICannerEnrichRecipeManager> manager,
              int duration) {
            this.idPrefix = idPrefix;
            this.manager = manager;
            this.duration = duration;
        }

        @Override
        public String idPrefix() {
            return idPrefix;
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            ICannerEnrichRecipeManager recipeManager = manager.get();
            if (recipeManager == null) {
                return Collections.emptyList();
            }
            // The recipe's input fluid stack is added as is; its amount is not copied or changed.
            for (MachineRecipe<ICannerEnrichRecipeManager.Input, FluidStack> recipe : recipeManager.getRecipes()) {
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                ICannerEnrichRecipeManager.Input input = recipe.getInput();
                // A missing or empty input fluid is checked before the additive, so freezeInput is
                // not called for such recipes.
                if (input.fluid == null || input.fluid.amount <= 0 || !freezeInput(batch, input.additive)) {
                    continue;
                }
                FluidStack output = recipe.getOutput();
                if (output == null || output.amount <= 0) {
                    continue;
                }
                // The fluid is added after the additive item, and then the output fluid.
                batch.fluid(input.fluid);
                batch.output(output);
                try {
                    specs.add(batch.specification(idPrefix + "_" + specs.size(), duration));
                } catch (IllegalArgumentException invalid) {
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * Freezes the vanilla smelting table, one contract per entry, each with the same fixed
     * duration.
     */
    static final class ElectricFurnaceAdapter implements NamedAdapter {
        private final int duration;

        ElectricFurnaceAdapter(int duration) {
            this.duration = duration;
        }

        @Override
        public String idPrefix() {
            return "ic2_electric_furnace";
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            // Reads the furnace singleton's smelting map each time freeze runs. Map order decides
            // the spec numbering.
            for (Map.Entry<ItemStack, ItemStack> entry : FurnaceRecipes.func_77602_a().func_77599_b().entrySet()) {
                ItemStack input = entry.getKey();
                ItemStack output = entry.getValue();
                // Entries with an empty input or output stack are skipped.
                if (input.func_190926_b() || output.func_190926_b()) {
                    continue;
                }
                try {
                    // Each entry is a single-item input with its smelted stack as output.
                    specs.add(new CloudworksRecipeBatch().item(input).output(output).specification(idPrefix() + "_" + specs.size(), duration));
                } catch (IllegalArgumentException singleBadRecipe) {
                    // Skip recipes the batch cannot express.
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * In blacklist mode a single contract turns any item except the listed ones into scrap; in whitelist mode each listed
     * input gets its own contract. Both produce scrap with a fixed chance.
     */
    static final class RecyclerAdapter implements NamedAdapter {

        /**
         * Snapshot of the recycler list built by recyclerTable(): the listed inputs, whether they
         * exclude or select, and the scrap stack.
         */
        static final class RecyclerTable {

            /**
             * Keys are the listed inputs and values are their outputs. The map is never null,
             * which the constructor enforces.
             */
            final Map<IRecipeInput, ItemStack> entries;
            /**
             * True when the entries are exclusions from a catch-all contract, false when each
             * entry is its own contract.
             */
            final boolean blacklist;
            /**
             * Output of the catch-all contract. A null or empty stack disables blacklist mode.
             */
            final ItemStack fallbackOutput;

            RecyclerTable(Map<IRecipeInput, ItemStack> entries, boolean blacklist, ItemStack fallbackOutput) {
                this.entries = Objects.requireNonNull(entries);
                this.blacklist = blacklist;
                this.fallbackOutput = fallbackOutput;
            }
        }

        /**
         * Read once per freeze, so the whitelist-or-blacklist choice follows the current lists.
         */
        private final Supplier<RecyclerTable> table;
        /**
         * Probability passed to every chanceOutput; it is 0.125 for the recycler.
         */
        private final double chance;
        private final int duration;

        /**
         * @param table    Supplier for the recycler list snapshot, queried when the recipes are frozen.
         * @param chance   Fixed per-input probability of producing scrap.
         * @param duration Recycler duration in ticks.
         */
        RecyclerAdapter(Supplier<RecyclerTable> table, double chance, int duration) {
            this.table = table;
            this.chance = chance;
            this.duration = duration;
        }

        @Override
        public String idPrefix() {
            return "ic2_recycler";
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            // A null snapshot yields no contracts.
            RecyclerTable configuration = table.get();
            if (configuration == null) {
                return Collections.emptyList();
            }
            // Blacklist mode yields at most one spec, named ic2_recycler_fallback.
            if (configuration.blacklist) {
                // Without a scrap stack the catch-all contract has nothing to produce, so nothing
                // is exported.
                if (configuration.fallbackOutput == null || configuration.fallbackOutput.func_190926_b()) {
                    return Collections.emptyList();
                }
                // Every alternative of every listed input becomes an exclusion, so an input that
                // lists three stacks excludes all three.
                List<QIOResourceDescriptor> exceptions = new ArrayList<>();
                for (IRecipeInput marker : configuration.entries.keySet()) {
                    // Inputs that throw or report no stacks are skipped; they add no exclusions.
                    List<ItemStack> alternatives = safeInputs(marker);
                    if (alternatives == null) {
                        continue;
                    }
                    for (ItemStack alternative : alternatives) {
                        if (alternative != null && !alternative.func_190926_b()) {
                            exceptions.add(QIOResourceCodecs.item(alternative));
                        }
                    }
                }
                // With no exclusions, for example an empty blacklist, the contract accepts every
                // item.
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch().anyItemExcept(exceptions);
                // Each accepted item yields scrap only with the fixed chance, never with
                // certainty.
                batch.chanceOutput(configuration.fallbackOutput, chance);
                try {
                    // If the batch rejects the catch-all spec, the adapter exports nothing at all.
                    return Collections.singletonList(batch.specification(idPrefix() + "_fallback", duration));
                } catch (IllegalArgumentException invalid) {
                    return Collections.emptyList();
                }
            }
            // Whitelist mode: one spec per listed input, numbered by the specs exported so far.
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            for (Map.Entry<IRecipeInput, ItemStack> entry : configuration.entries.entrySet()) {
                ItemStack output = entry.getValue();
                if (output == null || output.func_190926_b()) {
                    continue;
                }
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                // Inputs that cannot be frozen are skipped, so they produce no contract.
                if (!freezeInput(batch, entry.getKey())) {
                    continue;
                }
                // A whitelisted input also yields its output only with the fixed chance.
                batch.chanceOutput(output, chance);
                try {
                    specs.add(batch.specification(idPrefix() + "_" + specs.size(), duration));
                } catch (IllegalArgumentException singleTooLarge) {
                    // Skip entries the batch cannot express.
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * Returns a supplier that rebuilds the table on each call from the current lists. Each call
     * reads the whitelist before the blacklist.
     */
    static Supplier<RecyclerAdapter.RecyclerTable> recyclerTable(Supplier<IListRecipeManager> blacklist,
          Supplier<IListRecipeManager> whitelist,
          Supplier<ItemStack> scrap) {
        // A non-empty whitelist takes precedence over the blacklist.
        return () -> {
            // The whitelist is consulted first. The blacklist supplier is called only when the
            // whitelist is null or empty.
            IListRecipeManager whitelistManager = whitelist.get();
            boolean useWhitelist = whitelistManager != null && !whitelistManager.isEmpty();
            // With neither list available the map stays empty and blacklist mode applies, so the
            // result is a contract that accepts any item.
            IListRecipeManager manager = useWhitelist ? whitelistManager : blacklist.get();
            Map<IRecipeInput, ItemStack> entries = new LinkedHashMap<>();
            if (manager != null && manager.getInputs() != null) {
                for (IRecipeInput input : manager.getInputs()) {
                    if (input != null) {
                        // The scrap supplier is called once per entry, so each entry gets its own
                        // stack from that call.
                        entries.put(input, scrap.get());
                    }
                }
            }
            // A separate call supplies the fallback output. The blacklist flag is the opposite of
            // the whitelist choice.
            return new RecyclerAdapter.RecyclerTable(entries, !useWhitelist, scrap.get());
        };
    }

    /**
     * Freezes electrolyzer recipes that are keyed by fluid name, routing each output to the port
     * for its tank direction.
     */
    static final class ElectrolyzerAdapter implements NamedAdapter {

        private final Supplier<IElectrolyzerRecipeManager> manager;
        /**
         * EU-to-joule factor applied to each recipe's EU per tick.
         */
        private final double factor;

        ElectrolyzerAdapter(Supplier<IElectrolyzerRecipeManager> manager, double factor) {
            this.manager = manager;
            this.factor = factor;
        }

        @Override
        public String idPrefix() {
            return "ic2_electrolyzer";
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            IElectrolyzerRecipeManager recipeManager = manager.get();
            if (recipeManager == null) {
                return Collections.emptyList();
            }
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            // Map keys are fluid names. An unregistered name resolves to null and the recipe is
            // skipped.
            for (Map.Entry<String, IElectrolyzerRecipeManager.ElectrolyzerRecipe> entry : recipeManager.getRecipeMap().entrySet()) {
                Fluid fluid = FluidRegistry.getFluid(entry.getKey());
                IElectrolyzerRecipeManager.ElectrolyzerRecipe recipe = entry.getValue();
                // Recipes with no input amount or no duration are skipped.
                if (fluid == null || recipe == null || recipe.inputAmount <= 0 || recipe.ticksNeeded <= 0) {
                    continue;
                }
                CloudworksRecipeBatch batch = new CloudworksRecipeBatch();
                // The input fluid is added before any outputs, and the whole batch is dropped if
                // an output is rejected.
                batch.fluid(new FluidStack(fluid, recipe.inputAmount));
                // A single invalid output rejects the whole recipe instead of exporting a partial one.
                boolean exported = false;
                boolean rejected = false;
                // A recipe with an empty output list leaves exported false, so it is skipped as
                // well.
                for (IElectrolyzerRecipeManager.ElectrolyzerOutput output : recipe.outputs) {
                    // A null output, a non-positive amount or a missing direction rejects the
                    // whole recipe.
                    if (output == null || output.fluidAmount <= 0 || output.tankDirection == null) {
                        rejected = true;
                        break;
                    }
                    // Output fluids are also looked up by name, and an unknown name rejects the
                    // recipe.
                    Fluid outputFluid = FluidRegistry.getFluid(output.fluidName);
                    if (outputFluid == null) {
                        rejected = true;
                        break;
                    }
                    // Each output goes to the named port for its direction, for example
                    // fluid_output_up.
                    batch.output(new FluidStack(outputFluid, output.fluidAmount), electrolyzerOutputPort(output.tankDirection));
                    exported = true;
                }
                if (!exported || rejected) {
                    continue;
                }
                // The recipe's EU per tick is converted to joules and added as extra energy, which
                // is why the machine profile's own per-tick cost is zero.
                batch.extraEnergy(recipe.EUaTick * factor);
                try {
                    // The recipe's own tick count becomes the spec's duration.
                    specs.add(batch.specification(idPrefix() + "_" + specs.size(), recipe.ticksNeeded));
                } catch (IllegalArgumentException invalid) {
                    // Skip recipes the batch cannot express.
                }
            }
            return Collections.unmodifiableList(specs);
        }
    }

    /**
     * Turns matter-amplifier recipes into contracts that feed items in and produce UU Matter with
     * a power-driven output.
     */
    static final class MatterAdapter implements NamedAdapter {

        private final Supplier<IMachineRecipeManager<IRecipeInput, Integer, ItemStack>> manager;
        private final Supplier<Fluid> uuMatter;
        /**
         * IndustrialCraft's balance factor, which sets the energy charge of one UU operation.
         */
        private final double uuEnergyFactor;
        /**
         * EU-to-joule factor.
         */
        private final double factor;

        MatterAdapter(Supplier<IMachineRecipeManager<IRecipeInput, Integer, ItemStack>> manager,
              Supplier<Fluid> uuMatter,
              double uuEnergyFactor,
              double factor) {
            this.manager = manager;
            this.uuMatter = uuMatter;
            this.uuEnergyFactor = uuEnergyFactor;
            this.factor = factor;
        }

        @Override
        public String idPrefix() {
            return "ic2_matter_generator";
        }

        @Override
        public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
            // Both the UU fluid and the manager are needed. Either one being null yields no
            // contracts.
            Fluid matter = uuMatter.get();
            IMachineRecipeManager<IRecipeInput, Integer, ItemStack> recipeManager = manager.get();
            if (matter == null || recipeManager == null) {
                return Collections.emptyList();
            }
            // The same rounding as the machine buffer: a factor of 1.0 gives 1,000,000, and a
            // factor below 0.0000005 rounds to 0.
            long configuredRate = Math.round(1E06 * uuEnergyFactor);
            if (configuredRate <= 0) {
                return Collections.emptyList();
            }
            List<CloudworksRecipeSpec> specs = new ArrayList<>();
            // Counts the recipes dropped for exceeding a port, so one warning can report them
            // after the loop.
            int unsupported = 0;
            for (MachineRecipe<IRecipeInput, Integer> recipe : recipeManager.getRecipes()) {
                try {
                    // Recipes with a null or non-positive output amount are skipped.
                    if (recipe == null || recipe.getOutput() == null || recipe.getOutput() <= 0) {
                        continue;
                    }
                    IRecipeInput input = recipe.getInput();
                    List<ItemStack> alternatives = safeInputs(input);
                    // safeAmount returns -1 when the input throws or is null, and the check below
                    // then skips the recipe.
                    int itemCount = safeAmount(input);
                    if (alternatives == null || alternatives.isEmpty() || itemCount <= 0) {
                        continue;
                    }
                    // Reduce the UU cost and the charge per operation by their gcd to get the smallest whole batch.
                    long scaledBuckets = recipe.getOutput() * 6L;
                    // The ratio is reduced by the gcd. For example, a rate of 1,000,000 and an
                    // output of 5,000 (scaled to 30,000) share a gcd of 10,000, which leaves a
                    // rate of 100 and 3 buckets.
                    long processGcd = gcd(configuredRate, scaledBuckets);
                    long reducedRate = configuredRate / processGcd;
                    long reducedBuckets = scaledBuckets / processGcd;
                    // The reduced bucket count must fit in int, because it becomes the spec's
                    // output amount.
                    if (reducedRate <= 0 || reducedBuckets <= 0 || reducedBuckets > Integer.MAX_VALUE) {
                        continue;
                    }
                    // More than 64 input items cannot fit the input port, and more than 8,000
                    // buckets cannot fit the fluid output port, so such recipes are counted and
                    // skipped.
                    if (itemCount > ITEM_PORT_CAPACITY || reducedBuckets > 8_000L) {
                        unsupported++;
                        continue;
                    }
                    // One spec for each input alternative, all sharing the same reduced numbers,
                    // so a single recipe can export several specs.
                    for (ItemStack variant : alternatives) {
                        if (variant != null && !variant.func_190926_b()) {
                            // Each spec runs for one tick. It produces reducedBuckets of UU Matter
                            // per batch, its power-driven term uses the recipe output times the
                            // factor with the reduced rate, and it draws the fixed 512 EU/t feed
                            // as extra energy.
                            specs.add(CloudworksRecipeSpec.builder(idPrefix() + "_" + specs.size())
                                  .duration(1)
                                  .input(QIOResourceCodecs.item(variant), itemCount, "item_input")
                                  .unscaledOutput(QIOResourceCodecs.fluid(new FluidStack(matter, 1)), reducedBuckets, "fluid_output")
                                  .powerDriven(recipe.getOutput() * factor, reducedRate)
                                  .extraEnergyPerTick(MATTER_FEED_RATE_EU * factor)
                                  .build());
                        }
                    }
                } catch (RuntimeException | LinkageError sourceRecipe) {
                }
            }
            // The warning is logged only when Mekanism's logger exists.
            if (unsupported > 0 && Mekanism.logger != null) {
                Mekanism.logger.warn("Cloudworks skipped {} IndustrialCraft matter amplifier contracts needing more than {} input items", unsupported, ITEM_PORT_CAPACITY);
            }
            return Collections.unmodifiableList(specs);
        }

        /**
         * Euclid's algorithm. Both callers pass positive values, so the result is positive; for
         * example, gcd(1,000,000, 30,000) ends at 10,000.
         */
        private static long gcd(long a, long b) {
            while (b != 0) {
                long remainder = a % b;
                a = b;
                b = remainder;
            }
            return a;
        }
    }

    /**
     * Returns a copy of the input's stacks, or null when the input is missing, reports null or
     * throws. Callers treat null as "skip".
     */
    private static List<ItemStack> safeInputs(IRecipeInput input) {
        try {
            if (input == null) {
                return null;
            }
            List<ItemStack> alternatives = input.getInputs();
            return alternatives == null ? null : new ArrayList<>(alternatives);
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Returns -1 for a null input or one that throws, so callers can reject it with a non-positive
     * check.
     */
    private static int safeAmount(IRecipeInput input) {
        try {
            return input == null ? -1 : input.getAmount();
        } catch (RuntimeException | LinkageError unavailable) {
            return -1;
        }
    }

    /**
     * Holds the read of Mekanism's config.
     */
    static final class MekanismConfigAccess {

        /**
         * Joules per EU from Mekanism's IndustrialCraft conversion setting, read when the public
         * register() runs.
         */
        static double euToJoules() {
            return MekanismConfig.current().general.FROM_IC2.val();
        }

        private MekanismConfigAccess() {
        }
    }
}
