/*
 * Saves player snapshots and checks chunk checkpoints on disk, using background threads for the
 * slow file work. A player save copies the player's data into a compound. It writes that compound
 * to a temporary file on a two-thread pool and forces it to disk. Later, a call to
 * completePlayerWrites, flushPlayer or shutdown moves the file atomically onto the player's .dat
 * file. Each player has a first-in, first-out queue in playerWrites, so that player's saves land
 * in the order they were requested. Logging out marks the player in loggedOutPlayers, which blocks
 * new saves and bounds how long queued ones may wait. Chunk confirmations run one at a time on a
 * single daemon thread: each re-reads a saved chunk, compares its tile entities by position and
 * forces the region file to disk.
 */
package mekanism.cloudworks.common.content;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.ThreadedFileIOBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static state, and the private constructor stops it from being instantiated.
 */
public final class CloudworksTerminalPersistence {

    private static final Logger LOGGER = LogManager.getLogger("Cloudworks-Terminal-Persistence");
    /**
     * Created when the class loads; executor() replaces it if shutdown() has cleared it or stopped
     * it, and its single thread runs confirmations in the order they were submitted.
     */
    private static ExecutorService confirmations = newExecutor();
    /**
     * Stays null until the first player save, and shutdown() sets it back to null.
     */
    private static ExecutorService playerSaves;
    /**
     * The map entry for a player is removed as soon as its queue empties, so containsKey means the
     * player still has writes pending; insertion order fixes the order that completePlayerWrites
     * rotates through.
     */
    private static final Map<UUID, ArrayDeque<PlayerWrite>> playerWrites = new LinkedHashMap<>();
    /**
     * Added to by flushPlayer and removed from by playerLoggedIn; savePlayer and
     * savePlayerSnapshot refuse any save for a player in this set.
     */
    private static final Set<UUID> loggedOutPlayers = new HashSet<>();
    private static final long LOGOUT_WAIT_MILLIS = 200L;
    /**
     * The most writes that completePlayerWrites publishes in one call.
     */
    private static final int PLAYER_PUBLICATIONS_PER_TICK = 16;
    /**
     * Where the next completePlayerWrites pass starts; it is reduced with floorMod, so a value
     * that has overflowed to a negative number still selects a valid player.
     */
    private static int publicationCursor;
    /**
     * While this is true, executor() and playerExecutor() throw instead of building new pools that
     * shutdown() would never close.
     */
    private static boolean shuttingDown;

    private CloudworksTerminalPersistence() {}

