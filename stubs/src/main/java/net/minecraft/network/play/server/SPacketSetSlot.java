// Stand-in for Minecraft 1.12.2's net.minecraft.network.play.server.SPacketSetSlot (outside code, served by no registry): only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.item.ItemStack;
import net.minecraft.network.Packet;

/** Sets one slot of a window on the client (window -1, slot -1 = the cursor stack). */
public class SPacketSetSlot implements Packet<Object> {
    private final int windowId;
    private final int slot;
    private final ItemStack item;

    public SPacketSetSlot(int windowId, int slot, ItemStack item) {
        this.windowId = windowId;
        this.slot = slot;
        this.item = item.func_77946_l();
    }

    public int func_149175_c() {
        return windowId;
    }

    public int func_149173_d() {
        return slot;
    }

    public ItemStack func_149174_e() {
        return item;
    }
}
