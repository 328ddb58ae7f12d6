package mekanism.cloudworks.api;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Implemented by block-entities that carry a Cloudworks "enabled" flag.
 */
public interface CloudworksEnabled {

	/** True if the block-entity is currently enabled. */
	boolean isEnabled();

	/** Sets the enabled state. */
	void setEnabled(boolean enabled);

	/** Serialize state to NBT. */
	NBTTagCompound serializeNBT();

	/** Restore state from NBT. */
	void deserializeNBT(NBTTagCompound tag);
}