    private static ExecutorService newExecutor() {
        // The thread is a daemon, so a confirmation still waiting does not keep the JVM alive.
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Cloudworks-Terminal-Confirmation");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Synchronized so that two callers cannot each create a replacement executor.
     */
    private static synchronized ExecutorService executor() {
        if (shuttingDown) {
            throw new IllegalStateException("Cloudworks confirmations are stopping");
        }
        if (confirmations == null || confirmations.isShutdown()) {
            confirmations = newExecutor();
        }
        return confirmations;
    }

    private static synchronized ExecutorService playerExecutor() {
        if (shuttingDown) {
            throw new IllegalStateException("Cloudworks player saves are stopping");
        }
        if (playerSaves == null || playerSaves.isShutdown()) {
            // A fresh counter for each pool, so its threads are named -1 and -2.
            AtomicInteger ids = new AtomicInteger();
            playerSaves = Executors.newFixedThreadPool(2, task -> {
                Thread thread = new Thread(task, "Cloudworks-Player-Save-" + ids.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }
        return playerSaves;
    }

    /**
     * Stops both pools and blocks until every submitted task has run. It then publishes the writes
     * that finished and resets all shared state. If neither pool exists, it only clears the state.
     * An interrupt during the wait is remembered and restored at the end instead of cutting the
     * wait short.
     */
    public static void shutdown() {
        ExecutorService closing;
        ExecutorService closingPlayers;
        synchronized (CloudworksTerminalPersistence.class) {
            closing = confirmations;
            closingPlayers = playerSaves;
            if (closing == null && closingPlayers == null) {
                playerWrites.clear();
                loggedOutPlayers.clear();
                publicationCursor = 0;
                return;
            }
            shuttingDown = true;
            if (closing != null) {
                closing.shutdown();
            }
        }
        boolean interrupted = false;
        if (closingPlayers != null) {
            closingPlayers.shutdown();
        }
        for (ExecutorService service : new ExecutorService[] {closing, closingPlayers}) {
            if (service != null) {
                // awaitTermination is retried in one-second steps until the pool is terminated,
                // because the loop must not continue while a worker could still produce a
                // temporary file.
                while (!service.isTerminated()) {
                    try {
                        service.awaitTermination(1, TimeUnit.SECONDS);
                    } catch (InterruptedException interruption) {
                        interrupted = true;
                    }
                }
            }
        }
        // Publish every snapshot that finished before the workers stopped
        for (UUID player : new ArrayList<>(playerWrites.keySet())) {
            // publishReady returns true for each write it takes off the queue, so this loop drains
            // the player's queue. The workers have stopped, so any leftover temporary file is
            // deleted inline.
            while (publishReady(player)) {
            }
        }
        synchronized (CloudworksTerminalPersistence.class) {
            // The fields are cleared only if they still point at the pools that were just closed.
            if (confirmations == closing) {
                confirmations = null;
            }
            if (playerSaves == closingPlayers) {
                playerSaves = null;
            }
            playerWrites.clear();
            loggedOutPlayers.clear();
            publicationCursor = 0;
            shuttingDown = false;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each validation failure returns a future that has already failed, and is logged, rather than
     * throwing. Saves for a logged-out player, or for an object that is not the one the server's
     * player list holds for that UUID, fail with an unlogged CancellationException. The snapshot
     * is taken now, on the calling thread; only the file writing is deferred.
     */
    static CompletableFuture<Void> savePlayer(EntityPlayerMP player) {
        if (player == null) {
            return failedPlayerSave("Missing player", null);
        }
        if (loggedOutPlayers.contains(player.func_110124_au())) {
            return revokedSave();
        }
        MinecraftServer server = player.func_184102_h();
        if (server == null || server.func_184103_al() == null) {
            return failedPlayerSave("Missing Minecraft server or player list", player.func_110124_au());
        }
        // This is an identity check: a different player object for the same UUID counts as stale
        // and is revoked.
        if (server.func_184103_al().func_177451_a(player.func_110124_au()) != player) {
            return revokedSave();
        }
        World overworld = server.func_71218_a(0);
        if (overworld == null) {
            return failedPlayerSave("Overworld is unavailable", player.func_110124_au());
        }
        ISaveHandler saveHandler = overworld.func_72860_G();
        if (saveHandler == null) {
            return failedPlayerSave("World save handler is unavailable", player.func_110124_au());
        }
        File directory;
        try {
            // An invalid world directory becomes a failed future here instead of an exception
            // thrown to the caller.
            directory = playerDataDirectory(saveHandler.func_75765_b());
        } catch (IllegalArgumentException invalidDirectory) {
            return failedPlayerSave(invalidDirectory.getMessage(), player.func_110124_au());
        }
        NBTTagCompound snapshot = player.func_189511_e(new NBTTagCompound());
        String playerId = player.func_189512_bd();
        return savePlayerSnapshot(player.func_110124_au(), directory, playerId, snapshot);
    }

    /**
     * Resolves "playerdata" under the absolute form of the world directory; for example, a
     * relative "saves/World" becomes "<working dir>/saves/World/playerdata". A null directory
     * throws IllegalArgumentException.
     */
    static File playerDataDirectory(File worldDirectory) {
        if (worldDirectory == null) {
            throw new IllegalArgumentException("World save directory is unavailable");
        }
        File absoluteWorldDirectory = worldDirectory.getAbsoluteFile();
        File directory = new File(absoluteWorldDirectory, "playerdata");
        if (!directory.isAbsolute()) {
            throw new IllegalArgumentException("Player data directory must be absolute");
        }
        return directory;
    }

    /**
     * Queues one snapshot for owner and returns a future that completes only when the file has
     * been moved into place, or fails when the write fails or is cancelled. Bad arguments give a
     * failed future, but playerExecutor() throws during shutdown.
     */
    static CompletableFuture<Void> savePlayerSnapshot(UUID owner, File directory, String playerId,
          NBTTagCompound snapshot) {
        if (loggedOutPlayers.contains(owner)) {
            return revokedSave();
        }
        if (directory == null || !directory.isAbsolute()) {
            return failedPlayerSave("Player data directory must be absolute", owner);
        }
        if (owner == null || playerId == null || playerId.isEmpty() || snapshot == null) {
            return failedPlayerSave("Invalid player snapshot", owner);
        }
        ExecutorService worker = playerExecutor();
        NBTTagCompound detached = snapshot.func_74737_b();
        // Target is directory/<playerId>.dat. The temporary file is created in that same
        // directory, which lets the later ATOMIC_MOVE stay within one directory.
        PlayerWrite write = new PlayerWrite(
              directory.toPath().resolve(playerId + ".dat"),
              worker
        );
        // The snapshot is written to a temporary file off-thread and moved into place on the main thread
        write.prepared = CompletableFuture.supplyAsync(
              () -> preparePlayerSnapshot(directory, detached, write),
              worker
        );
        // This covers a cancellation that arrives after preparePlayerSnapshot has made its last
        // check. cancelPlayerWrites may delete the same file too, and deleteIfExists makes a
        // second delete harmless.
        write.prepared.whenComplete((temporary, failure) -> {
            if (write.cancelled && temporary != null) {
                deleteTemporary(temporary);
            }
        });
        playerWrites.computeIfAbsent(owner, ignored -> new ArrayDeque<>()).addLast(write);
        return write.completion;
    }

    /**
     * Makes one pass over a copy of the player list and publishes at most one write per player,
     * stopping after 16. For example, with 3 players and a cursor of 4, the start is 1, the order
     * is 1, 2, 0, and the cursor becomes 2. Stopping at the cap sets the cursor to the player just
     * after the last one published.
     */
    public static void completePlayerWrites() {
        if (playerWrites.isEmpty()) {
            return;
        }
        ArrayList<UUID> players = new ArrayList<>(playerWrites.keySet());
        // Rotate the starting player so a busy tick does not always favour the same players
        int start = Math.floorMod(publicationCursor, players.size());
        int published = 0;
        for (int index = 0; index < players.size(); index++) {
            int selected = (start + index) % players.size();
            if (publishReady(players.get(selected)) && ++published >= PLAYER_PUBLICATIONS_PER_TICK) {
                publicationCursor = selected + 1;
                return;
            }
        }
        publicationCursor = start + 1;
    }

    /**
     * Removing the logout mark lets saves for this player be accepted again.
     */
    public static void playerLoggedIn(UUID player) {
        loggedOutPlayers.remove(player);
    }

    /**
     * Fails and discards every queued save for the player with a CancellationException, without
     * marking the player logged out.
     */
    public static void playerSaved(UUID player) {
        cancelPlayerWrites(player);
    }

    public static void flushPlayer(UUID player) {
        flushPlayer(player, LOGOUT_WAIT_MILLIS);
    }

    /**
     * Marks the player logged out first, so no new save can join the queue while it drains. It
     * then alternates between publishing a ready head write and waiting on the head's background
     * task for the remaining budget. It returns true once the queue is empty. On timeout or
     * interrupt it cancels what is left and returns false. A timeout of 0, or a negative one,
     * cancels any pending writes without waiting.
     */
    static boolean flushPlayer(UUID player, long timeoutMillis) {
        loggedOutPlayers.add(player);
        long deadline = System.nanoTime() +
              TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        while (playerWrites.containsKey(player)) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                cancelPlayerWrites(player);
                LOGGER.warn("Cloudworks player save exceeded logout budget for {}; deferring to vanilla save",
                      player);
                return false;
            }
            if (publishReady(player)) {
                continue;
            }
            PlayerWrite write = playerWrites.get(player).peekFirst();
            try {
                write.prepared.get(remaining, TimeUnit.NANOSECONDS);
            } catch (TimeoutException timeout) {
                cancelPlayerWrites(player);
                LOGGER.warn("Cloudworks player save exceeded logout budget for {}; deferring to vanilla save",
                      player);
                return false;
            } catch (InterruptedException interruption) {
                cancelPlayerWrites(player);
                Thread.currentThread().interrupt();
                return false;
            } catch (ExecutionException ignored) {
                // The failure is reported when the write is published
            }
        }
        return true;
    }

    private static CompletableFuture<Void> revokedSave() {
        CompletableFuture<Void> refused = new CompletableFuture<>();
        refused.completeExceptionally(new java.util.concurrent.CancellationException(
              "Player save requested after logout"));
        return refused;
    }

    /**
     * The player may be null, in which case the message reads "for null".
     */
    private static CompletableFuture<Void> failedPlayerSave(String reason, UUID player) {
        IllegalStateException failure = new IllegalStateException(
              "Refusing Cloudworks player save for " + player + ": " + reason);
        LOGGER.error(failure.getMessage(), failure);
        CompletableFuture<Void> refused = new CompletableFuture<>();
        refused.completeExceptionally(failure);
        return refused;
    }

    /**
     * Looks only at the head of the queue, so a later write is never moved onto the target before
     * an earlier one. It returns true whenever it removed a write, whether that write succeeded,
     * failed or was cancelled, and false when nothing was ready.
     */
    private static boolean publishReady(UUID player) {
        ArrayDeque<PlayerWrite> pending = playerWrites.get(player);
        if (pending == null || pending.isEmpty()) {
            return false;
        }
        PlayerWrite write = pending.peekFirst();
        if (!write.prepared.isDone()) {
            return false;
        }
        pending.removeFirst();
        if (pending.isEmpty()) {
            playerWrites.remove(player);
        }
        Path temporary = null;
        try {
            // A failure in preparePlayerSnapshot comes back from join as a CompletionException,
            // which the RuntimeException branch catches.
            temporary = write.prepared.join();
            if (write.cancelled || temporary == null) {
                throw new CancellationException("Player save revoked");
            }
            // With ATOMIC_MOVE, the target holds either the old file or the new one and is never
            // partly written.
            Files.move(
                  temporary,
                  write.target,
                  StandardCopyOption.ATOMIC_MOVE,
                  StandardCopyOption.REPLACE_EXISTING
            );
            // Cleared so the finally block does not delete the file that now sits at the target.
            temporary = null;
            write.completion.complete(null);
        } catch (IOException | RuntimeException failure) {
            write.completion.completeExceptionally(failure);
            LOGGER.error("Cloudworks terminal player save failed for {}", player, failure);
        } finally {
            if (temporary != null) {
                Path obsolete = temporary;
                // Deletion goes to the worker to keep file work off this thread; after the pool
                // has shut down, as during shutdown(), it runs inline instead.
                if (!write.worker.isShutdown()) {
                    write.worker.execute(() -> deleteTemporary(obsolete));
                } else {
                    deleteTemporary(obsolete);
                }
            }
        }
        return true;
    }

    /**
     * Removes the whole queue. Each write is flagged so that a running preparePlayerSnapshot
     * returns null or its whenComplete handler deletes the result. Temporary files that are
     * already finished are deleted on the worker.
     */
    private static void cancelPlayerWrites(UUID player) {
        ArrayDeque<PlayerWrite> pending = playerWrites.remove(player);
        if (pending == null) {
            return;
        }
        for (PlayerWrite write : pending) {
            write.cancelled = true;
            write.completion.completeExceptionally(new CancellationException(
                  "Player save revoked at logout"));
            if (write.prepared.isDone() && !write.prepared.isCompletedExceptionally()) {
                Path temporary = write.prepared.getNow(null);
                if (temporary != null) {
                    write.worker.execute(() -> deleteTemporary(temporary));
                }
            }
        }
    }

    /**
     * One queued save. completion is the future the caller holds, while prepared yields the
     * temporary file. prepared is assigned after construction because its task needs the
     * PlayerWrite itself in order to read cancelled.
     */
    private static final class PlayerWrite {

        final Path target;
        final ExecutorService worker;
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        CompletableFuture<Path> prepared;
        /**
         * Volatile because it is set by the thread that cancels and read on the worker thread.
         */
        volatile boolean cancelled;

        PlayerWrite(Path target, ExecutorService worker) {
            this.target = target;
            this.worker = worker;
        }
    }

    /**
     * Checks for cancellation both before and after the expensive steps. It writes the compressed
     * compound, then calls force(true) so the data reaches the disk before any rename. It returns
     * the temporary path, or null if cancelled. An IOException is rethrown as
     * IllegalStateException, and the finally block deletes a partly written file unless its path
     * was handed back.
     */
    private static Path preparePlayerSnapshot(File directory, NBTTagCompound snapshot,
          PlayerWrite write) {
        Path temporary = null;
        try {
            if (write.cancelled) {
                return null;
            }
            Files.createDirectories(directory.toPath());
            temporary = Files.createTempFile(directory.toPath(), "cloudworks-player-", ".tmp");
            try (OutputStream stream = Files.newOutputStream(temporary)) {
                CompressedStreamTools.func_74799_a(snapshot, stream);
            }
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            if (write.cancelled) {
                return null;
            }
            Path prepared = temporary;
            temporary = null;
            return prepared;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot persist terminal player inventory", failure);
        } finally {
            if (temporary != null) {
                deleteTemporary(temporary);
            }
        }
    }

    /**
     * A file that no longer exists counts as success; other IO failures are only logged.
     */
    private static void deleteTemporary(Path temporary) {
        try {
            Files.deleteIfExists(temporary);
        } catch (IOException failure) {
            LOGGER.warn("Could not remove obsolete Cloudworks player snapshot {}", temporary, failure);
        }
    }

    /**
     * Convenience form for checking a single tile.
     */
    public static CompletableFuture<Void> confirmChunk(File directory, int chunkX, int chunkZ,
          NBTTagCompound tile) {
        return confirmChunk(directory, chunkX, chunkZ, Collections.singletonList(tile));
    }

    /**
     * Copies the expected tiles on the calling thread, and executor() is called there too, so it
     * throws during shutdown. On the confirmation thread, any IO failure fails the future with an
     * IllegalStateException. An empty list skips the tile comparison but still forces the region
     * file.
     */
    public static CompletableFuture<Void> confirmChunk(File directory, int chunkX, int chunkZ,
          List<NBTTagCompound> expectedTiles) {
        List<NBTTagCompound> expected = new ArrayList<>();
        for (NBTTagCompound tile : expectedTiles) {
            expected.add(tile.func_74737_b());
        }
        // Waits for pending chunk writes, checks the saved tiles match and forces the region file to disk
        return CompletableFuture.runAsync(() -> {
            try {
                ThreadedFileIOBase.func_178779_a().func_75734_a();
                try (DataInputStream stream = RegionFileCache.func_76549_c(directory, chunkX,
                      chunkZ)) {
                    if (stream == null) {
                        throw new IOException("Missing terminal chunk");
                    }
                    // Reads the "TileEntities" list under "Level", keeping elements of NBT type
                    // 10, which are compounds.
                    NBTTagList tiles = CompressedStreamTools.func_74794_a(stream)
                          .func_74775_l("Level")
                          .func_150295_c("TileEntities", 10);
                    Map<String, NBTTagCompound> byPosition = new HashMap<>();
                    for (int i = 0; i < tiles.func_74745_c(); i++) {
                        NBTTagCompound actual = tiles.func_150305_b(i);
                        // If two tiles share a position, the later one replaces the earlier.
                        byPosition.put(position(actual), actual);
                    }
                    for (NBTTagCompound expectedTile : expected) {
                        // The whole compound must be equal; a position missing from disk gives
                        // null, which never equals a tile.
                        if (!expectedTile.equals(byPosition.get(position(expectedTile)))) {
                            throw new IOException("Cloudworks physical checkpoint did not reach disk");
                        }
                    }
                    // Each region file covers 32 by 32 chunks, and the arithmetic shift rounds
                    // down for negative coordinates: chunk (-1, 40) maps to r.-1.1.mca.
                    Path region = directory.toPath().resolve("region").resolve(
                          "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
                    try (FileChannel channel = FileChannel.open(region, StandardOpenOption.WRITE)) {
                        channel.force(true);
                    }
                }
            } catch (IOException failure) {
                throw new IllegalStateException("Cannot confirm terminal chunk persistence", failure);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Terminal checkpoint interrupted", interrupted);
            }
        }, executor());
    }

    /**
     * Builds the key used to match tiles, for example x=10, y=64, z=-3 gives "10,64,-3".
     */
    private static String position(NBTTagCompound tile) {
        return tile.func_74762_e("x") + "," + tile.func_74762_e("y") + "," + tile.func_74762_e("z");
    }
}
