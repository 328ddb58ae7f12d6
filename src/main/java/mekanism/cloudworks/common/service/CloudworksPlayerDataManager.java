package mekanism.cloudworks.common.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksEvent;
import mekanism.cloudworks.api.environment.CloudworksGenerationContext;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferResult;
import mekanism.cloudworks.api.transfer.CloudworksUploadReservation;
import mekanism.cloudworks.api.transfer.CloudworksUploadResult;
import mekanism.cloudworks.api.transfer.ICloudworksUploadSource;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprint;
import mekanism.cloudworks.common.blueprint.CloudworksPendingBlueprint;
import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksPortBinding;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.content.CloudworksTerminalHost;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.data.CloudworksAuxiliaryNodeData;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.data.CloudworksMachineCache;
import mekanism.cloudworks.common.data.CloudworksPortRecord;
import mekanism.cloudworks.common.data.CloudworksRecycleBin;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.CloudworksTerminalState;
import mekanism.cloudworks.common.data.CloudworksUpgradeSet;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksLineDraftCodec;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;
import mekanism.cloudworks.common.runtime.CloudworksExternalEvent;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeCheckpoint;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeIngressJournal;
import mekanism.cloudworks.common.runtime.CloudworksRuntimeLineSnapshot;
import mekanism.cloudworks.common.special.CloudworksInfiniteResourceCardData;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeStore;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.ResourceLocation;

/**
 * The per-world store of every owner's cloud (a player or a team). Everything of an owner lives in
 * memory while the world runs and is written through one {@link CloudworksPersistenceQueue} into
 * {@code <world>/cloudworks/data/<owner>/}: {@code cloud.dat} (core), {@code receiving.dat},
 * {@code transfer.dat}, {@code sending.dat}, {@code lines/<line>.dat}, {@code machines.dat},
 * {@code recycle.dat}, {@code special/}, {@code ports/<port>.dat}, {@code terminals/<terminal>.dat},
 * {@code recovery.dat} and the port write-ahead journal ({@link CloudworksPortJournal}). Store-wide
 * state (identity, day clock, dissolved teams, upload debts) sits in {@code store.dat}.
 * <p>
 * Owner-scoped calls run under {@code synchronized (ownerLock(owner))} on the server thread, the
 * structural command queue and the API pool. The static initialiser touches no server-only class,
 * because the class is also loaded on the client.
 */
public final class CloudworksPlayerDataManager {

    /**
     * Single shared instance; the constructor is private, so callers go through this field, and
     * its state becomes usable only after load has set a data root and a queue.
     */
    public static final CloudworksPlayerDataManager INSTANCE = new CloudworksPlayerDataManager();
    /** Counts how often a cached file root was re-hashed before being reused. */
    public static final AtomicLong DEBUG_CACHE_VERIFICATION_READS = new AtomicLong();

    /**
     * Capacity handed to the persistence queue when load creates it, and reported unchanged by
     * persistenceIoCapacity; when the queue cannot take more, submits throw, and callers such as
     * port transfers and runtime flushes roll back or leave the work for a later pass.
     */
    private static final int IO_CAPACITY = 256;
    private static final long BOUNDED_WAIT_MILLIS = 50L;
    /**
     * Store-wide file at the data root holding schema, storage id, clock, dissolved teams and
     * upload debts; saveStore writes it and load reads it once.
     */
    private static final String STORE_FILE = "store.dat";
    /**
     * Per-owner marker holding the owner's revision; it closes each batch built by writes and each
     * runtime intent, and its write raises durableRevisions.
     */
    private static final String REVISION_FILE = "revision.dat";
    /**
     * Per-owner write-ahead file for schema-1 runtime intents; loadOwner applies a leftover one
     * before reading any other file, and applyIntent deletes it after patching every entry.
     */
    private static final String INTENT_FILE = "intent.dat";
    /**
     * Bit flags naming groups of owner files for persist and writes; they are combined with |, so
     * CORE | WAREHOUSES (value 3) queues cloud.dat plus receiving.dat, transfer.dat and
     * sending.dat, while 0 queues only the named line files and the revision marker.
     */
    private static final int CORE = 1, WAREHOUSES = 2, MACHINES = 4, RECYCLE = 8, RECOVERY = 16;

    /** Lock objects outlive store restarts, so a monitor handed out once stays the owner's monitor. */
    private final Map<UUID, Object> locks = new ConcurrentHashMap<>();
    /**
     * Owner records by owner id: filled by loadOwner during load and lazily by owner(), emptied by
     * close; an entry may exist without a cloud record, which most readers treat as no cloud at
     * all.
     */
    private final Map<UUID, Owner> owners = new ConcurrentHashMap<>();
    /**
     * Highest revision per owner known to be on disk: seeded by loadOwner, raised with Math::max
     * by the Sink when revision.dat is written or an intent carrying a revision is applied, and
     * compared with pending upload acknowledgements.
     */
    private final Map<UUID, Long> durableRevisions = new ConcurrentHashMap<>();
    /**
     * Cache of file tags with their fingerprints, built with the arguments 512 and 64L << 20
     * (67,108,864); readTag serves copies from it and writeTag compares fingerprints against it to
     * skip a file whose content did not change.
     */
    private final CloudworksPersistenceViews views = new CloudworksPersistenceViews(512, 64L << 20);
    /**
     * Source of world epochs; each load takes the next value, so an epoch handed out by one load
     * no longer matches after a later load in the same process.
     */
    private final AtomicLong epochs = new AtomicLong();
    /**
     * Guards load, close and the store-wide maps dissolved and debts; load and close take owner
     * locks while holding it.
     */
    private final Object storeLock = new Object();
    /**
     * Absolute directory <world>/cloudworks/data; null until the first load, and owner(),
     * ownerRoot and terminalReady refuse to work while it is null.
     */
    private volatile Path root;
    /**
     * Queue of the current world; null before load and after close, which recoveryRequired()
     * reports as a failed store.
     */
    private volatile CloudworksPersistenceQueue queue;
    /**
     * Port write-ahead journal of the current world; the Sink routes schema-2 intents to it and
     * loadOwner compacts through it, so load creates it before any owner is read.
     */
    private volatile CloudworksPortJournal journal;
    /**
     * Identity of this world's store, kept across restarts through store.dat; storageId() throws
     * while it has never been set.
     */
    private volatile UUID storageId;
    /**
     * Epoch of the loaded world; 0 while closed, so acceptsApiRequests refuses requests stamped
     * with 0 or with an older epoch.
     */
    private volatile long worldEpoch;
    /**
     * Set by the Sink when a write without an owner fails; it keeps recoveryRequired() true until
     * the next load clears it.
     */
    private volatile boolean storeFailed;
    /**
     * Simulated day tick, kept within 1..24000 by load, advanceSimulatedClock and
     * syncSimulatedClock; volatile because it is read without a lock.
     */
    private volatile int clockTick = 1;
    /**
     * Tick of the last captured-port write; maintainPortRecords compares each new tick with it.
     */
    private long maintenanceTick;
    /** Dissolved teams waiting for recovery, keyed by team. Guarded by storeLock. */
    private final Map<UUID, DissolvedTeam> dissolved = new LinkedHashMap<>();
    /** Upload debts per debit player and machine; guarded by storeLock. */
    private final Map<UUID, List<ItemStack>> debts = new LinkedHashMap<>();
    /**
     * Uploads waiting for their write to become durable; a copy-on-write list, so
     * completePendingUploadAcknowledgements can iterate it while removing entries and while
     * uploads add new ones.
     */
    private final List<PendingAcknowledgement> acknowledgements = new CopyOnWriteArrayList<>();
    /**
     * Owners whose recycle bin discarded resources since the last drainRecycleOverflowNotices
     * call; a concurrent set, because recycling runs under owner locks and the drain under none.
     */
    private final Set<UUID> recycleOverflow = ConcurrentHashMap.newKeySet();
    /**
     * Open sessions of dashboard hosts by terminal id, so detachTerminal can find the session of a
     * dashboard that left the world.
     */
    private final Map<UUID, TerminalSession> dashboards = new ConcurrentHashMap<>();
    /**
     * Every open terminal session; detachTerminal scans it for sessions on the departing host, and
     * closeTerminal removes from it.
     */
    private final Set<TerminalSession> sessions = ConcurrentHashMap.newKeySet();
    /**
     * The one recovery tile mounted per dissolved team, claimed with putIfAbsent in
     * mountTeamRecovery.
     */
    private final Map<UUID, TileEntityCloudworksTeamRecovery> recoveryMounts = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for room in an owner's receiving warehouse, per owner and resource;
     * dispatchTypeUnblockNotifications removes them as it fires them.
     */
    private final Map<UUID, Map<QIOResourceDescriptor, List<Runnable>>> unblockListeners = new ConcurrentHashMap<>();

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private CloudworksPlayerDataManager() {
    }

    // ------------------------------------------------------------------------------------------
    // Nested types

    /** Result of a runtime commit; only CONFLICT counts as a failure. */
    public enum CommitStatus {
        EMPTY,
        /**
         * The checkpoint was adopted in memory and the owner marked runtime-dirty; its files are
         * written by a later flushRuntimePending.
         */
        COMMITTED,
        /**
         * Adopted, and flushRuntimePending has queued the write-ahead intent; it is on disk once
         * durableRevisions reaches the new revision.
         */
        DURABLE,
        /**
         * Nothing was adopted: the owner changed structurally, a line is gone or in the editor,
         * ingress could not be merged, or the checkpoint was already accepted.
         */
        CONFLICT
    }

    /** One row of machines a pending blueprint needs. */
    public static final class BlueprintRequirement {
        /**
         * The machine the row is about; the constructor stores a copy, so later changes to the
         * caller's stack do not reach the row.
         */
        public final ItemStack stack;
        /**
         * required is the count the blueprint asks for and missing the part of it not covered yet,
         * as given by the caller.
         */
        public final long required;
        public final long missing;

        public BlueprintRequirement(ItemStack stack, long required, long missing) {
            this.stack = stack.func_77946_l();
            this.required = required;
            this.missing = missing;
        }
    }

    /** Handle of one open terminal; every terminal call takes it back. */
    public static final class TerminalSession {
        /**
         * Owner the session acts for; each terminal call locks this owner.
         */
        final UUID owner;
        /**
         * The host serving the slots; detachTerminal matches sessions to a departing dashboard by
         * identity with this field.
         */
        final CloudworksTerminalHost host;
        /**
         * ready and closed are volatile because closeTerminal and detachTerminal change them
         * without the owner lock; terminalReady needs ready true and closed false.
         */
        volatile boolean ready;
        volatile boolean closed;

        private TerminalSession(UUID owner, CloudworksTerminalHost host) {
            this.owner = owner;
            this.host = host;
        }
    }

    /**
     * An immutable capture of one owner's cloud and the lines eligible to run, taken under the
     * owner lock and read on worker threads. Every accessor hands out fresh copies.
     */
    public static final class VirtualSnapshot {
        /**
         * Owner whose lock runtimeCurrent and commitRuntimeCheckpoint take for this snapshot.
         */
        private final UUID owner;
        private final long revision;
        private final CloudworksData cloud;
        private final Map<UUID, NBTTagCompound> lines;
        private final CloudworksSpecialNodeStore.Snapshot specialNodes;
        private final long transactionSeed;

        private VirtualSnapshot(UUID owner, long revision, CloudworksData cloud, Map<UUID, NBTTagCompound> lines,
              CloudworksSpecialNodeStore.Snapshot specialNodes) {
            this.owner = owner;
            this.revision = revision;
            // Copied again here, so later changes to the live cloud do not show through the
            // snapshot.
            this.cloud = cloud.copyForRuntime();
            // The map is copied and frozen; the tags come fresh from lineTag in
            // captureRuntimeSnapshot and are not handed out directly, since each accessor copies
            // or decodes them.
            this.lines = Collections.unmodifiableMap(new LinkedHashMap<>(lines));
            this.specialNodes = specialNodes;
            // A seed is drawn from CloudworksTransactionSeeds at each capture.
            this.transactionSeed = CloudworksTransactionSeeds.next();
        }

        public CloudworksData cloud() {
            // Each call returns another copy, so callers may change it freely.
            return cloud.copyForRuntime();
        }

        public List<ProductionLineData> lines() {
            // Decodes each stored line from a copy of its tag; every call builds new objects, so
            // repeated calls pay for a full decode each time.
            List<ProductionLineData> result = new ArrayList<>(lines.size());
            for (NBTTagCompound tag : lines.values()) {
                result.add(ProductionLineData.read(tag.func_74737_b()));
            }
            return result;
        }

        public CloudworksSpecialNodeStore.Snapshot specialNodes() {
            return specialNodes;
        }

