/*
 * Supplies machine items for uploads: it names itself and its owner, tests and reserves items for
 * a line, and settles each reservation by transfer id through acknowledge or rollback.
 */
package mekanism.cloudworks.api;

import java.util.UUID;

import net.minecraft.item.ItemStack;

/** Source of machine items for uploads. */
public interface ICloudworksUploadSource {

	UUID sourceId();

	UUID owner();

	default UUID debitPlayer() {
		return null;
	}

	boolean canUpload(UUID player, ItemStack machineStack, int count);

	CloudworksUploadReservation reserve(UUID player, ItemStack machineStack, int count, UUID lineId);

	long acknowledge(UUID transferId);

	void rollback(UUID transferId);
}
