/*
 * Carries a client's QIO request for a Cloudworks port to the server and sends the port's QIO
 * state back. The client writes a Request and the server reads it. Handler checks the request,
 * runs filter edits on the port and, for RESOURCES, pages through the port's frequency. It then
 * answers the requester with a State, and when the filter list changed it pushes a filter-only
 * State to the other players in playersUsing whose open container still shows this port.
 * StateHandler hands a valid State to the port behind the client's open container with the same
 * window.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.inventory.container.MekanismTileContainer;
import mekanism.common.tile.prefab.TileEntityContainerBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class PacketCloudworksPortQIO {

    /**
     * Most choices one State carries. Handler stops filling a page at this size, and
     * State.fromBytes passes it as the bound for the choices count.
     */
    public static final int PAGE_SIZE = 128;
    /**
     * 1,048,576 bytes; the fromBytes of either message returns with valid false when more than
     * this is readable.
     */
    private static final int MAX_BYTES = 1 << 20;

    /**
     * Sent as its ordinal in one byte, so reordering the constants changes the wire format.
     * REFRESH gets back only the current filters, ADD_FILTER and REMOVE_FILTER carry a resource,
     * and RESOURCES asks for a page of choices starting at offset.
     */
    public enum Operation {
        REFRESH,
        ADD_FILTER,
        REMOVE_FILTER,
        RESOURCES
    }

    private PacketCloudworksPortQIO() {}

    public static final class Request implements IMessage {

        private int window;
        private Operation operation;
        private QIOResourceDescriptor resource;
        private int offset;
        /**
         * Set by the sending constructor, and by fromBytes only when the whole buffer decoded into
         * accepted values; Handler drops a request that is not valid.
         */
        private boolean valid;

        public Request() {}

        public Request(int window, Operation operation, QIOResourceDescriptor resource, int offset) {
            this.window = window;
            this.operation = operation;
            this.resource = resource;
            this.offset = offset;
            valid = true;
        }

        public boolean valid() {
            return valid;
        }

        @Override
        public void toBytes(ByteBuf buf) {
            PacketBuffer data = new PacketBuffer(buf);
            data.writeInt(window);
            data.writeByte(operation.ordinal());
            data.writeInt(offset);
            if (operation == Operation.ADD_FILTER || operation == Operation.REMOVE_FILTER) {
                CloudworksLineDraftCodec.resource(data, resource);
            }
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            // Starts false so that any early return or exception leaves the request rejected.
            valid = false;
            try {
                if (buf.readableBytes() > MAX_BYTES) {
                    return;
                }
                PacketBuffer data = new PacketBuffer(buf);
                window = data.readInt();
                int encodedOperation = data.readUnsignedByte();
                // An ordinal past the enum's end would make the values() lookup throw; this
                // returns before that, with valid still false.
                if (encodedOperation >= Operation.values().length) {
                    return;
                }
                operation = Operation.values()[encodedOperation];
                offset = data.readInt();
                if (operation == Operation.ADD_FILTER || operation == Operation.REMOVE_FILTER) {
                    resource = CloudworksLineDraftCodec.resource(data);
                }
                // A negative window or offset is refused, and so is any trailing byte, so a
                // payload longer than its operation needs is not accepted.
                valid = window >= 0 && offset >= 0 && !data.isReadable();
            } catch (RuntimeException ignored) {
                valid = false;
            }
        }
    }

    public static final class Handler implements IMessageHandler<Request, IMessage> {

        @Override
        public IMessage onMessage(Request message, MessageContext context) {
            if (!message.valid) {
                return null;
            }
            // Handler's work happens in the lambda passed to func_152344_a; up to this point only
            // the valid flag has been checked.
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                Container container = player.field_71070_bA;
                // Acts only if the player's open container is a MekanismTileContainer whose
                // field_75152_c matches the requested window and whose func_75145_c passes for
                // this player, so a request for a closed or different window does nothing.
                if (!(container instanceof MekanismTileContainer) || ((MekanismTileContainer<?>) container).field_75152_c != message.window
                      || !container.func_75145_c(player)) {
                    return;
                }
                TileEntityContainerBlock tile = ((MekanismTileContainer<?>) container).getTileEntity();
                // The port must also report hasQIOUpgrade; without it no State is sent back at
                // all.
                if (!(tile instanceof TileEntityCloudworksPort) || !((TileEntityCloudworksPort) tile).hasQIOUpgrade()) {
                    return;
                }

                TileEntityCloudworksPort port = (TileEntityCloudworksPort) tile;
                // True only when addQIOFilter or removeQIOFilter reports a change; it drives the
                // broadcast to other viewers below.
                boolean filterChanged = false;
                switch (message.operation) {
                    case ADD_FILTER: filterChanged = port.addQIOFilter(message.resource); break;
                    case REMOVE_FILTER: filterChanged = port.removeQIOFilter(message.resource); break;
                    default: break;
                }
                List<QIOResourceDescriptor> choices = new ArrayList<>();
                int sourceTotal = 0;
                // Stays -1 for every operation except RESOURCES, which tells the client that no
                // choice page is included.
                int requestedOffset = -1;
                if (message.operation == Operation.RESOURCES) {
                    requestedOffset = message.offset;
                    QIOFrequency frequency = port.getQIOFrequencyForTransfer();
                    if (frequency != null) {
                        for (QIOResourceEntry entry : frequency.getResourceEntries()) {
                            QIOResourceDescriptor resource = entry.getDescriptor();
                            if (CloudworksPortIo.isSupportedDownloadResource(resource)) {
                                // Counts only supported download resources. It keeps those from
                                // index requestedOffset onward until PAGE_SIZE are kept, while
                                // still counting the rest; e.g. offset 256 over 300 supported
                                // resources keeps indices 256 to 299 (44 entries), with
                                // sourceTotal 300.
                                if (sourceTotal >= requestedOffset && choices.size() < PAGE_SIZE) {
                                    choices.add(resource);
                                }
                                sourceTotal++;
                            }
                        }
                    }
                    // Clamps an offset past the end to the total; e.g. offset 500 with 300
                    // supported resources becomes 300 with no choices, which still passes State's
                    // offset <= total check.
                    requestedOffset = Math.min(requestedOffset, sourceTotal);
                }
                CloudworksNetwork.CHANNEL.sendTo(new State(message.window, port.getQIOFilters(), choices, requestedOffset, sourceTotal), player);

                // Other viewers get only the new filter list: empty choices, offset -1 and total
                // 0, each addressed with the viewer's own window id.
                if (filterChanged) {
                    for (EntityPlayer viewer : port.playersUsing) {
                        // Skips the requester, who already received a full State, and skips any
                        // viewer whose open container no longer shows this port or fails
                        // func_75145_c.
                        if (viewer != player && viewer instanceof EntityPlayerMP
                              && viewer.field_71070_bA instanceof MekanismTileContainer
                              && ((MekanismTileContainer<?>) viewer.field_71070_bA).getTileEntity() == port
                              && viewer.field_71070_bA.func_75145_c(viewer)) {
                            CloudworksNetwork.CHANNEL.sendTo(new State(((MekanismTileContainer<?>) viewer.field_71070_bA).field_75152_c, port.getQIOFilters(), Collections.emptyList(), -1, 0), (EntityPlayerMP) viewer);
                        }
                    }
                }
            });
            return null;
        }
    }

    public static final class State implements IMessage {

        private int window;
        /**
         * Empty defaults let toBytes write an instance built by the no-argument constructor.
         */
        private List<QIOResourceDescriptor> filters = Collections.emptyList();
        private List<QIOResourceDescriptor> choices = Collections.emptyList();
        private int offset;
        private int total;
        /**
         * Written only by fromBytes; StateHandler applies a message only when it is true.
         */
        private boolean valid;

        public State() {}

        public State(int window, List<QIOResourceDescriptor> filters, List<QIOResourceDescriptor> choices, int offset, int total) {
            this.window = window;
            // Copies both lists, so later changes to the port's filter list do not alter a message
            // already built.
            this.filters = new ArrayList<>(filters);
            this.choices = new ArrayList<>(choices);
            this.offset = offset;
            this.total = total;
        }

        public boolean valid() {
            return valid;
        }

        @Override
        public void toBytes(ByteBuf buf) {
            PacketBuffer data = new PacketBuffer(buf);
            // Order must match fromBytes: window, offset, total, filters, then choices.
            data.writeInt(window);
            data.writeInt(offset);
            data.writeInt(total);
            writeList(data, filters);
            writeList(data, choices);
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            valid = false;
            try {
                if (buf.readableBytes() > MAX_BYTES) {
                    return;
                }
                PacketBuffer data = new PacketBuffer(buf);
                window = data.readInt();
                offset = data.readInt();
                total = data.readInt();
                // The filter count is bounded only by the bytes left in the buffer, while the
                // choices count is bounded by PAGE_SIZE.
                filters = readList(data, data.readableBytes());
                choices = readList(data, PAGE_SIZE);
                // With offset -1 the message carries filters only, and choices must be empty.
                // Otherwise offset must lie within total and the choices must fit in the remaining
                // total - offset; e.g. offset 256 with total 300 allows up to 44.
                valid = window >= 0 && offset >= -1 && total >= 0
                      && (offset < 0 ? choices.isEmpty() : offset <= total && choices.size() <= total - offset)
                      && !data.isReadable();
            } catch (RuntimeException ignored) {
                valid = false;
            }
        }

        private static void writeList(PacketBuffer data, List<QIOResourceDescriptor> resources) {
            // The count goes first through func_150787_b, followed by each resource; readList
            // expects exactly this layout.
            data.func_150787_b(resources.size());
            for (QIOResourceDescriptor resource : resources) {
                CloudworksLineDraftCodec.resource(data, resource);
            }
        }

        private static List<QIOResourceDescriptor> readList(PacketBuffer data, int maximum) {
            // The count is read through CloudworksLineDraftCodec.count with the caller's maximum,
            // and each resource after it is decoded in order.
            int count = CloudworksLineDraftCodec.count(data, maximum);
            List<QIOResourceDescriptor> resources = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                resources.add(CloudworksLineDraftCodec.resource(data));
            }
            return resources;
        }
    }

    public static final class StateHandler implements IMessageHandler<State, IMessage> {

        @Override
        public IMessage onMessage(State message, MessageContext context) {
            // Invalid decodes are dropped here on the receiving side.
            if (message.valid) {
                apply(message);
            }
            return null;
        }

        @SideOnly(Side.CLIENT)
        private static void apply(State message) {
            // The update runs inside a lambda passed to func_152344_a, and the player may be
            // absent by then, hence the null check.
            Minecraft.func_71410_x().func_152344_a(() -> {
                EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
                if (player == null) {
                    return;
                }
                Container container = player.field_71070_bA;
                // A State for a window the client has since closed or replaced is ignored, since
                // field_75152_c must still match.
                if (!(container instanceof MekanismTileContainer) || ((MekanismTileContainer<?>) container).field_75152_c != message.window) {
                    return;
                }
                TileEntityContainerBlock tile = ((MekanismTileContainer<?>) container).getTileEntity();
                if (tile instanceof TileEntityCloudworksPort) {
                    ((TileEntityCloudworksPort) tile).applyQIOState(message.filters, message.choices, message.offset, message.total);
                }
            });
        }
    }
}
