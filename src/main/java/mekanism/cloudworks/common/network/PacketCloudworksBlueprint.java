/*
 * Runs Blueprint Cloud operations for a ContainerCloudworks screen. A client Request carries
 * window, session, sequence, edit token, an operation code, optional line and entry ids, a share
 * code, a serialized blueprint, coordinates and a selection of ids. The server Handler passes each
 * accepted request to the container's handleBlueprint. A Response wraps a Result that
 * ResponseHandler hands to acceptBlueprint once window and session match the client's open
 * container. Both directions refuse packets over 2 MiB when writing and reading, and decoders set
 * valid false on any malformed input.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprintLibrary;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.Mekanism;
import mekanism.common.PacketHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Blueprint Cloud operations and their responses. */
public final class PacketCloudworksBlueprint {

    /**
     * Operation codes travel as one unsigned byte, and Request accepts only 0..10.
     */
    public static final int EXPORT = 0, LIST = 1, READ = 2, PARSE = 3, PLACE = 4, REQUIREMENTS = 5, FILL = 6,
            CANCEL = 7, DELETE = 8, COPY = 9, PRECHECK = 10;

    /**
     * One library entry row in a result. The client receives canDelete with each entry.
     */
    public static final class Metadata {
        public final UUID id, exporter;
        public final String name, exporterName;
        public final long time;
        public final boolean canDelete;

        public Metadata(UUID id, UUID exporter, String name, String exporterName, long time, boolean canDelete) {
            this.id = id;
            this.exporter = exporter;
            this.name = name;
            this.exporterName = exporterName;
            this.time = time;
            this.canDelete = canDelete;
        }
    }

    /**
     * Shared output for every operation. Fields an operation leaves untouched encode as an empty
     * string, an empty byte array, an absent draft or a zero count.
     */
    public static final class Result {
        public int operation;
        public String error = "", code = "";
        public CloudworksBlueprint blueprint;
        public CloudworksLineDraft draft;
        public final List<Metadata> entries = new ArrayList<>();
        public final List<CloudworksPlayerDataManager.BlueprintRequirement> requirements = new ArrayList<>();
        public boolean filled;
        /**
         * Paging fields. The client rejects a response unless pageOffset is at least 0 and
         * nextOffset is at least pageOffset.
         */
        public int pageOffset, nextOffset;
        public boolean hasMore;
    }

    public static final class Request implements IMessage {
        public int window, operation, x, y;
        public UUID session, line, token, entry;
        public long sequence;
        public String code = "";
        public byte[] payload = new byte[0];
        /**
         * Keeps insertion order and holds each id once. Decoding rejects a repeated id outright
         * instead of merging it.
         */
        public final Set<UUID> selection = new LinkedHashSet<>();
        private boolean valid;

        public Request() {}

        /**
         * Window, session, sequence and edit token all come from the container, with the sequence
         * taken from nextSequence(). Payload is empty when there is no blueprint.
         */
        public Request(ContainerCloudworks container, int operation, UUID line, UUID entry, String code, CloudworksBlueprint blueprint, int x, int y, Set<UUID> selection) {
            this.window = container.field_75152_c;
            this.session = container.session();
            this.sequence = container.nextSequence();
            this.token = container.editToken;
            this.operation = operation;
            this.line = line;
            this.entry = entry;
            this.code = code;
            this.x = x;
            this.y = y;
            this.payload = blueprint == null ? new byte[0] : blueprint.bytes();
            if (selection != null) {
                this.selection.addAll(selection);
            }
        }

        @Override
        public void toBytes(ByteBuf out) {
            PacketBuffer b = new PacketBuffer(out);
            b.writeInt(window);
            CloudworksGuiCodec.uuid(b, session);
            b.writeLong(sequence);
            b.writeByte(operation);
            optional(b, line);
            optional(b, token);
            optional(b, entry);
            // The 36-character cap matches the reader's limit, so an over-long code fails on send.
            if (code.length() > 36) {
                throw CloudworksBlueprint.invalid();
            }
            b.func_180714_a(code);
            b.func_179250_a(payload);
            b.writeInt(x);
            b.writeInt(y);
            b.func_150787_b(selection.size());
            selection.forEach(id -> CloudworksGuiCodec.uuid(b, id));
            // The size check runs after everything is written, so an oversized payload or
            // selection throws on send instead of being refused by the receiver.
            if (b.writerIndex() > 2 * 1024 * 1024) {
                throw CloudworksBlueprint.invalid();
            }
        }

