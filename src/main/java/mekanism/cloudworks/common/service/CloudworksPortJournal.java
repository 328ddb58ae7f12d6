/*
 * Keeps a per-owner journal of port intents, one file per sequence number, and folds it into
 * per-owner projection files. prepare stamps an intent with the owner's next sequence, append
 * writes it under that number, and compact replays all records in ascending order into the
 * receiving, sending and cloud projections and the per-port files, then deletes the records. For
 * each projection or port, a record is applied only when its sequence is above that target's
 * stored watermark, so replaying records after an interrupted compaction skips what was already
 * folded in. Each owner has its own lock object, and prepare, append and compact all hold it, so
 * one owner's calls never interleave while different owners proceed in parallel. The in-memory
 * sequence counter is seeded from disk the first time an owner is seen.
 */
package mekanism.cloudworks.common.service;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksPortRecord;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

final class CloudworksPortJournal {
    /**
     * Abstracts how NBT files are read and written; flush is a no-op by default and is called once
     * per compaction, before any journal record is deleted.
     */
    interface Storage {
        NBTTagCompound read(Path path);
        void write(Path path, NBTTagCompound tag);
        default void flush() {}
    }

    private static final String WATERMARK = "cwPortSequence";
    private final Path root;
    private final Storage storage;
    /**
     * Highest sequence known per owner, seeded lazily by storedSequence; shared by prepare and
     * append.
     */
    private final Map<UUID, Long> sequences = new ConcurrentHashMap<>();
    /**
     * Count of newly written journal files per owner since the last compaction; reset only by
     * compact.
     */
    private final Map<UUID, Integer> pendingRecords = new ConcurrentHashMap<>();
    /**
     * One monitor object per owner, created on first use and never removed.
     */
    private final Map<UUID, Object> ownerLocks = new ConcurrentHashMap<>();

    CloudworksPortJournal(Path root, Storage storage) {
        this.root = root;
        this.storage = storage;
    }

    void prepare(UUID owner, NBTTagCompound intent) {
        synchronized (ownerLocks.computeIfAbsent(owner, ignored -> new Object())) {
            // On the first call for an owner, the counter starts from the highest sequence found
            // on disk, so after a restart with stored maximum 7 the next intent gets 8; addExact
            // throws instead of wrapping at Long.MAX_VALUE.
            long sequence = sequences.computeIfAbsent(owner, this::storedSequence);
            sequence = Math.addExact(sequence, 1);
            sequences.put(owner, sequence);
            intent.func_74772_a("portSequence", sequence);
        }
    }

    void append(UUID owner, NBTTagCompound intent) {
        synchronized (ownerLocks.computeIfAbsent(owner, ignored -> new Object())) {
            long sequence = intent.func_74763_f("portSequence");
            // An intent is accepted only with a positive sequence, schema 2 and an owner field
            // equal to this owner's UUID string, which in practice means prepare must have run on
            // it first.
            if (sequence <= 0 || intent.func_74762_e("schema") != 2 || !owner.toString().equals(intent.func_74779_i("owner"))) {
                throw new IllegalArgumentException("Invalid port journal");
            }
            // The sequence is zero-padded to 20 digits, so 42 becomes 00000000000000000042.dat and
            // file names sort in the same order as their numbers.
            Path file = directory(owner).resolve(String.format(Locale.ROOT, "%020d.dat", sequence));
            // Appending the same intent twice is accepted without a rewrite; only differing
            // content under an existing number throws, and only a new file raises the pending
            // count.
            if (Files.exists(file)) {
                if (!storage.read(file).equals(intent)) throw new IllegalStateException("Conflicting port journal");
            } else {
                storage.write(file, intent);
                pendingRecords.merge(owner, 1, Integer::sum);
            }
            // Seeding from disk before the max merge keeps the counter from dropping below a
            // higher stored sequence when append is the first call for this owner.
            sequences.computeIfAbsent(owner, this::storedSequence);
            sequences.merge(owner, sequence, Math::max);
        }
    }

