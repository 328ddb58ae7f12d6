/*
 * Backs the Cloudworks terminal screen on both ends of the connection. It holds the terminal's
 * virtual slots beside the player inventory, sends editor, line-edit and blueprint requests from
 * client to server, and streams view data back in chunked generations. Structural work is queued
 * per cloud owner through CloudworksServerTickService; replies hop back to the main thread and are
 * dropped once this container is closed or no longer open. GUI data and resource queries each keep
 * at most one running FutureTask plus one pending request, advanced by pumpGuiData and
 * pumpResourceQuery on every func_75142_b call. Client requests carry sequences from nextSequence,
 * and accepts rejects any sequence that is not newer than the last one accepted.
 */
package mekanism.cloudworks.common.inventory;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprintLibrary;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.content.CloudworksTerminalHost;
import mekanism.cloudworks.common.content.CloudworksTerminalItemHost;
import mekanism.cloudworks.common.content.CloudworksWindowTypes;
import mekanism.cloudworks.common.data.CloudworksTerminalState;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.inventory.slot.CloudworksPlayerInventorySlots;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.network.PacketCloudworksBlueprint;
import mekanism.cloudworks.common.network.PacketCloudworksData;
import mekanism.cloudworks.common.network.PacketCloudworksLineEdit;
import mekanism.cloudworks.common.network.PacketCloudworksLineEditResult;
import mekanism.cloudworks.common.network.data.CloudworksGuiData;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.AuxiliaryNode;
import mekanism.cloudworks.common.network.data.node.ChannelNode;
import mekanism.cloudworks.common.network.data.node.MachineNode;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.service.CloudworksDraftGeometry;
import mekanism.cloudworks.common.service.CloudworksGuiRequest;
import mekanism.cloudworks.common.service.CloudworksGuiService;
import mekanism.cloudworks.common.service.CloudworksGuiSource;
import mekanism.cloudworks.common.service.CloudworksLineEditSession;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksResourceQuery;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.team.CloudworksTeamManager;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.cloudworks.common.util.CloudworksMessages;
import mekanism.common.Mekanism;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.item.ItemStackSlotAccess;
import mekanism.common.inventory.container.slot.HotBarSlot;
import mekanism.common.inventory.container.slot.IInsertableSlot;
import mekanism.common.inventory.container.slot.IVirtualSlot;
import mekanism.common.inventory.container.slot.MainInventorySlot;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;
import mekanism.common.inventory.slot.BasicInventorySlot;
import mekanism.common.util.SecurityUtils;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.EnumHand;

public final class ContainerCloudworks extends MekanismContainer {

    /**
     * Positions in host.terminalSlots(). terminalWindowData maps them to window types, and the
     * click and tick code watch SLOT_UPGRADE_IN to decide when to process upgrade input.
     */
    public static final int SLOT_MACHINE_IN = 0, SLOT_MACHINE_OUT = 1, SLOT_ENERGY_IN = 2, SLOT_UPGRADE_IN = 3, SLOT_UPGRADE_OUT = 4;
    /**
     * The player who opened the container. func_75145_c refuses every other player, and replies
     * are only ever sent to this one.
     */
    private final EntityPlayer owner;
    /**
     * Whose cloud data this container reads and edits. The constructor picks an explicit override
     * first, then the team rule, then the dashboard's security owner, then the opening player; a
     * team terminal later adopts the team id from received data.
     */
    private UUID cloudOwner;
    private final boolean teamTerminal;
    /**
     * When null there are no terminal slots and every upload, download and terminal-session method
     * returns early.
     */
    @Nullable
    private final CloudworksTerminalHost host;
    /**
     * Container wrappers for the host's BasicInventorySlot entries, in host order; func_184996_a
     * uses membership here to refuse swaps into terminal slots.
     */
    private final List<VirtualInventoryContainerSlot> terminalSlots = new ArrayList<>();
    /**
     * Opened in the constructor or lazily by updateTerminalSession, and closed in func_75134_a;
     * stays null while opening keeps failing.
     */
    private CloudworksPlayerDataManager.TerminalSession terminalSession;
    /**
     * True only around the super click call in func_184996_a, so func_82846_b lets shift-transfers
     * through only from inside that guarded click.
     */
    private boolean clicking;
    /**
     * Random token created in the constructor when field_72995_K is false; the other side adopts
     * it from the first fully assembled data in acceptData. accepts requires incoming requests to
     * carry this token.
     */
    private UUID session;
    /**
     * Highest request sequence accepted so far. It is stamped into every GUI request so sendData
     * can match a status to the request that caused it.
     */
    private long lastRequest;
    /**
     * clientSequence counts nextSequence calls; receivedSequence is the sequence of the last
     * applied data; viewVersion rises only when applied data answers the latest request.
     */
    private long clientSequence, receivedSequence, viewVersion;
    /**
     * World time of the last applied data that carried a graph; stays -1 until one arrives.
     */
    private long sampleTick = -1L;
    private CloudworksGuiData guiData = CloudworksGuiData.EMPTY;
    private String status = "";
    private int offset, syncTicks;
    /**
     * Forces a data send on the first func_75142_b call regardless of the refresh interval.
     */
    private boolean initialGuiSync = true;
    /**
     * Encoded form of the last data actually sent; it is handed to the next GUI task together with
     * the next generation number.
     */
    private byte[][] lastSentData;
    /**
     * At most one GUI task runs at a time. runningGuiRequest is the request it serves, and
     * pendingGuiRequest is the newest request waiting behind it; a newer pending request replaces
     * an older one.
     */
    private FutureTask<CloudworksGuiService.Result> guiTask;
    private CloudworksGuiRequest runningGuiRequest, pendingGuiRequest;
    private String pendingGuiRequestStatus = "";
    /**
     * Same single-running, single-pending scheme as the GUI task, for resource searches started by
     * loadResources.
     */
    private FutureTask<CloudworksResourceQuery.Result> resourceTask;
    private CloudworksResourceQuery pendingResourceQuery, runningResourceQuery;
    /**
     * sentDataGeneration rises by one each time a GUI task is submitted; receivedDataGeneration is
     * the newest generation fully applied, and older or equal generations are ignored.
     */
    private long sentDataGeneration, receivedDataGeneration;
    /**
     * Assembly state for the generation currently arriving in chunks; pendingData accumulates
     * applied chunks until the count is reached.
     */
    private long pendingDataGeneration;
    private int pendingDataChunk, pendingDataChunks;
    private long pendingDataSequence;
    private UUID pendingDataSession;
    private CloudworksGuiData pendingData;
    private boolean pendingGraphSample;
    /**
     * Production line whose graph is requested; changing it through selectGraph also discards the
     * resource picker state.
     */
    private UUID graphLine;
    /**
     * Results of the last finished resource query, valid only for resourceLine and resourceNode;
     * resourceChoice refuses lookups for any other pair.
     */
    private List<QIOResourceDescriptor> resourceChoices = Collections.emptyList();
    private UUID resourceLine, resourceNode;
    private int resourceOffset, resourceTotal;
    private int linesSelection = -1;
    /**
     * Starts at -2; a successful line-edit BEGIN or RELOAD sets it to -1 through selectCacheView.
     */
    private int cacheViewType = -2;
    private boolean warehousesView, catalogView, recycleView;
    /**
     * Main-thread copy of the open line edit, handed into each queued line-edit command and
     * replaced by the session that command returns.
     */
    private CloudworksLineEditSession lineEditSession;
    /**
     * Set first thing in func_75134_a; queued commands, main-thread hops and func_75145_c all
     * check it, so nothing acts for a closed container.
     */
    private final AtomicBoolean lifecycleClosed = new AtomicBoolean();
    /**
     * The edit session as last published by a queued line-edit command; blueprint commands
     * validate against it, and finishLineEditSession takes it with getAndSet.
     */
    private final AtomicReference<CloudworksLineEditSession> serverEditSession = new AtomicReference<>();
    /**
     * Client bookkeeping for the one outstanding line-edit request: its expected reply sequence
     * and its send time for expireTimedOutRequests.
     */
    private long editRequest, editResultVersion, editRequestAt;
    private boolean editRequestPending;
    /**
     * Results of the last line-edit reply, or of a local size rejection; editResultVersion rises
     * with each so the screen can notice updates.
     */
    public int editResultOperation;
    public UUID editToken;
    public CloudworksLineDraft editSnapshot;
    public String editError = "";
    /**
     * Client bookkeeping for the one outstanding blueprint request; blueprintBusy blocks new
     * requests until a reply or timeout.
     */
    private long blueprintRequest, blueprintVersion, blueprintRequestAt;
    private boolean blueprintBusy;
    public PacketCloudworksBlueprint.Result blueprintResult;

