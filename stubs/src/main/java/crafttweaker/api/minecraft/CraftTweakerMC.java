// Stand-in for CraftTweaker's crafttweaker.api.minecraft.CraftTweakerMC (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.minecraft;

import java.util.List;

import crafttweaker.api.data.IData;
import crafttweaker.api.item.IIngredient;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.liquid.ILiquidStack;
import crafttweaker.api.oredict.IOreDictEntry;
import crafttweaker.api.player.IPlayer;
import crafttweaker.mc1120.data.NBTData;
import crafttweaker.mc1120.item.MCItemStack;
import crafttweaker.mc1120.liquid.MCLiquidStack;
import crafttweaker.mc1120.oredict.MCOreDictEntry;
import crafttweaker.mc1120.player.MCPlayer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;

/** Conversions between the script wrappers and the Minecraft / Forge values they hold. */
public final class CraftTweakerMC {

    private CraftTweakerMC() {
    }

    /** The wrapped stack (a copy), or the empty stack for null. */
    public static ItemStack getItemStack(IItemStack item) {
        if (item == null || !(item.getInternal() instanceof ItemStack)) {
            return ItemStack.field_190927_a;
        }
        return ((ItemStack) item.getInternal()).func_77946_l();
    }

    /** A wrapper holding a copy of the stack, or null for a null or empty stack. */
    public static IItemStack getIItemStack(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return null;
        }
        return new MCItemStack(stack);
    }

    public static FluidStack getLiquidStack(ILiquidStack liquid) {
        if (liquid == null || !(liquid.getInternal() instanceof FluidStack)) {
            return null;
        }
        return ((FluidStack) liquid.getInternal()).copy();
    }

    public static ILiquidStack getILiquidStack(FluidStack stack) {
        return stack == null ? null : new MCLiquidStack(stack);
    }

    /** A Minecraft ingredient listing the stacks the script ingredient stands for. */
    public static Ingredient getIngredient(IIngredient ingredient) {
        if (ingredient == null) {
            return Ingredient.func_193369_a();
        }
        List<IItemStack> items = ingredient.getItems();
        ItemStack[] stacks = new ItemStack[items.size()];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = getItemStack(items.get(i));
        }
        return Ingredient.func_193369_a(stacks);
    }

    /** A copy of the compound tag the data holds. */
    public static NBTTagCompound getNBTCompound(IData data) {
        if (data == null) {
            return null;
        }
        if (!(data.getInternal() instanceof NBTTagCompound)) {
            throw new IllegalArgumentException("Script data is not a map: " + data.asString());
        }
        return ((NBTTagCompound) data.getInternal()).func_74737_b();
    }

    public static IData getIData(NBTTagCompound tag) {
        return tag == null ? null : new NBTData(tag);
    }

    public static IPlayer getIPlayer(EntityPlayer player) {
        return player == null ? null : new MCPlayer(player);
    }

    public static EntityPlayer getPlayer(IPlayer player) {
        return player == null ? null : (EntityPlayer) player.getInternal();
    }

    public static IOreDictEntry getOreDict(String name) {
        return new MCOreDictEntry(name);
    }
}