    void compact(UUID owner) {
        synchronized (ownerLocks.computeIfAbsent(owner, ignored -> new Object())) {
        // Records come back sorted by sequence, so later records overwrite the effects of earlier
        // ones.
        List<Path> records = records(owner);
        if (records.isEmpty()) return;
        Path ownerRoot = root.resolve(owner.toString());
        Map<String, NBTTagCompound> projections = new LinkedHashMap<>();
        Map<String, CloudworksInventory> inventories = new HashMap<>();
        Map<UUID, NBTTagCompound> ports = new LinkedHashMap<>();
        Map<UUID, Long> portWatermarks = new HashMap<>();
        long last = 0;
        for (Path record : records) {
            NBTTagCompound intent = storage.read(record);
            long sequence = sequence(record);
            // The number in the file name must match the portSequence inside the record; a
            // mismatch aborts the whole compaction before anything is written.
            if (sequence != intent.func_74763_f("portSequence") || intent.func_74762_e("schema") != 2
                  || !owner.toString().equals(intent.func_74779_i("owner"))) {
                throw new IllegalStateException("Invalid port record identity");
            }
            last = sequence;
            NBTTagList operations = intent.func_150295_c("operations", 10);
            for (int index = 0; index < operations.func_74745_c(); index++) {
                NBTTagCompound operation = operations.func_150305_b(index);
                if (operation.func_150297_b("port", 10)) {
                    CloudworksPortRecord port = CloudworksPortRecord.read(operation.func_74775_l("port"));
                    if (!port.owner.equals(owner)) throw new IllegalStateException("Invalid port owner");
                    // Each stored port's watermark is read once; nothing is written before the loop ends.
                    long stored = portWatermarks.computeIfAbsent(port.id, id -> {
                        Path existing = ownerRoot.resolve("ports").resolve(id + ".dat");
                        return Files.exists(existing) ? storage.read(existing).func_74763_f(WATERMARK) : 0L;
                    });
                    // A later record for the same port replaces the earlier port state, so only
                    // the last state is written.
                    if (sequence > stored) ports.put(port.id, port.write());
                }
                if (operation.func_150297_b("warehouse", 8)) {
                    String name = operation.func_74779_i("warehouse");
                    // Only these two warehouse names are projected; any other name aborts the
                    // compaction.
                    if (!name.equals("receiving") && !name.equals("sending")) {
                        throw new IllegalStateException("Invalid port warehouse");
                    }
                    // Each warehouse projection is loaded once, from its file if it exists or else
                    // from a freshly created CloudworksData for the owner.
                    NBTTagCompound projection = projections.computeIfAbsent(name, ignored -> {
                        Path existing = ownerRoot.resolve(name + ".dat");
                        return Files.exists(existing) ? storage.read(existing)
                              : (name.equals("receiving") ? new CloudworksDataEmpty(owner).warehouse("receiving")
                              : new CloudworksDataEmpty(owner).warehouse("sending"));
                    });
                    if (sequence > projection.func_74763_f(WATERMARK)) {
                        // The inventory is decoded once per warehouse and reused for every later
                        // record, then written back into the projection after the loop.
                        CloudworksInventory inventory = inventories.computeIfAbsent(name,
                              ignored -> CloudworksInventory.read(projection.func_74775_l(name)));
                        QIOResourceDescriptor descriptor = QIOResourceDescriptor.read(operation.func_74775_l("descriptor"));
                        long target = operation.func_74763_f("amount");
                        if (!descriptor.isResolved() || target < 0) throw new IllegalStateException("Invalid port amount");
                        long current = inventory.amount(descriptor);
                        // The operation carries an absolute target, not a delta: with 10 stored
                        // and a target of 4, 6 are extracted; with a target of 15, 5 are inserted,
                        // and inserting fewer than 5 throws.
                        if (current > target) inventory.extract(descriptor, current - target);
                        else if (target > current && inventory.insertIgnoringTypeCap(descriptor, target - current)
                              != target - current) throw new IllegalStateException("Port journal inventory overflow");
                    }
                }
                if (operation.func_150297_b("energyKey", 8)) {
                    String key = operation.func_74779_i("energyKey");
                    double energy = operation.func_74769_h("energy");
                    if ((!key.equals("receivingEnergy") && !key.equals("sendingEnergy"))
                          || !Double.isFinite(energy) || energy < 0) {
                        throw new IllegalStateException("Invalid port energy");
                    }
                    // Energy values go into the cloud projection under the operation's key, and
                    // the last qualifying record sets the value.
                    NBTTagCompound core = projections.computeIfAbsent("cloud", ignored -> {
                        Path existing = ownerRoot.resolve("cloud.dat");
                        return Files.exists(existing) ? storage.read(existing) : new CloudworksDataEmpty(owner).cloud.writeCore();
                    });
                    if (sequence > core.func_74763_f(WATERMARK)) core.func_74780_a(key, energy);
                }
            }
        }
        // Writing starts only after every record has been read and validated, so a record that
        // fails validation throws before any projection or port file changes.
        for (Map.Entry<String, NBTTagCompound> projection : projections.entrySet()) {
            CloudworksInventory inventory = inventories.get(projection.getKey());
            if (inventory != null) projection.getValue().func_74782_a(projection.getKey(), inventory.write());
            // Every touched projection and port gets the last record's sequence as its watermark
            // unless its stored one is higher, even if it was changed by an earlier record.
            projection.getValue().func_74772_a(WATERMARK, Math.max(last, projection.getValue().func_74763_f(WATERMARK)));
            storage.write(ownerRoot.resolve(projection.getKey() + ".dat"), projection.getValue());
        }
        for (Map.Entry<UUID, NBTTagCompound> port : ports.entrySet()) {
            // A port is present here only if some record's sequence exceeded its stored watermark,
            // so last is always above that stored value.
            port.getValue().func_74772_a(WATERMARK, last);
            storage.write(ownerRoot.resolve("ports").resolve(port.getKey() + ".dat"), port.getValue());
        }
        NBTTagCompound watermark = new NBTTagCompound();
        Path watermarkFile = ownerRoot.resolve("port-watermark.dat");
        long storedWatermark = Files.exists(watermarkFile) ? storage.read(watermarkFile).func_74763_f(WATERMARK) : 0;
        // The owner-wide watermark is never lowered, and storedSequence reads it after the journal
        // files have been deleted.
        watermark.func_74772_a(WATERMARK, Math.max(last, storedWatermark));
        storage.write(watermarkFile, watermark);
        // Flushing before deletion lets a buffering Storage persist the projections first; if
        // deletion then fails, the remaining records are skipped on the next run by the
        // watermarks.
        storage.flush();
        for (Path file : records) {
            try {
                Files.delete(file);
            } catch (IOException e) {
                throw new IllegalStateException("cloudworks.error.storage", e);
            }
        }
        pendingRecords.remove(owner);
        }
    }

