// Stand-in for Mekanism 1.12.2's mekanism.common.util.ItemDataUtils (outside code, served by no registry): only what the mod calls.
package mekanism.common.util;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Mekanism keeps its item data in a compound named "mekData" inside the stack's tag. */
public final class ItemDataUtils {
    public static final String DATA_ID = "mekData";

    private ItemDataUtils() {
    }

    public static NBTTagCompound getDataMap(ItemStack stack) {
        if (!stack.func_77942_o()) {
            stack.func_77982_d(new NBTTagCompound());
        }
        NBTTagCompound root = stack.func_77978_p();
        if (!root.func_150297_b(DATA_ID, 10)) {
            root.func_74782_a(DATA_ID, new NBTTagCompound());
        }
        return root.func_74775_l(DATA_ID);
    }

    public static NBTTagCompound getDataMapIfPresent(ItemStack stack) {
        return hasDataMap(stack) ? stack.func_77978_p().func_74775_l(DATA_ID) : null;
    }

    public static boolean hasDataMap(ItemStack stack) {
        return stack.func_77942_o() && stack.func_77978_p().func_150297_b(DATA_ID, 10);
    }

    public static boolean hasData(ItemStack stack, String key) {
        return hasDataMap(stack) && stack.func_77978_p().func_74775_l(DATA_ID).func_74764_b(key);
    }

    public static void removeData(ItemStack stack, String key) {
        if (hasDataMap(stack)) {
            NBTTagCompound data = stack.func_77978_p().func_74775_l(DATA_ID);
            data.func_82580_o(key);
            if (data.func_82582_d()) {
                stack.func_77978_p().func_82580_o(DATA_ID);
            }
        }
    }

    public static int getInt(ItemStack stack, String key) {
        return hasDataMap(stack) ? stack.func_77978_p().func_74775_l(DATA_ID).func_74762_e(key) : 0;
    }

    public static boolean getBoolean(ItemStack stack, String key) {
        return hasDataMap(stack) && stack.func_77978_p().func_74775_l(DATA_ID).func_74767_n(key);
    }

    public static double getDouble(ItemStack stack, String key) {
        return hasDataMap(stack) ? stack.func_77978_p().func_74775_l(DATA_ID).func_74769_h(key) : 0;
    }

    public static String getString(ItemStack stack, String key) {
        return hasDataMap(stack) ? stack.func_77978_p().func_74775_l(DATA_ID).func_74779_i(key) : "";
    }

    public static NBTTagCompound getCompound(ItemStack stack, String key) {
        return hasDataMap(stack) ? stack.func_77978_p().func_74775_l(DATA_ID).func_74775_l(key) : new NBTTagCompound();
    }

    public static void setInt(ItemStack stack, String key, int value) {
        getDataMap(stack).func_74768_a(key, value);
    }

    public static void setBoolean(ItemStack stack, String key, boolean value) {
        getDataMap(stack).func_74757_a(key, value);
    }

    public static void setDouble(ItemStack stack, String key, double value) {
        getDataMap(stack).func_74780_a(key, value);
    }

    public static void setString(ItemStack stack, String key, String value) {
        getDataMap(stack).func_74778_a(key, value);
    }

    public static void setCompound(ItemStack stack, String key, NBTTagCompound value) {
        getDataMap(stack).func_74782_a(key, value);
    }
}
