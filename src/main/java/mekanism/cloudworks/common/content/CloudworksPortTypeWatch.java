package mekanism.cloudworks.common.content;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.Mekanism;

/** A port's single owner-scoped resource unblock watch. */
public final class CloudworksPortTypeWatch {

    /**
     * The same instance is handed to both the register and unregister calls for every watch.
     */
    private final Runnable onUnblock;
    /** The resource currently watched, or {@code null} when no watch is held. */
    private @Nullable QIOResourceDescriptor watched;

    public CloudworksPortTypeWatch(Runnable onUnblock) {
        this.onUnblock = onUnblock;
    }

    public boolean isWatching() {
        return watched != null;
    }

    /**
     * Re-points the watch at {@code descriptor}. Any held watch is dropped first so at most
     * one is ever held.
     */
    public void establish(@Nullable UUID owner, @Nullable QIOResourceDescriptor descriptor,
          CloudworksPlayerDataManager manager) {
        // Releasing first keeps at most one registration, so a null owner or descriptor leaves no
        // watch held at all.
        release(owner, manager);
        if (owner == null || descriptor == null) {
            return;
        }
        try {
            manager.registerTypeUnblockListener(owner, descriptor, onUnblock);
        } catch (RuntimeException failure) {
            // Registration unavailable: no watch is held.
            return;
        }
        // Set only after registration returned normally, so isWatching never reports a watch the
        // manager did not accept.
        watched = descriptor;
    }

    /**
     * Drops the held watch, if any. Safe to call repeatedly and with no watch held.
     */
    public void release(@Nullable UUID owner, CloudworksPlayerDataManager manager) {
        // Clear the field before unregistering so a failing call cannot leave a stale watch.
        QIOResourceDescriptor wasWatched = watched;
        watched = null;
        if (owner == null || wasWatched == null) {
            return;
        }
        try {
            manager.unregisterTypeUnblockListener(owner, wasWatched, onUnblock);
        } catch (RuntimeException failure) {
            // Best-effort: the watch is dropped either way.
            if (Mekanism.logger != null) {
                Mekanism.logger.debug("Could not release Cloudworks port resource watch for {}", wasWatched, failure);
            }
        }
    }

    /**
     * Whether a blocked cycle should resume: re-checks the buffer it blocked on.
     *
     * <p>Resumes when the index is out of range, the buffer is empty or has no resource, or the
     * owner has room for the buffered resource again; otherwise keeps watching that resource.
     */
    public boolean evaluateResume(UUID owner, List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks,
          int fullDrive, CloudworksPlayerDataManager manager) {
        // fullDrive is checked against the combined count of item slots and tanks; with 3 slots
        // and 2 tanks only 0 to 4 are valid, and any other index resumes.
        if (fullDrive < 0 || fullDrive >= itemSlots.size() + tanks.size()) {
            release(owner, manager);
            return true;
        }
        long buffered = CloudworksPortIo.bufferContent(itemSlots, tanks, fullDrive);
        if (buffered <= 0L) {
            // Nothing buffered: the hold no longer applies.
            release(owner, manager);
            return true;
        }
        QIOResourceDescriptor descriptor = CloudworksPortIo.bufferDescriptor(itemSlots, tanks, fullDrive);
        if (descriptor == null) {
            release(owner, manager);
            return true;
        }
        long room;
        // A failure here keeps the cycle blocked and leaves the current watch as it was.
        try {
            room = manager.receivingRoom(owner, descriptor);
        } catch (RuntimeException failure) {
            // Owner data unavailable: stay blocked.
            return false;
        }
        // Any positive room resumes; it is not compared with the buffered amount.
        if (room > 0L) {
            release(owner, manager);
            return true;
        }
        // Still full: wait for an unblock of this resource.
        establish(owner, descriptor, manager);
        return false;
    }
}
