/*
 * Carries a chunked GUI data update from server to client. create skips sections unchanged since
 * the previous payload and packs the rest into size-limited chunks, and toBytes writes a header, a
 * bitmask of present sections and then those sections. fromBytes rebuilds the sections, decodes
 * them with CloudworksGuiCodec and sets valid only if the header checks pass. onMessage forwards
 * valid messages to an open ContainerCloudworks.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.common.PacketHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class PacketCloudworksData implements IMessageHandler<PacketCloudworksData.Message, IMessage> {
  @Override
  public IMessage onMessage(Message m, MessageContext ctx) {
    if (!m.valid)
      return null;
    EntityPlayer player = PacketHandler.getPlayer(ctx);
    // Goes on only when a player is found and its field_70170_p.field_72995_K flag is set;
    // otherwise nothing is handed to PacketHandler.
    if (player == null || !player.field_70170_p.field_72995_K)
      return null;
    PacketHandler.handlePacket(() -> {
      Container container = player.field_71070_bA;
      // No window or session comparison happens here; every identifying field is passed on to
      // acceptData together with the decoded data.
      if (container instanceof ContainerCloudworks c)
        c.acceptData(m.window, m.session, m.sequence, m.generation, m.chunkIndex, m.chunkCount, m.data, m.status);
    }, player);
    return null;
  }

  public static final class Message implements IMessage {
    private int window, chunkIndex, chunkCount;
    private UUID session;
    private long sequence, generation;
    private byte[][] sections;
    private String status = "";
    private CloudworksGuiData data;
    /**
     * Stays false until fromBytes accepts the bytes or the private constructor runs, so onMessage
     * drops any other instance.
     */
    private boolean valid;

    public Message() {
    }

    // Packs the sections that changed since the previous send into as many size-limited chunks as needed.
    public static List<Message> create(int window, UUID session, long sequence, long generation, byte[][] payload, byte[][] previous, String status) {
      List<byte[][]> chunks = new ArrayList<>();
      byte[][] current = new byte[6][];
      // Each chunk's running size starts at 1024 and each section counts as its length plus 5; a
      // section that would push the total past 2097152 closes the chunk first. Example: two
      // changed sections of 1500000 bytes give 1024 + 1500005 = 1501029 for the first, then
      // 1501029 + 1500005 exceeds the limit, so the second goes alone into a new chunk and two
      // messages result.
      int bytes = 1024;
      for (int i = 0; i < payload.length; i++) {
        // With no previous payload every section is sent; sections equal by Arrays.equals are
        // skipped and their slots stay null.
        if (previous != null && Arrays.equals(payload[i], previous[i]))
          continue;
        int section = payload[i].length + 5;
        if (bytes + section > 2097152) {
          chunks.add(current);
          current = new byte[6][];
          bytes = 1024;
        }
        current[i] = payload[i];
        bytes += section;
      }
      // The last chunk is always added, so even when nothing changed one message with no sections
      // is produced.
      chunks.add(current);
      List<Message> messages = new ArrayList<>(chunks.size());
      for (int i = 0; i < chunks.size(); i++)
        messages.add(new Message(window, session, sequence, generation, i, chunks.size(), chunks.get(i), status));
      return messages;
    }

    private Message(int window, UUID session, long sequence, long generation, int chunkIndex, int chunkCount, byte[][] sections, String status) {
      this.window = window;
      this.session = session;
      this.sequence = sequence;
      this.generation = generation;
      this.chunkIndex = chunkIndex;
      this.chunkCount = chunkCount;
      this.status = status;
      this.sections = sections;
      valid = true;
    }

    @Override
    public void toBytes(ByteBuf buffer) {
      PacketBuffer b = new PacketBuffer(buffer);
      b.writeInt(window);
      CloudworksGuiCodec.uuid(b, session);
      b.writeLong(sequence);
      b.writeLong(generation);
      b.writeByte(chunkIndex);
      b.writeByte(chunkCount);
      b.func_180714_a(status);
      // Bit i marks section i as present, so sections 0 and 2 give mask 5; only non-null sections
      // follow, in index order, letting the reader match bytes to slots.
      int mask = 0;
      for (int i = 0; i < sections.length; i++)
        if (sections[i] != null)
          mask |= 1 << i;
      b.writeByte(mask);
      for (byte[] section : sections)
        if (section != null)
          b.func_179250_a(section);
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
      valid = false;
      try {
        if (buffer.readableBytes() > 2097152)
          return;
        PacketBuffer b = new PacketBuffer(buffer);
        window = b.readInt();
        session = CloudworksGuiCodec.uuid(b);
        sequence = b.readLong();
        generation = b.readLong();
        chunkIndex = b.readUnsignedByte();
        chunkCount = b.readUnsignedByte();
        status = b.func_150789_c(128);
        int mask = b.readUnsignedByte();
        // Bits above the sixth have no slot in the six-element array, so such a mask is rejected.
        if ((mask >>> 6) != 0)
          return;
        sections = new byte[6][];
        for (int i = 0; i < sections.length; i++)
          if ((mask & (1 << i)) != 0)
            sections[i] = b.func_189425_b(2097152);
        data = CloudworksGuiCodec.decode(sections);
        // Trailing unread bytes also make the message invalid, besides the header range checks.
        valid = window >= 0 && sequence >= 0 && generation > 0 && chunkCount > 0 && chunkCount <= 6 && chunkIndex < chunkCount && !b.isReadable();
      } catch (RuntimeException malformed) {
        data = null;
      }
    }
  }
}
