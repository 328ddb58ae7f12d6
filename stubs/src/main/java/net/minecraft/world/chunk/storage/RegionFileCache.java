// Stand-in for Minecraft 1.12.2's net.minecraft.world.chunk.storage.RegionFileCache (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Region files <world>/region/r.X.Z.mca (32x32 chunks each). The stand-in's own format: one gzip
 * NBT compound whose keys are "chunkX,chunkZ" and whose values are the saved chunk compounds.
 */
public class RegionFileCache {
    private static final Object LOCK = new Object();

    private static File regionFile(File worldDir, int chunkX, int chunkZ) {
        return new File(new File(worldDir, "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
    }

    private static NBTTagCompound readRegion(File file) throws IOException {
        if (!file.exists() || file.length() == 0) {
            return new NBTTagCompound();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return CompressedStreamTools.func_74796_a(in);
        }
    }

    /** The chunks saved under the world folder, as {chunkX, chunkZ}. */
    public static List<int[]> savedChunks(File worldDir) throws IOException {
        List<int[]> chunks = new ArrayList<>();
        File[] files = new File(worldDir, "region").listFiles((dir, name) -> name.endsWith(".mca"));
        for (File file : files == null ? new File[0] : files) {
            synchronized (LOCK) {
                for (String key : readRegion(file).func_150296_c()) {
                    chunks.add(new int[] {Integer.parseInt(key.split(",")[0]), Integer.parseInt(key.split(",")[1])});
                }
            }
        }
        return chunks;
    }

    /** Writes one chunk compound into its region file. */
    public static void writeChunk(File worldDir, int chunkX, int chunkZ, NBTTagCompound chunk) throws IOException {
        synchronized (LOCK) {
            File file = regionFile(worldDir, chunkX, chunkZ);
            file.getParentFile().mkdirs();
            NBTTagCompound region = readRegion(file);
            region.func_74782_a(chunkX + "," + chunkZ, chunk.func_74737_b());
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                CompressedStreamTools.func_74799_a(region, out);
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot replace " + file);
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot move " + tmp + " to " + file);
            }
        }
    }

    /** getChunkInputStream: the saved chunk as an uncompressed NBT stream, or null when absent. */
    @Nullable
    public static DataInputStream func_76549_c(File worldDir, int chunkX, int chunkZ) {
        synchronized (LOCK) {
            try {
                NBTTagCompound region = readRegion(regionFile(worldDir, chunkX, chunkZ));
                String key = chunkX + "," + chunkZ;
                if (!region.func_150297_b(key, 10)) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(bytes)) {
                    CompressedStreamTools.func_74800_a(region.func_74775_l(key), out);
                }
                return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** clearRegionFileReferences */
    public static void func_76551_a() {
    }
}
