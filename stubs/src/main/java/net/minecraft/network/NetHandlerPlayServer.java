// Stand-in for Minecraft 1.12.2's net.minecraft.network.NetHandlerPlayServer (outside code, served by no registry): only what the mod calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * A player's server-side connection. Each packet sent is recorded in {@link #sentPackets} and
 * handed to {@link #delivery} when the host set one (its client side).
 */
public class NetHandlerPlayServer {
    public final EntityPlayerMP field_147369_b;
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    public Consumer<Packet<?>> delivery;

    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.field_147369_b = player;
        player.field_71135_a = this;
    }

    /** sendPacket */
    public void func_147359_a(Packet<?> packet) {
        sentPackets.add(packet);
        if (delivery != null) {
            delivery.accept(packet);
        }
    }
}
