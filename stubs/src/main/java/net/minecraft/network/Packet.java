// Stand-in for Minecraft 1.12.2's net.minecraft.network.Packet (outside code, served by no registry): only what the mod calls.
package net.minecraft.network;

/** A vanilla packet; the stand-in host delivers them in-process (see NetHandlerPlayServer). */
public interface Packet<T> {
}
