// Stand-in for Forge 1.12.2's net.minecraftforge.items.CapabilityItemHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;

public final class CapabilityItemHandler {
    public static final Capability<IItemHandler> ITEM_HANDLER_CAPABILITY = CapabilityManager.INSTANCE.registerIfAbsent(
          IItemHandler.class, new Capability.IStorage<IItemHandler>() {
              @Override
              public NBTBase writeNBT(Capability<IItemHandler> capability, IItemHandler instance, EnumFacing side) {
                  // Handles only ItemStackHandler, writing its compound and skipping any other
                  // handler; Forge writes a slot list for any item handler.
                  return instance instanceof ItemStackHandler ? ((ItemStackHandler) instance).serializeNBT() : new NBTTagCompound();
              }

              @Override
              public void readNBT(Capability<IItemHandler> capability, IItemHandler instance, EnumFacing side, NBTBase nbt) {
                  if (instance instanceof ItemStackHandler && nbt instanceof NBTTagCompound) {
                      ((ItemStackHandler) instance).deserializeNBT((NBTTagCompound) nbt);
                  }
              }
          }, ItemStackHandler::new);

    private CapabilityItemHandler() {
    }
}
