// Stand-in for Minecraft 1.12.2's net.minecraft.network.play.server.SPacketCloseWindow (outside code, served by no registry): only what the host needs.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

/** The server closed the player's window: the client closes its screen. */
public class SPacketCloseWindow implements Packet<Object> {
    private final int windowId;

    public SPacketCloseWindow(int windowId) {
        this.windowId = windowId;
    }
}
