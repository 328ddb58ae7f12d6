// Stand-in for Minecraft 1.12.2's net.minecraft.item.ItemStack (outside code, served by no registry): only what the mod calls.
package net.minecraft.item;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.init.Items;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.translation.I18n;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraft.util.EnumFacing;

/** A stack: item, count, metadata (damage) and an optional tag. EMPTY is the one empty stack. */
public final class ItemStack {
    public static final ItemStack field_190927_a = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private int damage;
    private NBTTagCompound tag;
    private boolean empty;
    private ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(Block block) {
        this(block, 1);
    }

    public ItemStack(Block block, int count) {
        this(block, count, 0);
    }

    public ItemStack(Block block, int count, int meta) {
        this(Item.func_150898_a(block), count, meta);
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int meta) {
        this(item, count, meta, null);
    }

    /**
     * The capNbt argument is ignored; Forge's constructor feeds it to the item's capability
     * provider, while here capabilities are only made on first use, with null data.
     */
    public ItemStack(Item item, int count, int meta, @Nullable NBTTagCompound capNbt) {
        this.item = item;
        this.count = count;
        this.damage = Math.max(0, meta);
        updateEmpty();
    }

    /** Reads id/Count/Damage/tag as written by {@link #func_77955_b}. */
    public ItemStack(NBTTagCompound compound) {
        // Unlike Forge, no ForgeCaps entry is read, so saved capability data is not restored.
        Item found = Item.func_111206_d(compound.func_74779_i("id"));
        this.item = found == null ? Items.field_190931_a : found;
        this.count = compound.func_74771_c("Count");
        this.damage = Math.max(0, compound.func_74765_d("Damage"));
        if (compound.func_150297_b("tag", 10)) {
            this.tag = compound.func_74775_l("tag").func_74737_b();
        }
        updateEmpty();
    }

    private void updateEmpty() {
        empty = func_190926_b();
    }

    /** isEmpty */
    public boolean func_190926_b() {
        if (this == field_190927_a || item == null || item == Items.field_190931_a) {
            return true;
        }
        return count <= 0 || damage < -32768 || damage > 65535;
    }

    /** getItem: AIR when empty. */
    public Item func_77973_b() {
        return empty || item == null ? Items.field_190931_a : item;
    }

    public int func_190916_E() {
        return empty ? 0 : count;
    }

    public void func_190920_e(int size) {
        count = size;
        updateEmpty();
    }

    public void func_190917_f(int amount) {
        func_190920_e(count + amount);
    }

    public void func_190918_g(int amount) {
        func_190917_f(-amount);
    }

    /** splitStack: takes up to amount off this stack into a new one. */
    public ItemStack func_77979_a(int amount) {
        int taken = Math.min(amount, count);
        ItemStack split = func_77946_l();
        split.func_190920_e(taken);
        func_190918_g(taken);
        return split;
    }

    /** copy */
    public ItemStack func_77946_l() {
        if (func_190926_b()) {
            return field_190927_a;
        }
        // The copy starts without the source's capability data, which Forge's copy passes on.
        ItemStack copy = new ItemStack(item, count, damage);
        if (tag != null) {
            copy.tag = tag.func_74737_b();
        }
        return copy;
    }

    /** getMetadata */
    public int func_77960_j() {
        return damage;
    }

    /** getItemDamage */
    public int func_77952_i() {
        return damage;
    }

    /** setItemDamage */
    public void func_77964_b(int meta) {
        damage = Math.max(0, meta);
    }

    /** getMaxDamage */
    public int func_77958_k() {
        return func_77973_b().getMaxDamage(this);
    }

    /** isItemStackDamageable */
    public boolean func_77984_f() {
        // An Unbreakable tag is ignored here; in Minecraft it makes the stack not damageable.
        return !empty && item.func_77645_m();
    }

    /** isItemDamaged */
    public boolean func_77951_h() {
        return func_77984_f() && damage > 0;
    }

    /** getHasSubtypes */
    public boolean func_77981_g() {
        return func_77973_b().func_77614_k();
    }

    public int func_77976_d() {
        return func_77973_b().getItemStackLimit(this);
    }

    /** isStackable */
    public boolean func_77985_e() {
        return func_77976_d() > 1 && (!func_77984_f() || !func_77951_h());
    }

    /** getTagCompound: null when none. */
    @Nullable
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    public void func_77982_d(@Nullable NBTTagCompound compound) {
        tag = compound;
    }

    public boolean func_77942_o() {
        return !empty && tag != null;
    }

