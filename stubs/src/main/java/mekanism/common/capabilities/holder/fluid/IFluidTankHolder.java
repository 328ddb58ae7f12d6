// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.fluid.IFluidTankHolder (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.fluid;

import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.util.EnumFacing;

public interface IFluidTankHolder {
    List<IExtendedFluidTank> getTanks(EnumFacing side);
}
