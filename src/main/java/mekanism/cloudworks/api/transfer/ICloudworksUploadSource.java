package mekanism.cloudworks.api.transfer;

import java.util.UUID;

import net.minecraft.item.ItemStack;

/** Source that machines can be uploaded from through a reserve/acknowledge/rollback exchange. */
public interface ICloudworksUploadSource {

    UUID sourceId();

    UUID owner();

    /** Player to debit for the upload, or null if none. */
    default UUID debitPlayer() {
        return null;
    }

    /**
     * reserve, acknowledge and rollback are tied together by the transferId passed to reserve.
     */
    boolean canUpload(UUID lineId, ItemStack machineStack, int count);

    CloudworksUploadReservation reserve(UUID transferId, ItemStack machineStack, int count, UUID lineId);

    long acknowledge(UUID transferId);

    void rollback(UUID transferId);
}
