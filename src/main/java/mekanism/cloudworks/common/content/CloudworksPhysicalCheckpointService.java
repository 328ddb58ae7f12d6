/*
 * Queues tile NBT snapshots per world and chunk, then on flush saves up to eight chunks and
 * completes each caller's future with the confirmed result. checkpoint only enqueues. flush drains
 * part of the queue under the lock and saves outside it. start discards leftovers from a previous
 * world, and shutdown blocks new requests and drains the queue. The static map and stopping flag
 * are shared state guarded by locking on the map.
 */
package mekanism.cloudworks.common.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import mekanism.common.tile.prefab.TileEntityContainerBlock;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.IChunkLoader;

public final class CloudworksPhysicalCheckpointService {

    /**
     * Caps how many chunk keys one flush takes, so a large backlog spreads over several calls.
     */
    private static final int BATCH_SIZE = 8;
    /**
     * Insertion order means chunks are flushed in the order they were first requested.
     */
    private static final Map<Key, List<Request>> pending = new LinkedHashMap<>();
    private static boolean stopping;

    private CloudworksPhysicalCheckpointService() {
    }

    /**
     * Serialises the tile into a fresh compound and queues it under its chunk. Block x of -17
     * shifted right by four gives chunk -2.
     */
    public static CompletableFuture<Void> checkpoint(TileEntityContainerBlock tile) {
        World world = tile.func_145831_w();
        if (!(world instanceof WorldServer serverWorld)) throw new IllegalStateException("Not a server port");
        // Block coordinates shifted to chunk coordinates
        CompletableFuture<Void> completion = checkpoint(serverWorld, tile.func_174877_v().func_177958_n() >> 4,
              tile.func_174877_v().func_177952_p() >> 4, tile.func_189515_b(new NBTTagCompound()));
        tile.func_70296_d();
        return completion;
    }

    static CompletableFuture<Void> checkpoint(WorldServer world, int x, int z, NBTTagCompound data) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        Key key = new Key(world, x, z);
        synchronized (pending) {
            // Once shutdown has begun, requests fail at once instead of joining a queue that is
            // being drained.
            if (stopping) {
                completion.completeExceptionally(new IllegalStateException("Cloudworks checkpoints are stopping"));
                return completion;
            }
            pending.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Request(data.func_74737_b(), completion));
            return completion;
        }
    }

    public static void flush() {
        flush(CloudworksPhysicalCheckpointService::saveAndConfirm);
    }

    /**
     * Entries are taken out of pending while locked, and saving happens after the lock is
     * released, so other threads can queue new checkpoints during slow saves.
     */
    static void flush(Backend backend) {
        Map<Key, List<Request>> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            batch = new LinkedHashMap<>();
            Iterator<Map.Entry<Key, List<Request>>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext() && batch.size() < BATCH_SIZE) {
                Map.Entry<Key, List<Request>> entry = iterator.next();
                batch.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        for (var entry : batch.entrySet()) {
            Key key = entry.getKey();
            try {
                // Several snapshots of the same block collapse to the last one queued. Two
                // requests at 10,64,-3 leave one expected entry, the later one.
                Map<BlockPos, NBTTagCompound> latest = new LinkedHashMap<>();
                for (Request request : entry.getValue()) {
                    NBTTagCompound tile = request.tile;
                    latest.put(new BlockPos(tile.func_74762_e("x"), tile.func_74762_e("y"), tile.func_74762_e("z")),
                          tile);
                }
                List<NBTTagCompound> expected = new ArrayList<>(latest.values());
                // Every request for the chunk gets the same outcome, including those whose
                // snapshot was superseded.
                backend.save(key.world, key.x, key.z, expected).whenComplete((ignored, error) -> {
                    for (Request request : entry.getValue())
                        if (error == null) request.completion.complete(null);
                        else request.completion.completeExceptionally(error);
                });
            } catch (Exception error) {
                // A synchronous failure fails only this chunk's requests, and the remaining chunks
                // in the batch are still saved.
                for (Request request : entry.getValue()) request.completion.completeExceptionally(error);
            }
        }
    }

    /**
     * Needs an Anvil loader. A chunk that is currently loaded is written through func_75816_a
     * first, then confirmChunk checks the stored chunk against the expected tiles. An unloaded
     * chunk skips the write and is only confirmed.
     */
    private static CompletableFuture<Void> saveAndConfirm(WorldServer world, int x, int z,
          List<NBTTagCompound> expected) throws Exception {
        IChunkLoader loader = world.func_72863_F().field_73247_e;
        if (!(loader instanceof AnvilChunkLoader anvil))
            throw new IllegalStateException("Cloudworks requires verifiable Anvil saves");
        Chunk loaded = world.func_72863_F().func_186026_b(x, z);
        if (loaded != null) anvil.func_75816_a(world, loaded);
        return CloudworksTerminalPersistence.confirmChunk(anvil.field_75825_d, x, z, expected);
    }

    /**
     * Fails anything left from an earlier world, then reopens the queue for new requests.
     */
    public static void start() {
        synchronized (pending) {
            for (List<Request> requests : pending.values())
                for (Request request : requests)
                    request.completion.completeExceptionally(new IllegalStateException("Previous world ended"));
            pending.clear();
            stopping = false;
        }
    }

    /**
     * The flag is set first so the queue can only shrink. Each flush removes up to eight keys, so
     * the loop ends. On return the queue is empty, but saves handed to the backend may still be
     * completing.
     */
    public static void shutdown() {
        synchronized (pending) {
            stopping = true;
        }
        while (true) {
            synchronized (pending) {
                if (pending.isEmpty()) return;
            }
            flush();
        }
    }

    interface Backend {
        CompletableFuture<Void> save(WorldServer world, int x, int z, List<NBTTagCompound> tiles) throws Exception;
    }

    private static final class Request {
        private final NBTTagCompound tile;
        private final CompletableFuture<Void> completion;

        private Request(NBTTagCompound tile, CompletableFuture<Void> completion) {
            this.tile = tile;
            this.completion = completion;
        }
    }

    private static final class Key {
        private final WorldServer world;
        private final int x;
        private final int z;

        private Key(WorldServer world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        @Override
        public int hashCode() {
            // Hashing by identity matches equals, which compares worlds with ==.
            return Objects.hash(System.identityHashCode(world), x, z);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Key key && world == key.world && x == key.x && z == key.z;
        }
    }
}
