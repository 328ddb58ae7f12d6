// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.simpleimpl.IMessage (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;

/** A packet: written with toBytes on the sending side, read with fromBytes into a fresh instance on the other. */
public interface IMessage {
    void fromBytes(ByteBuf buf);

    void toBytes(ByteBuf buf);
}
