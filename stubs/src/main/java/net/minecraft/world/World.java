// Stand-in for Minecraft 1.12.2's net.minecraft.world.World (outside code, served by no registry): only what the mod calls.
package net.minecraft.world;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;

/**
 * A world: block states and tile entities per position, players and entities, time, weather,
 * biomes and redstone power the host sets, and the items dropped into it.
 * {@link #func_72835_b} advances time; {@link #func_72939_s} ticks ITickable tiles and entities.
 */
public abstract class World implements IBlockAccess {
    public final boolean field_72995_K;
    public final WorldProvider field_73011_w;
    public final Random field_73012_v = new Random();
    public final List<TileEntity> field_147482_g = new ArrayList<>();
    public final List<TileEntity> field_175730_i = new ArrayList<>();
    public final List<EntityPlayer> field_73010_i = new ArrayList<>();
    public final List<Entity> field_72996_f = new ArrayList<>();
    /** Items dropped into the world (blocks broken, stacks thrown), in order. */
    public final List<Map.Entry<BlockPos, ItemStack>> droppedItems = new ArrayList<>();
    /** Biome per block column (x, z); {@link #defaultBiome} elsewhere. */
    public final Map<Long, Biome> biomes = new HashMap<>();
    public Biome defaultBiome = Biomes.field_76772_c;
    /** Redstone power reaching a position from its neighbours (host-set). */
    public final Map<BlockPos, Integer> redstonePower = new HashMap<>();
    protected ISaveHandler field_73019_z;
    protected IChunkProvider field_73020_y;
    /** Block states by position (the stand-in keeps them in the world; each chunk saves and loads its own). */
    public final Map<BlockPos, IBlockState> states = new HashMap<>();
    private final Map<BlockPos, TileEntity> tiles = new HashMap<>();
    private long totalTime;
    private long worldTime;
    private boolean raining;
    private boolean thundering;
    private boolean tickingTiles;
    private final List<TileEntity> addedWhileTicking = new ArrayList<>();

    protected World(ISaveHandler saveHandler, WorldProvider provider, boolean client) {
        this.field_73019_z = saveHandler;
        this.field_73011_w = provider;
        this.field_72995_K = client;
    }

    @Override
    public IBlockState func_180495_p(BlockPos pos) {
        IBlockState state = states.get(pos);
        return state == null ? Blocks.field_150350_a.func_176223_P() : state;
    }

    @Override
    public boolean func_175623_d(BlockPos pos) {
        return func_180495_p(pos).func_177230_c() == Blocks.field_150350_a;
    }

    /**
     * setBlockState: replaces the state; when the block changes the old block's breakBlock runs
     * and its tile is removed; the new block's tile is made; flag 1 notifies neighbours.
     */
    public boolean func_180501_a(BlockPos pos, IBlockState newState, int flags) {
        pos = pos.func_185334_h();
        IBlockState oldState = func_180495_p(pos);
        if (oldState == newState) {
            return false;
        }
        Block oldBlock = oldState.func_177230_c();
        Block newBlock = newState.func_177230_c();
        if (newBlock == Blocks.field_150350_a) {
            states.remove(pos);
        } else {
            states.put(pos, newState);
        }
        if (oldBlock != newBlock) {
            if (!field_72995_K) {
                oldBlock.func_180663_b(this, pos, oldState);
            }
        }
        TileEntity existing = tiles.get(pos);
        if (existing != null && existing.shouldRefresh(this, pos, oldState, newState)) {
            func_175713_t(pos);
            existing = null;
        }
        if (newBlock.hasTileEntity(newState)) {
            if (existing == null) {
                TileEntity tile = newBlock.createTileEntity(this, newState);
                if (tile != null) {
                    func_175690_a(pos, tile);
                }
            } else {
                existing.func_145836_u();
            }
        }
        if (!field_72995_K && oldBlock != newBlock) {
            newBlock.func_176213_c(this, pos, newState);
        }
        func_175726_f(pos).func_76630_e();
        // Only bit 1 of flags is read. Minecraft also acts on the other bits, for instance to send
        // the change to clients or to skip re-rendering.
        if ((flags & 1) != 0) {
            func_175685_c(pos, newBlock, true);
        }
        return true;
    }

