// Stand-in for Minecraft 1.12.2's net.minecraft.client.multiplayer.PlayerControllerMP (outside code, served by no
// registry): only what the mod calls. A window click runs on the client player's open container and is then handed
// to the server side through the listener the stand-in host sets (in place of the click packet).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

public class PlayerControllerMP {

    /** Stand-in only: receives each window click for the server side. */
    public interface WindowClickListener {
        void onWindowClick(int windowId, int slotId, int mouseButton, ClickType type);
    }

    /** Stand-in only: set by the host; null means clicks stay on the client. */
    public static volatile WindowClickListener serverSide;

    private final Minecraft mc;

    public PlayerControllerMP(Minecraft mc) {
        this.mc = mc;
    }

    /** windowClick */
    public ItemStack func_187098_a(int windowId, int slotId, int mouseButton, ClickType type, EntityPlayer player) {
        ItemStack result = player.field_71070_bA.func_184996_a(slotId, mouseButton, type, player);
        WindowClickListener listener = serverSide;
        if (listener != null) {
            listener.onWindowClick(windowId, slotId, mouseButton, type);
        }
        return result;
    }
}
