/*
 * Stores shared blueprints as one file per UUID in a blueprints folder under the configured root,
 * and lists, reads, saves and deletes them. configure must run before any other instance call,
 * since file() and the listing methods throw "cloudworks.error.unavailable" while the root is
 * null. Listing decodes each file through read(), and put() uses the full listing to enforce the
 * per-exporter limit and reuse names. Every public instance method is synchronized on the shared
 * INSTANCE, so a save cannot interleave with a listing or a delete.
 */
package mekanism.cloudworks.common.blueprint;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.common.Mekanism;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

public final class CloudworksBlueprintLibrary {

    public static final CloudworksBlueprintLibrary INSTANCE = new CloudworksBlueprintLibrary();

    /**
     * CODE_LENGTH is the length of a canonical UUID string, which serves as the share code;
     * PAGE_SIZE caps the limit accepted by the paged listing.
     */
    public static final int CODE_LENGTH = 36, PAGE_SIZE = 128;
    /**
     * Absolute, normalized folder path; null until configure runs.
     */
    private Path root;

    public synchronized void configure(Path configurationRoot) {
        root = configurationRoot.resolve("cloudworks").resolve("blueprints").toAbsolutePath().normalize();
    }

    public static final class Entry {

        public final UUID id;
        public final CloudworksBlueprint blueprint;

        public Entry(UUID id, CloudworksBlueprint blueprint) {
            this.id = id;
            this.blueprint = blueprint;
        }
    }

    public static final class Page {

        public final List<Entry> entries;
        /**
         * The offset the caller passes back for the next page; it counts files, not decoded
         * entries, so skipped unreadable files still advance it.
         */
        public final int nextOffset;
        public final boolean hasMore;

        private Page(List<Entry> entries, int nextOffset, boolean hasMore) {
            this.entries = entries;
            this.nextOffset = nextOffset;
            this.hasMore = hasMore;
        }
    }

