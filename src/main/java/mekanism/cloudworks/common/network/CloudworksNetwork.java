/*
 * Sets up the Cloudworks network channel and defines two of its messages: Notice, a
 * server-to-client alert that the client shows as a toast, and Action, a client request against an
 * open Cloudworks container. init binds these and the other packet classes to fixed ids. On the
 * client, toBytes encodes an Action. On the server, fromBytes decodes it with a size and range
 * check, and the handler verifies the open container in a scheduled task. The handler enforces the
 * upload switch, then routes the operation to team actions, to a queued structural command or to a
 * synchronous switch, and each of these paths reports back through container.sendData with a
 * status key.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import mekanism.cloudworks.api.transfer.CloudworksUploadResult;
import mekanism.cloudworks.api.transfer.ICloudworksUploadSource;
import mekanism.cloudworks.client.toast.CloudworksNoticeToast;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksFlowGate;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.service.CloudworksEditorActions;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksPlayerInventorySource;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.service.CloudworksStructuralCommand;
import mekanism.cloudworks.common.team.CloudworksTeamActions;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.util.CloudworksMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Cloudworks channel registration, the client-to-server terminal actions and the server-to-client notices.
 */
public final class CloudworksNetwork {

    /**
     * The mod's only network channel.
     */
    public static final SimpleNetworkWrapper CHANNEL = NetworkRegistry.INSTANCE.newSimpleChannel("CLOUDWORKS");

    /**
     * Set only at the end of init, inside the synchronized method, so a second call returns before
     * any message is registered twice.
     */
    private static boolean initialized;

    private CloudworksNetwork() {
    }

    /**
     * Binds every message to the channel with its explicit id and the side that may receive it. Guarded, so calling
     * it again is harmless.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The numeric ids are the wire discriminators, so client and server must pair each class
        // with the same id. The Side is the side that receives and handles the message: Action and
        // the request packets run on the server, the state, result and notice packets on the
        // client.
        CHANNEL.registerMessage(Action.Handler.class, Action.class, 0, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudworksData.class, PacketCloudworksData.Message.class, 1, Side.CLIENT);
        CHANNEL.registerMessage(Notice.Handler.class, Notice.class, 2, Side.CLIENT);
        CHANNEL.registerMessage(PacketCloudworksLineEdit.class, PacketCloudworksLineEdit.Message.class, 3, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudworksLineEditResult.class, PacketCloudworksLineEditResult.Message.class, 4, Side.CLIENT);
        CHANNEL.registerMessage(PacketCloudworksPortQIO.Handler.class, PacketCloudworksPortQIO.Request.class, 5, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudworksPortQIO.StateHandler.class, PacketCloudworksPortQIO.State.class, 6, Side.CLIENT);
        CHANNEL.registerMessage(PacketCloudworksBlueprint.Handler.class, PacketCloudworksBlueprint.Request.class, 7, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudworksBlueprint.ResponseHandler.class, PacketCloudworksBlueprint.Response.class, 8, Side.CLIENT);
        CHANNEL.registerMessage(PacketCloudworksTeamRecovery.Handler.class, PacketCloudworksTeamRecovery.Request.class, 9, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudworksTeamRecovery.StateHandler.class, PacketCloudworksTeamRecovery.State.class, 10, Side.CLIENT);
        CHANNEL.registerMessage(PacketCloudTeamJoin.Handler.class, PacketCloudTeamJoin.Request.class, 11, Side.SERVER);
        CHANNEL.registerMessage(PacketCloudTeamJoin.StateHandler.class, PacketCloudTeamJoin.State.class, 12, Side.CLIENT);
        // Set only after every registration above has returned, so if one throws, the flag stays
        // false.
        initialized = true;
    }

    /**
     * Sends a simple alert to one player.
     * @param player recipient.
     * @param kind {@link Notice#RECYCLE_OVERFLOW} or {@link Notice#TEAM_DISSOLVED}.
     */
    public static void sendNotice(EntityPlayerMP player, int kind) {
        // The Notice has no leader, so toBytes writes only the kind byte and a false flag, and the
        // toast receives empty names.
        CHANNEL.sendTo(new Notice(kind), player);
    }