    /**
     * Returns the maximum of all journal file numbers and the watermarks of the cloud, receiving,
     * sending and port-watermark files, or 0 when none exist.
     */
    private long storedSequence(UUID owner) {
        long last = 0;
        for (Path file : records(owner)) last = Math.max(last, sequence(file));
        for (String name : new String[] {"cloud", "receiving", "sending", "port-watermark"}) {
            Path file = root.resolve(owner.toString()).resolve(name + ".dat");
            if (Files.exists(file)) last = Math.max(last, storage.read(file).func_74763_f(WATERMARK));
        }
        return last;
    }

    private Path directory(UUID owner) {
        return root.resolve(owner.toString()).resolve("port-journal");
    }

    /**
     * A missing journal directory yields an empty list; a directory listing failure is rethrown as
     * IllegalStateException.
     */
    private List<Path> records(UUID owner) {
        List<Path> files = new ArrayList<>();
        Path directory = directory(owner);
        if (!Files.isDirectory(directory)) return files;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.dat")) {
            for (Path file : stream) files.add(file);
        } catch (IOException e) {
            throw new IllegalStateException("cloudworks.error.storage", e);
        }
        files.sort(Comparator.comparingLong(CloudworksPortJournal::sequence));
        return files;
    }

    private static long sequence(Path file) {
        String name = file.getFileName().toString();
        // Strips the four-character .dat suffix; a name that is not a number throws
        // NumberFormatException.
        return Long.parseLong(name.substring(0, name.length() - 4));
    }

    /**
     * Supplies default NBT for projections that have no file yet, built from a new CloudworksData
     * for the owner.
     */
    private static final class CloudworksDataEmpty {
        final CloudworksData cloud;

        CloudworksDataEmpty(UUID owner) {
            cloud = CloudworksData.create(owner);
        }

        NBTTagCompound warehouse(String name) {
            return "receiving".equals(name) ? cloud.writeReceiving() : cloud.writeSending();
        }
    }
}