        /** True when any captured machine could burn heat fuel. */
        public boolean hasHeatFuel() {
            // Works on decoded copies from lines(); nodes frozen because their mod is missing are
            // ignored, so a line holding only frozen heat machines gives false.
            for (ProductionLineData line : lines()) {
                for (MachineNodeData node : line.machines()) {
                    if (!node.frozenByMissingMod() && node.capabilities().thermal() != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        public LineBaseline lineBaseline(UUID lineId) {
            // Only ids passed to captureRuntimeSnapshot are present; any other id throws
            // not_found.
            NBTTagCompound tag = lines.get(lineId);
            if (tag == null) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            return new LineBaseline(tag);
        }

        /** Visits every resource descriptor tag the captured lines and special nodes name. */
        public void visitDescriptorTags(Consumer<NBTTagCompound> visitor) {
            for (NBTTagCompound line : lines.values()) {
                // Type 10 selects compound entries; each channel's resources and each link's
                // resource filters hand a copy of their descriptor tag to the visitor.
                NBTTagList channels = line.func_150295_c("channels", 10);
                for (int i = 0; i < channels.func_74745_c(); i++) {
                    NBTTagList resources = channels.func_150305_b(i).func_150295_c("resources", 10);
                    for (int j = 0; j < resources.func_74745_c(); j++) {
                        visitor.accept(resources.func_150305_b(j).func_74775_l("descriptor").func_74737_b());
                    }
                }
                NBTTagList links = line.func_150295_c("links", 10);
                for (int i = 0; i < links.func_74745_c(); i++) {
                    NBTTagList filters = links.func_150305_b(i).func_150295_c("resourceFilters", 10);
                    for (int j = 0; j < filters.func_74745_c(); j++) {
                        visitor.accept(filters.func_150305_b(j).func_74775_l("descriptor").func_74737_b());
                    }
                }
            }
            // Special-node resources follow all line tags, each written fresh from its descriptor.
            for (QIOResourceDescriptor descriptor : specialNodes.resources.keySet()) {
                visitor.accept(descriptor.write());
            }
        }

        /** Visits the stored tag of every captured machine node. */
        public void visitNodeTags(Consumer<NBTTagCompound> visitor) {
            // Hands over a copy of each machine entry, line by line in capture order, then in list
            // order.
            for (NBTTagCompound line : lines.values()) {
                NBTTagList machines = line.func_150295_c("machines", 10);
                for (int i = 0; i < machines.func_74745_c(); i++) {
                    visitor.accept(machines.func_150305_b(i).func_74737_b());
                }
            }
        }

        public long transactionSeed() {
            return transactionSeed;
        }

        /** Copies of one stored line tag at capture time, including its generation. */
        public static final class LineBaseline {
            private final NBTTagCompound tag;

            private LineBaseline(NBTTagCompound tag) {
                // The tag is kept as captured; the methods below copy it before handing anything
                // out.
                this.tag = tag;
            }

            /** The line without its graph: settings, energy, the first machine (for the icon) and the node count. */
            public NBTTagCompound copyOverview() {
                // Works on a copy: a line with five machines keeps a one-element machines list
                // with the first machine and runtimeMachineCount 5; an empty line gets an empty
                // list and count 0. Links and auxiliaries are dropped, channels stay.
                NBTTagCompound overview = tag.func_74737_b();
                NBTTagList machines = tag.func_150295_c("machines", 10);
                NBTTagList first = new NBTTagList();
                if (machines.func_74745_c() > 0) {
                    first.func_74742_a(machines.func_150305_b(0).func_74737_b());
                }
                overview.func_74782_a("machines", first);
                overview.func_74768_a("runtimeMachineCount", machines.func_74745_c());
                overview.func_82580_o("links");
                overview.func_82580_o("auxiliaries");
                return overview;
            }

            public NBTTagList copyChannels() {
                // Copy of the channels list; the cast holds because copying a list tag yields a
                // list tag.
                return (NBTTagList) tag.func_150295_c("channels", 10).func_74737_b();
            }

            public NBTTagCompound copyTag() {
                return tag.func_74737_b();
            }
        }
    }

    /** Everything the store keeps of one owner. Guarded by the owner's lock. */
    private static final class Owner {
        /**
         * Owner id, also the name of the owner's directory under the data root.
         */
        final UUID id;
        /**
         * The monitor from ownerLock, shared with every other holder of that owner's lock,
         * including the FileWrite snapshots built by writes.
         */
        final Object lock;
        /**
         * Null until the cloud is created or loaded; callers read null as never enabled or not
         * found.
         */
        CloudworksData cloud;
        /**
         * Live line objects in insertion order; the order shown to players follows cloud.lineIds()
         * instead.
         */
        final Map<UUID, ProductionLineData> lines = new LinkedHashMap<>();
        /**
         * Per-line write count stored as generation in each line file; createLine starts it at 0
         * and flushRuntimePending adds one per runtime write of the line.
         */
        final Map<UUID, Long> generations = new HashMap<>();
        /**
         * Machine cache; replaced wholesale by a decoded backup when an upload or terminal commit
         * fails.
         */
        CloudworksMachineCache machines = new CloudworksMachineCache();
        CloudworksRecycleBin recycle = new CloudworksRecycleBin();
        /**
         * Created lazily by special(), reading files under special/.
         */
        CloudworksSpecialNodeStore special;
        /**
         * Maps resource descriptors to numeric ids for ingress events; symbols() hands it out
         * without the owner lock.
         */
        final CloudworksResourceSymbols symbols = new CloudworksResourceSymbols();
        /**
         * Records warehouse ingress from ports with the revision it produced, so runtime commits
         * can merge it and onlyRuntimeIngressSince can tell it apart from structural changes.
         */
        final CloudworksRuntimeIngressJournal ingress = new CloudworksRuntimeIngressJournal();
        /**
         * Mounted ports by port id; each port record is persisted through the journal, not through
         * this map.
         */
        final Map<UUID, PortMount> ports = new HashMap<>();
        /**
         * Last committed slot state per terminal id; openTerminal replays it onto a host that has
         * not applied it.
         */
        final Map<UUID, CloudworksTerminalState> terminals = new HashMap<>();
        /**
         * Lines open in an editor: runtime capture skips them, runtime commits conflict on them
         * and structural edits refuse them.
         */
        final Set<UUID> editing = new HashSet<>();
        /**
         * Team recovery buffer; null when there is none, in which case a RECOVERY write deletes
         * recovery.dat.
         */
        CloudworksInventory recovery;
        /**
         * Bumped by touch on any change, including port ingress and runtime commits.
         */
        long revision;
        /** Revision of the last change that was not a pure runtime ingress. */
        long structuralRevision;
        /** Line ids whose runtime image waits for the next flush. */
        final Set<UUID> runtimeDirtyLines = new LinkedHashSet<>();
        /**
         * Set by commitRuntimeCheckpoint and cleared once flushRuntimePending has queued the
         * intent or close has queued the files.
         */
        boolean runtimeDirty;
        /**
         * Set when loading or writing this owner failed; persist, flushRuntimePending and
         * cloudOwner then refuse, and close skips its final save.
         */
        boolean poisoned;

        Owner(UUID id, Object lock) {
            this.id = id;
            this.lock = lock;
        }
    }

    /**
     * Binds a loaded port record to the binding that mounted it; mount() compares bindings by
     * identity, so another binding for the same port id is refused.
     */
    private static final class PortMount {
        final CloudworksPortBinding binding;
        /**
         * Latest contents of the port; replaced after each transfer, save or capture.
         */
        CloudworksPortRecord record;
        /**
         * True while a record from capturePort is not journaled yet; writeCapturedPorts and
         * unmountPort write it and clear the flag.
         */
        boolean captured;

        PortMount(CloudworksPortBinding binding, CloudworksPortRecord record) {
            this.binding = binding;
            this.record = record;
        }
    }

    /**
     * Store-wide record of a dissolved team, persisted in store.dat; only recipient may drain or
     * finish its recovery.
     */
    private static final class DissolvedTeam {
        final UUID team;
        final String name;
        /**
         * Stored in store.dat as an int and narrowed back to a short by load.
         */
        final short code;
        final UUID recipient;

        DissolvedTeam(UUID team, String name, short code, UUID recipient) {
            this.team = team;
            this.name = name;
            this.code = code;
            this.recipient = recipient;
        }
    }

    /**
     * An upload whose source still holds the reserved machines; completed once durableRevisions of
     * owner reaches revision.
     */
    private static final class PendingAcknowledgement {
        final UUID owner;
        final long revision;
        final ICloudworksUploadSource source;
        final UUID transferId;
        /**
         * Copy of the uploaded machine, used as the template of a debt when the source reports a
         * shortfall.
         */
        final ItemStack machine;

        PendingAcknowledgement(UUID owner, long revision, ICloudworksUploadSource source, UUID transferId, ItemStack machine) {
            this.owner = owner;
            this.revision = revision;
            this.source = source;
            this.transferId = transferId;
            this.machine = machine;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle and store

    /** Nothing to register on the event buses: presence and ticks arrive through the tick service. */
    public void register() {
        // Only clears the file cache, so tags cached for a previous world are not served again.
        views.clear();
    }

    /** Opens the store of a world: reads its identity, clock, dissolved teams, debts and every owner. */
    public void load(File worldDirectory) {
        // Runs under storeLock and closes any open store first, so loading another world drains
        // and forgets the previous one.
        synchronized (storeLock) {
            close();
            // Resolves <world>/cloudworks/data and creates it up front, so the scan below and each
            // owner directory have a parent.
            Path next = worldDirectory.toPath().toAbsolutePath().normalize().resolve("cloudworks").resolve("data");
            try {
                Files.createDirectories(next);
            } catch (IOException e) {
                throw new IllegalStateException("cloudworks.error.storage", e);
            }
            root = next;
            // A new load starts healthy; a store failure of the previous world does not carry
            // over.
            storeFailed = false;
            NBTTagCompound store = readTag(next.resolve(STORE_FILE));
            // Type 8 is a string tag; a missing store or id gives a fresh random id, which the
            // saveStore call at the end writes out so it stays stable across restarts.
            storageId = store != null && store.func_150297_b("storageId", 8)
                  ? UUID.fromString(store.func_74779_i("storageId")) : UUID.randomUUID();
            // Clamped to 1..24000: a missing store gives 1, a store without a clock reads 0 and
            // becomes 1, and a stored 30000 becomes 24000.
            clockTick = store == null ? 1 : Math.max(1, Math.min(24_000, store.func_74762_e("clock")));
            // Emptied first, so nothing of the previous world survives when store.dat is missing.
            dissolved.clear();
            debts.clear();
            if (store != null) {
                NBTTagList teams = store.func_150295_c("dissolved", 10);
                for (int i = 0; i < teams.func_74745_c(); i++) {
                    NBTTagCompound team = teams.func_150305_b(i);
                    // Entries are keyed by team, so a team listed twice in the file keeps its last
                    // entry.
                    DissolvedTeam entry = new DissolvedTeam(UUID.fromString(team.func_74779_i("team")), team.func_74779_i("name"),
                          (short) team.func_74762_e("code"), UUID.fromString(team.func_74779_i("recipient")));
                    dissolved.put(entry.team, entry);
                }
                NBTTagList owed = store.func_150295_c("debts", 10);
                for (int i = 0; i < owed.func_74745_c(); i++) {
                    NBTTagCompound debt = owed.func_150305_b(i);
                    // Empty machine stacks are dropped; several entries for one player accumulate
                    // in one list in file order.
                    ItemStack machine = new ItemStack(debt.func_74775_l("machine"));
                    if (!machine.func_190926_b()) {
                        debts.computeIfAbsent(UUID.fromString(debt.func_74779_i("player")), ignored -> new ArrayList<>()).add(machine);
                    }
                }
            }
            // Adapter through which the journal reads and writes files: a missing file reads as an
            // empty compound, and writes go through writeTag's temporary-file replace and
            // fingerprint cache.
            journal = new CloudworksPortJournal(next, new CloudworksPortJournal.Storage() {
                @Override
                public NBTTagCompound read(Path path) {
                    NBTTagCompound tag = readTag(path);
                    return tag == null ? new NBTTagCompound() : tag;
                }

                @Override
                public void write(Path path, NBTTagCompound tag) {
                    writeTag(path, tag);
                }
            });
            // Created after the journal and before saveStore, since its Sink routes port intents
            // to the journal and saveStore submits to this queue.
            queue = new CloudworksPersistenceQueue(IO_CAPACITY, new Sink(), "Cloudworks-IO");
            // Each subdirectory whose name parses as a UUID is loaded as an owner; other names are
            // skipped, and plain files such as store.dat fail the directory test.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(next)) {
                for (Path directory : stream) {
                    if (Files.isDirectory(directory)) {
                        UUID id;
                        try {
                            id = UUID.fromString(directory.getFileName().toString());
                        } catch (IllegalArgumentException notAnOwner) {
                            continue;
                        }
                        // A failure inside loadOwner poisons only that owner; an IOException of
                        // the directory listing itself aborts the whole load.
                        loadOwner(id);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cloudworks.error.storage", e);
            }
            // Queues store.dat at once, so a freshly drawn storage id and the loaded lists are
            // persisted.
            saveStore();
            // Set last, so API requests stay refused until every owner is loaded.
            worldEpoch = epochs.incrementAndGet();
        }
    }

    /** Drains and closes the store; safe after a failed or missing start. */
    public void close() {
        // Holds storeLock for the whole shutdown, so it cannot interleave with load.
        synchronized (storeLock) {
            // Zeroed first, so acceptsApiRequests refuses new work while the final save is queued.
            worldEpoch = 0;
            CloudworksPersistenceQueue closing = queue;
            if (closing != null) {
                try {
                    for (Owner owner : owners.values()) {
                        synchronized (owner.lock) {
                            // Runtime changes not yet flushed are queued as plain files (core,
                            // warehouses and the dirty lines) instead of an intent; poisoned
                            // owners are skipped, so their files stay as they were.
                            if (owner.runtimeDirty && !owner.poisoned) {
                                persist(owner, CORE | WAREHOUSES, owner.runtimeDirtyLines, Collections.emptySet());
                                owner.runtimeDirty = false;
                                owner.runtimeDirtyLines.clear();
                            }
                        }
                    }
                    saveStore();
                } catch (RuntimeException failure) {
                    // A failure to queue is logged and shutdown goes on.
                    mekanism.common.Mekanism.logger.warn("Cloudworks could not queue the final save", failure);
                } finally {
                    // The queue is closed in every case, even when the saves above threw.
                    closing.close();
                }
            }
            queue = null;
            journal = null;
            // Owner records and sessions are dropped, but root, storageId and the lock map remain;
            // the next load replaces root and storageId.
            owners.clear();
            durableRevisions.clear();
            acknowledgements.clear();
            sessions.clear();
            dashboards.clear();
            recoveryMounts.clear();
            unblockListeners.clear();
            views.clear();
        }
    }

    /**
     * Throws the storage error until a load has set an id.
     */
    public UUID storageId() {
        UUID id = storageId;
        if (id == null) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        return id;
    }

    public long worldEpoch() {
        return worldEpoch;
    }

    public boolean acceptsApiRequests(long epoch) {
        // An epoch of 0 is refused, as is any epoch from an earlier load and any request while the
        // store needs recovery.
        return epoch != 0 && epoch == worldEpoch && !recoveryRequired();
    }

    /** True once the store itself failed; every tick then stops early. */
    public boolean recoveryRequired() {
        CloudworksPersistenceQueue current = queue;
        // A missing queue counts as failure, so this is true before load and after close.
        return storeFailed || current == null || current.dead();
    }

    /** True when the owner's data failed to load or to persist and must not be flushed again. */
    public boolean recoveryRequired(UUID owner) {
        CloudworksPersistenceQueue current = queue;
        Owner data = owners.get(owner);
        // && binds tighter than ||: true when the queue marks the owner failed or the record is
        // poisoned; an unknown owner with a healthy queue gives false.
        return current != null && current.ownerFailed(owner) || data != null && data.poisoned;
    }

    public int persistenceBacklogDepth() {
        CloudworksPersistenceQueue current = queue;
        // 0 when no store is open.
        return current == null ? 0 : current.backlogDepth();
    }

    public int persistenceIoCapacity() {
        return IO_CAPACITY;
    }

    public void awaitPersistence(long millis) {
        CloudworksPersistenceQueue current = queue;
        if (current == null) {
            return;
        }
        try {
            // Waits at least 1 ms even for 0 or negative input; an interrupt ends the wait and
            // sets the thread's interrupt flag again for the caller.
            current.drain(Math.max(1L, millis));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public Object ownerLock(UUID owner) {
        // computeIfAbsent gives concurrent first callers the same monitor; a null owner throws
        // NullPointerException before any map access.
        return locks.computeIfAbsent(Objects.requireNonNull(owner), ignored -> new Object());
    }

    public long revision(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // An owner never seen reports 0, the same value as a loaded owner without
            // revision.dat.
            return data == null ? 0L : data.revision;
        }
    }

    /**
     * The structural revision, the counter the GUI gets through {@code guiSource(owner).revision()}: runtime commits
     * and port ingress do not make a terminal command stale.
     */
    public long commandRevision(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Revision of the last structural change; runtime commits and port ingress bump only
            // revision and leave this one alone.
            return data == null ? 0L : data.structuralRevision;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Owner loading and persistence

    private Path ownerRoot(UUID owner) {
        Path current = root;
        // Refuses before the first load.
        if (current == null) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        return current.resolve(owner.toString());
    }

    /** The owner's in-memory state, created empty (without a cloud record) on first use. */
    private Owner owner(UUID id) {
        // The same check as ownerRoot, made before an Owner is created, so nothing is cached
        // without a store.
        if (root == null) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        Owner data = owners.get(id);
        // A plain get first avoids computeIfAbsent on the common path; a new record starts without
        // a cloud.
        return data != null ? data : owners.computeIfAbsent(id, key -> new Owner(key, ownerLock(key)));
    }

    private Owner cloudOwner(UUID id) {
        Owner data = owner(id);
        // For an owner without a cloud, not_found wins over the poisoned check.
        if (data.cloud == null) {
            throw new IllegalStateException("cloudworks.error.not_found");
        }
        if (data.poisoned) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        return data;
    }

    private Owner enabledOwner(UUID id) {
        // An owner without a cloud record has never been enabled.
        if (owner(id).cloud == null) {
            throw new IllegalStateException("cloudworks.error.disabled");
        }
        // owner() above already separated the never-enabled case, so for a missing record callers
        // see disabled rather than not_found.
        Owner data = cloudOwner(id);
        if (!data.cloud.enabled()) {
            throw new IllegalStateException("cloudworks.error.disabled");
        }
        return data;
    }

    private void loadOwner(UUID id) {
        // A new record is built even if one exists, so the state comes from the files alone; it
        // replaces the map entry at the end.
        Owner data = new Owner(id, ownerLock(id));
        synchronized (data.lock) {
            Path dir = ownerRoot(id);
            try {
                // Crash residue first: an unapplied write-ahead intent, then uncompacted port records.
                NBTTagCompound intent = readTag(dir.resolve(INTENT_FILE));
                if (intent != null) {
                    applyIntent(id, intent);
                }
                // Port journal compaction for the owner runs before the files below are read, as
                // the Sink also does after each schema-2 batch.
                journal.compact(id);
                NBTTagCompound core = readTag(dir.resolve("cloud.dat"));
                if (core != null) {
                    // The core record is read first and each warehouse file is applied on top of
                    // it; a missing warehouse file is skipped.
                    CloudworksData cloud = CloudworksData.read(core);
                    for (String warehouse : new String[] {"receiving", "transfer", "sending"}) {
                        NBTTagCompound tag = readTag(dir.resolve(warehouse + ".dat"));
                        if (tag == null) {
                            continue;
                        }
                        switch (warehouse) {
                            case "receiving" -> cloud.applyReceiving(tag);
                            case "transfer" -> cloud.applyTransfer(tag);
                            default -> cloud.applySending(tag);
                        }
                    }
                    data.cloud = cloud;
                    // Iterates a copy because ids without a line file are removed from
                    // cloud.lineIds() during the loop; such a line is dropped instead of failing
                    // the owner.
                    for (UUID lineId : new ArrayList<>(cloud.lineIds())) {
                        NBTTagCompound line = readTag(dir.resolve("lines").resolve(lineId + ".dat"));
                        if (line == null) {
                            cloud.lineIds().remove(lineId);
                            continue;
                        }
                        // A line file without a generation reads as 0.
                        data.generations.put(lineId, line.func_74763_f("generation"));
                        data.lines.put(lineId, ProductionLineData.read(line));
                    }
                }
                // Missing files keep the empty cache and bin from the Owner constructor and a null
                // recovery buffer.
                NBTTagCompound machines = readTag(dir.resolve("machines.dat"));
                if (machines != null) {
                    data.machines = CloudworksMachineCache.read(machines);
                }
                NBTTagCompound recycle = readTag(dir.resolve("recycle.dat"));
                if (recycle != null) {
                    data.recycle = CloudworksRecycleBin.read(recycle);
                }
                NBTTagCompound recovery = readTag(dir.resolve("recovery.dat"));
                if (recovery != null) {
                    data.recovery = CloudworksInventory.read(recovery);
                }
                Path terminals = dir.resolve("terminals");
                // Each terminal file is decoded and keyed by the terminal id it carries, not by
                // its file name.
                if (Files.isDirectory(terminals)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(terminals, "*.dat")) {
                        for (Path file : stream) {
                            CloudworksTerminalState state = CloudworksTerminalState.read(readTag(file));
                            data.terminals.put(state.terminalId(), state);
                        }
                    }
                }
                NBTTagCompound revision = readTag(dir.resolve(REVISION_FILE));
                // Without revision.dat the owner starts at 0; structuralRevision and
                // durableRevisions start at the same value because the files on disk already hold
                // that state.
                data.revision = revision == null ? 0L : revision.func_74763_f("revision");
                data.structuralRevision = data.revision;
                durableRevisions.put(id, data.revision);
            } catch (IOException | RuntimeException failure) {
                // An unreadable owner stays quarantined: nothing of it is written back.
                mekanism.common.Mekanism.logger.error("Cloudworks could not load the data of {}", id, failure);
                data.poisoned = true;
            }
            // Stored even when poisoned, so later calls find the owner and refuse instead of
            // creating a fresh record over unreadable files.
            owners.put(id, data);
        }
    }

    private CloudworksSpecialNodeStore special(Owner data) {
        // Created on first use with a reader that returns an empty compound for missing files.
        if (data.special == null) {
            data.special = new CloudworksSpecialNodeStore(ownerRoot(data.id).resolve("special"), this::readTagOrEmpty);
        }
        return data.special;
    }

    /** Bumps the owner's revision; a structural change also moves the revision runtime compares with. */
    private void touch(Owner data, boolean structural) {
        // From revision 7, a structural change moves both counters to 8; a runtime change moves
        // revision to 8 and leaves structuralRevision at 7, so commandRevision and the runtime
        // checks see no structural edit.
        data.revision++;
        if (structural) {
            data.structuralRevision = data.revision;
        }
    }

    /** A structural change: bump the revision and write the given parts of the owner. */
    private void changed(Owner data, int parts, Set<UUID> lines) {
        // Bumps before persisting, so the revision marker queued by writes carries the new value.
        touch(data, true);
        persist(data, parts, lines, Collections.emptySet());
    }

    private void changed(Owner data, int parts, UUID line) {
        // A null line queues no line file, only the requested parts and the revision marker.
        changed(data, parts, line == null ? Collections.emptySet() : Collections.singleton(line));
    }

    /** Tells API subscribers that an operation on the owner's data completed, at the owner's revision. */
    private static void emit(Owner data, @Nullable UUID line, CloudworksEvent.Kind kind, long count, String detail) {
        // Reports data.revision as it is at the call, so callers emit after changed or touch to
        // publish the new revision.
        CloudworksAPI.emit(new CloudworksEvent(data.id, line, kind, data.revision, count, detail));
    }

    /**
     * Queues the owner's parts as one batch. Each file is snapshotted on the IO thread under the
     * owner lock, so the batch always writes the newest state; a revision marker closes the batch.
     */
    private void persist(Owner data, int parts, Set<UUID> lines, Set<UUID> deletedLines) {
        CloudworksPersistenceQueue current = queue;
        // Both checks throw the same storage error; nothing is queued for a closed store or a
        // poisoned owner.
        if (current == null) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        if (data.poisoned) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        // All files of one call go to the queue as a single batch for the owner.
        current.submitFiles(data.id, writes(data, parts, lines, deletedLines).toArray(new CloudworksPersistenceQueue.FileWrite[0]));
    }

    private List<CloudworksPersistenceQueue.FileWrite> writes(Owner data, int parts, Set<UUID> lines, Set<UUID> deletedLines) {
        Path dir = ownerRoot(data.id);
        List<CloudworksPersistenceQueue.FileWrite> writes = new ArrayList<>();
        // CORE and WAREHOUSES are skipped while the owner has no cloud record, whatever the flags
        // ask.
        if ((parts & CORE) != 0 && data.cloud != null) {
            writes.add(snapshot(dir.resolve("cloud.dat"), data, () -> data.cloud.writeCore()));
        }
        if ((parts & WAREHOUSES) != 0 && data.cloud != null) {
            writes.add(snapshot(dir.resolve("receiving.dat"), data, () -> data.cloud.writeReceiving()));
            writes.add(snapshot(dir.resolve("transfer.dat"), data, () -> data.cloud.writeTransfer()));
            writes.add(snapshot(dir.resolve("sending.dat"), data, () -> data.cloud.writeSending()));
        }
        if ((parts & MACHINES) != 0) {
            writes.add(snapshot(dir.resolve("machines.dat"), data, () -> data.machines.write()));
        }
        if ((parts & RECYCLE) != 0) {
            writes.add(snapshot(dir.resolve("recycle.dat"), data, () -> data.recycle.write()));
        }
        if ((parts & RECOVERY) != 0) {
            // A null recovery buffer yields a null tag, which the Sink turns into deleting
            // recovery.dat.
            writes.add(snapshot(dir.resolve("recovery.dat"), data, () -> data.recovery == null ? null : data.recovery.write()));
        }
        for (UUID line : lines) {
            // The line is read when the IO thread runs the write; if the line was removed by then,
            // lineTag returns null and the file is deleted.
            writes.add(snapshot(dir.resolve("lines").resolve(line + ".dat"), data, () -> lineTag(data, line)));
        }
        for (UUID line : deletedLines) {
            // A fixed null tag makes the Sink delete the file.
            writes.add(new CloudworksPersistenceQueue.FileWrite(dir.resolve("lines").resolve(line + ".dat"), null));
        }
        // Unlike the file contents, the marker's value is fixed now, at queue time, so the files
        // may hold a later state than the marker names.
        long revision = data.revision;
        NBTTagCompound marker = new NBTTagCompound();
        marker.func_74772_a("revision", revision);
        // Added last, so within the batch the marker follows the files it closes; its write raises
        // durableRevisions.
        writes.add(new CloudworksPersistenceQueue.FileWrite(dir.resolve(REVISION_FILE), marker));
        return writes;
    }

    private static CloudworksPersistenceQueue.FileWrite snapshot(Path path, Owner data, Supplier<NBTTagCompound> tag) {
        // The owner monitor travels with the supplier; writePlainFiles synchronizes on it before
        // calling the supplier, so the IO thread reads the owner's state under its lock.
        return new CloudworksPersistenceQueue.FileWrite(path, data.lock, tag);
    }

    /** The stored image of a line: its data plus the generation that counts its writes. */
    private static NBTTagCompound lineTag(Owner data, UUID line) {
        // Null for an unknown line; callers skip it, delete the file or report not_found.
        ProductionLineData value = data.lines.get(line);
        if (value == null) {
            return null;
        }
        NBTTagCompound tag = value.write();
        // A line without an entry in generations is written with generation 0.
        tag.func_74772_a("generation", data.generations.getOrDefault(line, 0L));
        return tag;
    }

    /** Queues {@code store.dat}; the tag is built here, so the IO thread never waits for the store lock. */
    private void saveStore() {
        CloudworksPersistenceQueue current = queue;
        Path dir = root;
        // Does nothing when no store is open.
        if (current == null || dir == null) {
            return;
        }
        NBTTagCompound tag = new NBTTagCompound();
        // Monitors are reentrant, and applySourceDebts, completePendingUploadAcknowledgements,
        // load, close and the team methods call this while already holding storeLock.
        synchronized (storeLock) {
            tag.func_74768_a("schema", 1);
            tag.func_74778_a("storageId", storageId.toString());
            tag.func_74768_a("clock", clockTick);
            NBTTagList teams = new NBTTagList();
            for (DissolvedTeam team : dissolved.values()) {
                NBTTagCompound entry = new NBTTagCompound();
                entry.func_74778_a("team", team.team.toString());
                entry.func_74778_a("name", team.name);
                // The short code is widened to an int tag and narrowed back by load.
                entry.func_74768_a("code", team.code);
                entry.func_74778_a("recipient", team.recipient.toString());
                teams.func_74742_a(entry);
            }
            tag.func_74782_a("dissolved", teams);
            NBTTagList owed = new NBTTagList();
            // Each owed stack becomes its own entry, so a player with three debts writes three
            // entries.
            debts.forEach((player, machines) -> {
                for (ItemStack machine : machines) {
                    NBTTagCompound entry = new NBTTagCompound();
                    entry.func_74778_a("player", player.toString());
                    entry.func_74782_a("machine", machine.func_77955_b(new NBTTagCompound()));
                    owed.func_74742_a(entry);
                }
            });
            tag.func_74782_a("debts", owed);
        }
        // Submitted without an owner id, unlike the per-owner batches.
        current.submitFiles(new CloudworksPersistenceQueue.FileWrite(dir.resolve(STORE_FILE), tag));
    }

    @Nullable
    private NBTTagCompound readTag(Path path) {
        // Anything that is not a regular file, including a missing path, reads as null.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        CloudworksPersistenceViews.Entry cached = views.get(path);
        if (cached != null) {
            // The cache holds its own copy and callers get another, so neither side can change the
            // other's tag.
            return cached.tag.func_74737_b();
        }
        try {
            // An IOException becomes the storage error; a tag read here is cached with its
            // fingerprint before it is returned.
            NBTTagCompound tag = CompressedStreamTools.func_74797_a(path.toFile());
            if (tag != null) {
                views.put(path, tag.func_74737_b(), CloudworksNbtFingerprint.of(tag));
            }
            return tag;
        } catch (IOException e) {
            throw new IllegalStateException("cloudworks.error.storage", e);
        }
    }

    private NBTTagCompound readTagOrEmpty(Path path) {
        NBTTagCompound tag = readTag(path);
        return tag == null ? new NBTTagCompound() : tag;
    }

    /** Atomic replace through a sibling temporary file; an unchanged file is left alone. */
    private void writeTag(Path path, NBTTagCompound tag) {
        try {
            // A write is skipped only when the file exists and its cached fingerprint equals the
            // new one; a deleted file is rewritten even while the cache still holds its entry.
            byte[] fingerprint = CloudworksNbtFingerprint.of(tag);
            CloudworksPersistenceViews.Entry cached = Files.exists(path) ? views.get(path) : null;
            if (cached != null && java.util.Arrays.equals(cached.fingerprint, fingerprint)) {
                return;
            }
            Files.createDirectories(path.getParent());
            // For cloud.dat the data goes to cloud.dat.tmp beside it and is then moved over the
            // target with ATOMIC_MOVE, so the target is replaced in one step.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            CompressedStreamTools.func_74795_b(tag, temporary.toFile());
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // The cache is updated only after the move succeeded.
            views.put(path, tag.func_74737_b(), fingerprint);
        } catch (IOException e) {
            throw new IllegalStateException("cloudworks.error.storage", e);
        }
    }

    /** Applies a schema-1 intent: each entry is a file, patched against its current image or deleted. */
    private void applyIntent(UUID owner, NBTTagCompound intent) {
        Path dir = ownerRoot(owner);
        // Entries under files are applied before entries under lines, each list in order.
        for (String list : new String[] {"files", "lines"}) {
            NBTTagList entries = intent.func_150295_c(list, 10);
            for (int i = 0; i < entries.func_74745_c(); i++) {
                NBTTagCompound entry = entries.func_150305_b(i);
                // Paths are resolved and normalized against the owner directory; an entry such as
                // ../other/cloud.dat leaves it and aborts with the storage error.
                Path path = dir.resolve(entry.func_74779_i("path")).normalize();
                if (!path.startsWith(dir)) {
                    throw new IllegalStateException("cloudworks.error.storage");
                }
                // A delete entry removes the file; an already missing file is not an error.
                if (entry.func_74767_n("delete")) {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        throw new IllegalStateException("cloudworks.error.storage", e);
                    }
                    continue;
                }
                // Each patch applies to the file's current image, or to an empty compound when the
                // file does not exist.
                NBTTagCompound before = readTag(path);
                writeTag(path, (NBTTagCompound) CloudworksNbtPatch.apply(before == null ? new NBTTagCompound() : before,
                      entry.func_74775_l("patch")));
            }
        }
        try {
            // intent.dat is removed only after every entry was applied; if this stops earlier, the
            // next loadOwner finds the intent and applies it again.
            Files.deleteIfExists(dir.resolve(INTENT_FILE));
        } catch (IOException e) {
            throw new IllegalStateException("cloudworks.error.storage", e);
        }
    }

    /** Writes the queue's batches: plain files, schema-1 runtime intents and schema-2 port intents. */
    private final class Sink implements CloudworksPersistenceQueue.Sink {
        @Override
        public void writeIntentFile(UUID owner, NBTTagCompound intent) {
            // Schema 2 (port operations) goes to the journal; any other schema is written as the
            // owner's intent.dat.
            if (intent.func_74762_e("schema") == 2) {
                journal.prepare(owner, intent);
                journal.append(owner, intent);
            } else {
                writeTag(ownerRoot(owner).resolve(INTENT_FILE), intent);
            }
        }

        @Override
        public void applyIntentRelaxed(UUID owner, NBTTagCompound intent, CloudworksPersistenceQueue.AbortPoint abort) {
            if (intent.func_74762_e("schema") == 2) {
                // Schema 2 lets the journal compact the owner's entries; a schema-1 intent is
                // patched into the files and intent.dat removed.
                journal.compact(owner);
            } else {
                applyIntent(owner, intent);
            }
            if (intent.func_74764_b("revision")) {
                // Math::max keeps durableRevisions from going backward when a batch reports an
                // older revision.
                durableRevisions.merge(owner, intent.func_74763_f("revision"), Math::max);
            }
        }

        @Override
        public void writePlainFiles(List<CloudworksPersistenceQueue.FileWrite> files) {
            for (CloudworksPersistenceQueue.FileWrite write : files) {
                NBTTagCompound tag = write.tag;
                // Snapshot writes build their tag now, under the owner monitor, so the file gets
                // the state at write time rather than at submit time.
                if (write.snapshot != null) {
                    synchronized (write.monitor) {
                        tag = write.snapshot.get();
                    }
                }
                // A null tag means delete; a missing file is fine.
                if (tag == null) {
                    try {
                        Files.deleteIfExists(write.path);
                    } catch (IOException e) {
                        throw new IllegalStateException("cloudworks.error.storage", e);
                    }
                    continue;
                }
                writeTag(write.path, tag);
                // The owner id is the name of the marker's directory: <data>/<uuid>/revision.dat
                // raises the entry of that uuid.
                if (write.path.getFileName().toString().equals(REVISION_FILE)) {
                    durableRevisions.merge(UUID.fromString(write.path.getParent().getFileName().toString()),
                          tag.func_74763_f("revision"), Math::max);
                }
            }
        }

        @Override
        public void noteIoFailure(UUID owner, Throwable failure) {
            // A failure without an owner marks the whole store failed, which also stops API
            // requests; an owner's failure poisons only that owner.
            if (owner == null) {
                storeFailed = true;
            } else {
                Owner data = owners.get(owner);
                if (data != null) {
                    data.poisoned = true;
                }
            }
            mekanism.common.Mekanism.logger.error("Cloudworks storage failure for {}", owner == null ? "the store" : owner, failure);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Cloud records and settings

    /** Loads the owner's cloud record, or creates it enabled, as its callers act for enabled owners. */
    public CloudworksData getOrCreate(UUID owner) {
        synchronized (ownerLock(owner)) {
            // A poisoned owner throws instead of receiving a fresh record over unreadable files.
            Owner data = owner(owner);
            if (data.poisoned) {
                throw new IllegalStateException("cloudworks.error.storage");
            }
            if (data.cloud == null) {
                data.cloud = CloudworksData.create(owner);
                data.cloud.setEnabled(true);
                // The new record is queued with core, warehouses, machines and recycle files in
                // one batch.
                changed(data, CORE | WAREHOUSES | MACHINES | RECYCLE, (UUID) null);
                emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, "enabled");
            }
            // Callers get a copy; changes to it do not reach the store.
            return data.cloud.copyForRuntime();
        }
    }

    @Nullable
    public CloudworksData loadIfExists(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Read-only: unlike getOrCreate it does not create an Owner record.
            return data == null || data.cloud == null ? null : data.cloud.copyForRuntime();
        }
    }

    public boolean hasCloudRecord(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // A poisoned owner counts as having a record, so an unreadable owner is not treated as
            // new.
            return data != null && (data.cloud != null || data.poisoned);
        }
    }

    /** The stored enabled flag; no record is created. */
    public boolean recordEnabled(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            return data != null && data.cloud != null && data.cloud.enabled();
        }
    }

    public void setCloudEnabled(UUID owner, boolean enabled) {
        synchronized (ownerLock(owner)) {
            Owner data = owner(owner);
            if (data.poisoned) {
                throw new IllegalStateException("cloudworks.error.storage");
            }
            // Disabling an owner without a record is a no-op, so no record is created just to
            // store false.
            if (data.cloud == null) {
                if (!enabled) {
                    return;
                }
                data.cloud = CloudworksData.create(owner);
                data.cloud.setEnabled(true);
                changed(data, CORE | WAREHOUSES | MACHINES | RECYCLE, (UUID) null);
                emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, "enabled");
                return;
            }
            // Setting the current value again writes nothing, bumps no revision and emits no
            // event.
            if (data.cloud.enabled() != enabled) {
                data.cloud.setEnabled(enabled);
                changed(data, CORE, (UUID) null);
                emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, enabled ? "enabled" : "disabled");
            }
        }
    }

    /** Enables a (team) cloud record, creating it when needed. A dissolved team stays disabled. */
    public void enable(UUID owner) {
        synchronized (storeLock) {
            // The dissolution check and the enable take storeLock and the owner lock one after the
            // other, not nested.
            if (dissolved.containsKey(owner)) {
                throw new IllegalStateException("cloudworks.error.team_recovery");
            }
        }
        setCloudEnabled(owner, true);
    }

    public boolean enabledForTransfer(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Also false while the whole store needs recovery, so transfers stop on a store
            // failure.
            return data != null && data.cloud != null && data.cloud.enabled() && !data.poisoned && !recoveryRequired();
        }
    }

    public void setOfflineProcessingUnlocked(UUID owner, boolean unlocked) {
        synchronized (ownerLock(owner)) {
            Owner data = cloudOwner(owner);
            // Switching offline processing off is allowed on a disabled cloud; switching it on
            // needs an enabled one.
            if (unlocked && !data.cloud.enabled()) {
                throw new IllegalStateException("cloudworks.error.disabled");
            }
            data.cloud.setOfflineProcessingUnlocked(unlocked);
            changed(data, CORE, (UUID) null);
            emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, "offline");
        }
    }

