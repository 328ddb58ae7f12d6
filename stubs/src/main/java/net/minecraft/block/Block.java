// Stand-in for Minecraft 1.12.2's net.minecraft.block.Block (outside code, served by no registry): only what the mod calls.
package net.minecraft.block;

import java.util.Random;
import javax.annotation.Nullable;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.util.text.translation.I18n;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/**
 * A block type with the hooks the game calls. {@link #field_149771_c} is the plain block registry,
 * filled from Forge's Block registry.
 */
public class Block extends IForgeRegistryEntry.Impl<Block> {
    public static final RegistryNamespaced<ResourceLocation, Block> field_149771_c = new RegistryNamespaced<>();

    static {
        ForgeRegistry.of(Block.class).addListener(block -> field_149771_c.func_82595_a(block.getRegistryName(), block));
    }

    protected final Material field_149764_J;
    protected float field_149782_v;
    protected float field_149781_w;
    protected boolean field_149785_s;
    protected int field_149784_t;
    protected final BlockStateContainer field_176227_L;
    private IBlockState defaultState;
    private String translationKey;
    private CreativeTabs displayOnCreativeTab;

    public Block(Material material) {
        this.field_149764_J = material;
        this.field_176227_L = func_180661_e();
        this.defaultState = field_176227_L.func_177621_b();
    }

    /** getBlockFromName: by registry name, null when unknown. */
    @Nullable
    public static Block func_149684_b(String name) {
        // Minecraft also tries an unknown name as a numeric block id; this stub looks up the name
        // only.
        return field_149771_c.func_82594_a(new ResourceLocation(name));
    }

    /** getBlockFromItem */
    public static Block func_149634_a(@Nullable Item item) {
        return item instanceof ItemBlock ? ((ItemBlock) item).func_179223_d() : Blocks.field_150350_a;
    }

    /** getIdFromBlock */
    public static int func_149682_b(Block block) {
        return field_149771_c.func_148757_b(block);
    }

    /** spawnAsEntity: the stack is dropped into the world's list of dropped items. */
    public static void func_180635_a(World world, BlockPos pos, ItemStack stack) {
        // Minecraft also checks the doTileDrops game rule and spawns an item entity at a random
        // spot in the block; this stub calls World.dropItem instead.
        if (!world.field_72995_K && !stack.func_190926_b()) {
            world.dropItem(pos, stack);
        }
    }