    public boolean func_175656_a(BlockPos pos, IBlockState state) {
        return func_180501_a(pos, state, 3);
    }

    /** setBlockToAir */
    public boolean func_175698_g(BlockPos pos) {
        return func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 3);
    }

    /** destroyBlock */
    public boolean func_175655_b(BlockPos pos, boolean dropBlock) {
        IBlockState state = func_180495_p(pos);
        if (state.func_177230_c() == Blocks.field_150350_a) {
            return false;
        }
        // No break sound or particles are fired here, unlike Minecraft's destroyBlock, which plays
        // the block-break effect before dropping.
        if (dropBlock) {
            state.func_177230_c().func_176226_b(this, pos, state, 0);
        }
        return func_175698_g(pos);
    }

    @Override
    @Nullable
    public TileEntity func_175625_s(BlockPos pos) {
        TileEntity tile = tiles.get(pos);
        return tile == null || tile.func_145837_r() ? null : tile;
    }

    /** setTileEntity */
    public void func_175690_a(BlockPos pos, @Nullable TileEntity tile) {
        pos = pos.func_185334_h();
        if (tile == null) {
            func_175713_t(pos);
            return;
        }
        TileEntity old = tiles.get(pos);
        if (old != null && old != tile) {
            old.func_145843_s();
            field_147482_g.remove(old);
            field_175730_i.remove(old);
        }
        tile.func_145834_a(this);
        tile.func_174878_a(pos);
        tile.func_145829_t();
        tiles.put(pos, tile);
        if (!field_147482_g.contains(tile)) {
            if (tickingTiles) {
                addedWhileTicking.add(tile);
            } else {
                addLoaded(tile);
            }
        }
        tile.onLoad();
    }

    private void addLoaded(TileEntity tile) {
        field_147482_g.add(tile);
        if (tile instanceof ITickable) {
            field_175730_i.add(tile);
        }
    }

    /** removeTileEntity */
    public void func_175713_t(BlockPos pos) {
        TileEntity tile = tiles.remove(pos);
        if (tile != null) {
            tile.func_145843_s();
            field_147482_g.remove(tile);
            field_175730_i.remove(tile);
            addedWhileTicking.remove(tile);
        }
    }

    /** markChunkDirty */
    public void func_175646_b(BlockPos pos, TileEntity tile) {
        func_175726_f(pos).func_76630_e();
    }

    /** isBlockLoaded: every position is loaded. */
    public boolean func_175667_e(BlockPos pos) {
        // Minecraft answers from the chunk provider, so callers that skip unloaded chunks never
        // skip anything here.
        return true;
    }

    /** getChunk at a block position */
    public Chunk func_175726_f(BlockPos pos) {
        return func_72964_e(pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
    }

    /** getChunk by chunk coordinates */
    public Chunk func_72964_e(int x, int z) {
        return func_72863_F().func_186025_d(x, z);
    }

    /** getChunkProvider */
    public IChunkProvider func_72863_F() {
        return field_73020_y;
    }

    /** getSaveHandler */
    public ISaveHandler func_72860_G() {
        return field_73019_z;
    }

    /** notifyNeighborsOfStateChange: each neighbour's block hears of the change. */
    public void func_175685_c(BlockPos pos, Block block, boolean updateObservers) {
        // The updateObservers argument is ignored; Minecraft then also updates observer blocks
        // around the position.
        for (EnumFacing facing : EnumFacing.field_82609_l) {
            BlockPos neighbor = pos.func_177972_a(facing);
            IBlockState state = func_180495_p(neighbor);
            state.func_177230_c().func_189540_a(state, this, neighbor, block, pos);
        }
    }

    /** notifyBlockUpdate (client re-render): nothing to do. */
    public void func_184138_a(BlockPos pos, IBlockState oldState, IBlockState newState, int flags) {
    }

    /** getRedstonePowerFromNeighbors (isBlockIndirectlyGettingPowered) */
    public int func_175687_A(BlockPos pos) {
        // Reads the host-set map instead of asking the six neighbours for their power as Minecraft
        // does; an unset position gives 0.
        return redstonePower.getOrDefault(pos, 0);
    }

    /** isBlockPowered */
    public boolean func_175640_z(BlockPos pos) {
        return func_175687_A(pos) > 0;
    }

    @Override
    public Biome func_180494_b(BlockPos pos) {
        Biome biome = biomes.get((long) pos.func_177958_n() << 32 | pos.func_177952_p() & 0xFFFFFFFFL);
        return biome == null ? defaultBiome : biome;
    }

    public void setBiome(int x, int z, Biome biome) {
        biomes.put((long) x << 32 | z & 0xFFFFFFFFL, biome);
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return totalTime;
    }

    /** getWorldTime (time of day, keeps counting) */
    public long func_72820_D() {
        return worldTime;
    }

    public void func_72877_b(long time) {
        worldTime = time;
    }

    /** isRaining */
    public boolean func_72896_J() {
        return raining;
    }

    /** isThundering */
    public boolean func_72911_I() {
        return thundering;
    }

    public void setRaining(boolean value) {
        raining = value;
    }

    public void setThundering(boolean value) {
        thundering = value;
    }

    /** getMinecraftServer: none for a client world. */
    @Nullable
    public MinecraftServer func_73046_m() {
        return null;
    }

    /** spawnEntity */
    public boolean func_72838_d(Entity entity) {
        // Always accepts the entity and fires no join event. Minecraft can refuse a spawn, for an
        // unloaded chunk or a cancelled event, and then returns false.
        if (!field_72996_f.contains(entity)) {
            field_72996_f.add(entity);
        }
        if (entity instanceof EntityPlayer && !field_73010_i.contains(entity)) {
            field_73010_i.add((EntityPlayer) entity);
        }
        entity.field_70170_p = this;
        return true;
    }

    /** removeEntity */
    public void func_72900_e(Entity entity) {
        // Removes the entity from both lists at once without marking it dead. Minecraft's
        // removeEntity marks it dead and leaves the unloading to the next entity update.
        field_72996_f.remove(entity);
        field_73010_i.remove(entity);
    }

    /** getPlayerEntityByUUID */
    @Nullable
    public EntityPlayer func_152378_a(java.util.UUID id) {
        for (EntityPlayer player : field_73010_i) {
            if (id.equals(player.func_110124_au())) {
                return player;
            }
        }
        return null;
    }

    /** Puts a stack into the world at a position (the stand-in's dropped-item list). */
    public void dropItem(BlockPos pos, ItemStack stack) {
        droppedItems.add(new AbstractMap.SimpleEntry<>(pos, stack));
    }

    /** tick: advances world time by one. */
    public void func_72835_b() {
        totalTime++;
        worldTime++;
    }

    /** updateEntities: ticks every ITickable tile still valid, then every entity. */
    public void func_72939_s() {
        // Ticks tiles first and entities after, while Minecraft updates entities before tiles.
        // Dead entities are skipped below but stay in the list, whereas Minecraft unloads them
        // during this pass.
        tickingTiles = true;
        try {
            for (TileEntity tile : new ArrayList<>(field_175730_i)) {
                if (!tile.func_145837_r() && tile.func_145830_o()) {
                    ((ITickable) tile).func_73660_a();
                }
            }
        } finally {
            tickingTiles = false;
        }
        for (TileEntity tile : addedWhileTicking) {
            if (!tile.func_145837_r()) {
                addLoaded(tile);
            }
        }
        addedWhileTicking.clear();
        for (Entity entity : new ArrayList<>(field_72996_f)) {
            if (!entity.field_70128_L) {
                entity.func_70071_h_();
            }
        }
    }
}
