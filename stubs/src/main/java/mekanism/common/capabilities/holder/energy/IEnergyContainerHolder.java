// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.energy.IEnergyContainerHolder (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.energy;

import java.util.List;

import mekanism.common.capabilities.energy.MachineEnergyContainer;

import net.minecraft.util.EnumFacing;

public interface IEnergyContainerHolder {
    List<MachineEnergyContainer> getEnergyContainers(EnumFacing side);
}
