// Stand-in for Minecraft 1.12.2's net.minecraft.client.entity.EntityPlayerSP (outside code, served by no registry):
// only what the mod calls. The client player of the stand-in host; closing a screen tells the server side through
// the listener the host sets (in place of the close-window packet).
package net.minecraft.client.entity;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {

    /** Stand-in only: told when the client closes its open window (windowId). */
    public static volatile Consumer<Integer> closeWindowListener;

    /** connection */
    public NetHandlerPlayClient field_71174_a;

    public EntityPlayerSP(World world, String name, NetHandlerPlayClient connection) {
        super(world, name);
        this.field_71174_a = connection;
    }

    /** closeScreen: tells the server, then closes the screen and returns to the player's own container. */
    public void func_71053_j() {
        Consumer<Integer> listener = closeWindowListener;
        if (listener != null && field_71070_bA != null) {
            listener.accept(field_71070_bA.field_75152_c);
        }
        func_175159_q();
    }

    /** closeScreenAndDropStack */
    public void func_175159_q() {
        field_71071_by.func_70437_b(ItemStack.field_190927_a);
        field_71070_bA = field_71069_bz;
        Minecraft.func_71410_x().func_147108_a(null);
    }
}
