// Stand-in for Mekanism 1.12.2's mekanism.api.gas.GasStack (outside code, served by no registry): only what the mod calls.
package mekanism.api.gas;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;

/** An amount of one gas. */
public class GasStack {
    private Gas type;
    public int amount;

    public GasStack(Gas type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public GasStack(int id, int amount) {
        this(GasRegistry.getGas(id), amount);
    }

    public Gas getGas() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public GasStack withAmount(int newAmount) {
        // This stub returns a new stack and leaves this one unchanged; in Mekanism 1.12.2,
        // withAmount sets this stack's own amount and returns the same object.
        return new GasStack(type, newAmount);
    }

    public GasStack copy() {
        return new GasStack(type, amount);
    }

    public boolean isGasEqual(@Nullable GasStack other) {
        return other != null && type != null && type == other.type;
    }

    public boolean isGasEqual(@Nullable Gas other) {
        return type != null && type == other;
    }

    public NBTTagCompound write(NBTTagCompound tag) {
        if (type != null) {
            type.write(tag);
        }
        tag.func_74768_a("amount", amount);
        return tag;
    }

    @Nullable
    public static GasStack readFromNBT(@Nullable NBTTagCompound tag) {
        if (tag == null || tag.func_82582_d()) {
            return null;
        }
        Gas gas = Gas.readFromNBT(tag);
        if (gas == null) {
            return null;
        }
        int amount = tag.func_74762_e("amount");
        return amount <= 0 ? null : new GasStack(gas, amount);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GasStack other && other.type == type && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type) * 31 + amount;
    }

    @Override
    public String toString() {
        return "[" + type + ", " + amount + "]";
    }
}
