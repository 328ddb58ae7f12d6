/*
 * Moves a player's Team Recovery view between server and client: paging through the recovery
 * buffer and taking resources out of it. The client sends a Request. Handler checks the open
 * ContainerCloudworksTeamRecovery, works out how much a TAKE_STACK or TAKE_ALL asks for and lets
 * the tile's takeFor move it. It resyncs the player's inventory and container when something
 * moved, then has the container send a recovery page for the requested offset. page builds that
 * State from a snapshot of the buffer with a clamped offset, and StateHandler gives a valid State
 * to the recovery tile behind the client's open window.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.inventory.container.ContainerCloudworksTeamRecovery;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.content.qio.QIOAmount;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.inventory.container.MekanismTileContainer;
import mekanism.common.tile.prefab.TileEntityContainerBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public final class PacketCloudworksTeamRecovery {

    /**
     * Most entries per State; page fills up to this size, and State.fromBytes bounds the entry
     * count by it.
     */
    public static final int PAGE_SIZE = 128;
    /**
     * 1,048,576 bytes; the fromBytes of either message returns with valid false when more than
     * this is readable.
     */
    private static final int MAX_BYTES = 1 << 20;

    /**
     * Written as a one-byte ordinal, so the constant order is part of the wire format. PAGE only
     * asks for a page, while the two TAKE operations also carry a resource.
     */
    public enum Operation {
        PAGE,
        TAKE_STACK,
        TAKE_ALL
    }

    private PacketCloudworksTeamRecovery() {}

    public static final class Request implements IMessage {

        private int window;
        private Operation operation;
        private QIOResourceDescriptor resource;
        private int offset;
        /**
         * Explicit amount for TAKE_STACK, where zero means one take unit; Handler ignores it for
         * TAKE_ALL.
         */
        private long amount;
        private boolean valid;

        public Request() {}

        public Request(int window, Operation operation, QIOResourceDescriptor resource, int offset) {
            // An amount of 0 here makes TAKE_STACK fall back to oneTakeUnit in Handler.
            this(window, operation, resource, offset, 0);
        }

        public Request(int window, Operation operation, QIOResourceDescriptor resource, int offset, long amount) {
            this.window = window;
            this.operation = operation;
            this.resource = resource;
            this.offset = offset;
            this.amount = amount;
            valid = true;
        }

        public boolean valid() {
            return valid;
        }

        public long requestedAmount() {
            return amount;
        }

        @Override
        public void toBytes(ByteBuf buf) {
            PacketBuffer data = new PacketBuffer(buf);
            data.writeInt(window);
            data.writeByte(operation.ordinal());
            data.writeInt(offset);
            data.writeLong(amount);
            if (operation == Operation.TAKE_STACK || operation == Operation.TAKE_ALL) {
                CloudworksLineDraftCodec.resource(data, resource);
            }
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
                int encodedOperation = data.readUnsignedByte();
                // Rejects an out-of-range ordinal before the values() lookup, leaving valid false.
                if (encodedOperation >= Operation.values().length) {
                    return;
                }
                operation = Operation.values()[encodedOperation];
                offset = data.readInt();
                amount = data.readLong();
                if (operation == Operation.TAKE_STACK || operation == Operation.TAKE_ALL) {
                    resource = CloudworksLineDraftCodec.resource(data);
                }
                // A negative window, offset or amount, or any unread trailing byte, makes the
                // request invalid; an exception while decoding does the same.
                valid = window >= 0 && offset >= 0 && amount >= 0 && !data.isReadable();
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
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The checks and the transfer run in the lambda passed to func_152344_a; before this
            // only valid is checked.
            player.func_71121_q().func_152344_a(() -> {
                Container container = player.field_71070_bA;
                // Acts only for the player's open recovery container when its field_75152_c
                // matches the request and func_75145_c passes.
                if (!(container instanceof ContainerCloudworksTeamRecovery) || ((ContainerCloudworksTeamRecovery) container).field_75152_c != message.window
                      || !container.func_75145_c(player)) {
                    return;
                }
                TileEntityCloudworksTeamRecovery tile = (TileEntityCloudworksTeamRecovery) ((ContainerCloudworksTeamRecovery) container).getTileEntity();
                if (tile == null) {
                    return;
                }
                boolean changed = false;
                if (message.operation == Operation.TAKE_STACK || message.operation == Operation.TAKE_ALL) {
                    // TAKE_ALL uses takeAllAmount. TAKE_STACK uses the client's amount when
                    // positive, else oneTakeUnit; e.g. TAKE_STACK with amount 0, 100 stored items
                    // and a template giving 64 requests 64.
                    long requested = message.operation == Operation.TAKE_ALL
                          ? takeAllAmount(tile, message.resource)
                          : message.amount > 0 ? message.amount : oneTakeUnit(tile, message.resource);
                    // takeFor also receives whether this is TAKE_ALL, and any positive return
                    // counts as a change.
                    changed = tile.takeFor(player, message.resource, requested, message.operation == Operation.TAKE_ALL) > 0;
                }
                // The resync runs only after a transfer. Every request, PAGE or TAKE, then ends
                // with a page sent for message.offset.
                if (changed) {
                    syncAfterTransfer(player, (ContainerCloudworksTeamRecovery) container);
                }
                ((ContainerCloudworksTeamRecovery) container).sendRecoveryPage(player, message.offset);
            });
            return null;
        }

        /**
         * Calls func_70296_d on the inventory and func_75142_b on the container. It then sends an
         * SPacketSetSlot with window and slot both -1 carrying the inventory's func_70445_o stack,
         * and finally calls func_71120_a with the container. All of this runs before
         * sendRecoveryPage.
         */
        private static void syncAfterTransfer(EntityPlayerMP player, ContainerCloudworksTeamRecovery container) {
            player.field_71071_by.func_70296_d();
            container.func_75142_b();
            player.field_71135_a.func_147359_a(new SPacketSetSlot(-1, -1, player.field_71071_by.func_70445_o()));
            player.func_71120_a(container);
        }

        /**
         * Returns 0 when nothing is stored. Items are capped by their resolved template's
         * func_77976_d value, or by 0 when no template resolves; other families are capped by
         * slotCapOf, e.g. 5000 stored with a cap of 1000 gives 1000.
         */
        private static long oneTakeUnit(TileEntityCloudworksTeamRecovery tile, QIOResourceDescriptor resource) {
            long stored = tile.recoveryBuffer().amount(resource);
            if (stored <= 0) {
                return 0;
            }
            if ("item".equals(resource.getFamily())) {
                ItemStack template = resource.resolveItemStackTemplate();
                return Math.min(stored, template == null ? 0 : template.func_77976_d());
            }
            return Math.min(stored, TileEntityCloudworksTeamRecovery.slotCapOf(resource));
        }

        /**
         * Returns 0 when nothing is stored, otherwise the stored amount capped by the same
         * per-family limit as oneTakeUnit; Handler also passes the TAKE_ALL flag to takeFor.
         */
        private static long takeAllAmount(TileEntityCloudworksTeamRecovery tile, QIOResourceDescriptor resource) {
            long stored = tile.recoveryBuffer().amount(resource);
            if (stored <= 0) {
                return 0;
            }
            if ("item".equals(resource.getFamily())) {
                ItemStack template = resource.resolveItemStackTemplate();
                return Math.min(stored, template == null ? 0 : template.func_77976_d());
            }
            return Math.min(stored, TileEntityCloudworksTeamRecovery.slotCapOf(resource));
        }
    }

    /**
     * Builds one page from a snapshot of the buffer's keys, reading each entry's amount from the
     * buffer as it goes.
     */
    public static State page(TileEntityCloudworksTeamRecovery tile, int window, int requestedOffset) {
        List<QIOResourceEntry> entries = new ArrayList<>();
        List<QIOResourceDescriptor> order = new ArrayList<>(tile.recoveryBuffer().snapshot().keySet());
        int total = order.size();
        // An empty buffer gives offset 0 and a negative offset becomes 0. An offset at or past the
        // end snaps to the start of the last page; e.g. total 300 and offset 400 give (299 / 128)
        // * 128 = 256, so entries 256 to 299.
        int offset = total == 0 ? 0 : requestedOffset >= total ? ((total - 1) / PAGE_SIZE) * PAGE_SIZE : Math.max(0, requestedOffset);
        for (int i = offset; i < total && entries.size() < PAGE_SIZE; i++) {
            QIOResourceDescriptor resource = order.get(i);
            entries.add(QIOResourceEntry.of(descriptorId(resource), resource, QIOAmount.of(tile.recoveryBuffer().amount(resource))));
        }
        // The tile's recoveryVersion travels with the page and reaches applyRecoveryState on the
        // client.
        return new State(window, entries, offset, total, tile.recoveryVersion());
    }

    /**
     * A name-based UUID over the UTF-8 text of the descriptor's write() output, so equal
     * serialized descriptors get the same id on server and client without the id being sent.
     */
    private static UUID descriptorId(QIOResourceDescriptor resource) {
        return UUID.nameUUIDFromBytes(resource.write().toString().getBytes(StandardCharsets.UTF_8));
    }

    public static final class State implements IMessage {

        private int window;
        /**
         * A non-null default, so an instance that was never filled still serializes as an empty
         * page.
         */
        private List<QIOResourceEntry> entries = new ArrayList<>();
        private int offset;
        private int total;
        private int version;
        /**
         * Only fromBytes sets this; StateHandler applies a State only when it is true.
         */
        private boolean valid;

        public State() {}

        public State(int window, List<QIOResourceEntry> entries, int offset, int total, int version) {
            this.window = window;
            // Copied so the message keeps the page exactly as it was built.
            this.entries = new ArrayList<>(entries);
            this.offset = offset;
            this.total = total;
            this.version = version;
        }

        public boolean valid() {
            return valid;
        }

        public int offset() {
            return offset;
        }

        public List<QIOResourceEntry> entries() {
            // A read-only view; the list itself stays owned by the message.
            return Collections.unmodifiableList(entries);
        }

        @Override
        public void toBytes(ByteBuf buf) {
            PacketBuffer data = new PacketBuffer(buf);
            data.writeInt(window);
            data.writeInt(offset);
            data.writeInt(total);
            data.writeInt(version);
            // Each entry goes out as its descriptor followed by a long amount. The UUID is not
            // sent; fromBytes rebuilds it with descriptorId.
            data.func_150787_b(entries.size());
            for (QIOResourceEntry entry : entries) {
                CloudworksLineDraftCodec.resource(data, entry.getDescriptor());
                data.writeLong(entry.getAmount());
            }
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
                version = data.readInt();
                // The entry count is read through CloudworksLineDraftCodec.count with PAGE_SIZE as
                // its bound.
                int count = CloudworksLineDraftCodec.count(data, PAGE_SIZE);
                entries = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    QIOResourceDescriptor resource = CloudworksLineDraftCodec.resource(data);
                    long amount = data.readLong();
                    // A negative amount returns early, so valid stays false.
                    if (amount < 0) {
                        return;
                    }
                    entries.add(QIOResourceEntry.of(descriptorId(resource), resource, QIOAmount.of(amount)));
                }
                // Offset must lie within total, and the entries must fit the remaining total -
                // offset; e.g. offset 256 with total 300 allows at most 44. Any unread byte also
                // fails.
                valid = window >= 0 && offset >= 0 && total >= 0 && offset <= total && entries.size() <= total - offset && !data.isReadable();
            } catch (RuntimeException ignored) {
                valid = false;
            }
        }
    }

    public static final class StateHandler implements IMessageHandler<State, IMessage> {

        @Override
        public IMessage onMessage(State message, MessageContext context) {
            // Invalid decodes are dropped here.
            if (message.valid) {
                apply(message);
            }
            return null;
        }

        @SideOnly(Side.CLIENT)
        private static void apply(State message) {
            // The update runs in a lambda passed to func_152344_a, and the player may be null by
            // then.
            Minecraft.func_71410_x().func_152344_a(() -> {
                EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
                if (player == null) {
                    return;
                }
                Container container = player.field_71070_bA;
                // Applies only while the client's open container still has the window id the
                // server used; a stale page is ignored.
                if (!(container instanceof MekanismTileContainer) || ((MekanismTileContainer<?>) container).field_75152_c != message.window) {
                    return;
                }
                TileEntityContainerBlock tile = ((MekanismTileContainer<?>) container).getTileEntity();
                if (tile instanceof TileEntityCloudworksTeamRecovery) {
                    ((TileEntityCloudworksTeamRecovery) tile).applyRecoveryState(message.entries, message.offset, message.total, message.version);
                }
            });
        }
    }
}
