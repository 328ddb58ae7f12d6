// Stand-in for Mekanism 1.12.2's mekanism.api.processing.MachineResourceStack (outside code, served by no registry): only what the mod calls.
package mekanism.api.processing;

import java.util.Objects;

import javax.annotation.Nullable;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** A resource shown in a machine slot: which slot, which resource and how much (may exceed int). */
public final class MachineResourceStack {
    public enum Kind {
        ITEM,
        FLUID,
        GAS,
        RESOURCE
    }

    private final String slotId;
    private final Kind kind;
    private final ItemStack itemStack;
    @Nullable
    private final FluidStack fluidStack;
    @Nullable
    private final GasStack gasStack;
    @Nullable
    private final QIOResourceDescriptor descriptor;
    private final long amount;

    private MachineResourceStack(String slotId, Kind kind, ItemStack itemStack, @Nullable FluidStack fluidStack,
          @Nullable GasStack gasStack, @Nullable QIOResourceDescriptor descriptor, long amount) {
        this.slotId = slotId == null ? "" : slotId;
        this.kind = kind;
        this.itemStack = itemStack;
        this.fluidStack = fluidStack;
        this.gasStack = gasStack;
        this.descriptor = descriptor;
        this.amount = Math.max(0L, amount);
    }

    public static MachineResourceStack item(String slotId, ItemStack stack, long amount) {
        ItemStack copy = stack == null ? ItemStack.field_190927_a : stack.func_77946_l();
        QIOResourceDescriptor descriptor = copy.func_190926_b() ? null : QIOResourceCodecs.item(copy);
        return new MachineResourceStack(slotId, Kind.ITEM, copy, null, null, descriptor, amount);
    }

    public static MachineResourceStack fluid(String slotId, FluidStack stack, long amount) {
        FluidStack copy = stack == null ? null : stack.copy();
        QIOResourceDescriptor descriptor = copy == null || copy.amount <= 0 ? null : QIOResourceCodecs.fluid(copy);
        return new MachineResourceStack(slotId, Kind.FLUID, ItemStack.field_190927_a, copy, null, descriptor, amount);
    }

    public static MachineResourceStack gas(String slotId, GasStack stack, long amount) {
        GasStack copy = stack == null ? null : stack.copy();
        QIOResourceDescriptor descriptor = copy == null || copy.amount <= 0 ? null : QIOResourceCodecs.gas(copy);
        return new MachineResourceStack(slotId, Kind.GAS, ItemStack.field_190927_a, null, copy, descriptor, amount);
    }

    /** A resource of any codec; item, fluid and gas descriptors also fill the matching stack. */
    public static MachineResourceStack resource(String slotId, QIOResourceDescriptor descriptor, long amount) {
        ItemStack item = descriptor == null ? null : descriptor.resolveItemStackTemplate();
        FluidStack fluid = descriptor == null ? null : descriptor.resolveFluidStackTemplate();
        GasStack gas = descriptor == null ? null : descriptor.resolveGasStackTemplate();
        Kind kind = item != null ? Kind.ITEM : fluid != null ? Kind.FLUID : gas != null ? Kind.GAS : Kind.RESOURCE;
        return new MachineResourceStack(slotId, kind, item == null ? ItemStack.field_190927_a : item, fluid, gas, descriptor, amount);
    }

    public String getSlotId() {
        return slotId;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isItem() {
        return kind == Kind.ITEM;
    }

    public boolean isFluid() {
        return kind == Kind.FLUID;
    }

    public boolean isGas() {
        return kind == Kind.GAS;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Nullable
    public FluidStack getFluidStack() {
        return fluidStack;
    }

    @Nullable
    public GasStack getGasStack() {
        return gasStack;
    }

    @Nullable
    public QIOResourceDescriptor getDescriptor() {
        return descriptor;
    }

    public long amount() {
        return amount;
    }

    public long getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return amount <= 0 || descriptor == null && itemStack.func_190926_b() && fluidStack == null && gasStack == null;
    }

    public MachineResourceStack withAmount(long newAmount) {
        return new MachineResourceStack(slotId, kind, itemStack, fluidStack, gasStack, descriptor, newAmount);
    }

    /** Same slot and same resource type, whatever the amounts. */
    public boolean sameResource(MachineResourceStack other) {
        return other != null && slotId.equals(other.slotId) && kind == other.kind && Objects.equals(descriptor, other.descriptor);
    }

    @Override
    public String toString() {
        return slotId + ":" + descriptor + "x" + amount;
    }
}
