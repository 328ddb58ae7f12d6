// Stand-in for Mekanism 1.12.2's mekanism.common.content.qio.QIOResourceEntry (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.qio;

import io.netty.buffer.ByteBuf;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/** One stored resource as shown in a QIO view: an id, what it is and how much. */
public final class QIOResourceEntry {
    private final UUID uuid;
    private final QIOResourceDescriptor descriptor;
    private final QIOAmount amount;

    private QIOResourceEntry(UUID uuid, QIOResourceDescriptor descriptor, QIOAmount amount) {
        this.uuid = uuid;
        this.descriptor = descriptor;
        this.amount = amount;
    }

    public static QIOResourceEntry of(UUID uuid, QIOResourceDescriptor descriptor, QIOAmount amount) {
        return new QIOResourceEntry(uuid, descriptor, amount == null ? QIOAmount.ZERO : amount);
    }

    public UUID getUUID() {
        return uuid;
    }

    public QIOResourceDescriptor getDescriptor() {
        return descriptor;
    }

    public QIOAmount getExactAmount() {
        return amount;
    }

    public long getAmount() {
        return amount.longValueClamped();
    }

    public QIOResourceKind getKind() {
        return descriptor == null ? null : QIOResourceKind.of(descriptor.getFamily());
    }

    /** The item template, or empty when the entry is no item. */
    public ItemStack getItem() {
        if (getKind() != QIOResourceKind.ITEM) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = descriptor.resolveItemStackTemplate();
        return stack == null ? ItemStack.field_190927_a : stack;
    }

    public FluidStack getFluid() {
        return getKind() == QIOResourceKind.FLUID ? descriptor.resolveFluidStackTemplate() : null;
    }

    public GasStack getGas() {
        return getKind() == QIOResourceKind.GAS ? descriptor.resolveGasStackTemplate() : null;
    }

    /** Writes id, descriptor and the amount's decimal digits. */
    public void write(ByteBuf buffer) {
        buffer.writeLong(uuid.getMostSignificantBits());
        buffer.writeLong(uuid.getLeastSignificantBits());
        descriptor.write(buffer);
        byte[] digits = amount.toString().getBytes(StandardCharsets.US_ASCII);
        buffer.writeShort(digits.length);
        buffer.writeBytes(digits);
    }

    /** Reads what write wrote; null when the descriptor or amount cannot be read. */
    public static QIOResourceEntry read(ByteBuf buffer) {
        UUID uuid = new UUID(buffer.readLong(), buffer.readLong());
        QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(buffer);
        int length = buffer.readShort();
        if (length < 0 || length > 4096) {
            return null;
        }
        byte[] digits = new byte[length];
        buffer.readBytes(digits);
        if (descriptor == null) {
            return null;
        }
        try {
            return of(uuid, descriptor, QIOAmount.of(new BigInteger(new String(digits, StandardCharsets.US_ASCII))));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
