// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

/** Handles a received message; a non-null reply is sent back to the sender. */
public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    REPLY onMessage(REQ message, MessageContext ctx);
}
