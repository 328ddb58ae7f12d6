// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.simpleimpl.MessageContext (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

/** Says which side received a message and, on the server, which player's connection it came from. */
public class MessageContext {
    public final Side side;
    @Nullable
    private final EntityPlayerMP sender;

    public MessageContext(@Nullable EntityPlayerMP sender, Side side) {
        this.sender = sender;
        this.side = side;
    }

    public Side getSide() {
        return side;
    }

    /** The sending player's server connection (its {@code field_147369_b} is the player). */
    public NetHandlerPlayServer getServerHandler() {
        if (side != Side.SERVER || sender == null) {
            throw new IllegalStateException("No server handler for a message received on the " + side + " side");
        }
        if (sender.field_71135_a == null) {
            new NetHandlerPlayServer(sender);
        }
        return sender.field_71135_a;
    }
}
