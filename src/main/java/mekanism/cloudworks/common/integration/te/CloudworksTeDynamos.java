package mekanism.cloudworks.common.integration.te;

import cofh.thermalexpansion.block.dynamo.TileDynamoBase;
import cofh.thermalexpansion.init.TEBlocks;
import cofh.thermalexpansion.init.TEItems;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Objects;
import java.util.function.IntFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineDefinition;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.MachineUpgradePolicy;
import mekanism.cloudworks.api.recipe.CloudworksRecipeMode;
import mekanism.cloudworks.common.integration.CloudworksUpgradeCurves;
import mekanism.common.config.MekanismConfig;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.Loader;

/**
 * Registers the six Thermal Expansion dynamo items, one definition per item meta and dynamo
 * level, each carrying its single fuel mode. The dynamo level is stored in the {@code Level}
 * stack tag.
 */
public final class CloudworksTeDynamos {

    /** Base RF output of a dynamo at 100% speed. */
    static final int BASE_POWER_RF = 40;

    /** Energy-buffer multiplier applied to the per-tick output. */
    static final int ENERGY_BUFFER_MULTIPLIER = 1000;

    /** Capacity of every dynamo fluid port. */
    static final int DYNAMO_FLUID_PORT_CAPACITY = 4000;

    static final String[] MODE_IDS = {
          "cloudworks:te_dynamo_steam", "cloudworks:te_dynamo_magmatic", "cloudworks:te_dynamo_compression",
          "cloudworks:te_dynamo_reactant", "cloudworks:te_dynamo_enervation", "cloudworks:te_dynamo_numismatic"};

    private static boolean registered;

    private CloudworksTeDynamos() {
    }

    /** Registers six dynamo families, idempotent on the global path. */
    public static synchronized void register() {
        // The flag is read and set under the class lock. It is set only after registration
        // returns, so a call that throws leaves it false and the next call tries again.
        if (registered) {
            return;
        }
        // One snapshot is passed to both the efficiency grant and the dynamo mode grants, so both
        // see the same socket limit.
        CloudworksUpgradeCurves.Snapshot curves =
              CloudworksUpgradeCurves.capture(Loader.isModLoaded(CloudworksUpgradeCurves.RANDOM_COMPLEMENT_MOD_ID));
        register(Item.func_150898_a(TEBlocks.blockDynamo), dynamoPowerScaling(),
              MekanismConfig.current().general.FROM_RF.val(), curves, meta -> new ItemStack(TEItems.itemAugment, 1, meta));
        registered = true;
    }

    /** Registers all dynamo levels of six families from explicit inputs, with no socket grants. */
    static synchronized void register(Item dynamoItem, int[] powerScaling, double rfToJoules,
                                      CloudworksUpgradeCurves.Snapshot curves) {
        register(dynamoItem, powerScaling, rfToJoules, curves, null);
    }

    /**
     * Registers all dynamo levels of six families from explicit inputs. A null
     * {@code augmentStack} means no socket grants.
     *
     * @throws IllegalArgumentException for empty scaling or a non-finite or non-positive conversion
     */
    static synchronized void register(Item dynamoItem, int[] powerScaling, double rfToJoules,
                                      CloudworksUpgradeCurves.Snapshot curves,
                                      IntFunction<ItemStack> augmentStack) {
        Objects.requireNonNull(dynamoItem, "dynamo item");
        Objects.requireNonNull(powerScaling, "power scaling");
        // A NaN, infinite, zero or negative conversion would give every level a non-finite, zero
        // or negative energy buffer in registerLevel.
        if (powerScaling.length == 0 || !Double.isFinite(rfToJoules) || rfToJoules <= 0) {
            throw new IllegalArgumentException("Invalid Thermal Expansion dynamo registration inputs");
        }
        // Meta runs 0 to 5 to match the MODE_IDS entries and the layout cases. Every meta and
        // level machine is registered here, before any upgrade grant below builds the same stacks
        // through dynamoStack.
        for (int meta = 0; meta < 6; meta++) {
            for (int level = 0; level < powerScaling.length; level++) {
                registerLevel(dynamoItem, meta, level, powerScaling[level], rfToJoules);
            }
        }
        // Socket grants: skipped when no augment factory is given.
        acceptEfficiency(dynamoItem, powerScaling, curves, augmentStack);
        TeAugments.acceptDynamoModes(dynamoItem, powerScaling, dynamoAugmentSlots(),
              curves.teSocketLimit(), augmentStack);
    }

