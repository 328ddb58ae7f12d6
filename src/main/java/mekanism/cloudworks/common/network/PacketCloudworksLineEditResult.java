/*
 * Returns the server's answer to a line edit to the client. The message carries window, session, a
 * sequence, operation, an error string and an optional token and draft, each optional field
 * preceded by a presence flag. The client handler applies it only to an open ContainerCloudworks
 * whose window id and session match.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.common.PacketHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class PacketCloudworksLineEditResult implements IMessageHandler<PacketCloudworksLineEditResult.Message, IMessage> {
  @Override
  public IMessage onMessage(Message m, MessageContext ctx) {
    if (!m.valid)
      return null;
    EntityPlayer player = PacketHandler.getPlayer(ctx);
    // Same gate as the data packet: a player must be found and its field_70170_p.field_72995_K
    // flag set.
    if (player == null || !player.field_70170_p.field_72995_K)
      return null;
    PacketHandler.handlePacket(() -> {
      Container container = player.field_71070_bA;
      // Unlike the data packet, window id and session are compared here, so a reply for a
      // different window or session is ignored.
      if (container instanceof ContainerCloudworks c && c.field_75152_c == m.window && m.session.equals(c.session()))
        c.acceptLineEdit(m.sequence, m.operation, m.token, m.draft, m.error);
    }, player);
    return null;
  }

  public static final class Message implements IMessage {
    private int window, operation;
    private UUID session, token;
    private long sequence;
    private CloudworksLineDraft draft;
    private String error;
    private boolean valid;

    public Message() {
    }

    public Message(ContainerCloudworks c, long sequence, int operation, UUID token, CloudworksLineDraft draft, String error) {
      window = c.field_75152_c;
      session = c.session();
      // The sequence is taken as given, not drawn from nextSequence.
      this.sequence = sequence;
      this.operation = operation;
      this.token = token;
      this.draft = draft;
      this.error = error;
    }

    @Override
    public void toBytes(ByteBuf out) {
      PacketBuffer b = new PacketBuffer(out);
      b.writeInt(window);
      CloudworksGuiCodec.uuid(b, session);
      b.writeLong(sequence);
      b.writeByte(operation);
      b.func_180714_a(error);
      // Presence flags let token and draft be null; the reader sets each absent one to null.
      b.writeBoolean(token != null);
      if (token != null)
        CloudworksGuiCodec.uuid(b, token);
      b.writeBoolean(draft != null);
      if (draft != null)
        CloudworksLineDraftCodec.write(b, draft);
    }

    @Override
    public void fromBytes(ByteBuf input) {
      try {
        if (input.readableBytes() > 2097152)
          return;
        PacketBuffer b = new PacketBuffer(input);
        window = b.readInt();
        session = CloudworksGuiCodec.uuid(b);
        sequence = b.readLong();
        operation = b.readUnsignedByte();
        error = b.func_150789_c(256);
        token = b.readBoolean() ? CloudworksGuiCodec.uuid(b) : null;
        draft = b.readBoolean() ? CloudworksLineDraftCodec.read(b) : null;
        // Only leftover bytes are checked; operation, sequence and window are accepted at any
        // value.
        valid = !b.isReadable();
      } catch (RuntimeException invalid) {
        valid = false;
      }
    }
  }
}