    public synchronized Page entries(int offset, int limit) {
        // Negative offsets and limits outside 1..PAGE_SIZE get the blueprint invalid error.
        if (offset < 0 || limit < 1 || limit > PAGE_SIZE) {
            throw CloudworksBlueprint.invalid();
        }
        if (root == null) {
            throw new IllegalStateException("cloudworks.error.unavailable");
        }
        // A missing folder only means nothing has been saved yet, so it yields an empty last page
        // rather than an error.
        if (!Files.isDirectory(root)) {
            return new Page(Collections.emptyList(), 0, false);
        }
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(root, "*.dat")) {
            for (Path path : paths) {
                String name = path.getFileName().toString();
                try {
                    // Strips the four-character ".dat" suffix and keeps only names that parse as a
                    // UUID, so stray files never reach read().
                    UUID.fromString(name.substring(0, name.length() - 4));
                    files.add(path);
                } catch (RuntimeException ignored) {
                    if (Mekanism.logger != null) {
                        Mekanism.logger.debug("Skipping non-UUID blueprint file {}", path, ignored);
                    }
                }
            }
        } catch (IOException failure) {
            throw storage(failure);
        }
        // Times are read once into a map so the comparator sees stable keys; a file whose time
        // cannot be read gets Long.MIN_VALUE and sorts after all others.
        Map<Path, Long> modified = new HashMap<>();
        for (Path path : files) {
            try {
                modified.put(path, Files.getLastModifiedTime(path).toMillis());
            } catch (IOException missing) {
                modified.put(path, Long.MIN_VALUE);
            }
        }
        // Newest first, with ties broken by file name so page boundaries stay stable between
        // calls.
        files.sort(Comparator.comparingLong((Path path) -> modified.get(path)).reversed()
              .thenComparing(path -> path.getFileName().toString()));
        // Clamping makes out-of-range offsets harmless: with 150 files, offset 200 and limit 20
        // give start 150 and end 150, an empty page, and hasMore false.
        int start = Math.min(offset, files.size());
        int end = Math.min(files.size(), start + limit);
        List<Entry> entries = new ArrayList<>(end - start);
        // Only this slice is decoded; legacy-version files are skipped quietly and other decoding
        // failures are logged, so a page can hold fewer than limit entries.
        for (int index = start; index < end; index++) {
            Path path = files.get(index);
            UUID id = UUID.fromString(path.getFileName().toString().replace(".dat", ""));
            try {
                entries.add(new Entry(id, read(id)));
            } catch (CloudworksLineDraftCodec.UnsupportedBlueprintVersionException ignored) {
                if (Mekanism.logger != null) {
                    Mekanism.logger.debug("Skipping legacy Cloudworks blueprint {}", path);
                }
            } catch (RuntimeException failure) {
                if (Mekanism.logger != null) {
                    Mekanism.logger.warn("Rejected Cloudworks blueprint {}", path, failure);
                }
            }
        }
        return new Page(entries, end, end < files.size());
    }

    /**
     * Decodes every blueprint file and returns them newest export first; there is no separate
     * file-name filter, so a badly named file fails inside the loop and is logged as rejected.
     */
    public synchronized List<Entry> entries() {
        if (root == null) {
            throw new IllegalStateException("cloudworks.error.unavailable");
        }
        List<Entry> entries = new ArrayList<>();
        if (!Files.isDirectory(root)) {
            return entries;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root, "*.dat")) {
            for (Path file : files) {
                try {
                    UUID id = UUID.fromString(file.getFileName().toString().replace(".dat", ""));
                    entries.add(new Entry(id, read(id)));
                } catch (CloudworksLineDraftCodec.UnsupportedBlueprintVersionException ignored) {
                    if (Mekanism.logger != null) {
                        Mekanism.logger.debug("Skipping legacy Cloudworks blueprint {}", file);
                    }
                } catch (RuntimeException failure) {
                    if (Mekanism.logger != null) {
                        Mekanism.logger.warn("Rejected Cloudworks blueprint {}", file, failure);
                    }
                }
            }
        } catch (IOException failure) {
            throw storage(failure);
        }
        entries.sort(Comparator.comparingLong((Entry entry) -> entry.blueprint.exportTime).reversed());
        return entries;
    }

    /**
     * Rejects oversized files, decodes with a size tracker, and checks that the tag's "id" value
     * matches the requested id, so a file copied under another name is refused. A missing file
     * becomes "cloudworks.error.blueprint_not_found", and other I/O errors become the storage
     * error.
     */
    public synchronized CloudworksBlueprint read(UUID id) {
        try (InputStream in = Files.newInputStream(file(id))) {
            if (Files.size(file(id)) > 2097152L) {
                throw CloudworksBlueprint.invalid();
            }
            NBTTagCompound tag = CompressedStreamTools.func_152456_a(new DataInputStream(new GZIPInputStream(in)),
                  new NBTSizeTracker(2359296L));
            if (!id.toString().equals(tag.func_74779_i("id"))) {
                throw CloudworksBlueprint.invalid();
            }
            return CloudworksBlueprint.read(tag.func_74775_l("payload"));
        } catch (NoSuchFileException missing) {
            throw new IllegalArgumentException("cloudworks.error.blueprint_not_found");
        } catch (IOException failure) {
            throw storage(failure);
        }
    }

    public synchronized CloudworksBlueprint readCode(String code) {
        return read(parseCode(code));
    }

    /**
     * Calls read() first, so a code is only handed out for a blueprint that exists and decodes.
     */
    public synchronized String code(UUID id) {
        read(id);
        return id.toString();
    }

    public static UUID parseCode(String code) {
        // The exact length and the case-insensitive match against the canonical form refuse text
        // that UUID.fromString accepts but that is not canonical, such as groups of different
        // widths; any parse error becomes the invalid error.
        if (code == null || code.length() != CODE_LENGTH) {
            throw CloudworksBlueprint.invalid();
        }
        try {
            UUID id = UUID.fromString(code);
            if (!id.toString().equalsIgnoreCase(code)) {
                throw CloudworksBlueprint.invalid();
            }
            return id;
        } catch (IllegalArgumentException invalid) {
            throw CloudworksBlueprint.invalid();
        }
    }

    /**
     * When the same exporter already has a blueprint with the same draft name, its id is reused
     * and that file is replaced. Otherwise a new random id is used, which is refused once that
     * exporter has 50 or more listed blueprints; files skipped by entries() do not count toward
     * the limit.
     */
    public synchronized UUID put(CloudworksBlueprint blueprint) {
        blueprint.validate();
        List<Entry> entries = entries();
        UUID id = null;
        int owned = 0;
        for (Entry entry : entries) {
            if (!entry.blueprint.exporterUUID.equals(blueprint.exporterUUID)) {
                continue;
            }
            owned++;
            if (entry.blueprint.draft().name.equals(blueprint.draft().name)) {
                id = entry.id;
            }
        }
        if (id == null && owned >= 50) {
            throw new IllegalStateException("cloudworks.error.blueprint_library_limit");
        }
        if (id == null) {
            id = UUID.randomUUID();
        }
        // The stored tag repeats the id so read() can check it against the file name.
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("id", id.toString());
        tag.func_74782_a("payload", blueprint.write());
        Path file = file(id);
        Path temp = null;
        try {
            Files.createDirectories(root);
            // The temp file is created in the same folder as the target and forced to disk before
            // the atomic move replaces the target, so a reader finds either the old file or the
            // complete new one.
            temp = Files.createTempFile(root, "blueprint-", ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp.toFile())) {
                CompressedStreamTools.func_74799_a(tag, out);
            }
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return id;
        } catch (IOException failure) {
            throw storage(failure);
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failure
            // it removes the partial file, and a failed cleanup is only logged.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    if (Mekanism.logger != null) {
                        Mekanism.logger.debug("Could not remove temporary blueprint file {}", temp, ignored);
                    }
                }
            }
        }
    }

    /**
     * read() runs first, so a missing or invalid blueprint fails before the permission check;
     * operators may delete any blueprint, and others only their own exports.
     */
    public synchronized void delete(UUID id, UUID actor, boolean operator) {
        CloudworksBlueprint blueprint = read(id);
        if (!operator && !actor.equals(blueprint.exporterUUID)) {
            throw new IllegalStateException("cloudworks.error.permission");
        }
        try {
            Files.delete(file(id));
        } catch (IOException failure) {
            throw storage(failure);
        }
    }

    private Path file(UUID id) {
        if (root == null || id == null) {
            throw new IllegalStateException("cloudworks.error.unavailable");
        }
        return root.resolve(id + ".dat");
    }

    /**
     * Wraps I/O failures in the storage error key while keeping the cause.
     */
    private static IllegalStateException storage(Exception cause) {
        return new IllegalStateException("cloudworks.error.storage", cause);
    }
}