    /** Grants the efficiency upgrade to every dynamo meta and level, scaled by its augment slots. */
    private static void acceptEfficiency(Item dynamoItem, int[] powerScaling,
                                         CloudworksUpgradeCurves.Snapshot curves,
                                         IntFunction<ItemStack> augmentStack) {
        if (augmentStack == null) {
            return;
        }
        MachineModuleType<?> efficiency =
              TeAugments.dynamoType(TeAugments.DYNAMO_EFFICIENCY_ID);
        if (efficiency == null) {
            return; // no efficiency module type registered: no grant
        }
        // The slot table is indexed by level, so it needs at least powerScaling.length entries.
        byte[] slots = dynamoAugmentSlots();
        // A socket limit of zero or less still counts as one socket, so capacity never falls below
        // the raw slot count.
        int sockets = Math.max(1, curves.teSocketLimit());
        for (int meta = 0; meta < 6; meta++) {
            for (int level = 0; level < powerScaling.length; level++) {
                // The mask reads the byte as unsigned. For example, 3 slots with a socket limit of
                // 2 gives a capacity of 6.
                int capacity = Math.max(0, (slots[level] & 0xFF) * sockets);
                CloudworksAPI.acceptMachineUpgrade(dynamoStack(dynamoItem, meta, level),
                      efficiency, capacity);
            }
        }
    }

    /**
     * Per-level augment counts read from TileDynamoBase's private numAugments field via
     * reflection; reflection failure keeps the static table.
     */
    private static byte[] dynamoAugmentSlots() {
        try {
            Field field = TileDynamoBase.class.getDeclaredField("numAugments");
            field.setAccessible(true);
            // The field is static, hence the null receiver. The clone keeps later callers from
            // writing into the Thermal Expansion table.
            byte[] live = (byte[]) field.get(null);
            if (live != null && live.length > 0) {
                return live.clone();
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError missingTableIsStatic) {
            // Fall back to the static table.
        }
        // Used when the field is missing, has another type, or is null or empty.
        return new byte[]{0x0, 0x1, 0x2, 0x3, 0x4};
    }

    /**
     * Registers the machine and recipe mode for one dynamo item meta at one level. The energy
     * buffer scales with the level's power percentage.
     */
    private static void registerLevel(Item dynamoItem, int meta, int level,
                                      int scalePercent, double rfToJoules) {
        // For example, scalePercent 200 gives speed 2.0 and a buffer of 40 * 2.0 * 1000 = 80,000
        // RF, times rfToJoules in joules.
        double speed = scalePercent / 100.0;
        MachineExecutionProfile profile = new MachineExecutionProfile(1, 0.0,
              BASE_POWER_RF * speed * ENERGY_BUFFER_MULTIPLIER * rfToJoules, 1,
              MachineUpgradePolicy.NONE);
        MachineSlotLayout layout = layout(meta);
        CloudworksMachineAdapter adapter = TeDynamoFuels.byMeta(meta, rfToJoules);
        CloudworksMachineDefinition machine = new CloudworksMachineDefinition(
              dynamoStack(dynamoItem, meta, level), profile, layout, CloudworksTeMachines.LEVEL,
              Collections.singletonList(new CloudworksRecipeMode(MODE_IDS[meta], 0, layout, adapter)));
        CloudworksAPI.registerMachine(machine);
    }

    private static MachineSlotLayout layout(int meta) {
        MachineSlotLayout layout = new MachineSlotLayout();
        switch (meta) {
            case 0: // Steam: item input + fluid input
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, 64)
                      .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY);
                break;
            case 1: // Magmatic: fluid input + coolant input
                layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY)
                      .add("fluid_input_coolant", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY);
                break;
            case 2: // Compression: fluid input + coolant input
                layout.add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY)
                      .add("fluid_input_coolant", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY);
                break;
            case 3: // Reactant: item input + fluid input
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, 64)
                      .add("fluid_input", QIOResourceCodecs.FLUID_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, DYNAMO_FLUID_PORT_CAPACITY);
                break;
            case 4: // Enervation: item input + item output
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                            MachineSlotLayout.PortRole.INPUT, 64)
                      .add("item_output", QIOResourceCodecs.ITEM_STACK_ID,
                            MachineSlotLayout.PortRole.OUTPUT, 64);
                break;
            // Catches meta 5 and any other value.
            default: // Numismatic: item input only
                layout.add("item_input", QIOResourceCodecs.ITEM_STACK_ID,
                      MachineSlotLayout.PortRole.INPUT, 64);
        }
        return layout;
    }

    /**
     * The new tag holds only Level. Stacks for the same meta and level are built the same way, so
     * registrations and grants refer to equal stacks.
     */
    static ItemStack dynamoStack(Item dynamoItem, int meta, int level) {
        ItemStack dynamo = new ItemStack(dynamoItem, 1, meta);
        NBTTagCompound tag = new NBTTagCompound();
        // The level is narrowed to a byte, so levels above 127 wrap.
        tag.func_74774_a("Level", (byte) level);
        dynamo.func_77982_d(tag);
        return dynamo;
    }

    /**
     * Same fallback rule as the augment table: a missing, mistyped, null or empty field returns
     * the static table.
     */
    private static int[] dynamoPowerScaling() {
        try {
            Field field = TileDynamoBase.class.getDeclaredField("POWER_SCALING");
            field.setAccessible(true);
            int[] live = (int[]) field.get(null);
            if (live != null && live.length > 0) {
                return live.clone();
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError missingTableIsStatic) {
            // Fall back to the static table.
        }
        return new int[]{0x64, 0x96, 0xC8, 0xFA, 0x12C};
    }
}