    /** getOrCreateSubCompound */
    public NBTTagCompound func_190925_c(String key) {
        if (tag == null) {
            tag = new NBTTagCompound();
        }
        if (!tag.func_150297_b(key, 10)) {
            tag.func_74782_a(key, new NBTTagCompound());
        }
        return tag.func_74775_l(key);
    }

    /** getSubCompound: null when missing. */
    @Nullable
    public NBTTagCompound func_179543_a(String key) {
        return tag != null && tag.func_150297_b(key, 10) ? tag.func_74775_l(key) : null;
    }

    /** removeSubCompound */
    public void func_184133_e(String key) {
        if (tag != null) {
            tag.func_82580_o(key);
        }
    }

    /** isItemEnchanted */
    public boolean func_77948_v() {
        return tag != null && tag.func_150297_b("ench", 9) && !tag.func_150295_c("ench", 10).func_82582_d();
    }

    /** writeToNBT */
    public NBTTagCompound func_77955_b(NBTTagCompound compound) {
        // No ForgeCaps entry is written, unlike Forge, which saves the capabilities here.
        ResourceLocation name = Item.field_150901_e.func_177774_c(func_77973_b());
        if (name == null) {
            name = func_77973_b().getRegistryName();
        }
        compound.func_74778_a("id", name == null ? "minecraft:air" : name.toString());
        compound.func_74774_a("Count", (byte) func_190916_E());
        compound.func_74777_a("Damage", (short) damage);
        if (tag != null) {
            compound.func_74782_a("tag", tag.func_74737_b());
        }
        return compound;
    }

    /** serializeNBT (Forge) */
    public NBTTagCompound serializeNBT() {
        return func_77955_b(new NBTTagCompound());
    }

    /** getTranslationKey */
    public String func_77977_a() {
        return func_77973_b().func_77667_c(this);
    }

    /** getDisplayName: the custom name under display.Name, else the item's name. */
    public String func_82833_r() {
        // A display.LocName key is ignored; Minecraft translates it when no Name is set.
        NBTTagCompound display = func_179543_a("display");
        if (display != null && display.func_150297_b("Name", 8)) {
            return display.func_74779_i("Name");
        }
        return func_77973_b().func_77653_i(this);
    }

    /** setStackDisplayName */
    public ItemStack func_151001_c(String name) {
        func_190925_c("display").func_74778_a("Name", name);
        return this;
    }

    /** hasDisplayName */
    public boolean func_82837_s() {
        NBTTagCompound display = func_179543_a("display");
        return display != null && display.func_150297_b("Name", 8);
    }

    /** isItemEqual: same item and metadata. */
    public boolean func_77969_a(ItemStack other) {
        return !other.func_190926_b() && item == other.item && damage == other.damage;
    }

    /** isItemEqualIgnoreDurability */
    public boolean func_185136_b(ItemStack other) {
        return !func_77984_f() ? func_77969_a(other) : !other.func_190926_b() && item == other.item;
    }

    /** areItemStacksEqual: item, count, metadata and tag. */
    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) {
            return true;
        }
        if (a.func_190926_b() || b.func_190926_b()) {
            return false;
        }
        // Capabilities are not compared, unlike Forge's check, which also requires compatible
        // capability data.
        return a.count == b.count && a.item == b.item && a.damage == b.damage && func_77970_a(a, b);
    }

    /** areItemStackTagsEqual */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a.func_190926_b() && b.func_190926_b()) {
            return true;
        }
        if (a.func_190926_b() || b.func_190926_b()) {
            return false;
        }
        return Objects.equals(a.tag, b.tag);
    }

    /** areItemsEqual: item and metadata. */
    public static boolean func_179545_c(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return !a.func_190926_b() && !b.func_190926_b() && a.func_77969_a(b);
    }

    /** areItemsEqualIgnoreDurability */
    public static boolean func_185132_d(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return !a.func_190926_b() && !b.func_190926_b() && a.func_185136_b(b);
    }

    private ICapabilityProvider capabilities() {
        if (!capabilitiesMade && !func_190926_b()) {
            capabilitiesMade = true;
            capabilities = item.initCapabilities(this, null);
        }
        return capabilities;
    }

    /** Forge: capabilities come from the item's {@link Item#initCapabilities} provider. */
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        ICapabilityProvider provider = capabilities();
        return provider != null && provider.hasCapability(capability, facing);
    }

    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        ICapabilityProvider provider = capabilities();
        return provider == null ? null : provider.getCapability(capability, facing);
    }

    @Override
    public String toString() {
        // Minecraft prints the item's translation key and no tag; this prints the item itself and
        // appends the tag.
        return func_190916_E() + "x" + func_77973_b() + "@" + damage + (tag == null ? "" : tag.toString());
    }
}
