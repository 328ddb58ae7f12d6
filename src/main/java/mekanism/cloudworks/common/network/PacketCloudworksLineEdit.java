/*
 * Sends a line-editor request from client to server and applies it to the player's open
 * ContainerCloudworks. The client constructor stamps the request with the container's window id,
 * session and a fresh sequence number. The wire layout varies by operation, and fromBytes mirrors
 * it. The server handler runs the edit only after the container's accepts check passes.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class PacketCloudworksLineEdit implements IMessageHandler<PacketCloudworksLineEdit.Message, IMessage> {
  public static final int BEGIN = 0, COMMIT = 1, RELOAD = 2, SYNC = 3;

  @Override
  public IMessage onMessage(Message m, MessageContext ctx) {
    if (!m.valid)
      return null;
    EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
    player.func_71121_q().func_152344_a(() -> {
      Container container = player.field_71070_bA;
      // handleLineEdit runs only when the open container is a ContainerCloudworks and accepts
      // agrees to this player's window, session and sequence.
      if (container instanceof ContainerCloudworks c && c.accepts(player, m.window, m.session, m.sequence))
        c.handleLineEdit(m.operation, m.line, m.token, m.draft, m.sequence);
    });
    return null;
  }

  public static final class Message implements IMessage {
    private int window, operation;
    private UUID session, line, token;
    private long sequence;
    private CloudworksLineDraft draft;
    private boolean valid;

    public Message() {
    }

    public Message(ContainerCloudworks c, int operation, UUID line, UUID token, CloudworksLineDraft draft) {
      window = c.field_75152_c;
      session = c.session();
      // Each message built takes a new number from nextSequence, even if it is never sent.
      sequence = c.nextSequence();
      this.operation = operation;
      this.line = line;
      this.token = token;
      this.draft = draft;
    }

    @Override
    public void toBytes(ByteBuf out) {
      PacketBuffer b = new PacketBuffer(out);
      b.writeInt(window);
      CloudworksGuiCodec.uuid(b, session);
      b.writeLong(sequence);
      b.writeByte(operation);
      CloudworksGuiCodec.uuid(b, line);
      // BEGIN and RELOAD carry only the line id after the header; COMMIT and SYNC also send token
      // and draft, so a COMMIT is window, session, sequence, operation, line, token, draft.
      if (operation != BEGIN && operation != RELOAD)
        CloudworksGuiCodec.uuid(b, token);
      if (operation == COMMIT || operation == SYNC)
        CloudworksLineDraftCodec.write(b, draft);
      // The size check runs after writing, so an oversized draft makes the send throw instead of
      // producing a packet above the reader's 2097152 limit.
      if (b.writerIndex() > 2097152)
        throw new IllegalArgumentException("Editor packet too large");
    }

    @Override
    public void fromBytes(ByteBuf input) {
      try {
        // An oversized buffer returns before reading, leaving valid at its default false.
        if (input.readableBytes() > 2097152)
          return;
        PacketBuffer b = new PacketBuffer(input);
        window = b.readInt();
        session = CloudworksGuiCodec.uuid(b);
        sequence = b.readLong();
        operation = b.readUnsignedByte();
        line = CloudworksGuiCodec.uuid(b);
        if (operation != BEGIN && operation != RELOAD)
          token = CloudworksGuiCodec.uuid(b);
        if (operation == COMMIT || operation == SYNC)
          draft = CloudworksLineDraftCodec.read(b);
        // An unknown operation such as 7 reads neither token nor draft and then fails the range
        // check; sequence must also be positive.
        valid = !b.isReadable() && operation >= BEGIN && operation <= SYNC && sequence > 0;
      } catch (RuntimeException invalid) {
        valid = false;
      }
    }
  }
}
