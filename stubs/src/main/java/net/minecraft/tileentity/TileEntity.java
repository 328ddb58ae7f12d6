// Stand-in for Minecraft 1.12.2's net.minecraft.tileentity.TileEntity (outside code, served by no registry): only what the mod calls.
package net.minecraft.tileentity;

import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityDispatcher;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * Block-attached data. {@link #field_190562_f} maps ids to classes (Forge's registerTileEntity fills
 * it); {@link #capabilities} holds attached Forge capabilities (host-set, null = none).
 */
public abstract class TileEntity implements ICapabilityProvider {
    public static final RegistryNamespaced<ResourceLocation, Class<? extends TileEntity>> field_190562_f = new RegistryNamespaced<>();

    protected World field_145850_b;
    protected BlockPos field_174879_c = BlockPos.field_177992_a;
    protected boolean field_145846_f;
    protected Block field_145854_h;
    private int blockMetadata = -1;
    private NBTTagCompound customTileData;
    public CapabilityDispatcher capabilities;

    /** register */
    public static void func_190560_a(String id, Class<? extends TileEntity> type) {
        field_190562_f.func_82595_a(new ResourceLocation(id), type);
    }

    /** getKey: from this registry, else from Forge's GameRegistry. */
    @Nullable
    public static ResourceLocation func_190559_a(Class<? extends TileEntity> type) {
        ResourceLocation id = field_190562_f.func_177774_c(type);
        return id != null ? id : GameRegistry.getTileEntityKey(type);
    }

    /** create: a tile of the saved id, read from the tag; null when unknown. */
    @Nullable
    public static TileEntity func_190200_a(World world, NBTTagCompound compound) {
        ResourceLocation key = new ResourceLocation(compound.func_74779_i("id"));
        Class<? extends TileEntity> type = field_190562_f.func_82594_a(key);
        if (type == null) {
            type = GameRegistry.getTileEntityClass(key);
        }
        if (type == null) {
            return null;
        }
        try {
            TileEntity tile = type.getDeclaredConstructor().newInstance();
            tile.func_145834_a(world);
            tile.func_145839_a(compound);
            return tile;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** getWorld */
    public World func_145831_w() {
        return field_145850_b;
    }

    /** setWorld */
    public void func_145834_a(World world) {
        field_145850_b = world;
    }

    /** hasWorld */
    public boolean func_145830_o() {
        return field_145850_b != null;
    }

    /** getPos */
    public BlockPos func_174877_v() {
        return field_174879_c;
    }

    /** setPos */
    public void func_174878_a(BlockPos pos) {
        field_174879_c = pos;
    }

    /** readFromNBT */
    public void func_145839_a(NBTTagCompound compound) {
        field_174879_c = new BlockPos(compound.func_74762_e("x"), compound.func_74762_e("y"), compound.func_74762_e("z"));
        if (compound.func_150297_b("ForgeData", 10)) {
            customTileData = compound.func_74775_l("ForgeData");
        }
        if (capabilities != null && compound.func_150297_b("ForgeCaps", 10)) {
            capabilities.deserializeNBT(compound.func_74775_l("ForgeCaps"));
        }
    }

    /** writeToNBT: id, x, y, z, Forge data and capabilities. */
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        ResourceLocation id = func_190559_a(getClass());
        // An unregistered class just leaves out the id in this stub, while Minecraft throws a
        // RuntimeException for a tile class with no mapping.
        if (id != null) {
            compound.func_74778_a("id", id.toString());
        }
        compound.func_74768_a("x", field_174879_c.func_177958_n());
        compound.func_74768_a("y", field_174879_c.func_177956_o());
        compound.func_74768_a("z", field_174879_c.func_177952_p());
        if (customTileData != null) {
            compound.func_74782_a("ForgeData", customTileData);
        }
        if (capabilities != null) {
            compound.func_74782_a("ForgeCaps", capabilities.serializeNBT());
        }
        return compound;
    }

    /** getUpdateTag */
    public NBTTagCompound func_189517_E_() {
        // This goes through the overridable writeToNBT, so subclass fields come along; Minecraft's
        // getUpdateTag writes only the base fields.
        return func_189515_b(new NBTTagCompound());
    }

    /** Forge: reads the update tag on the client. */
    public void handleUpdateTag(NBTTagCompound tag) {
        func_145839_a(tag);
    }

    /** Forge: persistent custom data. */
    public NBTTagCompound getTileData() {
        if (customTileData == null) {
            customTileData = new NBTTagCompound();
        }
        return customTileData;
    }

    /** markDirty: tells the world the chunk changed. */
    public void func_70296_d() {
        if (field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            blockMetadata = state.func_177230_c().func_176201_c(state);
            // Unlike Minecraft, this stub does not then update comparator output when the block is
            // not air.
            field_145850_b.func_175646_b(field_174879_c, this);
        }
    }

    /** getBlockType */
    public Block func_145838_q() {
        if (field_145854_h == null && field_145850_b != null) {
            field_145854_h = field_145850_b.func_180495_p(field_174879_c).func_177230_c();
        }
        // Air stands in for a tile with no world here, while Minecraft returns null in that case.
        return field_145854_h == null ? Blocks.field_150350_a : field_145854_h;
    }

    /** getBlockMetadata */
    public int func_145832_p() {
        if (blockMetadata == -1 && field_145850_b != null) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            blockMetadata = state.func_177230_c().func_176201_c(state);
        }
        return blockMetadata;
    }

    /** updateContainingBlockInfo */
    public void func_145836_u() {
        field_145854_h = null;
        blockMetadata = -1;
    }

    /** isInvalid */
    public boolean func_145837_r() {
        return field_145846_f;
    }

    /** invalidate */
    public void func_145843_s() {
        field_145846_f = true;
    }

    /** validate */
    public void func_145829_t() {
        field_145846_f = false;
    }

    /** receiveClientEvent */
    public boolean func_145842_c(int id, int type) {
        return false;
    }

    /** Forge: called when the tile is added to a world. */
    public void onLoad() {
    }

    /** Forge: called when the chunk unloads. */
    public void onChunkUnload() {
    }

    /** Forge: whether the tile is replaced when the state changes (only when the block changes). */
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    /** Forge */
    public boolean canRenderBreaking() {
        // This stub always answers false, while Forge answers true for chests, ender chests, signs
        // and skulls.
        return false;
    }

    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        return capabilities != null && capabilities.hasCapability(capability, facing);
    }

    @Override
    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        return capabilities == null ? null : capabilities.getCapability(capability, facing);
    }
}
