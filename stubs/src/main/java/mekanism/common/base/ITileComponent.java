// Stand-in for Mekanism 1.12.2's mekanism.common.base.ITileComponent (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

import net.minecraft.nbt.NBTTagCompound;

/** A part of a tile that ticks with it and saves with it. */
public interface ITileComponent {
    default void tick() {
    }

    void read(NBTTagCompound nbtTags);

    void write(NBTTagCompound nbtTags);

    default void invalidate() {
    }

    default void onChunkUnload() {
    }
}
