// Stand-in for Mekanism 1.12.2's mekanism.common.MekanismItems (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.List;

import mekanism.common.item.ItemBlockEnergyCube;
import mekanism.common.item.ItemMekanism;
import mekanism.common.item.ItemUpgrade;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;

/** Mekanism's items that the add-on names, under Mekanism's registry names. */
public final class MekanismItems {
    private static final List<Item> ALL = new ArrayList<>();

    public static final Item BioFuel = add(new ItemMekanism(), "biofuel");
    public static final Item SpeedUpgrade = add(new ItemUpgrade(Upgrade.SPEED), "speedupgrade");
    public static final Item EnergyUpgrade = add(new ItemUpgrade(Upgrade.ENERGY), "energyupgrade");
    public static final Item FilterUpgrade = add(new ItemUpgrade(Upgrade.FILTER), "filterupgrade");
    public static final Item GasUpgrade = add(new ItemUpgrade(Upgrade.GAS), "gasupgrade");
    public static final Item MufflingUpgrade = add(new ItemUpgrade(Upgrade.MUFFLING), "mufflingupgrade");
    public static final Item AnchorUpgrade = add(new ItemUpgrade(Upgrade.ANCHOR), "anchorupgrade");
    public static final Item EnergyTablet = add(new mekanism.common.item.ItemEnergized(1000000), "energytablet");
    public static final Item Configurator = add(new mekanism.common.item.ItemConfigurator(), "configurator");

    private MekanismItems() {
    }

    private static Item add(Item item, String name) {
        item.setRegistryName(Mekanism.MODID, name);
        item.func_77655_b(Mekanism.MODID + "." + name);
        ALL.add(item);
        return item;
    }

    /** The items, then an item block (with subtypes) for each of Mekanism's blocks. */
    public static List<Item> all() {
        List<Item> all = new ArrayList<>(ALL);
        for (Block block : MekanismBlocks.all()) {
            // Every block but the energy cube gets a plain ItemBlock flagged as having subtypes,
            // rather than the block-specific item classes Mekanism pairs with its blocks.
            Item item = (block == MekanismBlocks.EnergyCube ? new ItemBlockEnergyCube(block) : new ItemBlock(block)).func_77627_a(true);
            item.setRegistryName(block.getRegistryName());
            all.add(item);
        }
        return all;
    }
}