        @Override
        public void fromBytes(ByteBuf in) {
            try {
                // Refuses oversized packets before reading anything; valid stays at its default of
                // false.
                if (in.readableBytes() > 2 * 1024 * 1024) {
                    return; // over budget pre-copy
                }
                PacketBuffer b = new PacketBuffer(in);
                window = b.readInt();
                session = CloudworksGuiCodec.uuid(b);
                sequence = b.readLong();
                operation = b.readUnsignedByte();
                line = optional(b);
                token = optional(b);
                entry = optional(b);
                code = b.func_150789_c(36);
                // The payload cap leaves 1024 bytes of the 2 MiB budget for the other fields.
                payload = b.func_189425_b(2 * 1024 * 1024 - 1024);
                x = b.readInt();
                y = b.readInt();
                // The selection count is bounded by the remaining bytes divided by 16; for
                // example, 48 remaining bytes allow at most 3 ids.
                for (int n = CloudworksLineDraftCodec.count(b, b.readableBytes() / 16); n > 0; n--) {
                    // A duplicate id throws, which marks the request invalid.
                    if (!selection.add(CloudworksGuiCodec.uuid(b))) {
                        throw CloudworksBlueprint.invalid();
                    }
                }
                // Valid only when the whole packet was consumed, the operation is 0..10 and the
                // sequence is positive.
                valid = !b.isReadable() && operation >= EXPORT && operation <= PRECHECK && sequence > 0;
            } catch (RuntimeException ignored) {
                valid = false;
            }
        }
    }

    public static final class Handler implements IMessageHandler<Request, IMessage> {
        @Override
        public IMessage onMessage(Request request, MessageContext ctx) {
            // Malformed requests are dropped before any world access.
            if (!request.valid) {
                return null;
            }
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The container lookup and acceptance check run in a task handed to the player's
            // server world. Requests for a closed screen or a stale window, session or sequence
            // are ignored. Only handleBlueprint reacts to an accepted request.
            player.func_71121_q().func_152344_a(() -> {
                Container open = player.field_71070_bA;
                if (open instanceof ContainerCloudworks) {
                    ContainerCloudworks container = (ContainerCloudworks) open;
                    if (container.accepts(player, request.window, request.session, request.sequence)) {
                        container.handleBlueprint(request);
                    }
                }
            });
            return null;
        }
    }

    public static final class Response implements IMessage {
        private int window;
        private UUID session;
        private long sequence;
        public Result result;
        private boolean valid;

        public Response() {}

        /**
         * Echoes the container's current window and session along with the request's sequence, so
         * the client can match the reply.
         */
        public Response(ContainerCloudworks container, long sequence, Result result) {
            this.window = container.field_75152_c;
            this.session = container.session();
            this.sequence = sequence;
            this.result = result;
        }

        @Override
        public void toBytes(ByteBuf out) {
            PacketBuffer b = new PacketBuffer(out);
            b.writeInt(window);
            CloudworksGuiCodec.uuid(b, session);
            b.writeLong(sequence);
            b.writeByte(result.operation);
            b.func_180714_a(result.error);
            // Uses the same 36-character code cap as Request.
            if (result.code.length() > 36) {
                throw CloudworksBlueprint.invalid();
            }
            b.func_180714_a(result.code);
            // An empty array means no blueprint, and the reader parses only non-empty bytes.
            b.func_179250_a(result.blueprint == null ? new byte[0] : result.blueprint.bytes());
            b.writeBoolean(result.draft != null);
            if (result.draft != null) {
                CloudworksLineDraftCodec.write(b, result.draft);
            }
            b.writeBoolean(result.filled);
            // Entry names or exporter names over 64 characters make the client reject the
            // response, as do more than 128 entries.
            b.func_150787_b(result.entries.size());
            for (Metadata e : result.entries) {
                CloudworksGuiCodec.uuid(b, e.id);
                CloudworksGuiCodec.uuid(b, e.exporter);
                b.func_180714_a(e.name);
                b.func_180714_a(e.exporterName);
                b.writeLong(e.time);
                b.writeBoolean(e.canDelete);
            }
            // Each requirement must have a non-empty stack, a positive required count and a
            // missing count from 0 to required, or the client rejects the response.
            b.func_150787_b(result.requirements.size());
            for (CloudworksPlayerDataManager.BlueprintRequirement r : result.requirements) {
                CloudworksGuiCodec.writeStack(b, r.stack);
                b.writeLong(r.required);
                b.writeLong(r.missing);
            }
            b.writeInt(result.pageOffset);
            b.writeInt(result.nextOffset);
            b.writeBoolean(result.hasMore);
            // This is the same post-write 2 MiB guard used by Request.
            if (b.writerIndex() > 2 * 1024 * 1024) {
                throw CloudworksBlueprint.invalid();
            }
        }