    /** createBlockState: no properties by default. */
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this);
    }

    /** getBlockState */
    public BlockStateContainer func_176194_O() {
        return field_176227_L;
    }

    /** getDefaultState */
    public final IBlockState func_176223_P() {
        return defaultState;
    }

    /** setDefaultState */
    protected final void func_180632_j(IBlockState state) {
        defaultState = state;
    }

    /** getMetaFromState */
    public int func_176201_c(IBlockState state) {
        // Always 0 in this stub, whereas Minecraft throws IllegalArgumentException for a state
        // that has properties.
        return 0;
    }

    /** getStateFromMeta */
    @Deprecated
    public IBlockState func_176203_a(int meta) {
        return func_176223_P();
    }

    /** getActualState */
    @Deprecated
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state;
    }

    /** getMaterial */
    @Deprecated
    public Material func_149688_o(IBlockState state) {
        return field_149764_J;
    }

    /** setHardness */
    public Block func_149711_c(float hardness) {
        field_149782_v = hardness;
        if (field_149781_w < hardness * 5.0F) {
            field_149781_w = hardness * 5.0F;
        }
        return this;
    }

    /** setResistance */
    public Block func_149752_b(float resistance) {
        field_149781_w = resistance * 3.0F;
        return this;
    }

    /** setBlockUnbreakable */
    public Block func_149722_s() {
        return func_149711_c(-1.0F);
    }

    /** getBlockHardness */
    @Deprecated
    public float func_176195_g(IBlockState state, World world, BlockPos pos) {
        return field_149782_v;
    }

    /** getExplosionResistance (entity-only form) */
    @Deprecated
    public float func_149638_a(Entity exploder) {
        return field_149781_w / 5.0F;
    }

    /** Forge: explosion resistance at a place. */
    public float getExplosionResistance(World world, BlockPos pos, @Nullable Entity exploder, Explosion explosion) {
        return func_149638_a(exploder);
    }

    /** getPlayerRelativeBlockHardness: digging speed fraction per tick. */
    @Deprecated
    public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
        // Forge multiplies by the player's dig speed and divides by 100 when the block can't be
        // harvested; this stub assumes speed 1, so hardness 2 gives 1/2/30, about 0.0167.
        float hardness = func_176195_g(state, world, pos);
        if (hardness < 0.0F) {
            return 0.0F;
        }
        return hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }

    /** setLightLevel */
    public Block func_149715_a(float value) {
        field_149784_t = (int) (15.0F * value);
        return this;
    }

    /** setCreativeTab */
    public Block func_149647_a(CreativeTabs tab) {
        displayOnCreativeTab = tab;
        return this;
    }

    public CreativeTabs func_149708_J() {
        return displayOnCreativeTab;
    }

    /** setTranslationKey */
    public Block func_149663_c(String key) {
        translationKey = key;
        return this;
    }

    /** getTranslationKey: "tile." + key */
    public String func_149739_a() {
        return "tile." + translationKey;
    }

    /** getLocalizedName */
    public String func_149732_F() {
        return I18n.func_74838_a(func_149739_a() + ".name");
    }

    /** disableStats */
    protected Block func_149649_H() {
        // Minecraft disables the block's statistics here; this stub does nothing.
        return this;
    }

    /** isOpaqueCube */
    @Deprecated
    public boolean func_149662_c(IBlockState state) {
        return true;
    }

    /** isFullCube */
    @Deprecated
    public boolean func_149686_d(IBlockState state) {
        return true;
    }

    /** getRenderType */
    @Deprecated
    public EnumBlockRenderType func_149645_b(IBlockState state) {
        return EnumBlockRenderType.MODEL;
    }

    /** isReplaceable */
    public boolean func_176200_f(IBlockAccess world, BlockPos pos) {
        return world.func_180495_p(pos).func_185904_a().func_76222_j();
    }

    /** Forge: whether the block has a tile entity in this state. */
    public boolean hasTileEntity(IBlockState state) {
        return this instanceof ITileEntityProvider;
    }

    /** Forge: makes the tile entity for a state. */
    @Nullable
    public TileEntity createTileEntity(World world, IBlockState state) {
        if (this instanceof ITileEntityProvider) {
            return ((ITileEntityProvider) this).func_149915_a(world, func_176201_c(state));
        }
        return null;
    }

    /** Forge: the state to place. */
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        return func_176203_a(meta);
    }

    /** onBlockAdded */
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
    }

    /** onBlockPlacedBy */
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
    }

    /** onBlockActivated: unhandled by default. */
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        return false;
    }

    /** neighborChanged */
    @Deprecated
    public void func_189540_a(IBlockState state, World world, BlockPos pos, Block block, BlockPos fromPos) {
    }

    /** Forge: a neighbouring tile entity changed. */
    public void onNeighborChange(IBlockAccess world, BlockPos pos, BlockPos neighbor) {
    }

    /** breakBlock: removes the tile entity. */
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Forge skips this for BlockContainer subclasses, which remove the tile entity themselves;
        // this stub removes it for every block that has one.
        if (hasTileEntity(state)) {
            world.func_175713_t(pos);
        }
    }

    /** onBlockHarvested */
    public void func_176208_a(World world, BlockPos pos, IBlockState state, EntityPlayer player) {
    }

    /** Forge: removes the block when a player breaks it. */
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
        func_176208_a(world, pos, state, player);
        return world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), world.field_72995_K ? 11 : 3);
    }

    /** harvestBlock: drops the block's drops. */
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, @Nullable TileEntity te, ItemStack stack) {
        // Minecraft also records the mining stat, adds exhaustion and applies silk touch and tool
        // fortune; this stub drops with fortune 0.
        func_176226_b(world, pos, state, 0);
    }

    /** dropBlockAsItem */
    public final void func_176226_b(World world, BlockPos pos, IBlockState state, int fortune) {
        func_180653_a(world, pos, state, 1.0F, fortune);
    }

    /** dropBlockAsItemWithChance */
    public void func_180653_a(World world, BlockPos pos, IBlockState state, float chance, int fortune) {
        // Chance is ignored: every drop spawns, where Minecraft keeps each only when a random
        // float is at most the chance.
        if (world.field_72995_K) {
            return;
        }
        NonNullList<ItemStack> drops = NonNullList.func_191196_a();
        getDrops(drops, world, pos, state, fortune);
        for (ItemStack drop : drops) {
            func_180635_a(world, pos, drop);
        }
    }

    /** Forge: the block's drops. */
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        Random rand = world instanceof World ? ((World) world).field_73012_v : new Random();
        int count = func_149745_a(rand);
        Item item = func_180660_a(state, rand, fortune);
        for (int i = 0; i < count; i++) {
            if (item != Items.field_190931_a) {
                drops.add(new ItemStack(item, 1, func_180651_a(state)));
            }
        }
    }

    /** quantityDropped */
    public int func_149745_a(Random random) {
        return 1;
    }

    /** getItemDropped */
    public Item func_180660_a(IBlockState state, Random rand, int fortune) {
        return Item.func_150898_a(this);
    }

    /** damageDropped */
    public int func_180651_a(IBlockState state) {
        return 0;
    }

    /** Forge: the stack for pick-block. */
    public ItemStack getPickBlock(IBlockState state, RayTraceResult target, World world, BlockPos pos, EntityPlayer player) {
        Item item = Item.func_150898_a(this);
        return item == Items.field_190931_a ? ItemStack.field_190927_a : new ItemStack(item, 1, func_180651_a(state));
    }

    /** Forge: facings a wrench may rotate to. */
    @Nullable
    public EnumFacing[] getValidRotations(World world, BlockPos pos) {
        // Forge reads a facing or rotation property of the state here and in rotateBlock; this
        // stub gives null and false.
        return null;
    }

    /** Forge: rotate about an axis. */
    public boolean rotateBlock(World world, BlockPos pos, EnumFacing axis) {
        return false;
    }

    @Override
    public String toString() {
        return "Block{" + getRegistryName() + "}";
    }
}