    /**
     * Sends an alert carrying the related team's leader and names.
     */
    public static void sendNotice(EntityPlayerMP player, int kind, java.util.UUID leader, String leaderName, String teamName) {
        // A null leader keeps the names off the wire too, because toBytes writes them only when a
        // leader is present; null names become empty strings in the constructor.
        CHANNEL.sendTo(new Notice(kind, leader, leaderName, teamName), player);
    }

    /**
     * Reads 16 bytes, most significant half first, the same order writeUuid writes them; both
     * message types use this pair for every UUID.
     */
    private static java.util.UUID readUuid(ByteBuf buf) {
        return new java.util.UUID(buf.readLong(), buf.readLong());
    }

    /**
     * Runs {@code task} on the server main thread when a server is available, otherwise inline.
     */
    public static void hopToMainThread(Runnable task) {
        // Action.Handler uses this to bring a queued structural command's result back to the
        // server thread. Any RuntimeException raised while getting the server or scheduling the
        // task, and a NoClassDefFoundError, make the task run on the calling thread instead.
        try {
            FMLCommonHandler.instance().getMinecraftServerInstance().func_152344_a(task);
        } catch (RuntimeException | NoClassDefFoundError noServer) {
            // No server to schedule on: run inline.
            task.run();
        }
    }

