// Stand-in for Minecraft 1.12.2's net.minecraft.entity.player.EntityPlayer (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.network.internal.FMLNetworkHandler;

/**
 * A player: name, UUID, inventory, the open window, chat received and an operator level.
 * Chat sent to the player is kept in {@link #receivedMessages} for the host to print.
 */
public abstract class EntityPlayer extends EntityLivingBase {
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    public int field_71068_ca;
    /** Chat messages sent to this player, in order. */
    public final List<ITextComponent> receivedMessages = new ArrayList<>();
    /** Operator permission level (0 = none, 4 = owner). */
    public int permissionLevel;
    private final String name;

    public EntityPlayer(World world, String name, UUID id) {
        super(world);
        this.name = name;
        this.field_96093_i = id;
        this.field_71069_bz = new ContainerPlayer(field_71071_by, world == null || !world.field_72995_K, this);
        this.field_71070_bA = field_71069_bz;
    }

    /** A player with the offline-mode UUID for the name. */
    public EntityPlayer(World world, String name) {
        this(world, name, func_175147_b(name));
    }

    /** getOfflineUUID */
    public static UUID func_175147_b(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String func_70005_c_() {
        return name;
    }

    @Override
    public void func_145747_a(ITextComponent message) {
        receivedMessages.add(message);
    }

    /** The player's op level must reach the command's level. */
    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return permLevel <= permissionLevel;
    }

    /** Main hand is the selected hotbar slot, offhand the offhand slot. */
    @Override
    public ItemStack func_184586_b(EnumHand hand) {
        return hand == EnumHand.MAIN_HAND ? field_71071_by.func_70448_g() : field_71071_by.field_184439_c.get(0);
    }

    @Override
    public void func_184611_a(EnumHand hand, ItemStack stack) {
        if (hand == EnumHand.MAIN_HAND) {
            field_71071_by.field_70462_a.set(field_71071_by.field_70461_c, stack);
        } else {
            field_71071_by.field_184439_c.set(0, stack);
        }
    }

    /** Forge: opens a mod GUI (container on the server, screen on the client). */
    public void openGui(Object mod, int modGuiId, World world, int x, int y, int z) {
        FMLNetworkHandler.openGui(this, mod, modGuiId, world, x, y, z);
    }

    /** closeScreen: back to the player's own inventory window. */
    public void func_71053_j() {
        if (field_71070_bA != field_71069_bz) {
            field_71070_bA.func_75134_a(this);
        }
        field_71070_bA = field_71069_bz;
    }

    /** isCreative */
    public boolean func_184812_l_() {
        return field_71075_bZ.field_75098_d;
    }

    /** isSpectator */
    public boolean func_175149_v() {
        return false;
    }

    /** dropItem: into the world's list of dropped items. */
    public void func_71019_a(ItemStack stack, boolean unused) {
        if (!stack.func_190926_b() && field_70170_p != null) {
            field_70170_p.dropItem(func_180425_c(), stack);
        }
    }

    /** addItemStackToInventory */
    public boolean func_191521_c(ItemStack stack) {
        return field_71071_by.func_70441_a(stack);
    }

    /** onUpdate: keeps an open window valid and sends its changes. */
    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        if (field_70170_p != null && !field_70170_p.field_72995_K) {
            if (field_71070_bA != field_71069_bz && !field_71070_bA.func_75145_c(this)) {
                func_71053_j();
            }
            field_71070_bA.func_75142_b();
        }
    }

    @Override
    protected void func_70037_a(NBTTagCompound compound) {
        super.func_70037_a(compound);
        field_71071_by.func_70443_b(compound.func_150295_c("Inventory", 10));
        field_71071_by.field_70461_c = compound.func_74762_e("SelectedItemSlot");
        field_71068_ca = compound.func_74762_e("XpLevel");
    }

    @Override
    protected void func_70014_b(NBTTagCompound compound) {
        super.func_70014_b(compound);
        compound.func_74782_a("Inventory", field_71071_by.func_70442_a(new NBTTagList()));
        compound.func_74768_a("SelectedItemSlot", field_71071_by.field_70461_c);
        compound.func_74768_a("XpLevel", field_71068_ca);
    }
}
