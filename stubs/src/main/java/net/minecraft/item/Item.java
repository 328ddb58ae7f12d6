// Stand-in for Minecraft 1.12.2's net.minecraft.item.Item (outside code, served by no registry): only what the mod calls.
package net.minecraft.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.init.Items;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraft.util.text.translation.I18n;
import net.minecraft.world.World;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/**
 * An item type. {@link #field_150901_e} is the plain item registry the host's Forge registration
 * fills (key = registry name); {@link #BLOCK_TO_ITEM} maps blocks to their item blocks.
 */
public class Item extends IForgeRegistryEntry.Impl<Item> {
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e = new RegistryNamespaced<>();
    public static final Map<Block, Item> BLOCK_TO_ITEM = new HashMap<>();

    protected int field_77777_bU = 64;
    protected boolean field_77787_bX;
    protected CreativeTabs field_77701_a;
    private int maxDamage;
    private String translationKey;
    private Item containerItem;

    static {
        // Everything Forge's registration puts into the Item registry lands in the game's lookups too.
        ForgeRegistry.of(Item.class).addListener(item -> {
            field_150901_e.func_82595_a(item.getRegistryName(), item);
            if (item instanceof ItemBlock) {
                BLOCK_TO_ITEM.put(((ItemBlock) item).func_179223_d(), item);
            }
        });
    }

    public Item() {
    }

    /** Forge: capabilities of a stack of this item (none by default). */
    @Nullable
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable NBTTagCompound nbt) {
        return null;
    }

    /** getItemFromBlock: the registered item block, or AIR. */
    public static Item func_150898_a(Block block) {
        Item item = BLOCK_TO_ITEM.get(block);
        return item == null ? Items.field_190931_a : item;
    }

    /** getByNameOrId: registry name, or a numeric id. */
    @Nullable
    public static Item func_111206_d(String id) {
        Item item = field_150901_e.func_82594_a(new ResourceLocation(id));
        if (item == null) {
            try {
                return field_150901_e.func_148754_a(Integer.parseInt(id));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return item;
    }

    /** getIdFromItem */
    public static int func_150891_b(Item item) {
        return item == null ? 0 : field_150901_e.func_148757_b(item);
    }

    /** getItemById */
    public static Item func_150899_d(int id) {
        return field_150901_e.func_148754_a(id);
    }

    /** setMaxStackSize */
    public Item func_77625_d(int size) {
        field_77777_bU = size;
        return this;
    }

    /** getItemStackLimit (no stack) */
    public int func_77639_j() {
        return field_77777_bU;
    }

    /** Forge: per-stack limit. */
    public int getItemStackLimit(ItemStack stack) {
        return func_77639_j();
    }

    /** setHasSubtypes */
    public Item func_77627_a(boolean subtypes) {
        field_77787_bX = subtypes;
        return this;
    }

    /** getHasSubtypes */
    public boolean func_77614_k() {
        return field_77787_bX;
    }

    /** setMaxDamage */
    public Item func_77656_e(int damage) {
        maxDamage = damage;
        if (damage > 0) {
            field_77777_bU = 1;
        }
        return this;
    }

    /** getMaxDamage */
    public int func_77612_l() {
        return maxDamage;
    }

    public int getMaxDamage(ItemStack stack) {
        return func_77612_l();
    }

    /** isDamageable */
    public boolean func_77645_m() {
        return maxDamage > 0 && !field_77787_bX;
    }

    /** getMetadata (item damage to block metadata) */
    public int func_77647_b(int damage) {
        return 0;
    }

    /** setTranslationKey (adds "item.") */
    public Item func_77655_b(String key) {
        translationKey = key;
        return this;
    }

    /** getTranslationKey */
    public String func_77658_a() {
        return "item." + translationKey;
    }

    /** getTranslationKey for a stack */
    public String func_77667_c(ItemStack stack) {
        return func_77658_a();
    }

    /** getItemStackDisplayName: the translated name. */
    public String func_77653_i(ItemStack stack) {
        return I18n.func_74838_a(func_77667_c(stack) + ".name").trim();
    }

    /** setCreativeTab */
    public Item func_77637_a(CreativeTabs tab) {
        field_77701_a = tab;
        return this;
    }

    /** getCreativeTab */
    @Nullable
    public CreativeTabs func_77640_w() {
        return field_77701_a;
    }

    /** isInCreativeTab */
    protected boolean func_194125_a(CreativeTabs tab) {
        return tab == CreativeTabs.field_78027_g || tab == func_77640_w();
    }

    /** getSubItems: one stack of damage 0 when in the tab. */
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        if (func_194125_a(tab)) {
            items.add(new ItemStack(this));
        }
    }

    /** addInformation: tooltip lines (nothing by default). */
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, net.minecraft.client.util.ITooltipFlag flag) {
    }

    /** onItemRightClick: passes by default. */
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        return new ActionResult<>(EnumActionResult.PASS, player.func_184586_b(hand));
    }

    /** onItemUse: passes by default. */
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        return EnumActionResult.PASS;
    }

    /** onItemUseFirst (Forge): a right-click on a block asks the held item first; PASS lets the block have the click. */
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ, EnumHand hand) {
        return EnumActionResult.PASS;
    }

    /** onUpdate: called each tick for stacks in an inventory. */
    public void func_77663_a(ItemStack stack, World world, Entity entity, int slot, boolean selected) {
    }

    /** hasEffect (glint) */
    public boolean func_77636_d(ItemStack stack) {
        return stack.func_77948_v();
    }

    /** isEnchanted-style check through the stack */
    public boolean func_77616_k(ItemStack stack) {
        return field_77777_bU == 1 && func_77645_m();
    }

    /** hitEntity */
    public boolean func_77644_a(ItemStack stack, EntityLivingBase target, EntityLivingBase attacker) {
        return false;
    }

    public Item func_77642_a(Item container) {
        containerItem = container;
        return this;
    }

    public boolean hasContainerItem(ItemStack stack) {
        return containerItem != null;
    }

    public ItemStack getContainerItem(ItemStack stack) {
        return containerItem == null ? ItemStack.field_190927_a : new ItemStack(containerItem);
    }

    /** Forge: whether the item shows a durability bar. */
    public boolean showDurabilityBar(ItemStack stack) {
        return stack.func_77951_h();
    }

    public double getDurabilityForDisplay(ItemStack stack) {
        return (double) stack.func_77952_i() / Math.max(1, stack.func_77958_k());
    }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    @Override
    public String toString() {
        return getRegistryName() == null ? getClass().getSimpleName() : getRegistryName().toString();
    }
}
