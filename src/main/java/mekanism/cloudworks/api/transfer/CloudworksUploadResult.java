/*
 * Reports how many machines an upload moved and, on success, its transfer id, or a refusal reason
 * when nothing was moved; success() depends only on the refusal being NONE.
 */
package mekanism.cloudworks.api.transfer;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Outcome of a machine-upload request from a source. */
public final class CloudworksUploadResult {

    /**
     * NONE marks success; each other value names the reason an upload was refused.
     */
    public enum Refusal {
        NONE,
        LINE_NOT_FOUND,
        LINE_ACTIVE,
        NODE_LIMIT,
        MACHINE_UNREGISTERED,
        COUNT_INVALID,
        OWNER_MISMATCH,
        SOURCE_REFUSED,
        STORAGE_FAILURE,
        NOT_COMMITTED,
        CLOUD_DISABLED,
        MACHINE_MISMATCH
    }

    private final int transferred;
    private final Refusal refusal;
    private final UUID transferId;

    private CloudworksUploadResult(int transferred, Refusal refusal, UUID transferId) {
        this.transferred = transferred;
        this.refusal = refusal;
        this.transferId = transferId;
    }

    /**
     * Neither the count nor the transfer id is checked, so a success may carry a null id.
     */
    public static CloudworksUploadResult success(int transferred, UUID transferId) {
        return new CloudworksUploadResult(transferred, Refusal.NONE, transferId);
    }

    public static CloudworksUploadResult refused(Refusal refusal) {
        // Refused results always report 0 transferred and no transfer id.
        return new CloudworksUploadResult(0, Objects.requireNonNull(refusal), null);
    }

    public boolean success() {
        return refusal == Refusal.NONE;
    }

    public int transferred() {
        return transferred;
    }

    public Refusal refusal() {
        return refusal;
    }

    /**
     * Wraps the nullable id, so every refused result gives an empty Optional.
     */
    public Optional<UUID> transferId() {
        return Optional.ofNullable(transferId);
    }
}
