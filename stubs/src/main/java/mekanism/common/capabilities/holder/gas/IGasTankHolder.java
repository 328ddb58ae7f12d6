// Stand-in for Mekanism 1.12.2's mekanism.common.capabilities.holder.gas.IGasTankHolder (outside code, served by no registry): only what the mod calls.
package mekanism.common.capabilities.holder.gas;

import java.util.List;

import mekanism.api.gas.IExtendedGasTank;

import net.minecraft.util.EnumFacing;

public interface IGasTankHolder {
    List<IExtendedGasTank> getTanks(EnumFacing side);
}
