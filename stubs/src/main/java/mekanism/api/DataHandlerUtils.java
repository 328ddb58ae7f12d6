// Stand-in for Mekanism 1.12.2's mekanism.api.DataHandlerUtils (outside code, served by no registry): only what the mod calls.
package mekanism.api;

import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.inventory.IInventorySlot;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Saves and loads lists of slots and tanks. Only non-empty containers are written; each entry
 * carries its index under "Slot" (item slots) or "Tank" (fluid and gas tanks).
 */
public final class DataHandlerUtils {

    private DataHandlerUtils() {
    }

    public static NBTTagList writeContainers(List<?> containers) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < containers.size(); i++) {
            NBTTagCompound tag = serialize(containers.get(i));
            if (tag != null && !tag.func_82582_d()) {
                tag.func_74768_a(indexKey(containers.get(i)), i);
                list.func_74742_a(tag);
            }
        }
        return list;
    }

    public static void readContainers(List<?> containers, NBTTagList list) {
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            if (containers.isEmpty()) {
                return;
            }
            int index = tag.func_74762_e(indexKey(containers.get(0)));
            if (index >= 0 && index < containers.size()) {
                deserialize(containers.get(index), tag);
            }
        }
    }

    private static String indexKey(Object container) {
        return container instanceof IInventorySlot ? "Slot" : "Tank";
    }

    private static NBTTagCompound serialize(Object container) {
        if (container instanceof IInventorySlot slot) {
            return slot.serializeNBT();
        } else if (container instanceof IExtendedFluidTank tank) {
            return tank.serializeNBT();
        } else if (container instanceof IExtendedGasTank tank) {
            return tank.serializeNBT();
        }
        return null;
    }

    private static void deserialize(Object container, NBTTagCompound tag) {
        if (container instanceof IInventorySlot slot) {
            slot.deserializeNBT(tag);
        } else if (container instanceof IExtendedFluidTank tank) {
            tank.deserializeNBT(tag);
        } else if (container instanceof IExtendedGasTank tank) {
            tank.deserializeNBT(tag);
        }
    }
}
