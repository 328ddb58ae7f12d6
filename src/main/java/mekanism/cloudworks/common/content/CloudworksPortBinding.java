/*
 * Links a machine's slots, tanks and energy to a per-owner port record held by the player data
 * manager. mount creates or reattaches the record and restores contents into an existing port.
 * changed() bumps a version while save, saveNow, refresh and transfer write or capture contents
 * when that version is dirty. detach saves and unmounts. write and read carry the port id and
 * storage scope through NBT so a later mount can find the same record.
 */
package mekanism.cloudworks.common.content;

import java.util.List;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import mekanism.api.inventory.IInventorySlot;
import mekanism.cloudworks.common.data.CloudworksPortRecord;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;

import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksPortBinding {

    private UUID id;
    private UUID storage;
    private CloudworksPortRecord record;
    private boolean dirty, restoring, mounting;
    /**
     * version counts changes, and capturedVersion is the version last saved or captured, with -1
     * meaning never.
     */
    private long lastSave, version, capturedVersion = -1L;
    private List<IInventorySlot> liveSlots;
    private List<CloudworksHybridTank> liveTanks;
    private DoubleSupplier liveEnergy;

    /**
     * Counts as mounted only while the manager still maps this owner and id to this exact binding.
     */
    public boolean active() {
        return record != null && CloudworksPlayerDataManager.INSTANCE.portMounted(record.owner, id, this);
    }

    /**
     * While restoring, writes made by restore or transfer do not mark the port dirty.
     */
    public void changed() {
        if (!restoring) {
            dirty = true;
            version++;
        }
    }

    /**
     * Returns false for a null owner or a nested call, and true when already mounted. An existing
     * id mounts only under the storage id it was saved with. A new port gets a random UUID and
     * starts dirty so its first save records it. On a runtime error any record is unmounted and
     * cleared.
     */
    public boolean mount(UUID owner, boolean input, List<IInventorySlot> slots, List<CloudworksHybridTank> tanks,
          DoubleSupplier energy, DoubleConsumer setEnergy) {
        if (owner == null || mounting) return false;
        if (active()) return true;
        CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
        mounting = true;
        try {
            boolean created = id == null;
            UUID currentStorage = manager.storageId();
            UUID next = created ? UUID.randomUUID() : id;
            if (!created && !currentStorage.equals(storage)) return false;
            record = manager.mountPort(owner, next, input, this, created);
            if (record == null) return false;
            id = next;
            storage = currentStorage;
            liveSlots = slots;
            liveTanks = tanks;
            liveEnergy = energy;
            // A new port keeps what was inserted before it mounted; its initial save records it.
            if (!created) restore(slots, tanks, setEnergy);
            dirty = created;
            capturedVersion = version;
            return true;
        } catch (RuntimeException error) {
            if (record != null) manager.unmountPort(record.owner, record.id, this);
            record = null;
            return false;
        } finally {
            mounting = false;
        }
    }

    /**
     * The manager fills or drains the given slots, tanks and energy. Those writes do not count as
     * changes, and dirty is cleared afterwards. Returns the manager's failure count.
     */
    public int transfer(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleSupplier energy,
          double maxRate, DoubleConsumer setEnergy, boolean[] itemGrace) {
        if (!active()) throw new IllegalStateException("Port is not mounted");
        restoring = true;
        try {
            int failed = CloudworksPlayerDataManager.INSTANCE.transferPort(record.owner, id, this, slots, tanks,
                  energy.getAsDouble(), maxRate, setEnergy, itemGrace);
            dirty = false;
            capturedVersion = version;
            return failed;
        } finally {
            restoring = false;
        }
    }

    private void restore(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleConsumer setEnergy) {
        restoring = true;
        try {
            record.restore(slots, tanks);
            setEnergy.accept(record.energy());
        } finally {
            restoring = false;
        }
    }

    /**
     * Throttled by now: with lastSave at 1000, now 1150 skips and now 1200 saves.
     */
    public void save(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleSupplier energy, long now) {
        if (active() && dirty && now - lastSave >= 200L) {
            saveNow(slots, tanks, energy);
            lastSave = now;
        }
    }

    public void saveNow(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleSupplier energy) {
        if (active() && dirty) {
            CloudworksPlayerDataManager.INSTANCE.savePort(record.owner, id, this,
                  CloudworksPortRecord.capture(id, record.owner, record.input, slots, tanks, energy.getAsDouble()));
            dirty = false;
            capturedVersion = version;
        }
    }

    /**
     * Uses the slots, tanks and energy supplier captured at mount, so it does nothing after
     * detach.
     */
    public void flush() {
        if (liveSlots != null) saveNow(liveSlots, liveTanks, liveEnergy);
    }

    /**
     * Always clears the mounted state, even if saving or unmounting throws. Unmounting still runs
     * when the save fails.
     */
    public void detach(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleSupplier energy) {
        try {
            if (active())
                try {
                    saveNow(slots, tanks, energy);
                } finally {
                    CloudworksPlayerDataManager.INSTANCE.unmountPort(record.owner, id, this);
                }
        } finally {
            record = null;
            liveSlots = null;
            liveTanks = null;
            liveEnergy = null;
        }
    }

    /**
     * Hands the manager a snapshot without clearing dirty, so a later save still persists, and
     * repeats only after a new change.
     */
    public void refresh(List<IInventorySlot> slots, List<CloudworksHybridTank> tanks, DoubleSupplier energy) {
        if (active() && dirty && capturedVersion != version) {
            CloudworksPlayerDataManager.INSTANCE.capturePort(record.owner, id, this,
                  CloudworksPortRecord.capture(id, record.owner, record.input, slots, tanks, energy.getAsDouble()));
            capturedVersion = version;
        }
    }

    /**
     * Writes nothing until both id and storage are known, so an unmounted new port stores no
     * identity.
     */
    public void write(NBTTagCompound data) {
        if (id != null && storage != null) {
            data.func_74778_a("cwPortId", id.toString());
            data.func_74778_a("cwStorageId", storage.toString());
        }
    }

    /**
     * Tag type 8 is an NBT string. An id without its storage scope is rejected, because mount
     * could not match it.
     */
    public void read(NBTTagCompound data) {
        if (record != null) throw new IllegalStateException("Cannot replace a mounted port identity");
        id = data.func_150297_b("cwPortId", 8) ? UUID.fromString(data.func_74779_i("cwPortId")) : null;
        storage = data.func_150297_b("cwStorageId", 8) ? UUID.fromString(data.func_74779_i("cwStorageId")) : null;
        if (id != null && storage == null) throw new IllegalArgumentException("Missing port storage scope");
    }
}
