// Stand-in for Forge 1.12.2's net.minecraftforge.fluids.FluidStack (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fluids;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;

/** An amount (mB) of a fluid, with an optional tag. */
public class FluidStack {
    public int amount;
    @Nullable
    public NBTTagCompound tag;
    /**
     * Keeps the Fluid object itself, unlike Forge, which keeps a registry delegate so that
     * getFluid and the equality checks follow a fluid swapped in the registry.
     */
    private final Fluid fluid;

    public FluidStack(Fluid fluid, int amount) {
        if (fluid == null) {
            throw new IllegalArgumentException("Cannot create a fluidstack from a null fluid");
        }
        if (!FluidRegistry.isFluidRegistered(fluid)) {
            throw new IllegalArgumentException("Cannot create a fluidstack from an unregistered fluid " + fluid.getName());
        }
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Fluid fluid, int amount, @Nullable NBTTagCompound nbt) {
        this(fluid, amount);
        if (nbt != null) {
            this.tag = nbt.func_74737_b();
        }
    }

    public FluidStack(FluidStack stack, int amount) {
        this(stack.getFluid(), amount, stack.tag);
    }

    /** Reads {FluidName, Amount[, Tag]}; null when the fluid is unknown or missing. */
    @Nullable
    public static FluidStack loadFluidStackFromNBT(@Nullable NBTTagCompound nbt) {
        if (nbt == null || !nbt.func_150297_b("FluidName", 8)) {
            return null;
        }
        Fluid fluid = FluidRegistry.getFluid(nbt.func_74779_i("FluidName"));
        if (fluid == null) {
            return null;
        }
        FluidStack stack = new FluidStack(fluid, nbt.func_74762_e("Amount"));
        if (nbt.func_150297_b("Tag", 10)) {
            stack.tag = nbt.func_74775_l("Tag");
        }
        return stack;
    }

    public NBTTagCompound writeToNBT(NBTTagCompound nbt) {
        nbt.func_74778_a("FluidName", fluid.getName());
        nbt.func_74768_a("Amount", amount);
        if (tag != null) {
            nbt.func_74782_a("Tag", tag);
        }
        return nbt;
    }

    public final Fluid getFluid() {
        return fluid;
    }

    public String getLocalizedName() {
        return fluid.getLocalizedName(this);
    }

    public String getUnlocalizedName() {
        return fluid.getUnlocalizedName(this);
    }

    public FluidStack copy() {
        return new FluidStack(fluid, amount, tag);
    }

    /** Same fluid and same tag (amount ignored). */
    public boolean isFluidEqual(@Nullable FluidStack other) {
        return other != null && fluid == other.fluid && areFluidStackTagsEqual(this, other);
    }

    public static boolean areFluidStackTagsEqual(@Nullable FluidStack a, @Nullable FluidStack b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a.tag, b.tag);
    }

    /** Same fluid and tag and at least the other's amount. */
    public boolean containsFluid(@Nullable FluidStack other) {
        return isFluidEqual(other) && amount >= other.amount;
    }

    public boolean isFluidStackIdentical(@Nullable FluidStack other) {
        return isFluidEqual(other) && amount == other.amount;
    }

    @Override
    public final int hashCode() {
        int code = 1;
        code = 31 * code + fluid.hashCode();
        code = 31 * code + amount;
        if (tag != null) {
            code = 31 * code + tag.hashCode();
        }
        return code;
    }

    /** Like Forge: equal when the fluid and tag match, whatever the amounts. */
    @Override
    public final boolean equals(Object o) {
        return o instanceof FluidStack && isFluidEqual((FluidStack) o);
    }

    @Override
    public String toString() {
        return amount + "mB " + fluid.getName();
    }
}
