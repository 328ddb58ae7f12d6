// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.capability.CapabilityFluidHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids.capability;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.fluids.FluidTank;

public final class CapabilityFluidHandler {
    public static final Capability<IFluidHandler> FLUID_HANDLER_CAPABILITY = CapabilityManager.INSTANCE.registerIfAbsent(
          IFluidHandler.class, new Capability.IStorage<IFluidHandler>() {
              @Override
              public NBTBase writeNBT(Capability<IFluidHandler> capability, IFluidHandler instance, EnumFacing side) {
                  NBTTagCompound nbt = new NBTTagCompound();
                  if (instance instanceof FluidTank) {
                      ((FluidTank) instance).writeToNBT(nbt);
                  }
                  return nbt;
              }

              @Override
              public void readNBT(Capability<IFluidHandler> capability, IFluidHandler instance, EnumFacing side, NBTBase nbt) {
                  if (instance instanceof FluidTank && nbt instanceof NBTTagCompound) {
                      ((FluidTank) instance).readFromNBT((NBTTagCompound) nbt);
                  }
              }
          }, () -> new FluidTank(net.minecraftforge.fluids.Fluid.BUCKET_VOLUME));

    public static final Capability<IFluidHandlerItem> FLUID_HANDLER_ITEM_CAPABILITY = CapabilityManager.INSTANCE.registerIfAbsent(
          IFluidHandlerItem.class, new Capability.IStorage<IFluidHandlerItem>() {
              @Override
              public NBTBase writeNBT(Capability<IFluidHandlerItem> capability, IFluidHandlerItem instance, EnumFacing side) {
                  return new NBTTagCompound();
              }

              @Override
              public void readNBT(Capability<IFluidHandlerItem> capability, IFluidHandlerItem instance, EnumFacing side, NBTBase nbt) {
              }
          }, () -> {
              // Forge's default factory for this capability builds an item handler around a bucket
              // instead of throwing.
              throw new UnsupportedOperationException("An item fluid handler needs its item");
          });

    private CapabilityFluidHandler() {
    }
}