    /**
     * A null id throws here, so callers write a presence flag first wherever the UUID may be
     * absent.
     */
    private static void writeUuid(ByteBuf buf, java.util.UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    /**
     * Action sends each constant's ordinal as one unsigned byte and decodes it by indexing
     * values(), so client and server must share the same constant order, and at most 256 constants
     * can be encoded.
     */
    public enum Operation {
        /**
         * Handled synchronously: stores the request's offset in the container, skips the revision
         * check and yields an empty status instead of the saved key.
         */
        REFRESH,
        CREATE,
        START,
        STOP,
        RENAME,
        DELETE,
        /**
         * Needs a line and a non-empty held stack, and counts as an upload, so the server refuses
         * it while terminal item uploads are disabled.
         */
        ADD_NODE,
        REMOVE_NODE,
        LINK,
        UNLINK,
        VIEW_LINE,
        MOVE_NODE,
        TOGGLE_NODE,
        RESOURCE_CHOICES,
        UPDATE_LINK,
        UPLOAD_ENERGY,
        INSTALL_UPGRADE,
        REMOVE_SPEED,
        REMOVE_ENERGY,
        ADD_INVENTORY,
        RETURN_CACHE,
        MERGE_MACHINE,
        FILTER_LINK_CHOICE,
        FILTER_LINK_HELD,
        FILTER_LINK_CLEAR,
        CLEAR_NODE_CACHE,
        /**
         * Selects the terminal's cache view; the name is {@code "-1"}, empty, {@code "types"} or a number.
         */
        CACHE_VIEW,
        /**
         * Switches the terminal's warehouse view; the name is {@code "1"} for on, anything else turns it off.
         */
        WAREHOUSES_VIEW,
        /**
         * Switches the terminal's catalogue view; the name is {@code "1"} for on, anything else turns it off.
         */
        CATALOG_VIEW,
        /**
         * Switches the terminal's recycle bin view; the name is {@code "1"} for on, anything else turns it off.
         */
        RECYCLE_VIEW,
        /**
         * Sets the recycle bin's route and then routes the bin. The name {@code "transfer"} selects the transfer
         * route, anything else the other one.
         */
        RECYCLE_ROUTE,
        /**
         * Empties the recycle bin.
         */
        RECYCLE_CLEAR,
        /**
         * Sets the cloud's energy-flow gates, parsed from the name in the {@link CloudworksFlowGate.Scope#CLOUD}
         * scope; the line gates are untouched.
         */
        ENERGY_FLOW,
        /**
         * Confirms an energy upload.
         */
        ENERGY_UPLOAD_CONFIRM,
        /**
         * Uploads machines through the open container.
         */
        MACHINE_UPLOAD,
        /**
         * Downloads machines. The name is three comma-separated fields: two numbers and a {@code "1"}/other flag.
         */
        MACHINE_DOWNLOAD,
        /**
         * Confirms an upgrade upload.
         */
        UPGRADE_UPLOAD_CONFIRM,
        /**
         * Downloads an upgrade. The name is the upgrade then a {@code "1"}/other flag, separated by a comma.
         */
        UPGRADE_DOWNLOAD,
        /**
         * The LINE_ operations have no case in the handler's switch; unless the structural or team
         * checks claim them, they reach CloudworksEditorActions.apply and are subject to the
         * revision check.
         */
        LINE_FLOW,
        LINE_OFFLINE,
        LINE_BUFFER_CAPACITY,

        /**
         * CloudworksTeamActions.isTeamAction decides which operations go to the team handler;
         * their position in this enum does not.
         */
        TEAM_ACCESS,
        TEAM_CREATE,
        TEAM_JOIN,
        TEAM_REMOVE,
        TEAM_LEAVE,
        TEAM_RENAME,
        TEAM_OWNER,
        TEAM_DISSOLVE,
        TEAM_REQUEST_JOIN,
        TEAM_APPROVE_JOIN,
        TEAM_DENY_JOIN,
        TEAM_SET_MODE,
        TEAM_SET_COLOR,
        TEAM_IMPORT,
    }

    /**
     * One-shot alert: a kind and optionally a team leader with leader and team names. The {@link Handler} shows a
     * toast on the client.
     */
    public static final class Notice implements IMessage {
        /** The recycle bin overflowed. */
        public static final int RECYCLE_OVERFLOW = 0;
        /** A team was dissolved. */
        public static final int TEAM_DISSOLVED = 1;

        /**
         * Written as one byte and read back signed, so only values from -128 to 127 arrive
         * unchanged; the two defined kinds are 0 and 1.
         */
        private int kind;
        /**
         * Null means the notice carries no team details, and it also decides whether the two names
         * are sent.
         */
        private java.util.UUID leader;
        private String leaderName = "";
        private String teamName = "";

        /**
         * The channel creates the receiving instance through this constructor, and fromBytes then
         * fills it.
         */
        public Notice() {
        }

        public Notice(int kind) {
            this.kind = kind;
        }

        public Notice(int kind, java.util.UUID leader, String leaderName, String teamName) {
            this.kind = kind;
            this.leader = leader;
            this.leaderName = leaderName == null ? "" : leaderName;
            this.teamName = teamName == null ? "" : teamName;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            this.kind = buf.readByte();
            // Without the flag, reading stops here and the names keep their empty defaults.
            if (buf.readBoolean()) {
                this.leader = CloudworksNetwork.readUuid(buf);
                PacketBuffer data = new PacketBuffer(buf);
                // Leader name first, then team name: the order toBytes writes them.
                this.leaderName = data.func_150789_c(64);
                this.teamName = data.func_150789_c(64);
            }
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeByte(this.kind);
            // The flag goes before the optional part so fromBytes knows whether a UUID and two
            // names follow.
            buf.writeBoolean(this.leader != null);
            if (this.leader != null) {
                CloudworksNetwork.writeUuid(buf, this.leader);
                PacketBuffer data = new PacketBuffer(buf);
                data.func_180714_a(this.leaderName);
                data.func_180714_a(this.teamName);
            }
        }

        public static final class Handler implements IMessageHandler<Notice, IMessage> {
            @Override
            public IMessage onMessage(Notice message, MessageContext ctx) {
                // No reply message is sent back.
                showToast(message.kind, message.leader, message.leaderName, message.teamName);
                return null;
            }

            // Client-only, since it references CloudworksNoticeToast.
            @SideOnly(Side.CLIENT)
            private static void showToast(int kind, java.util.UUID leader, String leaderName, String teamName) {
                // The handler runs off the client thread, so the toast is scheduled on it.
                Minecraft.func_71410_x().func_152344_a(() -> Minecraft.func_71410_x().func_193033_an()
                      .func_192988_a(new CloudworksNoticeToast(kind, leader, leaderName, teamName)));
            }
        }
    }

    /**
     * One client action against an open container, with a bounded packet size and name length. The {@link Handler}
     * checks it against the player's currently open container before touching any data.
     */
    public static final class Action implements IMessage {
        /**
         * The server compares window, session and sequence through container.accepts before doing
         * any work; revision feeds the stale check, and only REFRESH reads offset.
         */
        private int window;
        private int offset;
        private java.util.UUID session;
        private java.util.UUID line;
        private java.util.UUID node;
        private long sequence;
        private long revision;
        private Operation operation;
        private String name = "";
        /**
         * True for Actions built in code; on receipt it is true only once fromBytes has read every
         * field in range with no bytes left over.
         */
        private boolean valid;

        public Action() {
        }

        public Action(ContainerCloudworks container, Operation operation, java.util.UUID line, String name) {
            this(container, operation, line, null, name);
        }

        public Action(ContainerCloudworks container, Operation operation, java.util.UUID line, java.util.UUID node, String name) {
            // Copies the container's window id, session, next sequence, revision and offset, so
            // the server can match the request to the same open container.
            this(container.field_75152_c, container.session(), container.nextSequence(), container.revision(), operation, line, node, name, container.offset());
        }

        public Action(int window, java.util.UUID session, long sequence, long revision, Operation operation, java.util.UUID line, String name, int offset) {
            this(window, session, sequence, revision, operation, line, null, name, offset);
        }

        /**
         * Checks nothing and marks the record valid; the ranges fromBytes enforces are not applied
         * to records built here.
         */
        public Action(int window, java.util.UUID session, long sequence, long revision, Operation operation, java.util.UUID line, java.util.UUID node, String name, int offset) {
            this.window = window;
            this.session = session;
            this.sequence = sequence;
            this.revision = revision;
            this.operation = operation;
            this.line = line;
            this.node = node;
            this.name = name;
            this.offset = offset;
            this.valid = true;
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            // Cleared first, so any early return or exception leaves the record rejected.
            valid = false;
            try {
                // Packets over 4096 readable bytes are dropped before any field is read.
                if (buf.readableBytes() > 4_096) {
                    return;
                }
                PacketBuffer data = new PacketBuffer(buf);
                window = data.readInt();
                session = CloudworksNetwork.readUuid(data);
                sequence = data.readLong();
                revision = data.readLong();
                int code = data.readUnsignedByte();
                // The byte is unsigned, so codes range from 0 to 255; any code at or past the
                // number of constants is refused instead of indexing past values().
                if (code >= Operation.values().length) {
                    return;
                }
                operation = Operation.values()[code];
                line = data.readBoolean() ? CloudworksNetwork.readUuid(data) : null;
                node = data.readBoolean() ? CloudworksNetwork.readUuid(data) : null;
                name = data.func_150789_c(512);
                offset = data.readInt();
                // All five conditions must hold. For example, a packet with sequence 0, a negative
                // offset or one trailing byte is refused even though every field parsed.
                valid = !data.isReadable() && window >= 0 && sequence > 0 && revision >= 0 && offset >= 0;
            } catch (RuntimeException malformed) {
                // A truncated buffer throws during a read and lands here, leaving the record
                // invalid.
                valid = false;
            }
        }

        @Override
        public void toBytes(ByteBuf buf) {
            // Fields are written in exactly the order fromBytes reads them: window, session,
            // sequence, revision, operation byte, flagged line, flagged node, name, offset.
            // Changing the order on one side alone breaks decoding.
            PacketBuffer data = new PacketBuffer(buf);
            data.writeInt(window);
            CloudworksNetwork.writeUuid(data, session);
            data.writeLong(sequence);
            data.writeLong(revision);
            data.writeByte(operation.ordinal());
            data.writeBoolean(line != null);
            if (line != null) {
                CloudworksNetwork.writeUuid(data, line);
            }
            data.writeBoolean(node != null);
            if (node != null) {
                CloudworksNetwork.writeUuid(data, node);
            }
            data.func_180714_a(name);
            data.writeInt(offset);
        }

        /**
         * @return {@code false} when the packet was malformed (the {@link Handler} refuses it).
         */
        public boolean valid() {
            return valid;
        }

        /**
         * @return which action this record carries.
         */
        public Operation operation() {
            return operation;
        }

        public static final class Handler implements IMessageHandler<Action, IMessage> {
            @Override
            public IMessage onMessage(Action message, MessageContext context) {
                // A malformed packet gets no reply and no status.
                if (!message.valid) {
                    return null;
                }
                EntityPlayerMP player = context.getServerHandler().field_147369_b;
                // The rest runs inside the scheduled task, so the container checks below see the
                // state when the task runs, not when the packet arrived.
                player.func_71121_q().func_152344_a(() -> {
                    Container openContainer = player.field_71070_bA;
                    if (!(openContainer instanceof ContainerCloudworks)) {
                        return;
                    }
                    ContainerCloudworks container = (ContainerCloudworks) openContainer;
                    // The request is dropped silently when the container has been closed or
                    // replaced, or when its window, session or sequence do not match.
                    if (!container.accepts(player, message.window, message.session, message.sequence)) {
                        return;
                    }
                    CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
                    // The cloud being edited belongs to the container's owner, which can differ
                    // from the sender on a team terminal; actor keeps the sender for the later
                    // access check.
                    java.util.UUID cloudOwner = container.ownerId();
                    java.util.UUID actor = player.func_110124_au();
                    // Server-side enforcement of the "terminal item uploads" switch: deny uploads even from a
                    // modified client.
                    if (!CloudworksConfig.settings().terminalItemUploadsEnabled
                          && (message.operation == Operation.ADD_NODE || message.operation == Operation.ADD_INVENTORY
                                || message.operation == Operation.MERGE_MACHINE || message.operation == Operation.MACHINE_UPLOAD
                                || message.operation == Operation.ENERGY_UPLOAD_CONFIRM || message.operation == Operation.UPGRADE_UPLOAD_CONFIRM
                                || message.operation == Operation.UPLOAD_ENERGY)) {
                        // Seven operations count as uploads here. This check runs before team
                        // routing and before the structural queue, so neither of those paths skips
                        // it.
                        container.sendData("cloudworks.error.terminal_uploads_disabled");
                        return;
                    }
                    // Team commands are handled by CloudworksTeamActions without the revision check below.
                    if (CloudworksTeamActions.isTeamAction(message.operation)) {
                        CloudworksTeamActions.handle(player, container, message.operation, message.line, message.name);
                        return;
                    }
                    // Asynchronous operations are captured here, along with the held stack, and
                    // handed to CloudworksServerTickService for this cloud owner; their status
                    // comes back through hopToMainThread.
                    if (CloudworksStructuralCommand.asynchronous(message.operation)) {
                        CloudworksStructuralCommand command;
                        try {
                            // The revision goes into the command instead of being checked here.
                            // The resource-choice callback parses the name as an int, so a
                            // non-numeric name makes it throw. Capture failures and a null command
                            // both answer with the editor error.
                            command = CloudworksStructuralCommand.capture(cloudOwner, message.operation, message.line, message.node, message.name,
                                  message.revision, (lineId, nodeId) -> container.resourceChoice(lineId, nodeId, Integer.parseInt(message.name)),
                                  player.func_184614_ca());
                        } catch (RuntimeException malformed) {
                            container.sendData("cloudworks.error.editor");
                            return;
                        }
                        if (command == null) {
                            container.sendData("cloudworks.error.editor");
                            return;
                        }
                        // False means the tick service did not take the command, and the client
                        // sees the busy error.
                        boolean queued = CloudworksServerTickService.INSTANCE.submitStructuralCommand(cloudOwner, () -> {
                            // A team terminal whose sender has lost access to the cloud may no longer edit it.
                            if (container.isTeamTerminal() && !CloudworksTeamContext.canAccess(actor, cloudOwner)) {
                                return;
                            }
                            // When access is lost, the task returns before this line, so the
                            // client gets no status for that command.
                            String editStatus = command.apply(CloudworksPlayerDataManager.INSTANCE);
                            CloudworksNetwork.hopToMainThread(() -> {
                                // The player may have closed or switched containers while the
                                // command waited; in that case the status is discarded.
                                if (player.field_71070_bA != container || !container.func_75145_c(player)) {
                                    return;
                                }
                                // Only a saved edit changes the selection: a deleted line clears
                                // it, a newly created line becomes selected, and any other edit
                                // keeps the current one.
                                if ("cloudworks.editor.saved".equals(editStatus)) {
                                    if (message.operation == Operation.DELETE) {
                                        container.selectGraph(null);
                                    } else if (command.createdLine() != null) {
                                        container.selectGraph(command.createdLine());
                                    }
                                }
                                player.field_71069_bz.func_75142_b();
                                container.sendData(editStatus);
                            });
                        });
                        if (!queued) {
                            container.sendData("cloudworks.error.busy");
                        }
                        return;
                    }
                    String status;
                    try {
                        // Operations outside this list are rejected when the client's revision is stale.
                        if (message.operation != Operation.REFRESH && message.operation != Operation.VIEW_LINE
                              && message.operation != Operation.RESOURCE_CHOICES && message.operation != Operation.CACHE_VIEW
                              && message.operation != Operation.WAREHOUSES_VIEW && message.operation != Operation.CATALOG_VIEW
                              && message.operation != Operation.RECYCLE_VIEW && message.operation != Operation.MACHINE_UPLOAD
                              && message.operation != Operation.MACHINE_DOWNLOAD && message.operation != Operation.START
                              && message.operation != Operation.STOP && message.operation != Operation.INSTALL_UPGRADE
                              && message.operation != Operation.REMOVE_SPEED && message.operation != Operation.REMOVE_ENERGY
                              && message.operation != Operation.UPGRADE_UPLOAD_CONFIRM && message.operation != Operation.UPGRADE_DOWNLOAD
                              && manager.commandRevision(cloudOwner) != message.revision) {
                            // Example: the stored revision is 5 and a request carries 4.
                            // RECYCLE_CLEAR arriving here answers stale without running, while
                            // START still runs.
                            status = "cloudworks.error.stale";
                        } else {
                        // Cases that never set applied leave it true, so they report the saved key
                        // unless they throw.
                        boolean applied = true;
                        switch (message.operation) {
                            case REFRESH -> container.setOffset(message.offset);
                            case ADD_NODE -> {
                                // Without a line, or with an empty hand, nothing is uploaded and
                                // the result is not found.
                                if (message.line != null && !player.func_184614_ca().func_190926_b()) {
                                    ItemStack held = player.func_184614_ca();
                                    // The source works on the player's main inventory list for the
                                    // sender and the cloud owner; the callback given to it touches
                                    // only the player's inventory and open container.
                                    ICloudworksUploadSource source = new CloudworksPlayerInventorySource(player.field_71071_by.field_70462_a, player.func_110124_au(), cloudOwner, () -> {
                                        player.field_71071_by.func_70296_d();
                                        player.field_71069_bz.func_75142_b();
                                    });
                                    // The whole held stack count is offered; the upload result's
                                    // success becomes applied.
                                    CloudworksUploadResult uploaded = manager.uploadMachines(source, message.line, held, held.func_190916_E(), 0, 0);
                                    applied = uploaded.success();
                                } else {
                                    applied = false;
                                }
                            }
                            // "-1" selects -2; an empty name or "types" selects -1; otherwise the name is parsed as a number.
                            case CACHE_VIEW -> container.selectCacheView("-1".equals(message.name) ? -2 : message.name.isEmpty() || "types".equals(message.name) ? -1 : Integer.parseInt(message.name));
                            case MACHINE_UPLOAD -> container.uploadMachines();
                            case MACHINE_DOWNLOAD -> {
                                // The -1 limit keeps trailing empty fields. "3,10,1" becomes 3, 10
                                // and true; "3,10," gives a false flag; "3,10" throws
                                // ArrayIndexOutOfBoundsException, which the catch below turns into
                                // an error status.
                                String[] parts = message.name.split(",", -1);
                                container.downloadMachines(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), "1".equals(parts[2]));
                            }
                            case UPGRADE_DOWNLOAD -> {
                                // Same format with two fields: "x,1" passes x with the flag on,
                                // and a name without a comma fails on parts[1] and is reported as
                                // an error.
                                String[] parts = message.name.split(",", -1);
                                container.downloadUpgrade(parts[0], "1".equals(parts[1]));
                            }
                            case WAREHOUSES_VIEW -> container.setWarehousesView("1".equals(message.name));
                            case CATALOG_VIEW -> container.setCatalogView("1".equals(message.name));
                            case RECYCLE_VIEW -> container.setRecycleView("1".equals(message.name));
                            case RECYCLE_ROUTE -> {
                                boolean toTransfer = "transfer".equals(message.name);
                                manager.setRecycleRoute(cloudOwner, toTransfer);
                                manager.routeRecycleBin(cloudOwner);
                            }
                            case RECYCLE_CLEAR -> manager.clearRecycleBin(cloudOwner);
                            case ENERGY_FLOW -> {
                                // Read before the update so that its current values fill both line
                                // gates and any cloud gate the name leaves out.
                                CloudworksData cloud = manager.getOrCreate(cloudOwner);
                                java.util.Map<CloudworksFlowGate, Boolean> edits = CloudworksFlowGate.parseWire(CloudworksFlowGate.Scope.CLOUD, message.name);
                                // Gates missing from the parsed name keep their current value.
                                manager.setEnergyFlows(cloudOwner,
                                      edits.getOrDefault(CloudworksFlowGate.RECEIVING_TO_CLOUD, cloud.energyFlowReceivingToCloud()),
                                      cloud.energyFlowReceivingToLines(),
                                      edits.getOrDefault(CloudworksFlowGate.CLOUD_TO_SENDING, cloud.energyFlowCloudToSending()),
                                      cloud.energyFlowLinesToSending());
                            }
                            case ENERGY_UPLOAD_CONFIRM -> container.uploadEnergy();
                            case UPGRADE_UPLOAD_CONFIRM -> container.uploadUpgrade();
                        // Any operation not named above goes to CloudworksEditorActions.apply; its
                        // false result becomes the not-found status.
                        default -> applied = CloudworksEditorActions.apply(container, player, message.operation, message.line, message.node, message.name);
                        }
                        // Example: a failed ADD_NODE gives cloudworks.error.not_found, a REFRESH
                        // gives an empty status, and a successful RECYCLE_CLEAR gives
                        // cloudworks.editor.saved.
                        status = !applied ? "cloudworks.error.not_found" : message.operation == Operation.REFRESH ? "" : "cloudworks.editor.saved";
                        }
                    } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException error) {
                        // Only these three exception families become a status key; bad numbers and
                        // missing comma fields in the name reach here through
                        // NumberFormatException and ArrayIndexOutOfBoundsException.
                        status = CloudworksMessages.errorKey(error);
                    }
                    // Every path that reaches this point, stale and failed ones included, ends
                    // with the container data resent along with the status.
                    player.field_71069_bz.func_75142_b();
                    container.sendData(status);
                });
                // The handler answers through container.sendData; onMessage itself returns no
                // reply message on any path.
                return null;
            }
        }
    }

}
