/*
 * Outcome of an upload attempt: the number transferred, a refusal reason and an optional transfer
 * id. success() is true only for NONE. The refused factory requires a reason, reports 0
 * transferred and no id.
 */
package mekanism.cloudworks.api;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Result of an upload attempt. */
public final class CloudworksUploadResult {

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

	private CloudworksUploadResult(final int transferred, final Refusal refusal, final UUID transferId) {
		this.transferred = transferred;
		this.refusal = refusal;
		this.transferId = transferId;
	}

	/**
	 * transferId may be null here, and transferId() then returns empty even though the upload
	 * counts as a success.
	 */
	public static CloudworksUploadResult success(final int transferred, final UUID transferId) {
		return new CloudworksUploadResult(transferred, Refusal.NONE, transferId);
	}

	public static CloudworksUploadResult refused(final Refusal refusal) {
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

	public Optional<UUID> transferId() {
		return Optional.ofNullable(transferId);
	}
}