        @Override
        public void fromBytes(ByteBuf in) {
            try {
                if (in.readableBytes() > 2 * 1024 * 1024) {
                    return; // over budget pre-copy
                }
                PacketBuffer b = new PacketBuffer(in);
                window = b.readInt();
                session = CloudworksGuiCodec.uuid(b);
                sequence = b.readLong();
                result = new Result();
                result.operation = b.readUnsignedByte();
                result.error = b.func_150789_c(256);
                result.code = b.func_150789_c(36);
                // The code is parsed only as a check and the result is discarded. If parsing
                // throws, the response is rejected.
                if (!result.code.isEmpty()) {
                    CloudworksBlueprintLibrary.parseCode(result.code);
                }
                byte[] bytes = b.func_189425_b(2 * 1024 * 1024 - 1024);
                if (bytes.length > 0) {
                    // Blueprint bytes are parsed eagerly, so a malformed blueprint rejects the
                    // whole response.
                    result.blueprint = CloudworksBlueprint.fromBytes(bytes);
                }
                result.draft = b.readBoolean() ? CloudworksLineDraftCodec.read(b) : null;
                result.filled = b.readBoolean();
                // The entry count is bounded by the remaining bytes divided by 42; for example,
                // 420 remaining bytes allow at most 10 entries.
                for (int n = CloudworksLineDraftCodec.count(b, b.readableBytes() / 42); n > 0; n--) {
                    result.entries.add(new Metadata(CloudworksGuiCodec.uuid(b), CloudworksGuiCodec.uuid(b), b.func_150789_c(64), b.func_150789_c(64), b.readLong(), b.readBoolean()));
                }
                for (int n = CloudworksLineDraftCodec.count(b, b.readableBytes() / 16); n > 0; n--) {
                    ItemStack stack = CloudworksGuiCodec.readStack(b);
                    long required = b.readLong(), missing = b.readLong();
                    // Any of these conditions throws, which marks the whole response invalid.
                    if (stack.func_190926_b() || required <= 0 || missing < 0 || missing > required) {
                        throw CloudworksBlueprint.invalid();
                    }
                    result.requirements.add(new CloudworksPlayerDataManager.BlueprintRequirement(stack, required, missing));
                }
                result.pageOffset = b.readInt();
                result.nextOffset = b.readInt();
                result.hasMore = b.readBoolean();
                // Valid only when fully consumed, with sane paging and at most 128 entries.
                valid = !b.isReadable() && result.pageOffset >= 0 && result.nextOffset >= result.pageOffset && result.entries.size() <= 128;
            } catch (RuntimeException malformed) {
                // A rejected response is only logged at debug level, and only when the logger
                // exists.
                if (Mekanism.logger != null) {
                    Mekanism.logger.debug("Rejected malformed Cloudworks blueprint response", malformed);
                }
                valid = false;
            }
        }
    }

    public static final class ResponseHandler implements IMessageHandler<Response, IMessage> {
        @Override
        public IMessage onMessage(Response response, MessageContext context) {
            if (!response.valid) {
                return null;
            }
            EntityPlayer player = PacketHandler.getPlayer(context);
            // Handling continues only for a player whose world is client-side.
            if (player != null && player.field_70170_p.field_72995_K) {
                PacketHandler.handlePacket(() -> {
                    Container open = player.field_71070_bA;
                    if (open instanceof ContainerCloudworks) {
                        ContainerCloudworks container = (ContainerCloudworks) open;
                        // Window and session must match the open container. The sequence is passed
                        // on to acceptBlueprint to judge.
                        if (container.field_75152_c == response.window && response.session.equals(container.session())) {
                            container.acceptBlueprint(response.sequence, response.result);
                        }
                    }
                }, player);
            }
            return null;
        }
    }

    /**
     * Writes a presence flag followed by the id. The reader below mirrors this, returning null
     * when the flag is false.
     */
    private static void optional(PacketBuffer b, UUID id) {
        b.writeBoolean(id != null);
        if (id != null) {
            CloudworksGuiCodec.uuid(b, id);
        }
    }

    private static UUID optional(PacketBuffer b) {
        return b.readBoolean() ? CloudworksGuiCodec.uuid(b) : null;
    }
}
