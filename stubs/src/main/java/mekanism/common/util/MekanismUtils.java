// Stand-in for Mekanism 1.12.2's mekanism.common.util.MekanismUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import java.util.Locale;
import java.util.UUID;

import mekanism.common.MekanismBlocks;
import mekanism.common.Upgrade;
import mekanism.common.base.IFactory;
import mekanism.common.base.IRedstoneControl;
import mekanism.common.block.BlockMekanismContainer;
import mekanism.common.config.MekanismConfig;
import mekanism.common.tier.FactoryTier;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.prefab.TileEntityBasicBlock;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Loader;

public final class MekanismUtils {
    private static final String[] ENERGY_PREFIXES = {"", "k", "M", "G", "T", "P", "E"};

    private MekanismUtils() {
    }

    public enum ResourceType {
        GUI("gui"),
        GUI_BUTTON("gui/button"),
        GUI_BAR("gui/bar"),
        GUI_ELEMENT("gui/elements"),
        GUI_GAUGE("gui/gauge"),
        GUI_ICONS("gui/icons"),
        GUI_SLOT("gui/slot"),
        GUI_TAB("gui/tabs"),
        SOUND("sound"),
        RENDER("render"),
        TEXTURE_BLOCKS("textures/blocks"),
        TEXTURE_ITEMS("textures/items"),
        MODEL("models"),
        INFUSE("infuse");

        private final String prefix;

        ResourceType(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix + "/";
        }
    }

    /** "mekanism:PREFIX/name", e.g. GUI and "null.png" give mekanism:gui/null.png. */
    public static ResourceLocation getResource(ResourceType type, String name) {
        return getResource("mekanism", type, name);
    }

    public static ResourceLocation getResource(String domain, ResourceType type, String name) {
        return new ResourceLocation(domain, type.getPrefix() + name);
    }

    /** A redstone-controlled tile works as its control says; any other tile always works. */
    public static boolean canFunction(TileEntity tile) {
        if (!(tile instanceof IRedstoneControl control)) {
            return true;
        }
        boolean powered = tile instanceof TileEntityBasicBlock basic && basic.redstone;
        switch (control.getControlType()) {
            case DISABLED:
                return true;
            case HIGH:
                return powered;
            case LOW:
                return !powered;
            case PULSE:
                return powered && tile instanceof TileEntityBasicBlock basic && !basic.redstoneLastTick && control.canPulse();
            default:
                return false;
        }
    }

    /** The block's drop (with the tile's sustained data) goes into the world, and the block is removed. */
    public static void dismantleBlock(Block block, IBlockState state, World world, BlockPos pos) {
        ItemStack drop = block instanceof BlockMekanismContainer container ? container.getDismantleDrop(state, world, pos) : new ItemStack(block);
        world.func_175698_g(pos);
        if (!drop.func_190926_b()) {
            Block.func_180635_a(world, pos, drop);
        }
    }

    /** Energy with a metric prefix and Mekanism's unit, e.g. 1500000 gives "1.50 MJ". */
    public static String getEnergyDisplay(double energy) {
        if (energy == Double.MAX_VALUE) {
            return "Infinite";
        }
        double value = energy;
        int index = 0;
        while (Math.abs(value) >= 1000 && index < ENERGY_PREFIXES.length - 1) {
            value /= 1000;
            index++;
        }
        return (index == 0 ? String.format(Locale.ROOT, "%.0f", value) : String.format(Locale.ROOT, "%.2f", value)) + " " + ENERGY_PREFIXES[index] + "J";
    }

    public static String getEnergyDisplay(double energy, double max) {
        return getEnergyDisplay(energy) + "/" + getEnergyDisplay(max);
    }

    /** The factory item of that tier and recipe type. */
    public static ItemStack getFactory(FactoryTier tier, IFactory.RecipeType type) {
        // Basic to elite factories are metadata 5 to 7 of the first machine block; metadata 8 is
        // the infuser, so the ultimate factory sits after the machines of the fourth block.
        ItemStack stack = tier == FactoryTier.ULTIMATE ? new ItemStack(MekanismBlocks.MachineBlock4, 1, 7)
              : new ItemStack(MekanismBlocks.MachineBlock, 1, 5 + tier.ordinal());
        // The recipe type sits on the stack's own tag, where the factory item keeps it.
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("recipeTypeName", type.getName());
        tag.func_74768_a("recipeType", type.ordinal());
        tag.func_74768_a("recipeTypeVersion", 2);
        stack.func_77982_d(tag);
        return stack;
    }

    /** The base energy scaled by the installed energy upgrades. */
    public static double getMaxEnergy(TileEntity tile, double def) {
        int upgrades = 0;
        if (tile instanceof TileEntityBasicBlock basic) {
            for (Object component : basic.components) {
                if (component instanceof TileComponentUpgrade upgrade) {
                    upgrades = upgrade.getUpgrades(Upgrade.ENERGY);
                }
            }
        }
        double multiplier = MekanismConfig.current().general.maxUpgradeMultiplier.val();
        return def * Math.pow(multiplier, upgrades / (double) Upgrade.ENERGY.getMax());
    }

    /** The tile at pos, or null when that chunk is not loaded. */
    public static TileEntity getTileEntity(World world, BlockPos pos) {
        if (world == null || pos == null || !world.func_175667_e(pos)) {
            return null;
        }
        return world.func_175625_s(pos);
    }

    public static TileEntity getTileEntitySafe(IBlockAccess world, BlockPos pos) {
        return world == null ? null : world.func_175625_s(pos);
    }

    public static UUID parseUUID(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean useIC2() {
        return Loader.isModLoaded("ic2") && !MekanismConfig.current().general.blacklistIC2.val();
    }

    public static boolean useRF() {
        return (Loader.isModLoaded("redstoneflux") || Loader.isModLoaded("cofhcore")) && !MekanismConfig.current().general.blacklistRF.val();
    }

    public static boolean useTesla() {
        return Loader.isModLoaded("tesla") && !MekanismConfig.current().general.blacklistTesla.val();
    }

    public static boolean useForge() {
        return !MekanismConfig.current().general.blacklistForge.val();
    }
}
