// Stand-in for the optional mods' own registration (Mekanism Generators, MoreMachine, Multiblock Machine, Thermal
// Expansion, IndustrialCraft 2; outside code, served by no registry): each of them registers its blocks, item blocks,
// items and fluids when it loads. The host calls this for the mods it reports loaded, before the registry events.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

import cofh.thermalexpansion.init.TEBlocks;
import cofh.thermalexpansion.init.TEItems;
import ic2.core.ref.ItemName;
import mekanism.common.block.BlockMekanismStandIn;
import mekanism.common.item.ItemBlockTier;
import mekanism.generators.common.GeneratorsBlocks;
import mekanism.multiblockmachine.common.MultiblockMachineUpgrades;
import mekanism.multiblockmachine.common.registries.MultiblockMachineBlocks;
import mekceumoremachine.common.registries.MEKCeuMoreMachineBlocks;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public final class OptionalMods {

    private OptionalMods() {
    }

    /** Registers the content of each loaded optional mod. */
    public static void register(Set<String> loaded) throws IllegalAccessException {
        if (loaded.contains("mekanismgenerators")) {
            blocks(GeneratorsBlocks.class, false);
        }
        if (loaded.contains("mekceumoremachine")) {
            blocks(MEKCeuMoreMachineBlocks.class, true);
        }
        if (loaded.contains("mekanismmultiblockmachine")) {
            blocks(MultiblockMachineBlocks.class, false);
        }
        // The thread upgrade item ships with either of the two machine mods.
        if (loaded.contains("mekanismmultiblockmachine") || loaded.contains("mekceumoremachine")) {
            ForgeRegistries.ITEMS.register(MultiblockMachineUpgrades.threadItem());
        }
        if (loaded.contains("thermalexpansion")) {
            TEBlocks.blockMachine = block(new BlockMekanismStandIn("thermalexpansion", "machine"), false);
            TEBlocks.blockDevice = block(new BlockMekanismStandIn("thermalexpansion", "device"), false);
            TEBlocks.blockDynamo = block(new BlockMekanismStandIn("thermalexpansion", "dynamo"), false);
            TEBlocks.blockCell = block(new BlockMekanismStandIn("thermalexpansion", "cell"), false);
            TEItems.itemAugment = item("thermalexpansion", "augment");
        }
        if (loaded.contains("ic2")) {
            block(new BlockMekanismStandIn("ic2", "te"), false);
            for (ItemName name : ItemName.values()) {
                name.setInstance(item("ic2", name.name()));
            }
            for (String fluid : new String[]{"ic2air", "ic2uu_matter"}) {
                FluidRegistry.registerFluid(new Fluid(fluid, new ResourceLocation("ic2", "blocks/fluid/" + fluid), new ResourceLocation("ic2", "blocks/fluid/" + fluid)));
            }
        }
    }

    /** Every public static block of a mod's block list, each with its item block. */
    private static void blocks(Class<?> list, boolean tiered) throws IllegalAccessException {
        for (Field field : list.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && Block.class.isAssignableFrom(field.getType())) {
                block((Block) field.get(null), tiered);
            }
        }
    }

    private static Block block(Block block, boolean tiered) {
        ForgeRegistries.BLOCKS.register(block);
        Item item = (tiered ? new ItemBlockTier(block) : new ItemBlock(block)).func_77627_a(true);
        item.setRegistryName(block.getRegistryName());
        ForgeRegistries.ITEMS.register(item);
        return block;
    }

    private static Item item(String modid, String name) {
        Item item = new Item().func_77627_a(true);
        item.setRegistryName(modid, name);
        item.func_77655_b(modid + "." + name);
        ForgeRegistries.ITEMS.register(item);
        return item;
    }
}
