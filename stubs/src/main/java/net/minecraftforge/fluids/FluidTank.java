// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.FluidTank (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;

/** One tank: holds up to its capacity of a single fluid. */
public class FluidTank implements IFluidTank, IFluidHandler {
    @Nullable
    protected FluidStack fluid;
    protected int capacity;
    protected boolean canFill = true;
    protected boolean canDrain = true;

    public FluidTank(int capacity) {
        this(null, capacity);
    }

    public FluidTank(@Nullable FluidStack fluidStack, int capacity) {
        this.fluid = fluidStack;
        this.capacity = capacity;
    }

    public FluidTank(Fluid fluid, int amount, int capacity) {
        this(new FluidStack(fluid, amount), capacity);
    }

    public FluidTank readFromNBT(NBTTagCompound nbt) {
        fluid = nbt.func_74764_b("Empty") ? null : FluidStack.loadFluidStackFromNBT(nbt);
        return this;
    }

    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        if (fluid != null) {
            fluid.writeToNBT(nbt);
        } else {
            nbt.func_74778_a("Empty", "");
        }
        return nbt;
    }

    @Override
    @Nullable
    public FluidStack getFluid() {
        return fluid;
    }

    public void setFluid(@Nullable FluidStack fluid) {
        this.fluid = fluid;
    }

    @Override
    public int getFluidAmount() {
        return fluid == null ? 0 : fluid.amount;
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public boolean canFill() {
        return canFill;
    }

    public boolean canDrain() {
        return canDrain;
    }

    public void setCanFill(boolean canFill) {
        this.canFill = canFill;
    }

    public void setCanDrain(boolean canDrain) {
        this.canDrain = canDrain;
    }

    public boolean canFillFluidType(FluidStack stack) {
        return canFill();
    }

    public boolean canDrainFluidType(@Nullable FluidStack stack) {
        return stack != null && canDrain();
    }

    @Override
    public IFluidTankProperties[] getTankProperties() {
        // Builds a snapshot on each call, so the returned properties do not follow later fills or
        // drains, unlike Forge, whose tank returns one cached wrapper that reads the live tank.
        return new IFluidTankProperties[]{new FluidTankProperties(fluid == null ? null : fluid.copy(), capacity, canFill, canDrain)};
    }

    @Override
    public int fill(FluidStack resource, boolean doFill) {
        if (resource == null || resource.amount <= 0 || !canFillFluidType(resource)) {
            return 0;
        }
        if (fluid == null) {
            int filled = Math.min(capacity, resource.amount);
            if (doFill && filled > 0) {
                fluid = new FluidStack(resource, filled);
                onContentsChanged();
            }
            return filled;
        }
        if (!fluid.isFluidEqual(resource)) {
            return 0;
        }
        int filled = Math.min(capacity - fluid.amount, resource.amount);
        // A full tank leaves onContentsChanged uncalled here, while Forge calls it on any real
        // fill of a tank that already holds a matching fluid, even when nothing fits; this stub
        // also has no tile, so no FluidEvent is fired.
        if (doFill && filled > 0) {
            fluid.amount += filled;
            onContentsChanged();
        }
        return Math.max(filled, 0);
    }

    @Override
    @Nullable
    public FluidStack drain(FluidStack resource, boolean doDrain) {
        if (resource == null || fluid == null || !resource.isFluidEqual(fluid)) {
            return null;
        }
        return drain(resource.amount, doDrain);
    }

    @Override
    @Nullable
    public FluidStack drain(int maxDrain, boolean doDrain) {
        if (fluid == null || maxDrain <= 0 || !canDrainFluidType(fluid)) {
            return null;
        }
        int drained = Math.min(maxDrain, fluid.amount);
        FluidStack stack = new FluidStack(fluid, drained);
        if (doDrain) {
            fluid.amount -= drained;
            if (fluid.amount <= 0) {
                fluid = null;
            }
            onContentsChanged();
        }
        return stack;
    }

    protected void onContentsChanged() {
    }
}
