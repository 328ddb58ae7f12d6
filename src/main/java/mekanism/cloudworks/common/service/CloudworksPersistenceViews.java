/*
 * Caches frozen tags for generation .dat files in access-ordered LRU order, bounded by both entry
 * count and total file bytes. A lookup first compares stored file attributes with fresh ones, and
 * only then hashes the whole file with SHA-256. Any mismatch or I/O error evicts the entry. Every
 * method is synchronized on the instance, and the byte total follows the size of each entry added
 * or removed.
 */
package mekanism.cloudworks.common.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Small LRU cache of frozen player-data roots keyed by file path. An entry is only
 * returned while the file's attributes and SHA-256 digest still match what was cached.
 */
final class CloudworksPersistenceViews {
    private final int entryLimit;
    private final long byteLimit;
    private long bytes;
    /**
     * The true flag orders entries by access, so the first key in iteration is the least recently
     * used.
     */
    private final Map<Path, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);

    CloudworksPersistenceViews(int entryLimit, long byteLimit) {
        this.entryLimit = entryLimit;
        this.byteLimit = byteLimit;
    }

    /**
     * Returns null and evicts on any attribute or digest mismatch, or when the file can no longer
     * be read.
     */
    synchronized Entry get(Path path) {
        Entry entry = entries.get(path);
        if (entry == null) {
            return null;
        }
        try {
            if (entry.matches(Files.readAttributes(path, BasicFileAttributes.class))) {
                // Counts each full-file digest read, which happens only after the cheap attribute
                // check passes.
                CloudworksPlayerDataManager.DEBUG_CACHE_VERIFICATION_READS.incrementAndGet();
                if (java.util.Arrays.equals(entry.fileDigest, digest(path))) {
                    return entry;
                }
            }
        } catch (java.io.IOException ignored) {
        }
        remove(path);
        return null;
    }

    /** Replace the cache entry for a path, reading its attributes (and digest if none is given) from disk. */
    synchronized void put(Path path, NBTTagCompound frozenTag, byte[] fingerprint) {
        put(path, frozenTag, fingerprint, null);
    }

    synchronized void put(Path path, NBTTagCompound frozenTag, byte[] fingerprint, byte[] fileDigest) {
        // Removing the old entry first keeps the byte total right when a path is replaced or
        // filtered out.
        remove(path);
        // Only generation files (*.dat outside port-journal, never *.pending.dat)
        // belong in the cache.
        if (!path.getFileName().toString().endsWith(".dat")
                || path.getFileName().toString().endsWith(".pending.dat")
                || path.getParent().getFileName().toString().equals("port-journal")) {
            return;
        }
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // A file larger than the whole byte limit is never cached.
            if (attributes.isRegularFile() && attributes.size() <= byteLimit) {
                entries.put(path, new Entry(frozenTag, fingerprint,
                        fileDigest == null ? digest(path) : fileDigest, attributes));
                bytes += attributes.size();
                // Evicts least recently used entries until both limits hold; with entryLimit 2,
                // adding a third path drops the least recently used one.
                while (entries.size() > entryLimit || bytes > byteLimit) {
                    remove(entries.keySet().iterator().next());
                }
            }
        } catch (java.io.IOException ignored) {
        }
    }

    synchronized void clear() {
        entries.clear();
        bytes = 0;
    }

    synchronized int size() {
        return entries.size();
    }

    static MessageDigest newDigest() {
        try {
            // SHA-256 is required on every Java platform, so this failure is not expected.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] digest(Path path) throws java.io.IOException {
        MessageDigest digest = newDigest();
        try (java.io.InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }

    private void remove(Path path) {
        Entry old = entries.remove(path);
        if (old != null) {
            // Subtracts the size recorded at insertion, which keeps the total in step with the
            // map.
            bytes -= old.attributes.size();
        }
    }

    static final class Entry {
        final NBTTagCompound tag;
        final byte[] fingerprint;
        final byte[] fileDigest;
        final BasicFileAttributes attributes;

        Entry(NBTTagCompound tag, byte[] fingerprint, byte[] fileDigest, BasicFileAttributes attributes) {
            this.tag = tag;
            // Arrays are cloned, so later changes to the caller's arrays cannot alter the cached
            // values.
            this.fingerprint = fingerprint == null ? null : fingerprint.clone();
            this.fileDigest = fileDigest.clone();
            this.attributes = attributes;
        }

        boolean matches(BasicFileAttributes next) {
            // The match checks regular-file status, size, modification time, creation time and
            // file key; access time is not compared.
            return next.isRegularFile() && attributes.size() == next.size()
                    && attributes.lastModifiedTime().equals(next.lastModifiedTime())
                    && attributes.creationTime().equals(next.creationTime())
                    && Objects.equals(attributes.fileKey(), next.fileKey());
        }
    }
}