    public long blueprintVersion() {
        // Rises each time acceptBlueprint takes a result, so a screen can compare it with a stored
        // value to spot new results.
        return blueprintVersion;
    }

    public boolean blueprintBusy() {
        return blueprintBusy;
    }

    /**
     * Clears edit and blueprint requests that have been pending for at least ten seconds and returns
     * a bit mask of the expired ones.
     */
    public int expireTimedOutRequests() {
        // Wall-clock milliseconds, matching the timestamps taken when requests are sent. Resetting
        // a request sequence to Long.MIN_VALUE makes a late reply fail the sequence check, since
        // nextSequence only yields values from 1 upward.
        long now = System.currentTimeMillis();
        int expired = 0;
        if (editRequestPending && now - editRequestAt >= 10000L) {
            editRequestPending = false;
            editRequest = Long.MIN_VALUE;
            expired |= TIMED_OUT_EDIT;
        }
        if (blueprintBusy && now - blueprintRequestAt >= 10000L) {
            blueprintBusy = false;
            blueprintRequest = Long.MIN_VALUE;
            blueprintResult = null;
            expired |= TIMED_OUT_BLUEPRINT;
        }
        return expired;
    }

    public void requestBlueprint(int operation, UUID line, UUID entry, String code, CloudworksBlueprint blueprint,
                                 int x, int y, Set<UUID> selection) {
        // Without a session, or while a reply is still awaited, the request is dropped, so at most
        // one blueprint request is outstanding at a time.
        if (session == null || blueprintBusy) {
            return;
        }
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksBlueprint.Request(this, operation, line, entry, code, blueprint, x, y, selection));
        // Records the current clientSequence as the only sequence acceptBlueprint will take a
        // reply for.
        blueprintRequest = clientSequence;
        blueprintBusy = true;
        blueprintRequestAt = System.currentTimeMillis();
    }

    public void acceptBlueprint(long sequence, PacketCloudworksBlueprint.Result result) {
        // Replies for any other sequence, including one arriving after expireTimedOutRequests
        // reset blueprintRequest, are ignored.
        if (sequence != blueprintRequest) {
            return;
        }
        blueprintResult = result;
        blueprintBusy = false;
        blueprintRequestAt = 0L;
        blueprintVersion++;
    }

    public void handleBlueprint(PacketCloudworksBlueprint.Request request) {
        // Actor identity, name and the operator check are taken before queuing, so the queued
        // command uses these values rather than reading the player later.
        UUID actor = owner.func_110124_au(), cloudOwner = ownerId();
        String actorName = owner.func_70005_c_();
        // The result of func_70003_b(2, "cloudworks") marks listed entries as deletable for
        // everyone and is passed to library.delete.
        boolean operator = owner.func_70003_b(2, "cloudworks");
        // submitStructuralCommand returns false when it refuses the command; that case is answered
        // at the end with an immediate busy reply.
        boolean queued = CloudworksServerTickService.INSTANCE.submitStructuralCommand(cloudOwner, () -> {
            PacketCloudworksBlueprint.Result reply = new PacketCloudworksBlueprint.Result();
            reply.operation = request.operation;
            try {
                CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
                // The owner's lock is held for the whole operation, so the edit session and line
                // data cannot change underneath it.
                synchronized (manager.ownerLock(cloudOwner)) {
                    // A container closed after the command was queued gets neither work nor a
                    // reply.
                    if (lifecycleClosed.get()) {
                        return;
                    }
                    // Team access is checked again when the command runs, not only when the
                    // request was accepted.
                    if (teamTerminal && !CloudworksTeamContext.canAccess(actor, cloudOwner)) {
                        return;
                    }
                    CloudworksLineEditSession edit = serverEditSession.get();
                    // Operations that act on the open editor need a matching edit session
                    if ((request.operation == PacketCloudworksBlueprint.PLACE || request.operation == PacketCloudworksBlueprint.PARSE
                            || request.operation == PacketCloudworksBlueprint.PRECHECK || request.operation == PacketCloudworksBlueprint.REQUIREMENTS
                            || request.operation == PacketCloudworksBlueprint.FILL || request.operation == PacketCloudworksBlueprint.CANCEL)
                            && (edit == null || !edit.token.equals(request.token) || !edit.line.equals(request.line))) {
                        // Thrown message keys end up in reply.error through
                        // CloudworksMessages.errorKey in the catch below.
                        throw new IllegalStateException("cloudworks.error.stale");
                    }
                    CloudworksBlueprintLibrary library = CloudworksBlueprintLibrary.INSTANCE;
                    switch (request.operation) {
                        case PacketCloudworksBlueprint.EXPORT -> {
                            // On a personal terminal only the cloud owner may export; a team
                            // terminal relies on the access check above.
                            if (!teamTerminal && !actor.equals(cloudOwner)) {
                                throw new IllegalStateException("cloudworks.error.permission");
                            }
                            ProductionLineData selectedLine = request.line == null ? null : manager.ownedLine(cloudOwner, request.line);
                            if (selectedLine == null) {
                                throw new IllegalStateException("cloudworks.error.not_found");
                            }
                            // The possibly null edit session is passed along with the line id.
                            CloudworksLineDraft draft = manager.blueprintExportDraft(cloudOwner, request.line, edit);
                            if (!request.selection.isEmpty()) {
                                // A non-empty selection cuts the draft down to the selected nodes
                                // before it is wrapped as a blueprint.
                                draft = CloudworksDraftGeometry.selection(draft, request.selection);
                            }
                            CloudworksBlueprint blueprint = new CloudworksBlueprint(actorName, actor, System.currentTimeMillis(), draft)
                                    .withExtensions(selectedLine.extensions());
                            blueprint.validate();
                            // The value library.put returns, as a string, becomes the shareable
                            // code in the reply.
                            reply.code = library.put(blueprint).toString();
                        }
                        case PacketCloudworksBlueprint.LIST -> {
                            // Clamps request.x into 0 to Integer.MAX_VALUE - PAGE_SIZE so the page
                            // end cannot overflow; for example x = -5 gives offset 0.
                            int offset = Math.max(0, Math.min(request.x, Integer.MAX_VALUE - CloudworksBlueprintLibrary.PAGE_SIZE));
                            CloudworksBlueprintLibrary.Page page = library.entries(offset, CloudworksBlueprintLibrary.PAGE_SIZE);
                            reply.pageOffset = offset;
                            reply.nextOffset = page.nextOffset;
                            reply.hasMore = page.hasMore;
                            for (CloudworksBlueprintLibrary.Entry entry : page.entries) {
                                CloudworksBlueprint blueprint = entry.blueprint;
                                // The last flag is true for operators and for the blueprint's own
                                // exporter.
                                reply.entries.add(new PacketCloudworksBlueprint.Metadata(entry.id, blueprint.exporterUUID,
                                        blueprint.draft().name, blueprint.exporterName, blueprint.exportTime,
                                        operator || actor.equals(blueprint.exporterUUID)));
                            }
                        }
                        case PacketCloudworksBlueprint.READ -> reply.blueprint = library.read(request.entry);
                        case PacketCloudworksBlueprint.PARSE -> {
                            reply.blueprint = library.readCode(request.code);
                            manager.precheckBlueprint(edit, reply.blueprint);
                        }
                        case PacketCloudworksBlueprint.PLACE -> {
                            CloudworksBlueprint blueprint = CloudworksBlueprint.fromBytes(request.payload);
                            manager.placeBlueprint(edit, blueprint, request.x, request.y);
                            reply.draft = manager.lineEditSnapshot(edit);
                            // Filled when placement left no pending requirements on the edit
                            // session.
                            reply.filled = edit.pending == null;
                        }
                        case PacketCloudworksBlueprint.REQUIREMENTS -> reply.requirements.addAll(manager.blueprintRequirements(edit));
                        case PacketCloudworksBlueprint.FILL, PacketCloudworksBlueprint.CANCEL -> {
                            // CANCEL passes true and FILL passes false. An unfilled
                            // result carries requirements instead of a draft.
                            reply.filled = manager.fillBlueprint(edit, request.operation == PacketCloudworksBlueprint.CANCEL);
                            if (reply.filled) {
                                // Only a filled result carries a fresh snapshot of the edited
                                // draft.
                                reply.draft = manager.lineEditSnapshot(edit);
                            }
                            if (!reply.filled) {
                                reply.requirements.addAll(manager.blueprintRequirements(edit));
                            }
                        }
                        case PacketCloudworksBlueprint.DELETE -> library.delete(request.entry, actor, operator);
                        case PacketCloudworksBlueprint.COPY -> reply.code = library.code(request.entry);
                        case PacketCloudworksBlueprint.PRECHECK -> {
                            reply.blueprint = CloudworksBlueprint.fromBytes(request.payload);
                            manager.precheckBlueprint(edit, reply.blueprint);
                        }
                        // Unknown operations fall back to the generic editor error.
                        default -> throw new IllegalArgumentException("cloudworks.error.editor");
                    }
                }
            } catch (RuntimeException failure) {
                reply.error = CloudworksMessages.errorKey(failure);
            }
            CloudworksNetwork.hopToMainThread(() -> {
                // Dropped if the container closed or the player has switched to another container
                // meanwhile.
                if (lifecycleClosed.get() || owner.field_71070_bA != this || !func_75145_c(owner)) {
                    return;
                }
                // sendData runs first so the refreshed view request carries the same error as its
                // status.
                sendData(reply.error);
                CloudworksNetwork.CHANNEL.sendTo(new PacketCloudworksBlueprint.Response(this, request.sequence, reply), (EntityPlayerMP) owner);
            });
        });
        if (!queued) {
            // Busy reply built and sent on the calling thread without touching any cloud data.
            PacketCloudworksBlueprint.Result result = new PacketCloudworksBlueprint.Result();
            result.operation = request.operation;
            result.error = "cloudworks.error.busy";
            CloudworksNetwork.CHANNEL.sendTo(new PacketCloudworksBlueprint.Response(this, request.sequence, result), (EntityPlayerMP) owner);
        }
    }

    public long editResultVersion() {
        return editResultVersion;
    }

    public void requestLineEdit(int operation, UUID line, CloudworksLineDraft draft) {
        // Line edits need the session token, which only exists once data has arrived.
        if (session == null) {
            return;
        }
        if (draft != null) {
            // The draft is encoded into a scratch buffer only to measure it. A draft over the
            // fixed byte limit, or one the codec fails on, is reported locally as editor_size
            // without sending anything.
            PacketBuffer buffer = new PacketBuffer(Unpooled.buffer());
            try {
                CloudworksLineDraftCodec.write(buffer, draft);
                if (buffer.readableBytes() > 2096896) {
                    throw new IllegalArgumentException("cloudworks.error.editor_size");
                }
            } catch (RuntimeException oversized) {
                editError = "cloudworks.error.editor_size";
                editResultOperation = operation;
                editResultVersion++;
                return;
            } finally {
                // Released on every path, including the early return from the catch.
                buffer.release();
            }
        }
        // Carries the token from the last reply; it is null before the first BEGIN succeeds.
        CloudworksNetwork.CHANNEL.sendToServer(new PacketCloudworksLineEdit.Message(this, operation, line, editToken, draft));
        editRequest = clientSequence;
        editRequestPending = true;
        editRequestAt = System.currentTimeMillis();
    }

    public void acceptLineEdit(long sequence, int operation, UUID token, CloudworksLineDraft draft, String error) {
        // Stale replies, including ones after a timeout reset, do not overwrite the current edit
        // state.
        if (sequence != editRequest) {
            return;
        }
        editRequestPending = false;
        editRequestAt = 0;
        editToken = token;
        editSnapshot = draft;
        editError = error;
        editResultOperation = operation;
        editResultVersion++;
    }

    public void handleLineEdit(int operation, UUID line, UUID token, CloudworksLineDraft draft, long sequence) {
        UUID cloudOwner = ownerId(), actor = owner.func_110124_au();
        // Captures the main-thread session at submission; the queued command works on it and hands
        // back the resulting session.
        CloudworksLineEditSession currentSession = lineEditSession;
        boolean queued = CloudworksServerTickService.INSTANCE.submitStructuralCommand(cloudOwner, () -> {
            String error = "";
            CloudworksLineDraft snapshot = null;
            CloudworksLineEditSession session = currentSession;
            try {
                CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
                synchronized (manager.ownerLock(cloudOwner)) {
                    if (lifecycleClosed.get()) {
                        return;
                    }
                    if (teamTerminal && !CloudworksTeamContext.canAccess(actor, cloudOwner)) {
                        return;
                    }
                    if (operation == PacketCloudworksLineEdit.BEGIN || operation == PacketCloudworksLineEdit.RELOAD) {
                        // Operation 2 discards the current session before opening a new one
                        if (operation == PacketCloudworksLineEdit.RELOAD && session != null) {
                            // A false result from abortLineEdit is only logged; the session is
                            // dropped either way.
                            try {
                                if (!manager.abortLineEdit(session)) {
                                    Mekanism.logger.warn("Cloudworks line {} changed during editing; leaving its current state unchanged", session.line);
                                }
                            } catch (RuntimeException restoreFailure) {
                                Mekanism.logger.error("Could not restore Cloudworks line {} after editor closure", session.line, restoreFailure);
                            }
                            session = null;
                        }
                        // Another line while a session is open is refused as busy; the same line
                        // reuses the open session and just returns a fresh snapshot.
                        if (session != null && !session.line.equals(line)) {
                            throw new IllegalStateException("cloudworks.error.busy");
                        }
                        if (session == null) {
                            // Only a missing session starts a new edit, so a repeated BEGIN never
                            // opens a second one.
                            session = manager.beginLineEdit(cloudOwner, line);
                        }
                        snapshot = manager.lineEditSnapshot(session);
                    } else if (session == null || !session.token.equals(token) || !session.line.equals(line)) {
                        throw new IllegalStateException("cloudworks.error.stale");
                    } else if (operation == PacketCloudworksLineEdit.COMMIT) {
                        // The client draft is stored first, then committed; setting session to
                        // null ends editing for this container.
                        manager.updateLineDraft(session, draft);
                        manager.commitLineEdit(session, session.current);
                        session = null;
                    } else if (operation == PacketCloudworksLineEdit.SYNC) {
                        manager.updateLineDraft(session, draft);
                        snapshot = manager.lineEditSnapshot(session);
                    } else {
                        throw new IllegalArgumentException("cloudworks.error.editor");
                    }
                    // Publishes the outcome so blueprint commands validate against the current
                    // session.
                    serverEditSession.set(session);
                    // Covers a close that happened while this command ran: the session is aborted
                    // at once, and compareAndSet clears serverEditSession only if nothing replaced
                    // it meanwhile.
                    if (lifecycleClosed.get() && session != null) {
                        manager.abortLineEdit(session);
                        serverEditSession.compareAndSet(session, null);
                        session = null;
                    }
                }
            } catch (RuntimeException failure) {
                // The session survives a failure, and its current snapshot is sent so the client
                // can resync.
                error = CloudworksMessages.errorKey(failure);
                if (session != null) {
                    snapshot = CloudworksPlayerDataManager.INSTANCE.lineEditSnapshot(session);
                }
            }
            // Copies into effectively final locals for the main-thread lambda.
            CloudworksLineEditSession result = session;
            String resultError = error;
            CloudworksLineDraft resultSnapshot = snapshot;
            CloudworksNetwork.hopToMainThread(() -> {
                // func_75145_c also checks lifecycleClosed, so a closed container gets no reply.
                if (owner.field_71070_bA != this || !func_75145_c(owner)) {
                    return;
                }
                lineEditSession = result;
                // A successful BEGIN or RELOAD points the view at the edited line and sets the
                // cache view to -1.
                if (resultError.isEmpty() && (operation == PacketCloudworksLineEdit.BEGIN || operation == PacketCloudworksLineEdit.RELOAD)) {
                    selectGraph(line);
                    selectCacheView(-1);
                }
                sendData(resultError);
                CloudworksNetwork.CHANNEL.sendTo(new PacketCloudworksLineEditResult.Message(this, sequence, operation,
                        result == null ? null : result.token, resultSnapshot, resultError), (EntityPlayerMP) owner);
            });
        });
        // The busy reply keeps whatever token the main thread currently holds.
        if (!queued) {
            sendData("cloudworks.error.busy");
            CloudworksNetwork.CHANNEL.sendTo(new PacketCloudworksLineEditResult.Message(this, sequence, operation,
                    lineEditSession == null ? null : lineEditSession.token, null, "cloudworks.error.busy"), (EntityPlayerMP) owner);
        }
    }

    public ContainerCloudworks(InventoryPlayer inventory) {
        // No host, no owner override, not a team terminal, so the cloud owner becomes the opening
        // player.
        this(inventory, null, null, false);
    }

    public ContainerCloudworks(InventoryPlayer inventory, @Nullable CloudworksTerminalHost host) {
        this(inventory, host, null, false);
    }

    public ContainerCloudworks(InventoryPlayer inventory, @Nullable CloudworksTerminalHost host, @Nullable UUID ownerOverride, boolean teamTerminal) {
        super(inventory);
        this.owner = inventory.field_70458_d;
        this.host = host;
        this.teamTerminal = teamTerminal;
        // For example a dashboard host with no override resolves to the dashboard's security
        // owner, while a null host resolves to the opening player.
        cloudOwner = ownerOverride != null ? ownerOverride : teamTerminal ? new UUID(0L, 0L)
                : host instanceof TileEntityCloudDashboard dashboard ? dashboard.getSecurity().getOwnerUUID() : owner.func_110124_au();
        if (!owner.field_70170_p.field_72995_K) {
            session = UUID.randomUUID();
        }
        // A failed open leaves terminalSession null and sets a storage status;
        // updateTerminalSession retries on later ticks.
        if (!owner.field_70170_p.field_72995_K && host != null) {
            try {
                terminalSession = CloudworksPlayerDataManager.INSTANCE.openTerminal(ownerId(), host);
            } catch (RuntimeException unavailable) {
                status = "cloudworks.error.storage";
            }
        }
        if (dashboard() != null) {
            dashboard().addContainerTrackers(this);
        }
        // Runs last because addSlots reads host and the hotbar lock reads the item host's access.
        addSlotsAndOpen();
    }

    @Override
    protected void openInventory(@Nonnull InventoryPlayer inventory) {
        super.openInventory(inventory);
        // Dashboards are told about each opening and closing player in step with the inventory
        // calls.
        if (dashboard() != null) {
            dashboard().open(inventory.field_70458_d);
            dashboard().func_174889_b(inventory.field_70458_d);
        }
    }

    @Override
    protected void closeInventory(@Nonnull EntityPlayer player) {
        super.closeInventory(player);
        if (dashboard() != null) {
            dashboard().close(player);
            dashboard().func_174886_c(player);
        }
    }

    @Override
    protected void addSlots() {
        super.addSlots();
        // Without a host only the player inventory slots exist.
        if (host == null) {
            return;
        }
        List<IInventorySlot> slots = host.terminalSlots();
        for (int index = 0; index < slots.size(); index++) {
            IInventorySlot slot = slots.get(index);
            // Non-basic slots are skipped, so positions here match host positions only while every
            // earlier host slot is basic.
            if (slot instanceof BasicInventorySlot basic) {
                // Writes go through setStackUnchecked on the backing slot.
                VirtualInventoryContainerSlot containerSlot = new VirtualInventoryContainerSlot(basic, terminalWindowData(index), null, basic::setStackUnchecked);
                terminalSlots.add(containerSlot);
                addSlot(containerSlot);
            }
        }
    }

    private static SelectedWindowData terminalWindowData(int slot) {
        // For example index 2 gives the energy window, index 4 the upgrade window, and any index
        // from 5 up the general terminal window.
        return switch (slot) {
            case SLOT_MACHINE_IN, SLOT_MACHINE_OUT -> CloudworksWindowTypes.CLOUD_CACHE_DATA;
            case SLOT_ENERGY_IN -> CloudworksWindowTypes.CLOUD_ENERGY_DATA;
            case SLOT_UPGRADE_IN, SLOT_UPGRADE_OUT -> CloudworksWindowTypes.CLOUD_UPGRADE_DATA;
            default -> CloudworksWindowTypes.CLOUD_TERMINAL_DATA;
        };
    }

    public VirtualInventoryContainerSlot getTerminalSlot(int index) {
        // Returns null for any index outside the wrapped slots.
        return index >= 0 && index < terminalSlots.size() ? terminalSlots.get(index) : null;
    }

    public List<IVirtualSlot> getPlayerInventorySlots() {
        // Main slots first, then hotbar slots.
        List<IVirtualSlot> slots = new ArrayList<>(36);
        for (MainInventorySlot slot : mainInventorySlots) {
            slots.add((IVirtualSlot) slot);
        }
        for (HotBarSlot slot : hotBarSlots) {
            slots.add((IVirtualSlot) slot);
        }
        return slots;
    }

    @Override
    public ItemStack func_184996_a(int slotId, int dragType, ClickType clickType, EntityPlayer player) {
        // Where field_72995_K is false, clicks from a player this container no longer accepts
        // change nothing.
        if (!player.field_70170_p.field_72995_K && !func_75145_c(player)) {
            return ItemStack.field_190927_a;
        }
        // Refuses swaps that would move the held terminal item: the off-hand case with dragType
        // 40, or a main-hand swap onto a hotbar slot that rejects the player through func_82869_a.
        if (host instanceof CloudworksTerminalItemHost itemHost && clickType == ClickType.SWAP) {
            ItemStackSlotAccess access = itemHost.itemAccess();
            if (access.getHand() == EnumHand.OFF_HAND && dragType == 40
                    || access.getHand() == EnumHand.MAIN_HAND && dragType >= 0 && dragType < hotBarSlots.size()
                    && !hotBarSlots.get(dragType).func_82869_a(player)) {
                return ItemStack.field_190927_a;
            }
        }
        if (slotId >= 0 && slotId < field_75151_b.size()) {
            SelectedWindowData selected = player.field_70170_p.field_72995_K ? getSelectedWindow() : getSelectedWindow(player.func_110124_au());
            // Insertable slots belonging to a window that is not selected behave as absent.
            if (field_75151_b.get(slotId) instanceof IInsertableSlot slot && !slot.exists(selected)) {
                return ItemStack.field_190927_a;
            }
            // Swaps with terminal slots are always refused.
            if (field_75151_b.get(slotId) instanceof VirtualInventoryContainerSlot virtual && terminalSlots.contains(virtual)
                    && clickType == ClickType.SWAP) {
                return ItemStack.field_190927_a;
            }
        }
        // Plain vanilla handling when field_72995_K is true or there is no host; no snapshot or
        // rollback happens.
        if (owner.field_70170_p.field_72995_K || host == null) {
            return super.func_184996_a(slotId, dragType, clickType, player);
        }
        CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
        // A terminal that is not ready makes the click a no-op.
        if (!manager.terminalReady(terminalSession)) {
            return ItemStack.field_190927_a;
        }
        // Snapshots the terminal, copies of every player inventory stack and the cursor, so a
        // refused click can be undone completely.
        CloudworksTerminalState before = CloudworksTerminalState.capture(ownerId(), host);
        List<ItemStack> inventoryBefore = new ArrayList<>();
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            inventoryBefore.add(player.field_71071_by.func_70301_a(i).func_77946_l());
        }
        ItemStack cursorBefore = player.field_71071_by.func_70445_o().func_77946_l();
        try {
            clicking = true;
            ItemStack result = super.func_184996_a(slotId, dragType, clickType, player);
            host.persist();
            CloudworksTerminalState after = CloudworksTerminalState.capture(ownerId(), host);
            // Change is detected by comparing the "slots" tags of the written states.
            boolean changed = !before.write().func_74781_a("slots").equals(after.write().func_74781_a("slots"));
            if (CloudworksConfig.settings().terminalItemUploadsEnabled && changed) {
                // Upgrade processing runs only when the upgrade input changed and is now
                // non-empty; placing a stack into an empty SLOT_UPGRADE_IN triggers it, taking the
                // stack out does not.
                if (!after.stack(SLOT_UPGRADE_IN).func_190926_b() && !ItemStack.func_77989_b(before.stack(SLOT_UPGRADE_IN), after.stack(SLOT_UPGRADE_IN))) {
                    manager.processTerminalUpgradeInput(terminalSession);
                }
            }
            return result;
        } catch (RuntimeException refusal) {
            // Roll the terminal, the player inventory and the cursor back to their state before the click
            before.restoreSlots(host);
            for (int i = 0; i < inventoryBefore.size(); i++) {
                player.field_71071_by.func_70299_a(i, inventoryBefore.get(i));
            }
            player.field_71071_by.func_70437_b(cursorBefore);
            // Identity is saved after the rollback; a failure there is only logged.
            persistIdentityOnClose();
            return ItemStack.field_190927_a;
        } finally {
            clicking = false;
        }
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int slotId) {
        // Shift-transfers with a host on the side where field_72995_K is false pass only while
        // clicking is set, so they always get the snapshot and rollback of func_184996_a.
        if (!owner.field_70170_p.field_72995_K && host != null && !clicking) {
            return ItemStack.field_190927_a;
        }
        return super.func_82846_b(player, slotId);
    }

    protected void addInventorySlots(@Nonnull InventoryPlayer inventory) {
        // Rows use player inventory indices 9 to 35 on an 18-pixel grid; for example row 1, column
        // 2 is index 20 at x + 36, y + 18. The hotbar sits 58 pixels below the first row.
        int x = getInventoryXOffset();
        int y = getInventoryYOffset();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(CloudworksPlayerInventorySlots.main(this, inventory, 9 + column + row * 9, x + column * 18, y + row * 18));
            }
        }
        for (int column = 0; column < InventoryPlayer.func_70451_h(); column++) {
            addSlot(createHotBarSlot(inventory, column, x + column * 18, y + 58));
        }
    }

    protected HotBarSlot createHotBarSlot(@Nonnull InventoryPlayer inventory, int index, int x, int y) {
        // The hotbar slot holding the terminal item is locked
        boolean locked = host instanceof CloudworksTerminalItemHost itemHost
                && itemHost.itemAccess().getHand() == EnumHand.MAIN_HAND
                && index == itemHost.itemAccess().getSlot();
        return CloudworksPlayerInventorySlots.hotbar(this, inventory, index, x, y, locked);
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        // Set before anything is torn down, so queued commands and pending hops already see the
        // closure.
        lifecycleClosed.set(true);
        if (guiTask != null) {
            // The GUI task is cancelled without interruption, unlike the resource task, which
            // cancelResourceQuery interrupts.
            guiTask.cancel(false);
        }
        guiTask = null;
        pendingGuiRequest = null;
        runningGuiRequest = null;
        cancelResourceQuery();
        if (!player.field_70170_p.field_72995_K) {
            // Only the side where field_72995_K is false owns edit sessions to abort.
            finishLineEditSession();
        }
        CloudworksPlayerDataManager.INSTANCE.closeTerminal(terminalSession);
        super.func_75134_a(player);
        // The identity is saved only while the host is still available.
        if (!player.field_70170_p.field_72995_K && host != null && host.available()) {
            persistIdentityOnClose();
        }
    }

    private void persistIdentityOnClose() {
        try {
            host.persistIdentity();
        } catch (RuntimeException pendingOrFailed) {
            // A failed save is logged instead of interrupting the caller
            Mekanism.logger.warn("Cloudworks terminal identity save deferred", pendingOrFailed);
        }
    }

    private void finishLineEditSession() {
        // getAndSet hands the session to exactly one caller; the main-thread copy covers an edit
        // whose command has not published yet.
        CloudworksLineEditSession ending = serverEditSession.getAndSet(null);
        if (ending == null) {
            ending = lineEditSession;
        }
        lineEditSession = null;
        if (ending == null) {
            return;
        }
        CloudworksLineEditSession closedSession = ending;
        // Abort on the owner's structural command queue, or directly if the queue refuses the command
        if (!CloudworksServerTickService.INSTANCE.submitStructuralCommand(closedSession.owner, () -> {
            try {
                CloudworksPlayerDataManager.INSTANCE.abortLineEdit(closedSession);
            } catch (RuntimeException failure) {
                Mekanism.logger.error("Could not restore Cloudworks line after editor closure", failure);
            }
        })) {
            try {
                CloudworksPlayerDataManager.INSTANCE.abortLineEdit(closedSession);
            } catch (RuntimeException failure) {
                Mekanism.logger.error("Could not restore Cloudworks line after editor closure", failure);
            }
        }
    }

    private void updateTerminalSession() {
        // Called first in every func_75142_b, so a terminal that failed to open is retried each
        // tick while the container stays valid.
        if (host == null || owner.field_70170_p.field_72995_K || !func_75145_c(owner)) {
            return;
        }
        try {
            CloudworksPlayerDataManager manager = CloudworksPlayerDataManager.INSTANCE;
            if (terminalSession == null) {
                terminalSession = manager.openTerminal(ownerId(), host);
            }
            // Leftover items in the upgrade input are processed every tick, not only when a click
            // changes that slot.
            if (CloudworksConfig.settings().terminalItemUploadsEnabled && manager.terminalReady(terminalSession)
                    && !host.terminalSlots().get(SLOT_UPGRADE_IN).isEmpty()) {
                manager.processTerminalUpgradeInput(terminalSession);
            }
        } catch (RuntimeException unavailable) {
            status = "cloudworks.error.storage";
        }
    }

    public void downloadMachines(int typeIndex, int variantIndex, boolean shift) {
        if (host == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        // Unlike the upload methods, failures here are not turned into a status.
        CloudworksPlayerDataManager.INSTANCE.terminalDownloadMachines(terminalSession, typeIndex, variantIndex, shift);
    }

    public void uploadMachines() {
        if (host == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        // Refusals become the status shown on the next data send instead of propagating.
        try {
            CloudworksPlayerDataManager.INSTANCE.processTerminalMachineInput(terminalSession);
        } catch (RuntimeException refusal) {
            status = CloudworksMessages.errorKey(refusal);
        }
    }

    public void uploadEnergy() {
        if (host == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        try {
            CloudworksPlayerDataManager.INSTANCE.processTerminalEnergyInput(terminalSession);
        } catch (RuntimeException refusal) {
            status = CloudworksMessages.errorKey(refusal);
        }
    }

    public void uploadUpgrade() {
        if (host == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        try {
            CloudworksPlayerDataManager.INSTANCE.processTerminalUpgradeInput(terminalSession);
        } catch (RuntimeException refusal) {
            status = CloudworksMessages.errorKey(refusal);
        }
    }

    public void downloadUpgrade(String type, boolean shift) {
        if (host == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        // "speed" and "energy" share the built-in path with a speed flag; any other type is
        // treated as a custom upgrade id.
        if ("speed".equals(type) || "energy".equals(type)) {
            CloudworksPlayerDataManager.INSTANCE.terminalDownloadUpgrade(terminalSession, "speed".equals(type), shift);
        } else {
            CloudworksPlayerDataManager.INSTANCE.terminalDownloadCustomUpgrade(terminalSession, type, shift);
        }
    }

    public static boolean enabled(EntityPlayer player) {
        // Without a registered capability nobody is enabled.
        if (CloudworksCapabilities.ENABLED == null) {
            return false;
        }
        CloudworksEnabled cap = player.getCapability(CloudworksCapabilities.ENABLED, null);
        return cap != null && cap.isEnabled();
    }

    public void selectGraph(UUID id) {
        // Changing the graph line cancels any search and clears choices, so resourceChoice rejects
        // indices from the old line.
        cancelResourceQuery();
        graphLine = id;
        resourceChoices = Collections.emptyList();
        resourceLine = resourceNode = null;
    }

    public void selectCacheView(int typeIndex) {
        cacheViewType = typeIndex;
    }

    public void setWarehousesView(boolean enabled) {
        warehousesView = enabled;
    }

    public void setCatalogView(boolean enabled) {
        catalogView = enabled;
    }

    public void setRecycleView(boolean enabled) {
        recycleView = enabled;
    }

    public void sendEditorAction(CloudworksNetwork.Operation operation, UUID line, UUID node, String value) {
        if (session == null) {
            return;
        }
        CloudworksNetwork.CHANNEL.sendToServer(new CloudworksNetwork.Action(this, operation, line, node, value));
    }

    public QIOResourceDescriptor resourceChoice(UUID line, UUID node, int index) {
        // Indices are valid only for the exact line and node of the last load; anything else
        // counts as stale.
        if (!Objects.equals(line, resourceLine) || !Objects.equals(node, resourceNode)
                || index < 0 || index >= resourceChoices.size()) {
            throw new IllegalArgumentException("cloudworks.error.stale");
        }
        return resourceChoices.get(index);
    }

    public void loadResources(UUID line, UUID node, String query, int offset) {
        // Replaces any query still waiting; a running one keeps running, but its result is
        // discarded because a newer query is pending.
        pendingResourceQuery = new CloudworksResourceQuery(
                CloudworksPlayerDataManager.INSTANCE.guiSource(ownerId()), line, node, query, offset);
        resourceChoices = Collections.emptyList();
        resourceTotal = resourceOffset = 0;
        resourceLine = line;
        resourceNode = node;
        pumpResourceQuery();
    }

    private void cancelResourceQuery() {
        if (resourceTask != null) {
            // Interrupts the running search, unlike the GUI task cancel.
            resourceTask.cancel(true);
        }
        resourceTask = null;
        runningResourceQuery = pendingResourceQuery = null;
    }

    private void pumpResourceQuery() {
        if (resourceTask != null && resourceTask.isDone()) {
            try {
                CloudworksResourceQuery.Result result = resourceTask.get();
                // A result is used only if no newer query is waiting and the picker still points
                // at the same line and node.
                if (pendingResourceQuery == null && Objects.equals(resourceLine, runningResourceQuery.line)
                        && Objects.equals(resourceNode, runningResourceQuery.context)) {
                    resourceChoices = result.resources;
                    resourceOffset = result.offset;
                    resourceTotal = result.total;
                    sendData("");
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException failure) {
                // A failure is reported only when no newer query will replace it.
                if (pendingResourceQuery == null) {
                    sendData("cloudworks.error.storage");
                }
            } finally {
                resourceTask = null;
                runningResourceQuery = null;
            }
        }
        // A null from submitResourceQuery leaves the query pending, so the next pump tries again.
        if (resourceTask == null && pendingResourceQuery != null) {
            FutureTask<CloudworksResourceQuery.Result> submitted =
                    CloudworksServerTickService.INSTANCE.submitResourceQuery(pendingResourceQuery);
            if (submitted != null) {
                resourceTask = submitted;
                runningResourceQuery = pendingResourceQuery;
                pendingResourceQuery = null;
            }
        }
    }

    public UUID ownerId() {
        return cloudOwner;
    }

    @Nullable
    public TileEntityCloudDashboard dashboard() {
        return host instanceof TileEntityCloudDashboard dashboard ? dashboard : null;
    }

    public boolean func_75145_c(EntityPlayer player) {
        // A closed container, a foreign player or an unavailable host always fails.
        if (lifecycleClosed.get() || player != owner || host != null && !host.available()) {
            return false;
        }
        // For dashboards the player must be in the dashboard's world and within the distance
        // limit; where field_72995_K is false the dashboard's owner must still equal cloudOwner
        // and SecurityUtils must grant access.
        if (host instanceof TileEntityCloudDashboard dashboard
                && (player.field_70170_p != dashboard.func_145831_w() || player.func_174818_b(dashboard.func_174877_v()) > 64.0
                || !player.field_70170_p.field_72995_K && (cloudOwner == null || !cloudOwner.equals(dashboard.getSecurity().getOwnerUUID())
                || !SecurityUtils.canAccess(player, dashboard)))) {
            return false;
        }
        if (player.field_70170_p.field_72995_K) {
            return true;
        }
        // Team terminals need current team access; others need the player's enabled capability.
        return teamTerminal ? CloudworksTeamContext.canAccess(player, cloudOwner) : enabled(player);
    }

    public boolean accepts(EntityPlayer player, int window, UUID token, long sequence) {
        // Requests must target this open window with the current token and a strictly newer
        // sequence; for example with lastRequest 5, sequence 5 is rejected and 6 accepted.
        if (player.field_71070_bA != this || field_75152_c != window || !func_75145_c(player)
                || session == null || !session.equals(token) || sequence <= lastRequest) {
            return false;
        }
        lastRequest = sequence;
        return true;
    }

    public UUID session() {
        return session;
    }

    public long nextSequence() {
        // Pre-increment, so the first value is 1.
        return ++clientSequence;
    }

    public long viewVersion() {
        return viewVersion;
    }

    public long revision() {
        return guiData.overview.revision;
    }

    public CloudworksGuiData guiData() {
        return guiData;
    }

    public int upgradePool(boolean speed) {
        return speed ? guiData.overview.speedUpgradePool : guiData.overview.energyUpgradePool;
    }

    public List<CloudworksGuiData.CustomUpgrade> customUpgrades() {
        return guiData.overview.customUpgrades;
    }

    public long customUpgradeCount(String id) {
        // A null list or an unknown id counts as zero; the first matching entry wins.
        List<CloudworksGuiData.CustomUpgrade> entries = guiData.overview.customUpgrades;
        if (entries == null) {
            return 0;
        }
        for (CloudworksGuiData.CustomUpgrade entry : entries) {
            if (entry.id.equals(id)) {
                return entry.count;
            }
        }
        return 0;
    }

    public String status() {
        return status;
    }

    public void setOffset(int value) {
        // Negative offsets clamp to 0; received data later overrides this value with the server's
        // offset.
        offset = Math.max(0, value);
    }

    public int offset() {
        return offset;
    }

    public void sendAction(CloudworksNetwork.Operation operation, UUID line, String name) {
        // Unlike sendEditorAction, this sends even without a session.
        CloudworksNetwork.CHANNEL.sendToServer(new CloudworksNetwork.Action(this, operation, line, name));
    }

    public void sendNodeAction(CloudworksNetwork.Operation operation, UUID line, UUID node) {
        CloudworksNetwork.CHANNEL.sendToServer(new CloudworksNetwork.Action(this, operation, line, node, ""));
    }

    public UUID lineIdAt(int index) {
        List<CloudworksGuiData.Line> list = guiData.overview.lines;
        // Returns null for an index outside the current overview lines.
        return index >= 0 && index < list.size() ? list.get(index).id : null;
    }

    public String lineNameAt(int index) {
        List<CloudworksGuiData.Line> list = guiData.overview.lines;
        return index >= 0 && index < list.size() ? list.get(index).name : "";
    }

    public List<String> nodeLabels() {
        List<String> values = new ArrayList<>();
        // Any node that is neither a machine nor an auxiliary node is treated as a channel node;
        // an empty archetype id is shown as "channel".
        for (Node node : guiData.graph.nodes) {
            if (node instanceof MachineNode machine) {
                values.add(machine.machineIdentity + " x" + machine.count + " " + node.state);
            } else if (node instanceof AuxiliaryNode) {
                values.add(((AuxiliaryNode) node).auxiliaryItem + " " + node.state);
            } else {
                ChannelNode channel = (ChannelNode) node;
                values.add((channel.archetypeId.isEmpty() ? "channel" : channel.archetypeId) + " " + node.state);
            }
        }
        return values;
    }

    public void setLineSelection(int selection) {
        linesSelection = selection;
    }

    public UUID nodeIdAt(int nodeIndex) {
        List<Node> nodes = guiData.graph.nodes;
        return nodeIndex >= 0 && nodeIndex < nodes.size() ? nodes.get(nodeIndex).id : null;
    }

    @Override
    public void func_75142_b() {
        // The terminal session is refreshed before the base sync so upgrade processing lands in
        // the same tick.
        updateTerminalSession();
        super.func_75142_b();
        if (owner.field_70170_p.field_72995_K) {
            return;
        }
        pumpResourceQuery();
        pumpGuiData();
        int interval = CloudworksConfig.settings().guiRefreshIntervalTicks;
        // Sends on the first call, then every interval calls; with an interval of 20 the counter
        // resets when it reaches 20.
        if (initialGuiSync || ++syncTicks >= interval) {
            initialGuiSync = false;
            syncTicks = 0;
            sendData("");
        }
    }

    public void sendData(String result) {
        // Only for a server player this container still accepts.
        if (!(owner instanceof EntityPlayerMP player) || !func_75145_c(player)) {
            return;
        }
        // Pumping first lets a finished task deliver before the new request is queued.
        pumpGuiData();
        CloudworksGuiSource source;
        try {
            source = CloudworksPlayerDataManager.INSTANCE.guiSource(ownerId());
            if (teamTerminal) {
                source = source.withTeam(CloudworksTeamManager.view(owner.func_110124_au()));
            }
        } catch (RuntimeException error) {
            // A storage failure still queues a request, with no source and the storage error as
            // its status.
            source = null;
            result = "cloudworks.error.storage";
        }
        // An empty result inherits the status of a pending or running request that answers the
        // latest accepted sequence, so a refresh does not wipe an error the player has not seen
        // yet.
        if (result.isEmpty() && pendingGuiRequest != null && pendingGuiRequest.sequence == lastRequest) {
            result = pendingGuiRequestStatus;
        }
        if (result.isEmpty() && runningGuiRequest != null && runningGuiRequest.sequence == lastRequest) {
            result = runningGuiRequest.status();
        }
        pendingGuiRequestStatus = result;
        // Any request already waiting is replaced; only the newest view request is ever submitted.
        pendingGuiRequest = new CloudworksGuiRequest(source, offset, graphLine, cacheViewType,
                warehousesView, recycleView, resourceChoices, resourceOffset, resourceTotal,
                resourceNode, field_75152_c, session, lastRequest, result, catalogView);
        pumpGuiData();
    }

    private void pumpGuiData() {
        if (!(owner instanceof EntityPlayerMP player) || owner.field_71070_bA != this || !func_75145_c(player)) {
            return;
        }
        if (guiTask != null && guiTask.isDone()) {
            try {
                CloudworksGuiService.Result completed = guiTask.get();
                // A result is discarded when a waiting request is newer or describes a different
                // view; otherwise its packets go out and its encoding becomes the baseline.
                boolean superseded = pendingGuiRequest != null
                        && (pendingGuiRequest.sequence > runningGuiRequest.sequence
                        || !pendingGuiRequest.sameView(runningGuiRequest));
                if (!superseded) {
                    guiData = completed.data;
                    // The server's result offset becomes this container's offset.
                    offset = guiData.overview.offset;
                    for (PacketCloudworksData.Message message : completed.packets) {
                        CloudworksNetwork.CHANNEL.sendTo(message, player);
                    }
                    lastSentData = completed.encoded;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException failure) {
                // Failures only set the status; the next pump still submits waiting work.
                status = "cloudworks.error.storage";
            } finally {
                guiTask = null;
                runningGuiRequest = null;
            }
        }
        if (guiTask == null && pendingGuiRequest != null) {
            FutureTask<CloudworksGuiService.Result> submitted = CloudworksServerTickService.INSTANCE.submitGui(
                    pendingGuiRequest, sentDataGeneration + 1L, lastSentData);
            if (submitted != null) {
                sentDataGeneration++;
                guiTask = submitted;
                runningGuiRequest = pendingGuiRequest;
                pendingGuiRequest = null;
                pendingGuiRequestStatus = "";
            }
        }
    }

    public void acceptData(int window, UUID token, long sequence, long generation, int chunkIndex, int chunkCount,
            CloudworksGuiData value, String message) {
        // Only the side where field_72995_K is true takes data, for the open window, with a
        // matching token once one is known, and never for a generation already applied.
        if (!owner.field_70170_p.field_72995_K || owner.field_71070_bA != this || field_75152_c != window
                || session != null && !session.equals(token) || sequence < receivedSequence
                || generation <= receivedDataGeneration) {
            return;
        }
        // Chunk 0 starts assembling a newer generation on top of the current data and abandons any
        // older partial one.
        if (chunkIndex == 0) {
            if (generation <= pendingDataGeneration) {
                return;
            }
            pendingDataGeneration = generation;
            pendingDataSequence = sequence;
            pendingDataSession = token;
            pendingDataChunk = 0;
            pendingDataChunks = chunkCount;
            pendingData = guiData;
            pendingGraphSample = false;
        }
        // Chunks must arrive in order for the same generation; for example with three chunks,
        // receiving chunk 2 after chunk 0 is dropped and the generation never completes.
        if (generation != pendingDataGeneration || chunkIndex != pendingDataChunk
                || chunkCount != pendingDataChunks || sequence != pendingDataSequence
                || !token.equals(pendingDataSession) || pendingData == null) {
            return;
        }
        pendingData = pendingData.apply(value);
        // Remembers whether any chunk carried a graph, so sampleTick is stamped once the
        // generation is complete.
        pendingGraphSample |= value.graph != null;
        // Nothing becomes visible until the last chunk arrives.
        if (++pendingDataChunk != pendingDataChunks) {
            return;
        }
        session = token;
        guiData = pendingData;
        // A team terminal switches its cloud owner to the team id the server reported.
        if (teamTerminal && guiData.overview.team.id != null) {
            cloudOwner = guiData.overview.team.id;
        }
        pendingData = null;
        receivedDataGeneration = generation;
        receivedSequence = sequence;
        if (pendingGraphSample) {
            sampleTick = owner.field_70170_p.func_82737_E();
        }
        // Adopt the offset the server applied to this view
        offset = guiData.overview.offset;
        // Status and viewVersion change only when the data answers the latest request this client
        // sent; background refreshes keep the current status.
        if (sequence >= clientSequence) {
            status = message;
            viewVersion++;
        }
    }

    public long sampleTick() {
        return sampleTick;
    }

    public boolean isTeamTerminal() {
        return teamTerminal;
    }

    public EntityPlayer player() {
        return owner;
    }

    /**
     * Bits returned by expireTimedOutRequests; both can be set in one call.
     */
    public static final int TIMED_OUT_EDIT = 1 << 0, TIMED_OUT_BLUEPRINT = 1 << 1;
}
