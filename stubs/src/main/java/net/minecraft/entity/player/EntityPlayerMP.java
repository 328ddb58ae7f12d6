// Stand-in for Minecraft 1.12.2's net.minecraft.entity.player.EntityPlayerMP (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity.player;

import java.util.UUID;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketCloseWindow;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.NonNullList;
import net.minecraft.world.WorldServer;

/** A player on the server; listens to its own windows and sends slot changes through its connection. */
public class EntityPlayerMP extends EntityPlayer implements IContainerListener {
    public NetHandlerPlayServer field_71135_a;
    public final MinecraftServer field_71133_b;
    public int field_71139_cq;
    /** Set while a container's contents are being changed by the player's own click. */
    public boolean field_71137_h;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, String name, UUID id) {
        super(world, name, id);
        this.field_71133_b = server;
        new NetHandlerPlayServer(this);
        field_71069_bz.func_75132_a(this);
    }

    public EntityPlayerMP(MinecraftServer server, WorldServer world, String name) {
        this(server, world, name, func_175147_b(name));
    }

    /** getServerWorld */
    public WorldServer func_71121_q() {
        return (WorldServer) field_70170_p;
    }

    @Override
    public MinecraftServer func_184102_h() {
        return field_71133_b;
    }

    /** getNextWindowId */
    public void func_71117_bO() {
        field_71139_cq = field_71139_cq % 100 + 1;
    }

    /** sendContainerToPlayer: sends every slot again. */
    public void func_71120_a(Container container) {
        func_71110_a(container, container.func_75138_a());
    }

    /** closeScreen: tells the client to close its screen too, then closes the container. */
    @Override
    public void func_71053_j() {
        field_71135_a.func_147359_a(new SPacketCloseWindow(field_71070_bA.field_75152_c));
        func_71128_l();
    }

    /** closeContainer (server side) */
    public void func_71128_l() {
        super.func_71053_j();
    }

    @Override
    public void func_71110_a(Container container, NonNullList<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            field_71135_a.func_147359_a(new SPacketSetSlot(container.field_75152_c, i, items.get(i)));
        }
        field_71135_a.func_147359_a(new SPacketSetSlot(-1, -1, field_71071_by.func_70445_o()));
    }

    @Override
    public void func_71111_a(Container container, int slot, ItemStack stack) {
        if (!field_71137_h) {
            field_71135_a.func_147359_a(new SPacketSetSlot(container.field_75152_c, slot, stack));
        }
    }

    @Override
    public void func_71112_a(Container container, int id, int value) {
    }

    @Override
    public void func_175173_a(Container container, IInventory inventory) {
    }
}
