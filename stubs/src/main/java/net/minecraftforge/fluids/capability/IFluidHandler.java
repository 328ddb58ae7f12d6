// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.capability.IFluidHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids.capability;

import javax.annotation.Nullable;

import net.minecraftforge.fluids.FluidStack;

public interface IFluidHandler {
    IFluidTankProperties[] getTankProperties();

    int fill(FluidStack resource, boolean doFill);

    @Nullable
    FluidStack drain(FluidStack resource, boolean doDrain);

    @Nullable
    FluidStack drain(int maxDrain, boolean doDrain);
}
