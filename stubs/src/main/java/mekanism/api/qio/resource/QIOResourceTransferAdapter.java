// Stand-in for Mekanism 1.12.2's mekanism.api.qio.resource.QIOResourceTransferAdapter (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.resource;

import javax.annotation.Nullable;

import mekanism.api.Action;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;

/** Moves resources of one codec into and out of blocks that are not QIO aware. */
public interface QIOResourceTransferAdapter {
    ResourceLocation getCodecId();

    boolean supports(TileEntity target, @Nullable EnumFacing side);

    /** Returns how much of the amount was (or, simulated, would be) taken in. */
    long insert(TileEntity target, @Nullable EnumFacing side, QIOResourceDescriptor resource, long amount, Action action);

    /** Returns how much was (or would be) taken out. */
    default long extract(TileEntity target, @Nullable EnumFacing side, QIOResourceDescriptor resource, long amount, Action action) {
        return 0L;
    }
}
