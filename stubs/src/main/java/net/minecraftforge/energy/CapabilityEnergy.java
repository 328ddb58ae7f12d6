// Stand-in for Forge 1.12.2's net.minecraftforge.energy.CapabilityEnergy (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.energy;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;

public final class CapabilityEnergy {
    public static final Capability<IEnergyStorage> ENERGY = CapabilityManager.INSTANCE.registerIfAbsent(
          IEnergyStorage.class, new Capability.IStorage<IEnergyStorage>() {
              @Override
              public NBTBase writeNBT(Capability<IEnergyStorage> capability, IEnergyStorage instance, EnumFacing side) {
                  // Forge writes a bare int tag here, not a compound under "Energy".
                  NBTTagCompound nbt = new NBTTagCompound();
                  nbt.func_74768_a("Energy", instance.getEnergyStored());
                  return nbt;
              }

              @Override
              public void readNBT(Capability<IEnergyStorage> capability, IEnergyStorage instance, EnumFacing side, NBTBase nbt) {
                  // Forge throws on other instances and does not clamp; this stub skips them.
                  if (instance instanceof EnergyStorage && nbt instanceof NBTTagCompound) {
                      EnergyStorage storage = (EnergyStorage) instance;
                      storage.energy = Math.max(0, Math.min(storage.capacity, ((NBTTagCompound) nbt).func_74762_e("Energy")));
                  }
              }
          }, () -> new EnergyStorage(1000));

    private CapabilityEnergy() {
    }
}