    public CloudworksCardEffect.Result applyCardEffect(UUID owner, CloudworksCardEffect effect) {
        synchronized (ownerLock(owner)) {
            // An owner without a cloud record is a disabled cloud: the effect answers NOT_ENABLED.
            if (owner(owner).cloud == null) {
                // The effect runs on a throwaway record; nothing is stored and the Owner still has
                // no cloud.
                return effect.apply(CloudworksData.create(owner), CloudworksConfig.settings());
            }
            Owner data = cloudOwner(owner);
            CloudworksData next = data.cloud.copyForRuntime();
            // Runs on a copy; a result that is not applied leaves the live record and the files
            // untouched.
            CloudworksCardEffect.Result result = effect.apply(next, CloudworksConfig.settings());
            if (result.applied()) {
                // Applied to a copy first, so a failing write leaves the live record as it was.
                NBTTagCompound previous = data.cloud.writeCore();
                data.cloud.applyCore(next.writeCore());
                try {
                    changed(data, CORE, (UUID) null);
                } catch (RuntimeException failure) {
                    data.cloud.applyCore(previous);
                    throw failure;
                }
            }
            return result;
        }
    }

    public CloudworksSpecialNodeStore.AddResult addInfiniteResourceCard(UUID owner, CloudworksInfiniteResourceCardData card) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            CloudworksSpecialNodeStore store = special(data);
            // requireWritable runs before anything is loaded or changed.
            store.requireWritable();
            CloudworksSpecialNodeStore.Change change = store.load().add(card);
            // A duplicate card changes nothing: no files, no publish, no revision bump.
            if (change.result != CloudworksSpecialNodeStore.AddResult.DUPLICATE) {
                Path dir = ownerRoot(owner).resolve("special");
                // Both special-node files go to the queue as one batch before the new state is
                // published in memory; if submitting throws, the store keeps its previous state.
                // This batch carries no revision marker.
                queue().submitFiles(owner,
                      new CloudworksPersistenceQueue.FileWrite(dir.resolve(CloudworksSpecialNodeStore.NODE_FILE), change.next.nodesTag()),
                      new CloudworksPersistenceQueue.FileWrite(dir.resolve(CloudworksSpecialNodeStore.RESOURCE_FILE), change.next.resourcesTag()));
                store.publish(change.next);
                // Structural touch without persist: the revision moves, but revision.dat is not
                // rewritten by this call.
                touch(data, true);
            }
            return change.result;
        }
    }

    public boolean unlockNetherEnvironment(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ResourceLocation nether = mekanism.cloudworks.common.card.CloudworksCardEffects.NETHER.id();
            // Returns false and changes nothing when the nether effect already has a level above
            // 0.
            if (data.cloud.cloudEffects().level(nether) > 0) {
                return false;
            }
            data.cloud.cloudEffects().set(nether, 1);
            changed(data, CORE, (UUID) null);
            return true;
        }
    }

    public void setEnergyFlows(UUID owner, boolean receivingToCloud, boolean receivingToLines, boolean cloudToSending,
          boolean linesToSending) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            data.cloud.setEnergyFlows(receivingToCloud, receivingToLines, cloudToSending, linesToSending);
            changed(data, CORE, (UUID) null);
            emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, "energy_flows");
        }
    }

    public void setRecycleRoute(UUID owner, boolean toTransfer) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            data.cloud.setRecycleToTransfer(toTransfer);
            changed(data, CORE, (UUID) null);
            emit(data, null, CloudworksEvent.Kind.CLOUD_CHANGED, 1, "recycle_route");
        }
    }

    /** Moves the bin into the transfer or sending warehouse; what does not fit stays in the bin. */
    public void routeRecycleBin(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            // The target follows the cloud's recycle route; the cap is the cloud's effective
            // per-type warehouse limit.
            CloudworksInventory target = data.cloud.recycleToTransfer() ? data.cloud.transfer() : data.cloud.sending();
            long cap = data.cloud.effectiveWarehouseItemCap();
            // drain empties the bin and what the target refuses goes back: of 100 units with room
            // for 60, 40 return to the bin. This path raises no overflow notice.
            data.recycle.drain().forEach((descriptor, amount) -> {
                long left = amount - target.insert(descriptor, amount, cap);
                if (left > 0) {
                    data.recycle.deposit(descriptor, left);
                }
            });
            changed(data, WAREHOUSES | RECYCLE, (UUID) null);
        }
    }

    public void clearRecycleBin(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            data.recycle.clear();
            changed(data, RECYCLE, (UUID) null);
        }
    }

    public Set<UUID> drainRecycleOverflowNotices() {
        // Fast path that creates no set.
        if (recycleOverflow.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> drained = new LinkedHashSet<>();
        // Each id is removed as it is copied; ids added after the iterator passed them stay for
        // the next call.
        for (Iterator<UUID> iterator = recycleOverflow.iterator(); iterator.hasNext(); ) {
            drained.add(iterator.next());
            iterator.remove();
        }
        return drained;
    }

    /** Puts resources into the recycle bin and remembers an overflow notice when some were discarded. */
    private void recycle(Owner data, QIOResourceDescriptor descriptor, long amount) {
        // Non-positive amounts are ignored; a positive return from deposit, the discarded part,
        // records the owner for an overflow notice.
        if (amount > 0 && data.recycle.deposit(descriptor, amount) > 0) {
            recycleOverflow.add(data.id);
        }
    }

    public CloudworksGuiSource guiSource(UUID owner) {
        // The revision handed to the GUI is structuralRevision, so runtime commits and port
        // ingress do not make a terminal command stale.
        synchronized (ownerLock(owner)) {
            Owner data = cloudOwner(owner);
            Map<UUID, NBTTagCompound> lines = new LinkedHashMap<>();
            // Lines follow cloud.lineIds() order; an id without a line object is left out.
            for (UUID id : data.cloud.lineIds()) {
                NBTTagCompound tag = lineTag(data, id);
                if (tag != null) {
                    lines.put(id, tag);
                }
            }
            return new CloudworksGuiSource(data.cloud, lines, data.machines.write(), data.recycle.write(), data.structuralRevision,
                  clockTick, special(data).load());
        }
    }

    public CloudworksGenerationContext generationContext(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = cloudOwner(owner);
            // Two numeric arguments are passed as 0; the last argument says whether the cloud's
            // node environment quota is above 0.
            return new CloudworksGenerationContext(0, clockTick, 0, CloudworksNodeEnvironment.quota(data.cloud) > 0);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Presence, clock and runtime

    /** A login or logout of the owner: its pending runtime image is written out at once. */
    public void noteSessionEvent(UUID owner) {
        // Nothing to do before load or for an owner that is not in memory.
        if (root == null || !owners.containsKey(owner)) {
            return;
        }
        try {
            // flushRuntimePending throws on a full queue or a poisoned owner; the failure is
            // swallowed here.
            flushRuntimePending(owner);
        } catch (RuntimeException busy) {
            // The next periodic flush writes it instead.
        }
    }

    /** Takes machines owed from earlier uploads out of the player's inventory. */
    public void applySourceDebts(EntityPlayerMP player) {
        synchronized (storeLock) {
            // Debts are looked up by player UUID and settled only from the main inventory list.
            List<ItemStack> owed = debts.get(player.func_110124_au());
            if (owed == null || owed.isEmpty()) {
                return;
            }
            List<ItemStack> main = player.field_71071_by.field_70462_a;
            // Each debt takes from matching stacks in slot order until paid: a debt of 5 against
            // matching stacks of 3 and 4 empties the first stack, drops the debt to 2, drops the
            // second stack to 2 and settles the debt.
            for (Iterator<ItemStack> iterator = owed.iterator(); iterator.hasNext(); ) {
                ItemStack debt = iterator.next();
                for (ItemStack stack : main) {
                    if (debt.func_190926_b()) {
                        break;
                    }
                    if (!stack.func_190926_b() && sameMachine(stack, debt)) {
                        int take = Math.min(stack.func_190916_E(), debt.func_190916_E());
                        stack.func_190918_g(take);
                        debt.func_190918_g(take);
                    }
                }
                if (debt.func_190926_b()) {
                    // Settled debts leave the list; the player's entry goes once nothing is owed.
                    iterator.remove();
                }
            }
            if (owed.isEmpty()) {
                debts.remove(player.func_110124_au());
            }
            // store.dat is queued even when nothing matched, as long as the player owed something.
            saveStore();
        }
    }

    /** Acknowledges machine uploads whose line write has become durable; shortfalls become debts. */
    public void completePendingUploadAcknowledgements() {
        // Iterates a snapshot of the copy-on-write list, so the removal below may happen during
        // the loop.
        for (PendingAcknowledgement pending : acknowledgements) {
            // An upload waits until the owner's durable revision reaches the revision its line
            // write produced.
            if (durableRevisions.getOrDefault(pending.owner, 0L) < pending.revision) {
                continue;
            }
            // Removed before acknowledging, so a throwing acknowledge is not repeated on the next
            // pass.
            acknowledgements.remove(pending);
            long missing = pending.source.acknowledge(pending.transferId);
            UUID debtor = pending.source.debitPlayer();
            if (missing > 0 && debtor != null) {
                ItemStack owed = pending.machine.func_77946_l();
                // A shortfall becomes a debt stack of the same machine, its size capped at
                // Integer.MAX_VALUE.
                owed.func_190920_e((int) Math.min(Integer.MAX_VALUE, missing));
                synchronized (storeLock) {
                    // Without a debit player no debt is recorded.
                    debts.computeIfAbsent(debtor, ignored -> new ArrayList<>()).add(owed);
                    saveStore();
                }
            }
        }
    }

    public void advanceSimulatedClock() {
        // Wraps from 24000 to 1, keeping the tick within 1..24000.
        clockTick = clockTick >= 24_000 ? 1 : clockTick + 1;
        persistClockSometimes();
    }

    public void syncSimulatedClock(long overworldTime) {
        // floorMod keeps the result non-negative: time 0 gives 1, 23999 gives 24000, 24000 gives 1
        // and -1 gives 24000.
        clockTick = (int) Math.floorMod(overworldTime, 24_000L) + 1;
        persistClockSometimes();
    }

    private void persistClockSometimes() {
        // Saves at ticks 1200, 2400 and so on up to 24000, twenty times per simulated day; a busy
        // queue skips that save.
        if (clockTick % 1200 == 0) {
            try {
                saveStore();
            } catch (RuntimeException busy) {
                // The clock is saved again a minute later.
            }
        }
    }

    public int simulatedTick() {
        return clockTick;
    }

    /** Fresh copies of every loaded, readable cloud. */
    public List<CloudworksData> cloudSnapshot() {
        List<CloudworksData> clouds = new ArrayList<>();
        // Each cloud is copied under its own owner lock, one owner at a time; owners without a
        // cloud or poisoned are skipped.
        for (Owner data : owners.values()) {
            synchronized (data.lock) {
                if (data.cloud != null && !data.poisoned) {
                    clouds.add(data.cloud.copyForRuntime());
                }
            }
        }
        return clouds;
    }

    /** Lines of the cloud that may run now, in line order, routed explicitly as the capture takes them; lines open in an editor wait. */
    public List<UUID> runtimeLineIds(CloudworksData cloud, CloudworksSessionPolicy policy) {
        synchronized (ownerLock(cloud.owner())) {
            // Only the cloud's owner id is used; the checks below read the live record.
            Owner data = owners.get(cloud.owner());
            List<UUID> ids = new ArrayList<>();
            if (data == null || data.cloud == null) {
                return ids;
            }
            for (UUID id : data.cloud.lineIds()) {
                ProductionLineData line = data.lines.get(id);
                // A line qualifies when it exists, routes explicitly, is not in the editor and the
                // session policy lets it run with the live cloud.
                if (line != null && line.explicitRouting() && !data.editing.contains(id) && policy.canRun(data.cloud, line)) {
                    ids.add(id);
                }
            }
            return ids;
        }
    }

    public VirtualSnapshot captureRuntimeSnapshot(UUID owner, List<UUID> lineIds) {
        synchronized (ownerLock(owner)) {
            // Requires an enabled, readable owner; the snapshot records the revision at capture.
            Owner data = enabledOwner(owner);
            Map<UUID, NBTTagCompound> lines = new LinkedHashMap<>();
            for (UUID id : lineIds) {
                NBTTagCompound tag = lineTag(data, id);
                if (tag == null) {
                    // One missing line aborts the whole capture.
                    throw new IllegalStateException("cloudworks.error.not_found");
                }
                lines.put(id, tag);
            }
            return new VirtualSnapshot(owner, data.revision, data.cloud, lines, special(data).load());
        }
    }

    public CloudworksResourceSymbols symbols(UUID owner) {
        // Creates the owner record if missing, without taking the owner lock.
        return owner(owner).symbols;
    }

    public long runtimeExternalSequence(UUID owner) {
        synchronized (ownerLock(owner)) {
            // Sequence of the last recorded ingress, read under the owner lock.
            return owner(owner).ingress.sequence();
        }
    }

    @Nullable
    public List<CloudworksExternalEvent> runtimeIngressAfter(UUID owner, long appliedSequence) {
        synchronized (ownerLock(owner)) {
            // May return null, which commitRuntimeCheckpoint treats as a conflict.
            return owner(owner).ingress.after(appliedSequence);
        }
    }

    /** True when every change since {@code revision} was a recorded warehouse ingress. */
    public boolean onlyRuntimeIngressSince(UUID owner, long revision) {
        synchronized (ownerLock(owner)) {
            Owner data = owner(owner);
            // True when no structural change happened after revision and the ingress journal
            // covers the span from revision to the current revision.
            return data.structuralRevision <= revision && data.ingress.covers(revision, data.revision);
        }
    }

    public boolean runtimeCurrent(VirtualSnapshot origin, long revision) {
        synchronized (ownerLock(origin.owner)) {
            Owner data = owners.get(origin.owner);
            // The same rule as onlyRuntimeIngressSince, plus a live, readable cloud; it creates no
            // owner and does not throw.
            return data != null && data.cloud != null && !data.poisoned && data.structuralRevision <= revision
                  && data.ingress.covers(revision, data.revision);
        }
    }

    public CommitStatus commitRuntimeCheckpoint(VirtualSnapshot origin, long revision, CloudworksRuntimeCheckpoint checkpoint) {
        // The short form asks for a durable commit.
        return commitRuntimeCheckpoint(origin, revision, checkpoint, true);
    }

    /**
     * Adopts a runtime checkpoint: refused (CONFLICT) when anything but ingress changed the owner
     * since {@code revision}; ingress recorded after the checkpoint's sequence is merged into it.
     */
    public CommitStatus commitRuntimeCheckpoint(VirtualSnapshot origin, long revision, CloudworksRuntimeCheckpoint checkpoint,
          boolean durable) {
        synchronized (ownerLock(origin.owner)) {
            Owner data = owners.get(origin.owner);
            // A structural change after the snapshot's revision, or revision bumps the ingress
            // journal does not cover, refuse the checkpoint.
            if (data == null || data.cloud == null || data.poisoned || data.structuralRevision > revision
                  || !data.ingress.covers(revision, data.revision)) {
                return CommitStatus.CONFLICT;
            }
            for (UUID id : checkpoint.lineIds()) {
                // Each checkpointed line must still exist and must not be open in the editor.
                if (!data.lines.containsKey(id) || data.editing.contains(id)) {
                    return CommitStatus.CONFLICT;
                }
            }
            // Ingress recorded after the checkpoint's applied sequence is merged into it, so port
            // transfers made while the runtime worked carry over.
            List<CloudworksExternalEvent> ingress = data.ingress.after(checkpoint.appliedSequence());
            if (ingress == null) {
                return CommitStatus.CONFLICT;
            }
            checkpoint.mergeIngress(ingress, data.symbols);
            // acceptOnce refuses a checkpoint that was already adopted.
            if (!checkpoint.acceptOnce()) {
                return CommitStatus.CONFLICT;
            }
            CloudworksData cloud = checkpoint.cloud();
            // Only what the runtime owns moves: energy, warehouses and their cursors; settings stay.
            data.cloud.setEnergy(cloud.energy(), cloud.maxEnergy(), cloud.unlimitedEnergy());
            data.cloud.applyReceiving(cloud.writeReceiving());
            data.cloud.applyTransfer(cloud.writeTransfer());
            data.cloud.applySending(cloud.writeSending());
            data.cloud.setWarehouseEnergy(cloud.receivingEnergy(), cloud.sendingEnergy());
            // Each checkpointed line replaces the live line object and is marked for the next
            // runtime flush.
            for (CloudworksRuntimeLineSnapshot snapshot : checkpoint.lineSnapshots()) {
                ProductionLineData line = ProductionLineData.read(snapshot.write());
                data.lines.put(line.lineId(), line);
                data.runtimeDirtyLines.add(line.lineId());
            }
            // A non-structural bump, so terminal commands issued meanwhile stay valid.
            touch(data, false);
            data.runtimeDirty = true;
            checkpoint.publishModuleEvents();
            emit(data, null, CloudworksEvent.Kind.RUNTIME_COMMITTED, 1, "");
            // A durable commit flushes at once; if the queue is full, flushRuntimePending throws
            // after the checkpoint was adopted, and runtimeDirty stays set for a later flush.
            if (durable) {
                flushRuntimePending(origin.owner);
                return CommitStatus.DURABLE;
            }
            return CommitStatus.COMMITTED;
        }
    }

    /**
     * Writes the runtime image (cloud, warehouses, touched lines) as one write-ahead intent whose
     * entries are patches against the stored files. A full queue throws {@code cloudworks.error.busy}.
     */
    public void flushRuntimePending(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Nothing is written when no runtime change is pending.
            if (data == null || !data.runtimeDirty) {
                return;
            }
            if (data.poisoned) {
                throw new IllegalStateException("cloudworks.error.storage");
            }
            Path dir = ownerRoot(owner);
            NBTTagCompound intent = new NBTTagCompound();
            intent.func_74768_a("schema", 1);
            intent.func_74778_a("owner", owner.toString());
            // The intent carries the revision; applying it raises durableRevisions to that value.
            intent.func_74772_a("revision", data.revision);
            NBTTagList files = new NBTTagList();
            // The four cloud files and the revision marker go under files, lines under lines;
            // applyIntent handles files first.
            files.func_74742_a(intentEntry(dir, "cloud.dat", data.cloud.writeCore()));
            files.func_74742_a(intentEntry(dir, "receiving.dat", data.cloud.writeReceiving()));
            files.func_74742_a(intentEntry(dir, "transfer.dat", data.cloud.writeTransfer()));
            files.func_74742_a(intentEntry(dir, "sending.dat", data.cloud.writeSending()));
            NBTTagCompound marker = new NBTTagCompound();
            marker.func_74772_a("revision", data.revision);
            // The marker travels inside the intent, so the new revision is written together with
            // the files it describes.
            files.func_74742_a(intentEntry(dir, REVISION_FILE, marker));
            NBTTagList lines = new NBTTagList();
            for (UUID id : data.runtimeDirtyLines) {
                NBTTagCompound tag = lineTag(data, id);
                if (tag != null) {
                    // Each flushed line's generation goes up by one before it is written; an id
                    // without a line yields no tag and is skipped.
                    data.generations.merge(id, 1L, Long::sum);
                    tag.func_74772_a("generation", data.generations.get(id));
                    lines.func_74742_a(intentEntry(dir, "lines/" + id + ".dat", tag));
                }
            }
            intent.func_74782_a("files", files);
            intent.func_74782_a("lines", lines);
            // The dirty state is cleared only after the queue accepted the intent; a busy queue
            // leaves it for the next flush.
            queue().submitIntent(owner, intent);
            data.runtimeDirty = false;
            data.runtimeDirtyLines.clear();
        }
    }

    private NBTTagCompound intentEntry(Path dir, String relative, NBTTagCompound next) {
        NBTTagCompound entry = new NBTTagCompound();
        // Stored relative to the owner directory; applyIntent resolves it against that directory
        // again.
        entry.func_74778_a("path", relative);
        // The stored file is the patch base only while no earlier write of the owner is queued.
        NBTTagCompound before = queue().ownerBacklog(UUID.fromString(dir.getFileName().toString())) == 0
              ? readTag(dir.resolve(relative)) : null;
        // With earlier writes still queued the base is an empty compound, so the patch carries the
        // whole tag rather than a difference to a file that may be outdated.
        entry.func_74782_a("patch", CloudworksNbtPatch.between(before == null ? new NBTTagCompound() : before, next));
        return entry;
    }

    private CloudworksPersistenceQueue queue() {
        // Throws the storage error when no store is open.
        CloudworksPersistenceQueue current = queue;
        if (current == null) {
            throw new IllegalStateException("cloudworks.error.storage");
        }
        return current;
    }

    // ------------------------------------------------------------------------------------------
    // Structural line edits

    private ProductionLineData ownLine(Owner data, UUID line) {
        // A null id and an unknown id give the same not_found.
        ProductionLineData value = line == null ? null : data.lines.get(line);
        if (value == null) {
            throw new IllegalArgumentException("cloudworks.error.not_found");
        }
        return value;
    }

    private void refuseWhileEdited(Owner data, UUID line) {
        // Structural edits of a line open in the editor are refused until the edit ends.
        if (data.editing.contains(line)) {
            throw new IllegalStateException("cloudworks.error.editor");
        }
    }

    public ProductionLineData createLine(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            // The limit counts existing lines: with 3 lines and 3 unlocked, creation is refused.
            if (data.cloud.lineIds().size() >= data.cloud.unlockedLines()) {
                throw new IllegalStateException("cloudworks.error.line_limit");
            }
            ProductionLineData line = new ProductionLineData(UUID.randomUUID(), owner);
            line.setName("Production Line " + (data.cloud.lineIds().size() + 1));
            line.recomputeUpgradeLimits();
            data.lines.put(line.lineId(), line);
            data.generations.put(line.lineId(), 0L);
            data.cloud.lineIds().add(line.lineId());
            // Queues the core, which now lists the new line id, and the new line file.
            changed(data, CORE, line.lineId());
            emit(data, line.lineId(), CloudworksEvent.Kind.LINE_CREATED, 1, line.name());
            // Returns a decoded copy, not the live line.
            return ProductionLineData.read(line.write());
        }
    }

    public boolean toggleLine(UUID owner, UUID line, boolean run) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = data.lines.get(line);
            if (value == null) {
                // An unknown line gives false rather than an exception.
                return false;
            }
            refuseWhileEdited(data, line);
            value.setEnabled(run);
            // parts 0: only this line's file and the revision marker are queued.
            changed(data, 0, line);
            emit(data, line, run ? CloudworksEvent.Kind.LINE_STARTED : CloudworksEvent.Kind.LINE_STOPPED, 1, "");
            return true;
        }
    }

    public boolean renameLine(UUID owner, UUID line, String name) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = data.lines.get(line);
            if (value == null) {
                return false;
            }
            // A null name becomes empty, and names are trimmed before the 64-character limit is
            // checked.
            String trimmed = name == null ? "" : name.trim();
            if (trimmed.length() > 64) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            value.setName(trimmed);
            changed(data, 0, line);
            emit(data, line, CloudworksEvent.Kind.LINE_RENAMED, 1, trimmed);
            return true;
        }
    }

    /** Deletes a line: its node buffers go to the recycle bin and its machines stay in the cache. */
    public boolean deleteLine(UUID owner, UUID line) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = data.lines.get(line);
            if (value == null) {
                return false;
            }
            // Refused while the line is in the editor.
            refuseWhileEdited(data, line);
            // Machine and channel buffers go to the recycle bin, not back to the cloud; installed
            // upgrades return to the pools.
            for (MachineNodeData node : value.machines()) {
                drainNode(data, value, node.nodeId(), false);
            }
            for (CloudworksChannelNode channel : value.channels()) {
                drainNode(data, value, channel.id(), false);
            }
            data.cloud.addUpgradePool(true, value.speedUpgrades());
            data.cloud.addUpgradePool(false, value.energyUpgrades());
            // The line leaves memory and lineIds, and its pending runtime write is dropped, so a
            // later flush does not recreate its file.
            data.lines.remove(line);
            data.generations.remove(line);
            data.runtimeDirtyLines.remove(line);
            data.cloud.lineIds().remove(line);
            touch(data, true);
            // The line id goes in deletedLines, so its file is deleted in the same batch that
            // writes the core.
            persist(data, CORE | WAREHOUSES | RECYCLE, Collections.emptySet(), Collections.singleton(line));
            emit(data, line, CloudworksEvent.Kind.LINE_DELETED, 1, value.name());
            return true;
        }
    }

    public void addLink(UUID owner, UUID line, UUID sourceNode, String sourcePort, UUID targetNode, String targetPort,
          int priority, double ratio) {
        // Every check runs on the working copy from edit; a throw leaves the stored line
        // untouched.
        edit(owner, line, value -> {
            // A link needs two different nodes that exist in the line, of any kind.
            if (sourceNode.equals(targetNode) || !hasNode(value, sourceNode) || !hasNode(value, targetNode)) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            // NaN and infinities fail isFinite; 0 and 1 are allowed.
            if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            ProductionLineLink link = new ProductionLineLink(UUID.randomUUID(), sourceNode, sourcePort, targetNode, targetPort);
            link.setPriority(priority);
            link.setRatio(ratio);
            value.links().add(link);
            // The graph is validated with the new link in place, so a link that breaks the
            // topology is refused.
            if (!CloudworksTopologyValidator.validate(value).valid()) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
        });
    }

    private static boolean hasNode(ProductionLineData line, UUID node) {
        // Machines, channels and auxiliaries are all searched.
        return line.machines().stream().anyMatch(n -> n.nodeId().equals(node))
              || line.channels().stream().anyMatch(n -> n.id().equals(node))
              || line.auxiliaries().stream().anyMatch(n -> n.nodeId().equals(node));
    }

    public boolean removeLink(UUID owner, UUID line, UUID link) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = data.lines.get(line);
            // False when the line or the link does not exist; removeIf removes and tests in one
            // step.
            if (value == null || !value.links().removeIf(existing -> existing.linkId().equals(link))) {
                return false;
            }
            changed(data, 0, line);
            return true;
        }
    }

    /** Removes a node with its links; its buffers go back to the cloud and its machines stay cached. */
    public void removeNode(UUID owner, UUID line, UUID node) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = ownLine(data, line);
            refuseWhileEdited(data, line);
            if (!hasNode(value, node)) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            // Buffers go to the transfer warehouse first and overflow to the recycle bin before
            // the node disappears.
            drainNode(data, value, node, true);
            value.machines().removeIf(n -> n.nodeId().equals(node));
            value.channels().removeIf(n -> n.id().equals(node));
            value.auxiliaries().removeIf(n -> n.nodeId().equals(node));
            // Links touching the node at either end go with it.
            value.links().removeIf(link -> link.sourceNode().equals(node) || link.targetNode().equals(node));
            // Fewer nodes may lower the upgrade limits; the surplus returns to the pools, which is
            // why CORE is queued too.
            clampLineUpgrades(data, value);
            changed(data, CORE | WAREHOUSES | RECYCLE, line);
        }
    }

    /** Applies the mutation to a working copy and adopts it only when the lambda and the checks pass. */
    public void edit(UUID owner, UUID line, Consumer<ProductionLineData> mutation) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            // The working copy is decoded from the stored tag; ownLine runs before the editor
            // check, so a missing line reports not_found.
            ProductionLineData copy = ProductionLineData.read(ownLine(data, line).write());
            refuseWhileEdited(data, line);
            mutation.accept(copy);
            // The mutated copy is encoded and decoded again, and the result replaces the live line
            // object.
            ProductionLineData checked = ProductionLineData.read(copy.write());
            data.lines.put(line, checked);
            changed(data, 0, line);
        }
    }

    public void returnCache(UUID owner, UUID line, UUID node) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            // Unlike removeNode, this keeps the node and does not check the editor.
            ProductionLineData value = ownLine(data, line);
            if (!hasNode(value, node)) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            drainNode(data, value, node, true);
            changed(data, WAREHOUSES | RECYCLE, line);
        }
    }

    public void clearNodeCache(UUID owner, UUID line, UUID node) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = ownLine(data, line);
            if (!hasNode(value, node)) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            // Everything goes to the recycle bin, so only RECYCLE and the line are written.
            drainNode(data, value, node, false);
            changed(data, RECYCLE, line);
        }
    }

    /**
     * Empties a node's input and output buffers (or a channel's buffer): back into the transfer
     * warehouse when {@code toCloud}, the rest (or everything) into the recycle bin.
     */
    private void drainNode(Owner data, ProductionLineData line, UUID node, boolean toCloud) {
        Map<QIOResourceDescriptor, Long> drained = new LinkedHashMap<>();
        // A matching machine's running operation is cancelled, then its inputs and outputs are
        // summed per descriptor and emptied.
        for (MachineNodeData machine : line.machines()) {
            if (machine.nodeId().equals(node)) {
                machine.cancelOperation();
                for (List<CloudworksResourceStack> stacks : List.of(machine.inputs(), machine.outputs())) {
                    for (CloudworksResourceStack stack : stacks) {
                        // addExact throws ArithmeticException if a sum passes Long.MAX_VALUE.
                        drained.merge(stack.descriptor(), stack.amount(), Math::addExact);
                    }
                    stacks.clear();
                }
            }
        }
        for (CloudworksChannelNode channel : line.channels()) {
            if (channel.id().equals(node)) {
                // A channel's buffer is read from its snapshot, then each amount is extracted.
                channel.buffer().snapshot().forEach((descriptor, amount) -> {
                    drained.merge(descriptor, amount, Math::addExact);
                    channel.buffer().extract(descriptor, amount);
                });
            }
        }
        long cap = data.cloud.effectiveWarehouseItemCap();
        drained.forEach((descriptor, amount) -> {
            // With toCloud the transfer warehouse takes what fits under the cap and the rest goes
            // to the bin: 500 drained with room for 300 sends 200 to the bin; without toCloud all
            // 500 go there.
            long left = toCloud ? amount - data.cloud.transfer().insert(descriptor, amount, cap) : amount;
            recycle(data, descriptor, left);
        });
    }

    public void installUpgradeFromPool(UUID owner, UUID line, boolean speed) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = ownLine(data, line);
            int installed = speed ? value.speedUpgrades() : value.energyUpgrades();
            int max = speed ? value.maxSpeedUpgrades() : value.maxEnergyUpgrades();
            // An empty pool is reported before the line's limit.
            if (data.cloud.upgradePool(speed) <= 0) {
                throw new IllegalStateException("cloudworks.error.upgrade_pool");
            }
            if (installed >= max) {
                throw new IllegalStateException("cloudworks.error.upgrade_limit");
            }
            data.cloud.addUpgradePool(speed, -1);
            // Only one of the two counts grows, by one.
            value.setUpgrades(value.speedUpgrades() + (speed ? 1 : 0), value.energyUpgrades() + (speed ? 0 : 1));
            changed(data, CORE, line);
        }
    }

    public void removeUpgradeToPool(UUID owner, UUID line, boolean speed) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = ownLine(data, line);
            // Removing from an empty count throws not_found.
            if ((speed ? value.speedUpgrades() : value.energyUpgrades()) <= 0) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            value.setUpgrades(value.speedUpgrades() - (speed ? 1 : 0), value.energyUpgrades() - (speed ? 0 : 1));
            data.cloud.addUpgradePool(speed, 1);
            changed(data, CORE, line);
        }
    }

    /** After nodes leave a line its upgrade limits may shrink; the surplus returns to the pool. */
    private static void clampLineUpgrades(Owner data, ProductionLineData line) {
        int speed = line.speedUpgrades(), energy = line.energyUpgrades();
        line.recomputeUpgradeLimits();
        // With 8 speed upgrades and a new limit of 5, 5 stay and 3 return to the pool.
        int keptSpeed = Math.min(speed, line.maxSpeedUpgrades()), keptEnergy = Math.min(energy, line.maxEnergyUpgrades());
        data.cloud.addUpgradePool(true, speed - keptSpeed);
        data.cloud.addUpgradePool(false, energy - keptEnergy);
        line.setUpgrades(keptSpeed, keptEnergy);
    }

    public void setRunWhileOwnerOffline(UUID owner, UUID line, boolean allowed) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ownLine(data, line).setRunWhileOwnerOffline(allowed);
            changed(data, 0, line);
            emit(data, line, CloudworksEvent.Kind.STATE_CHANGED, 1, "offline");
        }
    }

    /** -1 line not found, -2 already at the configured maximum, otherwise the new multiplier. */
    public int increaseLineBufferMultiplier(UUID owner, UUID line) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = data.lines.get(line);
            if (value == null) {
                return -1;
            }
            // At or above the configured maximum it returns -2 and changes nothing; otherwise each
            // call raises the multiplier by one.
            if (value.nodeBufferMultiplier() >= CloudworksConfig.settings().maxLineBufferMultiplier) {
                return -2;
            }
            value.setNodeBufferMultiplier(value.nodeBufferMultiplier() + 1);
            changed(data, 0, line);
            return value.nodeBufferMultiplier();
        }
    }

    /** Uploads machines from a source into a new node of the line at (x, y). */
    public CloudworksUploadResult uploadMachines(ICloudworksUploadSource source, UUID line, ItemStack machine, int count, int x, int y) {
        return upload(source, line, null, machine, count, x, y);
    }

    /** Uploads machines from a source into an existing node of the same machine. */
    public CloudworksUploadResult mergeMachines(ICloudworksUploadSource source, UUID line, UUID node, ItemStack machine, int count) {
        return upload(source, line, node, machine, count, 0, 0);
    }

    /**
     * Two-phase upload: the source reserves the machines, the cache and line take them, and the
     * source is acknowledged (the machines leave it) once that write is durable.
     */
    private CloudworksUploadResult upload(ICloudworksUploadSource source, UUID line, @Nullable UUID node, ItemStack machine,
          int count, int x, int y) {
        UUID owner = source.owner();
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Refusals are returned as results in this order, not thrown.
            if (data == null || data.cloud == null || !data.cloud.enabled()) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.CLOUD_DISABLED);
            }
            if (data.poisoned) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.STORAGE_FAILURE);
            }
            ProductionLineData value = data.lines.get(line);
            if (value == null) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.LINE_NOT_FOUND);
            }
            if (!value.owner().equals(owner)) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.OWNER_MISMATCH);
            }
            // A running line accepts uploads only while it is open in the editor.
            if (value.enabled() && !data.editing.contains(line)) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.LINE_ACTIVE);
            }
            if (machine == null || machine.func_190926_b() || !CloudworksRegistries.isRegistered(machine)) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.MACHINE_UNREGISTERED);
            }
            if (count <= 0) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.COUNT_INVALID);
            }
            MachineNodeData target = null;
            if (node != null) {
                target = value.machines().stream().filter(n -> n.nodeId().equals(node)).findFirst().orElse(null);
                if (target == null) {
                    return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.LINE_NOT_FOUND);
                }
                if (!CloudworksRegistries.identityKey(target.machine()).equals(CloudworksRegistries.identityKey(machine))) {
                    return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.MACHINE_MISMATCH);
                }
                // With a limit of 64, a node holding 60 refuses 5 more but accepts 4.
                if (target.machineCount() + count > CloudworksConfig.settings().maxMachinesPerNode) {
                    return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.COUNT_INVALID);
                }
            } else {
                int nodes = 0;
                // The node limit counts machine nodes across all of the owner's lines; channels
                // and auxiliaries are not counted.
                for (ProductionLineData other : data.lines.values()) {
                    nodes += other.machines().size();
                }
                if (nodes >= data.cloud.maxMachineNodes()) {
                    return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.NODE_LIMIT);
                }
                if (count > CloudworksConfig.settings().maxMachinesPerNode) {
                    return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.COUNT_INVALID);
                }
            }
            UUID transferId = UUID.randomUUID();
            // The source reserves the machines but keeps them; they leave it on acknowledge or
            // return on rollback.
            CloudworksUploadReservation reservation = source.reserve(transferId, machine, count, line);
            if (reservation == null) {
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.SOURCE_REFUSED);
            }
            // Backups of the line and cache are taken after the reservation and before any change.
            NBTTagCompound lineBackup = value.write();
            NBTTagCompound machinesBackup = data.machines.write();
            try {
                if (target == null) {
                    target = new MachineNodeData(UUID.randomUUID(), machine, x, y);
                    target.setMachineCount(count);
                    target.setUploadOrigin(transferId, source.sourceId());
                    value.machines().add(target);
                } else {
                    target.setMachineCount(target.machineCount() + count);
                }
                value.recomputeUpgradeLimits();
                data.machines.deposit(machine, count);
                // A throw here, including a full queue, rolls back the source and restores both
                // backups.
                changed(data, MACHINES, line);
            } catch (RuntimeException failure) {
                source.rollback(transferId);
                // Restore the line and the cache as they were in memory before the upload.
                data.lines.put(line, ProductionLineData.read(lineBackup));
                data.machines = CloudworksMachineCache.read(machinesBackup);
                return CloudworksUploadResult.refused(CloudworksUploadResult.Refusal.STORAGE_FAILURE);
            }
            // data.revision is now the value changed assigned; the acknowledgement waits until
            // that revision is durable.
            acknowledgements.add(new PendingAcknowledgement(owner, data.revision, source, transferId, machine.func_77946_l()));
            return CloudworksUploadResult.success(count, transferId);
        }
    }

    @Nullable
    public ProductionLineData ownedLine(UUID owner, UUID line) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            ProductionLineData value = data == null || line == null ? null : data.lines.get(line);
            // A line whose recorded owner differs counts as absent.
            return value == null || !value.owner().equals(owner) ? null : ProductionLineData.read(value.write());
        }
    }

    public List<ProductionLineData> lines(UUID owner) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            List<ProductionLineData> result = new ArrayList<>();
            if (data != null && data.cloud != null) {
                // Same order as cloud.lineIds(), as decoded copies.
                for (UUID id : data.cloud.lineIds()) {
                    ProductionLineData value = data.lines.get(id);
                    if (value != null) {
                        result.add(ProductionLineData.read(value.write()));
                    }
                }
            }
            return result;
        }
    }

    @Nullable
    public ProductionLineData line(UUID lineId) {
        // Scans owners in map order and returns a copy from the first one holding the line.
        for (Owner data : owners.values()) {
            synchronized (data.lock) {
                ProductionLineData value = data.lines.get(lineId);
                if (value != null) {
                    return ProductionLineData.read(value.write());
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Line editor and blueprints

    /** Opens an edit of the line: it stops while edited and runtime leaves it alone. */
    public CloudworksLineEditSession beginLineEdit(UUID owner, UUID line) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            ProductionLineData value = ownLine(data, line);
            // A second edit of the same line is refused.
            if (data.editing.contains(line)) {
                throw new IllegalStateException("cloudworks.error.editor");
            }
            boolean wasRunning = value.enabled();
            // Captured before the stop, so the draft and the baseline carry the running state the edit ends with.
            NBTTagCompound baseline = value.write();
            CloudworksLineDraft initial = CloudworksLineConfiguration.capture(value);
            value.setEnabled(false);
            data.editing.add(line);
            try {
                // If queuing fails, the running state and the editing mark are restored before
                // rethrowing.
                changed(data, 0, line);
            } catch (RuntimeException failure) {
                value.setEnabled(wasRunning);
                data.editing.remove(line);
                throw failure;
            }
            // The session keeps the running state and baseline; abortLineEdit restores the state
            // only when the line did not change otherwise.
            return new CloudworksLineEditSession(owner, line, wasRunning, baseline, initial);
        }
    }

    public CloudworksLineDraft lineEditSnapshot(CloudworksLineEditSession edit) {
        return edit.snapshot();
    }

    private Owner editOwner(CloudworksLineEditSession edit) {
        // An ended edit or a deleted line makes the session stale.
        Owner data = enabledOwner(edit.owner);
        if (!data.editing.contains(edit.line) || !data.lines.containsKey(edit.line)) {
            throw new IllegalStateException("cloudworks.error.stale");
        }
        return data;
    }

    public void updateLineDraft(CloudworksLineEditSession edit, CloudworksLineDraft draft) {
        synchronized (ownerLock(edit.owner)) {
            editOwner(edit);
            // A draft for another line is refused.
            if (!edit.line.equals(draft.line)) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            CloudworksUpgradeLimits.validateDraft(draft);
            // Only the session's draft changes; nothing is written.
            edit.current = CloudworksLineDraftCodec.copy(draft);
        }
    }

    /** Writes the draft into the line; the line stays stopped until the edit ends. */
    public void commitLineEdit(CloudworksLineEditSession edit, CloudworksLineDraft draft) {
        synchronized (ownerLock(edit.owner)) {
            Owner data = editOwner(edit);
            // A placed blueprint that is still pending blocks the commit.
            if (edit.pending != null) {
                throw new IllegalStateException("cloudworks.error.editor");
            }
            ProductionLineData stored = data.lines.get(edit.line);
            // The draft is applied to a decoded copy, so the checks below can throw without
            // touching the live line object.
            ProductionLineData next = ProductionLineData.read(stored.write());
            int speedBefore = next.speedUpgrades(), energyBefore = next.energyUpgrades();
            CloudworksUpgradeSet customBefore = next.customUpgradePool().copy();
            applyDraft(data, next, draft);
            // With 2 speed upgrades before and 5 after, the delta is 3 and the pool must hold at
            // least 3; a negative delta returns upgrades to the pool.
            int speedDelta = next.speedUpgrades() - speedBefore, energyDelta = next.energyUpgrades() - energyBefore;
            if (data.cloud.upgradePool(true) < speedDelta || data.cloud.upgradePool(false) < energyDelta) {
                throw new IllegalStateException("cloudworks.error.upgrade_pool");
            }
            Map<ResourceLocation, Long> customDelta = new HashMap<>();
            // Ids of both the new and the old line pool are checked, so module types the draft
            // dropped return their count; an id in both is handled twice with the same result.
            for (ResourceLocation id : com.google.common.collect.Iterables.concat(next.customUpgradePool().ids(), customBefore.ids())) {
                long delta = next.customUpgradePool().count(id) - customBefore.count(id);
                if (data.cloud.customUpgradePool().count(id) < delta) {
                    throw new IllegalStateException("cloudworks.error.upgrade_pool");
                }
                customDelta.put(id, delta);
            }
            // Free machines are the cache holdings minus what each line uses, with the edited line
            // counted in its new form; a negative count means the draft needs machines the cache
            // lacks.
            Map<MachineKey, Long> free = CloudworksBlueprintShortages.holdings(data.machines);
            for (ProductionLineData line : data.lines.values()) {
                usage(line.lineId().equals(edit.line) ? next : line, free);
            }
            for (long left : free.values()) {
                if (left < 0) {
                    throw new IllegalStateException("cloudworks.error.machines");
                }
            }
            // Re-encoded and decoded, so the stored line is the normalised form.
            next = ProductionLineData.read(next.write());
            // The commit ends the edit: the line takes the draft's running state and the runtime takes it back.
            next.setEnabled(draft.enabled);
            // The pools move only after every check passed.
            data.cloud.addUpgradePool(true, -speedDelta);
            data.cloud.addUpgradePool(false, -energyDelta);
            customDelta.forEach((id, delta) -> data.cloud.customUpgradePool().add(id, -delta));
            data.lines.put(edit.line, next);
            data.editing.remove(edit.line);
            // Warehouses and recycle are written too, because applyDraft may have drained removed
            // nodes into them.
            changed(data, CORE | WAREHOUSES | RECYCLE, edit.line);
            emit(data, edit.line, CloudworksEvent.Kind.STATE_CHANGED, 1, "edit");
            // A changed name also emits LINE_RENAMED.
            if (!next.name().equals(stored.name())) {
                emit(data, edit.line, CloudworksEvent.Kind.LINE_RENAMED, 1, next.name());
            }
            if (draft.enabled != edit.wasRunning) {
                emit(data, edit.line, draft.enabled ? CloudworksEvent.Kind.LINE_STARTED : CloudworksEvent.Kind.LINE_STOPPED, 1, "");
            }
        }
    }

    /** Subtracts the machines a line occupies from the free holdings. */
    private static void usage(ProductionLineData line, Map<MachineKey, Long> free) {
        for (MachineNodeData node : line.machines()) {
            // Frozen machine nodes occupy no holdings; each auxiliary occupies one item of its
            // type.
            if (!node.frozenByMissingMod()) {
                free.merge(CloudworksRegistries.identityKey(node.machine()), -node.machineCount(), Math::addExact);
            }
        }
        for (CloudworksAuxiliaryNodeData node : line.auxiliaries()) {
            free.merge(CloudworksRegistries.identityKey(node.type()), -1L, Math::addExact);
        }
    }

    /** Makes the line match the draft: settings, nodes by id (new, changed, removed) and links. */
    private void applyDraft(Owner data, ProductionLineData line, CloudworksLineDraft draft) {
        CloudworksUpgradeLimits.validateDraft(draft);
        line.setName(draft.name);
        line.setRunWhileOwnerOffline(draft.runWhileOwnerOffline);
        line.setExplicitRouting(draft.explicitRouting);
        line.setEnergyFlows(draft.receivingFlow, draft.sendingFlow);
        // Allowed is 1 up to the larger of the line's current multiplier and the configured
        // maximum: with a maximum of 4, a line already at 6 may keep 6 but not go to 7.
        if (draft.nodeBufferMultiplier < 1 || draft.nodeBufferMultiplier > Math.max(line.nodeBufferMultiplier(),
              CloudworksConfig.settings().maxLineBufferMultiplier)) {
            throw new IllegalArgumentException("cloudworks.error.editor");
        }
        line.setNodeBufferMultiplier(draft.nodeBufferMultiplier);
        line.dynamicResourceDisplayList().clear();
        for (QIOResourceDescriptor marker : draft.markers) {
            // The old list is replaced by the string forms of the markers' descriptor tags.
            line.dynamicResourceDisplayList().add(marker.write().toString());
        }
        Set<UUID> kept = new HashSet<>();
        Map<UUID, MachineNodeData> machines = new HashMap<>();
        line.machines().forEach(node -> machines.put(node.nodeId(), node));
        List<MachineNodeData> nextMachines = new ArrayList<>();
        for (CloudworksLineDraft.Machine source : draft.machines) {
            // Nodes are matched by id: a known id keeps its object and buffers, a new id needs a
            // registered machine type.
            MachineNodeData node = machines.get(source.id);
            if (node == null) {
                if (!CloudworksRegistries.isRegistered(source.type)) {
                    throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
                }
                node = new MachineNodeData(source.id, source.type, source.x, source.y);
            } else if (!CloudworksRegistries.identityKey(node.machine()).equals(CloudworksRegistries.identityKey(source.type))) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            // Counts range from 0 to the draft's own per-node maximum.
            if (source.count < 0 || source.count > draft.maxMachinesPerNode) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            node.setMachineCount(source.count);
            node.setPosition(source.x, source.y);
            node.setActive(source.active);
            node.setRecipeType(source.recipeType);
            node.setOreRules(source.oreRules);
            node.setFusionInjectionRate(source.fusionInjectionRate);
            node.setWaitingBlueprint(source.waiting);
            node.setWaitingMechanism(source.waitingMechanism == null ? "" : source.waitingMechanism);
            node.setWaitingCount(source.waiting == null ? 0L : source.required);
            mekanism.cloudworks.common.registry.CloudworksNodeMechanisms.applyAssignments(source, node);
            kept.add(source.id);
            nextMachines.add(node);
        }
        Map<UUID, CloudworksChannelNode> channels = new HashMap<>();
        line.channels().forEach(node -> channels.put(node.id(), node));
        List<CloudworksChannelNode> nextChannels = new ArrayList<>();
        for (CloudworksLineDraft.Channel source : draft.channels) {
            CloudworksChannelNode node = channels.get(source.id);
            // A channel whose mode or archetype changed is rebuilt as a new node.
            if (node == null || node.mode() != source.mode || !node.archetypeId().equals(source.archetypeId)) {
                node = new CloudworksChannelNode(source.id, source.mode, Long.MAX_VALUE, source.archetypeId);
            }
            node.setPosition(source.x, source.y);
            node.setEnabled(source.active);
            node.setWaitingBlueprint(source.waiting);
            node.setConfig(source.config == null ? new NBTTagCompound() : source.config.func_74737_b());
            // Resources are zeroed first and then set from the draft, so resources absent from the
            // draft end at 0.
            for (QIOResourceDescriptor existing : new ArrayList<>(node.resources().keySet())) {
                node.setResource(existing, 0L);
            }
            for (CloudworksLineDraft.Resource resource : source.resources) {
                node.setResource(resource.descriptor, resource.amount);
            }
            kept.add(source.id);
            nextChannels.add(node);
        }
        Map<UUID, CloudworksAuxiliaryNodeData> auxiliaries = new HashMap<>();
        line.auxiliaries().forEach(node -> auxiliaries.put(node.nodeId(), node));
        List<CloudworksAuxiliaryNodeData> nextAuxiliaries = new ArrayList<>();
        for (CloudworksLineDraft.Auxiliary source : draft.auxiliaries) {
            CloudworksAuxiliaryNodeData node = auxiliaries.get(source.id);
            if (node == null) {
                node = new CloudworksAuxiliaryNodeData(source.id, source.type, source.x, source.y);
            }
            node.setPosition(source.x, source.y);
            node.setActive(source.active);
            node.setRange(source.range);
            node.setLinkedTargets(source.targets);
            kept.add(source.id);
            nextAuxiliaries.add(node);
        }
        // Ids share one set across all three kinds, so a duplicate id shrinks it: 3 machines and 2
        // channels sharing one id give 4 instead of 5 and are refused.
        if (kept.size() != draft.machines.size() + draft.channels.size() + draft.auxiliaries.size()
              || kept.size() > draft.maxNodes) {
            throw new IllegalArgumentException("cloudworks.error.editor");
        }
        // Buffers of nodes the draft removed go back to the cloud before the nodes disappear.
        for (MachineNodeData node : line.machines()) {
            if (!kept.contains(node.nodeId())) {
                drainNode(data, line, node.nodeId(), true);
            }
        }
        for (CloudworksChannelNode node : line.channels()) {
            if (!kept.contains(node.id())) {
                drainNode(data, line, node.id(), true);
            }
        }
        // The node lists are swapped only after every node passed, in draft order.
        line.machines().clear();
        line.machines().addAll(nextMachines);
        line.channels().clear();
        line.channels().addAll(nextChannels);
        line.auxiliaries().clear();
        line.auxiliaries().addAll(nextAuxiliaries);
        line.links().clear();
        for (CloudworksLineDraft.Wire wire : draft.links) {
            // A link to a node that is not in the draft is refused.
            if (!kept.contains(wire.source) || !kept.contains(wire.target)) {
                throw new IllegalArgumentException("cloudworks.error.editor");
            }
            ProductionLineLink link = new ProductionLineLink(wire.id, wire.source, wire.sourcePort, wire.target, wire.targetPort);
            link.setEnabled(wire.enabled);
            link.setPriority(wire.priority);
            link.setRatio(wire.ratio);
            link.setResourceFilters(wire.filters);
            line.links().add(link);
        }
        // The line's module pool backs exactly what its nodes are assigned (commitLineEdit settles it with the cloud's pool).
        line.customUpgradePool().setAll(CloudworksUpgradeLimits.draftCustomAssignments(draft.machines));
        line.recomputeUpgradeLimits();
        // Upgrade counts above the new limits are cut to the limits rather than refused.
        line.setUpgrades(Math.min(draft.speed, line.maxSpeedUpgrades()), Math.min(draft.energy, line.maxEnergyUpgrades()));
        // The finished graph must pass topology validation.
        if (!CloudworksTopologyValidator.validate(line).valid()) {
            throw new IllegalArgumentException("cloudworks.error.editor");
        }
    }

    /**
     * Ends an edit: the line gets its running state back. False when the line changed outside the
     * edit (or is gone); it is then left as it is.
     */
    public boolean abortLineEdit(CloudworksLineEditSession edit) {
        synchronized (ownerLock(edit.owner)) {
            Owner data = owners.get(edit.owner);
            // The editing mark is removed first, so the line leaves the editor even when the
            // checks below return false.
            if (data == null || !data.editing.remove(edit.line)) {
                return false;
            }
            ProductionLineData value = data.lines.get(edit.line);
            if (value == null) {
                return false;
            }
            NBTTagCompound current = value.write();
            NBTTagCompound baseline = edit.baseline.func_74737_b();
            // enabled is left out of the comparison, since beginLineEdit stopped the line after
            // taking the baseline.
            current.func_82580_o("enabled");
            baseline.func_82580_o("enabled");
            // Any other difference returns false and leaves the line stopped.
            if (!CloudworksNbtPatch.between(baseline, current).func_82582_d()) {
                return false;
            }
            // The baseline's running state comes back; it is written only for a live, readable
            // owner.
            value.setEnabled(edit.baseline.func_74767_n("enabled"));
            if (data.cloud != null && !data.poisoned) {
                changed(data, 0, edit.line);
            }
            return true;
        }
    }

    public CloudworksLineDraft blueprintExportDraft(UUID owner, UUID line, @Nullable CloudworksLineEditSession edit) {
        synchronized (ownerLock(owner)) {
            // For the session's own line the draft under edit is exported, with a pending
            // blueprint resolved into it.
            if (edit != null && edit.owner.equals(owner) && edit.line.equals(line)) {
                return edit.pending != null ? edit.pending.exportDraft(edit.current) : edit.snapshot();
            }
            // ownedLine takes the same owner lock again, which monitors allow.
            ProductionLineData value = ownedLine(owner, line);
            if (value == null) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            return CloudworksLineConfiguration.capture(value);
        }
    }

    public void precheckBlueprint(CloudworksLineEditSession edit, CloudworksBlueprint blueprint) {
        synchronized (ownerLock(edit.owner)) {
            Owner data = editOwner(edit);
            if (edit.pending != null) {
                throw new IllegalStateException("cloudworks.error.editor");
            }
            blueprint.validate();
            CloudworksLineDraft draft = blueprint.draft();
            for (CloudworksLineDraft.Machine machine : draft.machines) {
                if (!CloudworksRegistries.isRegistered(machine.type)) {
                    throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
                }
            }
            // Counts blueprint machines, machines of the other lines and the edited line's draft:
            // with a limit of 20, 10 elsewhere, 6 in the draft and 5 in the blueprint make 21 and
            // are refused.
            int nodes = draft.machines.size();
            for (ProductionLineData line : data.lines.values()) {
                nodes += line.lineId().equals(edit.line) ? 0 : line.machines().size();
            }
            if (nodes + edit.current.machines.size() > data.cloud.maxMachineNodes()) {
                throw new IllegalStateException("cloudworks.error.node_limit");
            }
        }
    }

    /** Places the blueprint at (x, y); machines the cache cannot cover wait on the pending blueprint. */
    public void placeBlueprint(CloudworksLineEditSession edit, CloudworksBlueprint blueprint, int x, int y) {
        synchronized (ownerLock(edit.owner)) {
            // The precheck runs under the same lock, so nothing changes between check and
            // placement.
            precheckBlueprint(edit, blueprint);
            Owner data = editOwner(edit);
            CloudworksLineDraft placed = blueprint.remap(edit.line, x, y);
            CloudworksPendingBlueprint pending = new CloudworksPendingBlueprint(UUID.randomUUID(), edit.line, x, y, blueprint, placed);
            CloudworksLineDraft next = CloudworksLineDraftCodec.copy(edit.current);
            // Placed machines start empty and waiting: their count moves to required and missing
            // and becomes 0 until the cache fills them.
            for (CloudworksLineDraft.Machine machine : placed.machines) {
                machine.waiting = pending.id;
                machine.required = machine.count;
                machine.missing = machine.count;
                machine.count = 0L;
                next.machines.add(machine);
            }
            next.channels.addAll(placed.channels);
            // Adding channels switches explicit routing on; it is not switched off here.
            next.explicitRouting |= !placed.channels.isEmpty();
            next.auxiliaries.addAll(placed.auxiliaries);
            next.links.addAll(placed.links);
            edit.current = next;
            edit.pending = pending;
            // Tries to fill at once; if the cache covers everything, the pending blueprint is
            // resolved here.
            fillBlueprint(edit, false);
        }
    }

    public List<BlueprintRequirement> blueprintRequirements(CloudworksLineEditSession edit) {
        synchronized (ownerLock(edit.owner)) {
            Owner data = editOwner(edit);
            if (edit.pending == null) {
                return new ArrayList<>();
            }
            return CloudworksBlueprintShortages.requirements(edit.pending.placed(), edit.current, data.machines,
                  new ArrayList<>(data.lines.values()));
        }
    }

    /** Fills the pending blueprint from the cache (or cancels it); true once nothing is pending. */
    public boolean fillBlueprint(CloudworksLineEditSession edit, boolean cancel) {
        synchronized (ownerLock(edit.owner)) {
            Owner data = editOwner(edit);
            CloudworksPendingBlueprint pending = edit.pending;
            if (pending == null) {
                // No pending blueprint counts as done.
                return true;
            }
            if (cancel) {
                // Cancelling removes the pending blueprint's nodes plus its auxiliaries and every
                // link touching them, then drops the pending blueprint.
                Set<UUID> nodes = pending.nodes();
                pending.placed().auxiliaries.forEach(auxiliary -> nodes.add(auxiliary.id));
                CloudworksLineDraft next = CloudworksLineDraftCodec.copy(edit.current);
                next.machines.removeIf(machine -> nodes.contains(machine.id));
                next.channels.removeIf(channel -> nodes.contains(channel.id));
                next.auxiliaries.removeIf(auxiliary -> nodes.contains(auxiliary.id));
                next.links.removeIf(link -> nodes.contains(link.source) || nodes.contains(link.target));
                edit.current = next;
                edit.pending = null;
                return true;
            }
            CloudworksLineDraft next = CloudworksLineDraftCodec.copy(edit.current);
            // Shortages are computed against the cache and all lines; the partly filled draft is
            // kept even while machines still miss.
            CloudworksBlueprintShortages.apply(next, data.machines, new ArrayList<>(data.lines.values()));
            for (CloudworksLineDraft.Machine machine : next.machines) {
                // Any machine of this blueprint still missing keeps it pending and returns false.
                if (pending.id.equals(machine.waiting) && machine.missing > 0) {
                    edit.current = next;
                    return false;
                }
            }
            edit.current = pending.exportDraft(next);
            edit.pending = null;
            return true;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Terminals and dashboards

    /** Opens a terminal; a terminal transfer that was written but never reached the host is replayed. */
    public TerminalSession openTerminal(UUID owner, CloudworksTerminalHost host) {
        synchronized (ownerLock(owner)) {
            Owner data = cloudOwner(owner);
            if (!host.available()) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            CloudworksTerminalState stored = data.terminals.get(host.terminalId());
            // A stored transfer the host has not applied is replayed; a state recorded for another
            // owner is not.
            if (stored != null && stored.owner().equals(owner) && !stored.transferId().equals(host.appliedTerminalTransfer())) {
                stored.apply(host);
            }
            TerminalSession session = new TerminalSession(owner, host);
            // Ready at once; closeTerminal and detachTerminal clear it.
            session.ready = true;
            sessions.add(session);
            // Only dashboard hosts are tracked by id for detachTerminal.
            if (host instanceof TileEntityCloudDashboard) {
                dashboards.put(host.terminalId(), session);
            }
            return session;
        }
    }

    public void closeTerminal(@Nullable TerminalSession handle) {
        if (handle == null) {
            return;
        }
        handle.closed = true;
        handle.ready = false;
        sessions.remove(handle);
        // The two-argument remove leaves a newer session of the same dashboard in place.
        dashboards.remove(handle.host.terminalId(), handle);
    }

    public boolean terminalReady(@Nullable TerminalSession handle) {
        // Also false before the first load.
        return handle != null && handle.ready && !handle.closed && handle.host.available() && root != null;
    }

    private TerminalSession readySession(@Nullable TerminalSession handle) {
        if (!terminalReady(handle)) {
            throw new IllegalStateException("cloudworks.error.not_found");
        }
        return handle;
    }

    /**
     * Commits a terminal change: the cloud parts and the terminal's new slots are written in one
     * batch, then the slots reach the host (which acknowledges the transfer id).
     */
    private void commitTerminal(Owner data, TerminalSession session, CloudworksTerminalState next, int parts) {
        // The state is recorded in memory and the revision bumped before queuing.
        data.terminals.put(next.terminalId(), next);
        touch(data, true);
        List<CloudworksPersistenceQueue.FileWrite> writes = writes(data, parts, Collections.emptySet(), Collections.emptySet());
        // The terminal file goes first in the batch, ahead of the cloud parts and the revision
        // marker.
        writes.add(0, new CloudworksPersistenceQueue.FileWrite(ownerRoot(data.id).resolve("terminals")
              .resolve(next.terminalId() + ".dat"), next.write()));
        queue().submitFiles(data.id, writes.toArray(new CloudworksPersistenceQueue.FileWrite[0]));
        // The host receives the slots only after the queue accepted the batch; if submitting
        // throws, the host is left as it was.
        next.apply(session.host);
    }

    /** Slot 3 into the upgrade pools: Mekanism speed/energy upgrades or custom module items. */
    public void processTerminalUpgradeInput(TerminalSession handle) {
        // Readiness is checked before the owner lock is taken.
        TerminalSession session = readySession(handle);
        synchronized (ownerLock(session.owner)) {
            Owner data = enabledOwner(session.owner);
            // The slots are read from the host into a state object that the change works on.
            CloudworksTerminalState state = CloudworksTerminalState.capture(session.owner, session.host);
            ItemStack stack = state.stack(ContainerCloudworks.SLOT_UPGRADE_IN);
            if (stack.func_190926_b()) {
                return;
            }
            CloudworksData backup = data.cloud.copyForRuntime();
            // Mekanism speed and energy upgrades go to their pools, registered module items to the
            // custom pool; anything else throws before the cloud changes.
            mekanism.common.Upgrade upgrade = mekanism.cloudworks.api.module.CloudworksUpgradeItems.local().typeOf(stack);
            ResourceLocation module = upgrade == null
                  ? mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry.typeForItem(stack) : null;
            if (upgrade == mekanism.common.Upgrade.SPEED || upgrade == mekanism.common.Upgrade.ENERGY) {
                data.cloud.addUpgradePool(upgrade == mekanism.common.Upgrade.SPEED, stack.func_190916_E());
            } else if (module != null) {
                data.cloud.customUpgradePool().add(module, stack.func_190916_E());
            } else {
                throw new IllegalArgumentException("cloudworks.error.upgrade");
            }
            try {
                // The slot is cleared through the committed state; a failed commit restores the
                // core from the backup above.
                commitTerminal(data, session, state.withSlot(ContainerCloudworks.SLOT_UPGRADE_IN, ItemStack.field_190927_a), CORE);
            } catch (RuntimeException failure) {
                data.cloud.applyCore(backup.writeCore());
                throw failure;
            }
        }
    }

    /** Slot 0 into the machine cache. */
    public void processTerminalMachineInput(TerminalSession handle) {
        TerminalSession session = readySession(handle);
        synchronized (ownerLock(session.owner)) {
            Owner data = enabledOwner(session.owner);
            CloudworksTerminalState state = CloudworksTerminalState.capture(session.owner, session.host);
            ItemStack stack = state.stack(ContainerCloudworks.SLOT_MACHINE_IN);
            if (stack.func_190926_b()) {
                return;
            }
            if (!CloudworksTerminalSlots.acceptsMachine(stack)) {
                throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
            }
            NBTTagCompound backup = data.machines.write();
            // The whole stack is deposited; a failed commit restores the cache from its backup.
            data.machines.deposit(stack, stack.func_190916_E());
            try {
                commitTerminal(data, session, state.withSlot(ContainerCloudworks.SLOT_MACHINE_IN, ItemStack.field_190927_a), MACHINES);
            } catch (RuntimeException failure) {
                data.machines = CloudworksMachineCache.read(backup);
                throw failure;
            }
        }
    }

    /** Slot 2: an infinite source makes the cloud unlimited, any other energy item adds its charge and capacity. */
    public void processTerminalEnergyInput(TerminalSession handle) {
        TerminalSession session = readySession(handle);
        synchronized (ownerLock(session.owner)) {
            Owner data = enabledOwner(session.owner);
            CloudworksTerminalState state = CloudworksTerminalState.capture(session.owner, session.host);
            ItemStack stack = state.stack(ContainerCloudworks.SLOT_ENERGY_IN);
            if (stack.func_190926_b()) {
                return;
            }
            CloudworksData backup = data.cloud.copyForRuntime();
            if (mekanism.cloudworks.api.CloudworksAPI.isInfiniteEnergyItem(stack)) {
                // An infinite source sets unlimited energy without adding charge or capacity.
                data.cloud.depositEnergy(0, 0, true);
            } else {
                mekanism.api.energy.IStrictEnergyHandler energy = stack.hasCapability(
                      mekanism.common.capabilities.Capabilities.STRICT_ENERGY_CAPABILITY, null)
                      ? stack.getCapability(mekanism.common.capabilities.Capabilities.STRICT_ENERGY_CAPABILITY, null) : null;
                // Items without the strict energy capability or without containers are refused.
                if (energy == null || energy.getEnergyContainerCount() <= 0) {
                    throw new IllegalArgumentException("cloudworks.error.energy_item");
                }
                // The measurement runs on a copy, so probing does not drain the slot's item.
                ItemStack probe = stack.func_77946_l();
                mekanism.api.energy.IStrictEnergyHandler copy = probe.getCapability(
                      mekanism.common.capabilities.Capabilities.STRICT_ENERGY_CAPABILITY, null);
                double stored = copy.extractEnergy(1.0E15, mekanism.api.Action.EXECUTE);
                // Capacity is 10^15 minus what a simulated insert of 10^15 leaves over: an item
                // holding 400,000 of 1,000,000 yields 400,000 from the extract and then a capacity
                // of 1,000,000; energy beyond 10^15 is not counted.
                double capacity = 1.0E15 - copy.insertEnergy(1.0E15, mekanism.api.Action.SIMULATE);
                // The negated test also refuses NaN.
                if (!(capacity > 0)) {
                    throw new IllegalArgumentException("cloudworks.error.energy_item");
                }
                data.cloud.depositEnergy(stored, capacity, false);
            }
            try {
                commitTerminal(data, session, state.withSlot(ContainerCloudworks.SLOT_ENERGY_IN, ItemStack.field_190927_a), CORE);
            } catch (RuntimeException failure) {
                data.cloud.applyCore(backup.writeCore());
                // The backup restores the core and the stored energy.
                data.cloud.setEnergy(backup.energy(), backup.maxEnergy(), backup.unlimitedEnergy());
                throw failure;
            }
        }
    }

    /** Free machines of one cache entry into slot 1 (one stack, or as many as fit with shift). */
    public void terminalDownloadMachines(TerminalSession handle, int typeIndex, int variantIndex, boolean shift) {
        TerminalSession session = readySession(handle);
        synchronized (ownerLock(session.owner)) {
            Owner data = enabledOwner(session.owner);
            if (typeIndex < 0 || typeIndex >= data.machines.typeCount()) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            CloudworksTerminalState state = CloudworksTerminalState.capture(session.owner, session.host);
            ItemStack slot = state.stack(ContainerCloudworks.SLOT_MACHINE_OUT);
            CloudworksMachineCache.Entry entry = data.machines.entries().get(typeIndex);
            // Frozen entries and out-of-range variants are refused.
            if (entry.frozen() || variantIndex < 0 || variantIndex >= entry.variants().size()) {
                throw new IllegalArgumentException("cloudworks.error.not_found");
            }
            CloudworksMachineCache.Variant variant = entry.variants().get(variantIndex);
            ItemStack template = entry.template();
            // An empty variant tag leaves the template without NBT.
            template.func_77982_d(variant.tag().func_150296_c().isEmpty() ? null : variant.tag().func_74737_b());
            Map<MachineKey, Long> free = CloudworksBlueprintShortages.holdings(data.machines);
            for (ProductionLineData line : data.lines.values()) {
                usage(line, free);
            }
            // Capped by the variant's count and by the free count, which is the holdings minus
            // what all lines use.
            long available = Math.min(variant.count(), free.getOrDefault(CloudworksRegistries.identityKey(template), 0L));
            if (!slot.func_190926_b() && !sameMachine(slot, template)) {
                throw new IllegalStateException("cloudworks.error.slot_occupied");
            }
            // Room is the stack limit minus what the slot holds: a limit of 64 with 10 in the slot
            // gives 54; without shift at most one moves.
            int room = template.func_77976_d() - (slot.func_190926_b() ? 0 : slot.func_190916_E());
            long amount = Math.min(available, shift ? room : Math.min(room, 1));
            if (amount <= 0) {
                return;
            }
            NBTTagCompound backup = data.machines.write();
            long taken = data.machines.extractVariant(template, amount);
            ItemStack next = template.func_77946_l();
            // The slot receives the taken amount plus what it held before.
            next.func_190920_e((int) taken + (slot.func_190926_b() ? 0 : slot.func_190916_E()));
            try {
                commitTerminal(data, session, state.withSlot(ContainerCloudworks.SLOT_MACHINE_OUT, next), MACHINES);
            } catch (RuntimeException failure) {
                data.machines = CloudworksMachineCache.read(backup);
                throw failure;
            }
        }
    }

    public void terminalDownloadUpgrade(TerminalSession handle, boolean speed, boolean shift) {
        ItemStack template = mekanism.cloudworks.api.module.CloudworksUpgradeItems.local()
              .stack(speed ? mekanism.common.Upgrade.SPEED : mekanism.common.Upgrade.ENERGY);
        // With amount 0 the lambda only reports the pool; a positive amount is taken first.
        downloadUpgrade(handle, template, shift, (cloud, amount) -> {
            if (amount > 0) {
                cloud.addUpgradePool(speed, -amount);
            }
            return cloud.upgradePool(speed);
        });
    }

    public void terminalDownloadCustomUpgrade(TerminalSession handle, String type, boolean shift) {
        ResourceLocation id = new ResourceLocation(type);
        mekanism.cloudworks.api.module.MachineModuleType<?> module =
              mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry.type(id);
        // Unknown module types and types without an item are refused.
        if (module == null || module.item().func_190926_b()) {
            throw new IllegalArgumentException("cloudworks.error.upgrade");
        }
        downloadUpgrade(handle, module.item(), shift, (cloud, amount) -> {
            if (amount > 0) {
                cloud.customUpgradePool().add(id, -amount);
            }
            // The long count is capped at Integer.MAX_VALUE for the int result.
            return (int) Math.min(Integer.MAX_VALUE, cloud.customUpgradePool().count(id));
        });
    }

    /** Upgrades from a pool into slot 4; {@code pool} takes the amount (0 = only report what is left). */
    private void downloadUpgrade(TerminalSession handle, ItemStack template, boolean shift,
          java.util.function.ToIntBiFunction<CloudworksData, Integer> pool) {
        TerminalSession session = readySession(handle);
        synchronized (ownerLock(session.owner)) {
            Owner data = enabledOwner(session.owner);
            CloudworksTerminalState state = CloudworksTerminalState.capture(session.owner, session.host);
            ItemStack slot = state.stack(ContainerCloudworks.SLOT_UPGRADE_OUT);
            // An occupied slot must hold the same item and tag, ForgeCaps aside.
            if (!slot.func_190926_b() && !sameMachine(slot, template)) {
                throw new IllegalStateException("cloudworks.error.slot_occupied");
            }
            int room = template.func_77976_d() - (slot.func_190926_b() ? 0 : slot.func_190916_E());
            // The pool is asked twice: once with 0 for what is available, then with the amount to
            // take.
            int amount = Math.min(pool.applyAsInt(data.cloud, 0), shift ? room : Math.min(room, 1));
            if (amount <= 0) {
                return;
            }
            CloudworksData backup = data.cloud.copyForRuntime();
            pool.applyAsInt(data.cloud, amount);
            ItemStack next = template.func_77946_l();
            next.func_190920_e(amount + (slot.func_190926_b() ? 0 : slot.func_190916_E()));
            try {
                commitTerminal(data, session, state.withSlot(ContainerCloudworks.SLOT_UPGRADE_OUT, next), CORE);
            } catch (RuntimeException failure) {
                data.cloud.applyCore(backup.writeCore());
                throw failure;
            }
        }
    }

    /** An unowned dashboard becomes the player's; the player's cloud record must exist. */
    public void claimDashboard(TileEntityCloudDashboard dashboard, UUID player) {
        UUID owner = dashboard.getSecurity().getOwnerUUID();
        // An unowned dashboard first needs the player's cloud record, then takes the player as
        // owner and saves the tile.
        if (owner == null) {
            synchronized (ownerLock(player)) {
                cloudOwner(player);
            }
            dashboard.getSecurity().setOwnerUUID(player);
            dashboard.persist();
            owner = player;
        }
        // Either way the owner's cloud must exist and be readable, or cloudOwner throws; nothing
        // else changes.
        synchronized (ownerLock(owner)) {
            cloudOwner(owner);
        }
    }

    /** The dashboard left the world: its open session stops accepting terminal calls. */
    public void detachTerminal(TileEntityCloudDashboard dashboard) {
        TerminalSession session = dashboards.remove(dashboard.terminalId());
        // The dashboard's tracked session stops being ready; other sessions on the same host are
        // found by identity below.
        if (session != null) {
            session.ready = false;
        }
        for (TerminalSession open : sessions) {
            if (open.host == dashboard) {
                open.ready = false;
            }
        }
    }

    /** Same item and NBT, Forge capabilities excluded. */
    private static boolean sameMachine(ItemStack first, ItemStack second) {
        if (first.func_77973_b() != second.func_77973_b() || first.func_77952_i() != second.func_77952_i()) {
            return false;
        }
        // A missing tag compares as an empty compound; ForgeCaps is removed from copies, so the
        // stacks keep theirs.
        NBTTagCompound a = first.func_77978_p() == null ? new NBTTagCompound() : first.func_77978_p().func_74737_b();
        NBTTagCompound b = second.func_77978_p() == null ? new NBTTagCompound() : second.func_77978_p().func_74737_b();
        a.func_82580_o("ForgeCaps");
        b.func_82580_o("ForgeCaps");
        return a.equals(b);
    }

    // ------------------------------------------------------------------------------------------
    // Ports

    @Nullable
    private PortMount mount(Owner data, UUID portId, CloudworksPortBinding binding) {
        PortMount mount = data.ports.get(portId);
        // A port id mounted by another binding counts as not mounted.
        return mount != null && mount.binding == binding ? mount : null;
    }

    public boolean portMounted(UUID owner, UUID portId, CloudworksPortBinding binding) {
        // Before the first load no port is mounted.
        if (root == null) {
            return false;
        }
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            return data != null && mount(data, portId, binding) != null;
        }
    }

    /** Mounts a port on its stored record (a new port gets an empty one); null when refused. */
    @Nullable
    public CloudworksPortRecord mountPort(UUID owner, UUID portId, boolean input, CloudworksPortBinding binding, boolean created) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            // Disabled, missing or poisoned owners get null.
            if (data == null || data.cloud == null || !data.cloud.enabled() || data.poisoned) {
                return null;
            }
            PortMount existing = data.ports.get(portId);
            if (existing != null) {
                // Mounting again with the same binding returns its current record; another binding
                // is refused.
                return existing.binding == binding ? existing.record : null;
            }
            CloudworksPortRecord record;
            NBTTagCompound stored = readTag(ownerRoot(owner).resolve("ports").resolve(portId + ".dat"));
            // The stored record is used unless the caller says the port was just created; a record
            // for another owner, id or direction refuses the mount.
            if (stored != null && !created) {
                record = CloudworksPortRecord.read(stored);
                if (!record.owner.equals(owner) || !record.id.equals(portId) || record.input != input) {
                    return null;
                }
            } else {
                record = CloudworksPortRecord.empty(portId, owner, input);
                // A new record is journaled at once, before it is mounted.
                submitPortIntent(owner, Collections.singletonList(portOperation(record)));
            }
            data.ports.put(portId, new PortMount(binding, record));
            return record;
        }
    }

    public void unmountPort(UUID owner, UUID portId, CloudworksPortBinding binding) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            if (data != null && mount(data, portId, binding) != null) {
                PortMount mount = data.ports.remove(portId);
                // A captured snapshot is written on unmount; a record already journaled needs no
                // write.
                if (mount.captured) {
                    submitPortIntent(owner, Collections.singletonList(portOperation(mount.record)));
                }
            }
        }
    }

    private static NBTTagCompound portOperation(CloudworksPortRecord record) {
        NBTTagCompound operation = new NBTTagCompound();
        operation.func_74782_a("port", record.write());
        return operation;
    }

    private static NBTTagCompound warehouseOperation(String warehouse, QIOResourceDescriptor descriptor, long amount) {
        NBTTagCompound operation = new NBTTagCompound();
        // amount is the warehouse's new total for the descriptor, not a change.
        operation.func_74778_a("warehouse", warehouse);
        operation.func_74782_a("descriptor", descriptor.write());
        operation.func_74772_a("amount", amount);
        return operation;
    }

    private static NBTTagCompound energyOperation(String key, double energy) {
        NBTTagCompound operation = new NBTTagCompound();
        operation.func_74778_a("energyKey", key);
        operation.func_74780_a("energy", energy);
        return operation;
    }

    /** A schema-2 intent: journaled by {@link CloudworksPortJournal} and compacted in the same batch. */
    private void submitPortIntent(UUID owner, List<NBTTagCompound> operations) {
        // The operations state final values (port records, warehouse totals, energy totals) rather
        // than deltas.
        NBTTagCompound intent = new NBTTagCompound();
        intent.func_74768_a("schema", 2);
        intent.func_74778_a("owner", owner.toString());
        NBTTagList list = new NBTTagList();
        operations.forEach(list::func_74742_a);
        intent.func_74782_a("operations", list);
        queue().submitIntent(owner, intent);
    }

    /**
     * One port cycle. An input port uploads its buffers and energy into the receiving warehouse and
     * returns the buffer index it pauses on (or -1); an output port fills its buffers and energy from
     * the sending warehouse and returns 0 when nothing could move (or -1). Every move is journaled
     * with the port's new contents and recorded as runtime ingress.
     */
    public int transferPort(UUID owner, UUID portId, CloudworksPortBinding binding, List<IInventorySlot> slots,
          List<CloudworksHybridTank> tanks, double energy, double maxRate, DoubleConsumer setEnergy, @Nullable boolean[] itemGrace) {
        synchronized (ownerLock(owner)) {
            // Needs an enabled owner and a mount by this binding.
            Owner data = enabledOwner(owner);
            PortMount mount = mount(data, portId, binding);
            if (mount == null) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            CloudworksData cloud = data.cloud;
            List<NBTTagCompound> operations = new ArrayList<>();
            if (mount.record.input) {
                // Without a grace array every position starts false, one per slot and tank.
                boolean[] grace = itemGrace != null ? itemGrace : new boolean[slots.size() + tanks.size()];
                long cap = cloud.effectiveWarehouseItemCap();
                CloudworksPortIo.UploadPlan plan = CloudworksPortIo.planUpload(slots, tanks,
                      descriptor -> cloud.receiving().insertable(descriptor, Long.MAX_VALUE, cap), grace);
                // Energy moves up to the room left in receiving energy: a port with 500, capacity
                // 1000 and 800 stored moves 200 and keeps 300.
                double moved = Math.max(0, Math.min(energy, cloud.receivingEnergyCapacity() - cloud.receivingEnergy()));
                if (plan.fitting.isEmpty() && moved <= 0) {
                    // When nothing fits, the pause index is returned and nothing is journaled.
                    return plan.pauseIndex;
                }
                // Each operation carries the warehouse total after the insert; addExact throws on
                // overflow.
                plan.fitting.forEach((descriptor, amount) -> operations.add(warehouseOperation("receiving", descriptor,
                      Math.addExact(cloud.receiving().amount(descriptor), amount))));
                if (moved > 0) {
                    operations.add(energyOperation("receivingEnergy", cloud.receivingEnergy() + moved));
                }
                // The port is drained before the intent is submitted; if submitting throws, each
                // position is refilled and the energy set back.
                CloudworksPortIo.applyDrains(slots, tanks, plan.takes);
                setEnergy.accept(energy - moved);
                CloudworksPortRecord record = CloudworksPortRecord.capture(portId, owner, true, slots, tanks, energy - moved);
                operations.add(portOperation(record));
                try {
                    submitPortIntent(owner, operations);
                } catch (RuntimeException busy) {
                    for (int index = 0; index < plan.takes.length; index++) {
                        CloudworksPortIo.refillPosition(slots, tanks, index, plan.descriptors[index], plan.takes[index]);
                    }
                    setEnergy.accept(energy);
                    throw busy;
                }
                // The warehouse changes only after the journal accepted the intent; each
                // descriptor gets its own revision and ingress record, which runtime commits
                // merge.
                plan.fitting.forEach((descriptor, amount) -> {
                    // The plan already limited amounts to what the cap allows.
                    cloud.receiving().insertIgnoringTypeCap(descriptor, amount);
                    touch(data, false);
                    data.ingress.record(data.revision, CloudworksExternalEvent.Kind.RECEIVING_RESOURCE,
                          data.symbols.id(descriptor), amount, 0);
                });
                if (moved > 0) {
                    cloud.setWarehouseEnergy(cloud.receivingEnergy() + moved, cloud.sendingEnergy());
                    touch(data, false);
                    data.ingress.record(data.revision, CloudworksExternalEvent.Kind.RECEIVING_ENERGY, -1, 0, moved);
                }
                mount.record = record;
                // The journaled record is current, so no captured write is pending.
                mount.captured = false;
                emit(data, null, CloudworksEvent.Kind.OPERATIONS_COMPLETED, operations.size(), portId.toString());
                return plan.pauseIndex;
            }
            Map<QIOResourceDescriptor, Long> available = new LinkedHashMap<>();
            // Only resources the port can take are offered.
            cloud.sending().snapshot().forEach((descriptor, amount) -> {
                if (CloudworksPortIo.isSupportedDownloadResource(descriptor)) {
                    available.put(descriptor, amount);
                }
            });
            Map<QIOResourceDescriptor, Long> request = CloudworksPortIo.buildRequest(available, slots, tanks);
            // Energy moves up to the port's room below maxRate: maxRate 1000 with 600 in the port
            // and 250 in sending moves 250; with 500 in sending it moves 400.
            double moved = Math.max(0, Math.min(cloud.sendingEnergy(), maxRate - energy));
            if (request.isEmpty() && moved <= 0) {
                // 0 means nothing could move.
                return 0;
            }
            // Captured before inserting, so a refused submission can restore the port.
            CloudworksPortRecord before = CloudworksPortRecord.capture(portId, owner, false, slots, tanks, energy);
            request.forEach((descriptor, amount) -> {
                CloudworksPortIo.insertPlanned(slots, tanks, descriptor, amount);
                // Each operation carries the sending total after extraction.
                operations.add(warehouseOperation("sending", descriptor, cloud.sending().amount(descriptor) - amount));
            });
            if (moved > 0) {
                operations.add(energyOperation("sendingEnergy", cloud.sendingEnergy() - moved));
            }
            setEnergy.accept(energy + moved);
            CloudworksPortRecord record = CloudworksPortRecord.capture(portId, owner, false, slots, tanks, energy + moved);
            operations.add(portOperation(record));
            try {
                submitPortIntent(owner, operations);
            } catch (RuntimeException busy) {
                before.restore(slots, tanks);
                setEnergy.accept(energy);
                throw busy;
            }
            // As for input, the warehouse changes only after the journal accepted the intent.
            request.forEach((descriptor, amount) -> {
                cloud.sending().extract(descriptor, amount);
                touch(data, false);
                data.ingress.record(data.revision, CloudworksExternalEvent.Kind.SENDING_RESOURCE, data.symbols.id(descriptor), amount, 0);
            });
            if (moved > 0) {
                cloud.setWarehouseEnergy(cloud.receivingEnergy(), cloud.sendingEnergy() - moved);
                touch(data, false);
                data.ingress.record(data.revision, CloudworksExternalEvent.Kind.SENDING_ENERGY, -1, 0, moved);
            }
            mount.record = record;
            mount.captured = false;
            emit(data, null, CloudworksEvent.Kind.OPERATIONS_COMPLETED, operations.size(), portId.toString());
            return -1;
        }
    }

    /** Durable save of the port's contents. */
    public void savePort(UUID owner, UUID portId, CloudworksPortBinding binding, CloudworksPortRecord record) {
        synchronized (ownerLock(owner)) {
            // Requires a mounted binding; the record is journaled and becomes current with nothing
            // captured.
            Owner data = cloudOwner(owner);
            PortMount mount = mount(data, portId, binding);
            if (mount == null) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            submitPortIntent(owner, Collections.singletonList(portOperation(record)));
            mount.record = record;
            mount.captured = false;
        }
    }

    /** Hands over a snapshot that the next port maintenance writes. */
    public void capturePort(UUID owner, UUID portId, CloudworksPortBinding binding, CloudworksPortRecord record) {
        synchronized (ownerLock(owner)) {
            Owner data = owners.get(owner);
            PortMount mount = data == null ? null : mount(data, portId, binding);
            // An unmounted or foreign binding is ignored; nothing is written until maintenance or
            // unmount.
            if (mount != null) {
                mount.record = record;
                mount.captured = true;
            }
        }
    }

    /** Server stop: every mounted port saves its live contents, captured snapshots are written. */
    public void flushMountedPorts() {
        for (Owner data : owners.values()) {
            List<PortMount> mounts;
            synchronized (data.lock) {
                // Mounts are copied under the owner lock and flushed outside it.
                mounts = new ArrayList<>(data.ports.values());
            }
            for (PortMount mount : mounts) {
                try {
                    mount.binding.flush();
                } catch (RuntimeException failure) {
                    mekanism.common.Mekanism.logger.warn("Cloudworks could not flush a port of {}", data.id, failure);
                }
            }
        }
        // Then each captured snapshot is written.
        writeCapturedPorts();
    }

    /** Writes captured port snapshots every 100 ticks (and on the first tick). */
    public void maintainPortRecords(long tick) {
        // Runs on tick 1 and then once at least 100 ticks passed since the last run: after tick 1,
        // tick 50 is skipped and tick 101 runs.
        if (tick - maintenanceTick < 100 && tick != 1) {
            return;
        }
        maintenanceTick = tick;
        writeCapturedPorts();
    }

    private void writeCapturedPorts() {
        if (root == null) {
            return;
        }
        for (Owner data : owners.values()) {
            synchronized (data.lock) {
                // One intent per owner holds all of its captured records.
                List<NBTTagCompound> operations = new ArrayList<>();
                for (PortMount mount : data.ports.values()) {
                    if (mount.captured) {
                        operations.add(portOperation(mount.record));
                    }
                }
                // Owners without captured records and poisoned owners are skipped.
                if (operations.isEmpty() || data.poisoned) {
                    continue;
                }
                try {
                    submitPortIntent(data.id, operations);
                    // Flags are cleared only after the queue accepted the intent.
                    data.ports.values().forEach(mount -> mount.captured = false);
                } catch (RuntimeException busy) {
                    // Retried on the next maintenance pass.
                }
            }
        }
    }

    public Map<QIOResourceDescriptor, Long> sendingSnapshot(UUID owner) {
        synchronized (ownerLock(owner)) {
            // Returns a copy.
            return new LinkedHashMap<>(enabledOwner(owner).cloud.sending().snapshot());
        }
    }

    public double sendingEnergy(UUID owner) {
        synchronized (ownerLock(owner)) {
            return enabledOwner(owner).cloud.sendingEnergy();
        }
    }

    public long receivingRoom(UUID owner, QIOResourceDescriptor resource) {
        synchronized (ownerLock(owner)) {
            CloudworksData cloud = enabledOwner(owner).cloud;
            // Room is what could be inserted under the cloud's effective per-type cap.
            return cloud.receiving().insertable(resource, Long.MAX_VALUE, cloud.effectiveWarehouseItemCap());
        }
    }

    public void registerTypeUnblockListener(UUID owner, QIOResourceDescriptor resource, Runnable listener) {
        // Listeners are grouped per owner and resource; a listener registered twice runs twice.
        unblockListeners.computeIfAbsent(owner, ignored -> new ConcurrentHashMap<>())
              .computeIfAbsent(resource, ignored -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unregisterTypeUnblockListener(UUID owner, QIOResourceDescriptor resource, Runnable listener) {
        Map<QIOResourceDescriptor, List<Runnable>> byResource = unblockListeners.get(owner);
        List<Runnable> listeners = byResource == null ? null : byResource.get(resource);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                // The two-argument remove keeps a list that was replaced meanwhile.
                byResource.remove(resource, listeners);
            }
        }
    }

    /** Fires (once) every listener whose resource has room again in its owner's receiving warehouse. */
    public void dispatchTypeUnblockNotifications() {
        for (Map.Entry<UUID, Map<QIOResourceDescriptor, List<Runnable>>> owner : unblockListeners.entrySet()) {
            for (Map.Entry<QIOResourceDescriptor, List<Runnable>> entry : owner.getValue().entrySet()) {
                long room;
                try {
                    // A disabled or missing owner throws; its listeners stay registered.
                    room = receivingRoom(owner.getKey(), entry.getKey());
                } catch (RuntimeException unavailable) {
                    continue;
                }
                if (room <= 0) {
                    continue;
                }
                // Listeners are removed before running, so each fires once and must register
                // again.
                List<Runnable> due = new ArrayList<>(entry.getValue());
                entry.getValue().removeAll(due);
                for (Runnable listener : due) {
                    try {
                        listener.run();
                    } catch (RuntimeException failure) {
                        mekanism.common.Mekanism.logger.warn("Cloudworks port unblock listener failed", failure);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Team recovery

    /**
     * Registers a dissolved team's estate for recovery by {@code recipient}: the team cloud is
     * switched off and its lines are dissolved into the cache and warehouses.
     */
    public void markTeamDissolved(UUID team, String teamName, short code, UUID recipient) {
        synchronized (ownerLock(team)) {
            Owner data = owners.get(team);
            // The estate is dissolved only for a live, readable team cloud; the dissolution itself
            // is recorded below in every case.
            if (data != null && data.cloud != null && !data.poisoned) {
                for (ProductionLineData line : new ArrayList<>(data.lines.values())) {
                    for (MachineNodeData node : line.machines()) {
                        // Buffers go to the team's transfer warehouse with overflow to the recycle
                        // bin; installed upgrades return to the pools.
                        drainNode(data, line, node.nodeId(), true);
                    }
                    for (CloudworksChannelNode channel : line.channels()) {
                        drainNode(data, line, channel.id(), true);
                    }
                    data.cloud.addUpgradePool(true, line.speedUpgrades());
                    data.cloud.addUpgradePool(false, line.energyUpgrades());
                }
                // Every line file is deleted in the same batch that writes the disabled core.
                Set<UUID> removed = new HashSet<>(data.lines.keySet());
                data.lines.clear();
                data.generations.clear();
                data.cloud.lineIds().clear();
                data.cloud.setEnabled(false);
                touch(data, true);
                persist(data, CORE | WAREHOUSES | RECYCLE, Collections.emptySet(), removed);
            }
        }
        synchronized (storeLock) {
            // A null name is stored as empty; enable refuses the team while this entry exists.
            dissolved.put(team, new DissolvedTeam(team, teamName == null ? "" : teamName, code, recipient));
            saveStore();
        }
    }

    @Nullable
    public UUID findDissolvedTeam(UUID recipient) {
        synchronized (storeLock) {
            for (DissolvedTeam team : dissolved.values()) {
                // First match in insertion order; one recipient may hold several teams.
                if (team.recipient.equals(recipient)) {
                    return team.team;
                }
            }
            return null;
        }
    }

    /** One recovery block per team at a time. */
    public boolean mountTeamRecovery(UUID team, TileEntityCloudworksTeamRecovery tile) {
        synchronized (storeLock) {
            // Refused for a team that is not dissolved or before load.
            if (!dissolved.containsKey(team) || root == null) {
                return false;
            }
        }
        TileEntityCloudworksTeamRecovery holder = recoveryMounts.putIfAbsent(team, tile);
        // True for the tile already holding the team, false for any other tile while one holds it.
        return holder == null || holder == tile;
    }

    public void unmountTeamRecovery(UUID team, TileEntityCloudworksTeamRecovery tile) {
        recoveryMounts.remove(team, tile);
    }

    public void loadTeamRecoveryBuffer(UUID team, CloudworksInventory into) {
        synchronized (ownerLock(team)) {
            Owner data = owner(team);
            if (data.poisoned) {
                throw new IllegalStateException("cloudworks.error.storage");
            }
            // The target is emptied first, then filled from the stored buffer ignoring type caps.
            into.snapshot().forEach(into::extract);
            if (data.recovery != null) {
                data.recovery.snapshot().forEach(into::insertIgnoringTypeCap);
            }
        }
    }

    public boolean saveTeamRecoveryBuffer(UUID team, CloudworksInventory buffer) {
        synchronized (ownerLock(team)) {
            Owner data = owner(team);
            CloudworksInventory previous = data.recovery;
            // A copy is stored; if queuing fails, the previous buffer comes back and false is
            // returned.
            data.recovery = buffer.copy();
            try {
                persist(data, RECOVERY, Collections.emptySet(), Collections.emptySet());
                return true;
            } catch (RuntimeException failure) {
                data.recovery = previous;
                return false;
            }
        }
    }

    /** Moves up to {@code maxTypes} resource types out of the estate into the buffer; true when it changed. */
    public boolean drainTeamRecoveryBatch(UUID team, UUID recipient, CloudworksInventory buffer, int maxTypes) {
        synchronized (storeLock) {
            DissolvedTeam dissolution = dissolved.get(team);
            // Only the recorded recipient may drain.
            if (dissolution == null || !dissolution.recipient.equals(recipient)) {
                throw new IllegalStateException("cloudworks.error.permission");
            }
        }
        synchronized (ownerLock(team)) {
            Owner data = cloudOwner(team);
            int types = 0;
            boolean changed = false;
            // Warehouses are visited receiving, transfer, sending, and each descriptor that moves
            // counts as one type: with maxTypes 2 and receiving holding A, B and C, only A and B
            // move.
            for (CloudworksInventory source : List.of(data.cloud.receiving(), data.cloud.transfer(), data.cloud.sending())) {
                for (Map.Entry<QIOResourceDescriptor, Long> entry : source.snapshot().entrySet()) {
                    if (types >= maxTypes) {
                        break;
                    }
                    long moved = buffer.insert(entry.getKey(), entry.getValue());
                    if (moved > 0) {
                        source.extract(entry.getKey(), moved);
                        types++;
                        changed = true;
                    }
                }
            }
            // The whole bin is drained and what did not move is deposited again; once the type
            // budget is used, everything returns.
            for (Map.Entry<QIOResourceDescriptor, Long> entry : data.recycle.drain().entrySet()) {
                long moved = types < maxTypes ? buffer.insert(entry.getKey(), entry.getValue()) : 0;
                if (moved > 0) {
                    types++;
                    changed = true;
                }
                if (entry.getValue() > moved) {
                    data.recycle.deposit(entry.getKey(), entry.getValue() - moved);
                }
            }
            for (CloudworksMachineCache.Entry entry : new ArrayList<>(data.machines.entries())) {
                // Frozen machine entries stay, and teamRecoveryEstateDrained ignores them.
                if (entry.frozen()) {
                    continue;
                }
                for (CloudworksMachineCache.Variant variant : new ArrayList<>(entry.variants())) {
                    if (types >= maxTypes) {
                        break;
                    }
                    ItemStack machine = entry.template();
                    machine.func_77982_d(variant.tag().func_150296_c().isEmpty() ? null : variant.tag().func_74737_b());
                    // Each variant moves as an item descriptor of the template carrying that
                    // variant's tag.
                    QIOResourceDescriptor descriptor = mekanism.api.qio.resource.QIOResourceCodecs.item(machine);
                    long moved = buffer.insert(descriptor, variant.count());
                    if (moved > 0) {
                        data.machines.extractVariant(machine, moved);
                        types++;
                        changed = true;
                    }
                }
            }
            if (changed) {
                // On change the buffer copy becomes the recovery buffer, written together with the
                // drained parts.
                data.recovery = buffer.copy();
                changed(data, WAREHOUSES | RECYCLE | MACHINES | RECOVERY, (UUID) null);
            }
            return changed;
        }
    }

    public double pullTeamRecoveryEnergy(UUID team, double max) {
        synchronized (ownerLock(team)) {
            Owner data = cloudOwner(team);
            CloudworksData cloud = data.cloud;
            // Unlimited-energy clouds give nothing; a non-positive or NaN max gives 0.
            if (cloud.unlimitedEnergy() || !(max > 0)) {
                return 0;
            }
            // Taken in the order cloud, receiving, sending: max 100 with 30, 50 and 40 takes 30,
            // 50 and 20.
            double fromCloud = Math.min(max, cloud.energy());
            double fromReceiving = Math.min(max - fromCloud, cloud.receivingEnergy());
            double fromSending = Math.min(max - fromCloud - fromReceiving, cloud.sendingEnergy());
            double taken = fromCloud + fromReceiving + fromSending;
            if (taken <= 0) {
                return 0;
            }
            cloud.setEnergy(cloud.energy() - fromCloud, cloud.maxEnergy(), false);
            cloud.setWarehouseEnergy(cloud.receivingEnergy() - fromReceiving, cloud.sendingEnergy() - fromSending);
            changed(data, CORE, (UUID) null);
            return taken;
        }
    }

    public String teamRecoveryStatus(UUID team) {
        synchronized (storeLock) {
            if (!dissolved.containsKey(team)) {
                return "";
            }
        }
        // Empty string when the team is not dissolved, otherwise a drained or draining key.
        return teamRecoveryEstateDrained(team) ? "cloudworks.team.recovery.drained" : "cloudworks.team.recovery.draining";
    }

    public boolean teamRecoveryEstateDrained(UUID team) {
        synchronized (ownerLock(team)) {
            Owner data = owners.get(team);
            if (data == null || data.cloud == null) {
                // An unknown team or one without a cloud counts as drained.
                return true;
            }
            CloudworksData cloud = data.cloud;
            return cloud.receiving().total() == 0 && cloud.transfer().total() == 0 && cloud.sending().total() == 0
                  && data.recycle.typeCount() == 0
                  && data.machines.entries().stream().allMatch(CloudworksMachineCache.Entry::frozen);
        }
    }

    public double teamRecoveryEnergyRemaining(UUID team) {
        synchronized (ownerLock(team)) {
            Owner data = owners.get(team);
            // Unlimited clouds report 0.
            if (data == null || data.cloud == null || data.cloud.unlimitedEnergy()) {
                return 0;
            }
            return data.cloud.energy() + data.cloud.receivingEnergy() + data.cloud.sendingEnergy();
        }
    }

    /** Ends a team's recovery: the dissolution is forgotten and the team registry finishes it. */
    public void finishTeamRecovery(UUID team, UUID recipient) {
        synchronized (storeLock) {
            DissolvedTeam dissolution = dissolved.get(team);
            if (dissolution == null || !dissolution.recipient.equals(recipient)) {
                throw new IllegalStateException("cloudworks.error.permission");
            }
            // The dissolution is removed and saved before the buffer is dropped.
            dissolved.remove(team);
            saveStore();
        }
        synchronized (ownerLock(team)) {
            Owner data = owner(team);
            data.recovery = null;
            // With the buffer null, the RECOVERY write deletes recovery.dat.
            persist(data, RECOVERY, Collections.emptySet(), Collections.emptySet());
        }
        // Any mounted tile is released, then the team manager is told.
        recoveryMounts.remove(team);
        mekanism.cloudworks.common.team.CloudworksTeamManager.recoveryCompleted(team);
    }

    // ------------------------------------------------------------------------------------------
    // Public API back end

    /** Deposits machines or upgrades into the owner's cloud; called under the owner lock. */
    public void depositAssets(UUID owner, CloudworksDepositRequest request) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            long amount = request.amount();
            // Zero or negative amounts are refused.
            if (amount <= 0) {
                throw new IllegalArgumentException("cloudworks.error.deposit_amount");
            }
            switch (request.kind()) {
                case MACHINE -> {
                    ItemStack machine = request.item();
                    // Machines follow the same acceptance rule as terminal slot 0.
                    if (!CloudworksTerminalSlots.acceptsMachine(machine)) {
                        throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
                    }
                    data.machines.deposit(machine, amount);
                    changed(data, MACHINES, (UUID) null);
                }
                case UPGRADE_ITEM -> {
                    ItemStack item = request.item();
                    mekanism.common.Upgrade upgrade = mekanism.cloudworks.api.module.CloudworksUpgradeItems.local().typeOf(item);
                    ResourceLocation module = upgrade == null
                          ? mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry.typeForItem(item) : null;
                    // Speed and energy upgrade items map to their module ids, other items to their
                    // module type; an unknown item gives null, which addUpgrades refuses.
                    addUpgrades(data, upgrade == mekanism.common.Upgrade.SPEED ? mekanism.cloudworks.api.module.MachineModuleType.SPEED_ID
                          : upgrade == mekanism.common.Upgrade.ENERGY ? mekanism.cloudworks.api.module.MachineModuleType.ENERGY_ID
                          : module, amount);
                }
                case UPGRADE_TYPE -> addUpgrades(data, request.upgrade(), amount);
            }
        }
    }

    /** Adds (or with a negative amount removes) pooled upgrades of a type and writes the core. */
    private void addUpgrades(Owner data, @Nullable ResourceLocation type, long amount) {
        if (type == null) {
            throw new IllegalArgumentException("cloudworks.error.upgrade");
        }
        if (type.equals(mekanism.cloudworks.api.module.MachineModuleType.SPEED_ID)
              || type.equals(mekanism.cloudworks.api.module.MachineModuleType.ENERGY_ID)) {
            boolean speed = type.equals(mekanism.cloudworks.api.module.MachineModuleType.SPEED_ID);
            // A removal below zero throws; toIntExact throws for amounts outside the int range.
            if (data.cloud.upgradePool(speed) + amount < 0) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            data.cloud.addUpgradePool(speed, Math.toIntExact(amount));
        } else if (mekanism.cloudworks.common.upgrade.CloudworksMachineModuleRegistry.type(type) != null) {
            if (data.cloud.customUpgradePool().count(type) + amount < 0) {
                throw new IllegalStateException("cloudworks.error.not_found");
            }
            data.cloud.customUpgradePool().add(type, amount);
        } else {
            throw new IllegalArgumentException("cloudworks.error.upgrade");
        }
        changed(data, CORE, (UUID) null);
    }

    /** Uploads or downloads machines, upgrades or warehouse resources; called under the owner lock. */
    public CloudworksTransferResult transferAssets(UUID owner, CloudworksTransferRequest request) {
        synchronized (ownerLock(owner)) {
            Owner data = enabledOwner(owner);
            long amount = request.amount();
            boolean upload = request.direction() == CloudworksTransferRequest.Direction.UPLOAD;
            switch (request.kind()) {
                case MACHINE -> {
                    ItemStack machine = request.machine();
                    if (!CloudworksRegistries.isRegistered(machine)) {
                        throw new IllegalArgumentException("cloudworks.error.machine_unregistered");
                    }
                    if (upload) {
                        // A machine upload needs only a registered type.
                        data.machines.deposit(machine, amount);
                        changed(data, MACHINES, (UUID) null);
                        emit(data, null, CloudworksEvent.Kind.UPLOAD_COMPLETED, amount, "machine");
                        return CloudworksTransferResult.accepted(amount, Collections.emptyList());
                    }
                    Map<MachineKey, Long> free = CloudworksBlueprintShortages.holdings(data.machines);
                    for (ProductionLineData line : data.lines.values()) {
                        usage(line, free);
                    }
                    // Downloads count only free machines, the holdings minus what lines use.
                    if (free.getOrDefault(CloudworksRegistries.identityKey(machine), 0L) < amount) {
                        return CloudworksTransferResult.refused(CloudworksTransferResult.Status.INSUFFICIENT, "cloudworks.error.not_found");
                    }
                    long taken = data.machines.extractVariant(machine, amount);
                    // If the cache yields fewer than asked, those taken are deposited back and the
                    // download is refused.
                    if (taken < amount) {
                        data.machines.deposit(machine, taken);
                        return CloudworksTransferResult.refused(CloudworksTransferResult.Status.INSUFFICIENT, "cloudworks.error.not_found");
                    }
                    changed(data, MACHINES, (UUID) null);
                    List<ItemStack> stacks = new ArrayList<>();
                    for (long left = taken; left > 0; ) {
                        ItemStack stack = machine.func_77946_l();
                        // Stacks are split by max stack size: 150 with a limit of 64 gives 64, 64
                        // and 22; a limit of 0 is treated as 1.
                        int size = (int) Math.min(left, Math.max(1, stack.func_77976_d()));
                        stack.func_190920_e(size);
                        stacks.add(stack);
                        left -= size;
                    }
                    return CloudworksTransferResult.accepted(taken, stacks);
                }
                case UPGRADE -> {
                    // A download passes a negative amount, which addUpgrades refuses when the pool
                    // would drop below zero.
                    addUpgrades(data, request.upgrade(), upload ? amount : -amount);
                    if (upload) {
                        emit(data, null, CloudworksEvent.Kind.UPLOAD_COMPLETED, amount, "upgrade");
                    }
                    return CloudworksTransferResult.accepted(amount, Collections.emptyList());
                }
                default -> {
                    CloudworksInventory inventory = switch (request.warehouse()) {
                        case RECEIVING -> data.cloud.receiving();
                        case TRANSFER -> data.cloud.transfer();
                        case SENDING -> data.cloud.sending();
                    };
                    QIOResourceDescriptor resource = request.resource();
                    // A missing or unresolved resource is refused.
                    if (resource == null || !resource.isResolved()) {
                        throw new IllegalArgumentException("cloudworks.error.resource");
                    }
                    if (upload) {
                        // Uploads are all or nothing: if the cap leaves less room than asked,
                        // nothing is inserted.
                        if (inventory.insertable(resource, amount, data.cloud.effectiveWarehouseItemCap()) < amount) {
                            return CloudworksTransferResult.refused(CloudworksTransferResult.Status.CAPACITY, "cloudworks.error.capacity");
                        }
                        inventory.insert(resource, amount, data.cloud.effectiveWarehouseItemCap());
                    } else {
                        // Downloads are all or nothing as well.
                        if (inventory.amount(resource) < amount) {
                            return CloudworksTransferResult.refused(CloudworksTransferResult.Status.INSUFFICIENT, "cloudworks.error.not_found");
                        }
                        inventory.extract(resource, amount);
                    }
                    changed(data, WAREHOUSES, (UUID) null);
                    if (upload) {
                        emit(data, null, CloudworksEvent.Kind.UPLOAD_COMPLETED, amount, request.warehouse().name().toLowerCase(java.util.Locale.ROOT));
                    }
                    return CloudworksTransferResult.accepted(amount, Collections.emptyList());
                }
            }
        }
    }
}
