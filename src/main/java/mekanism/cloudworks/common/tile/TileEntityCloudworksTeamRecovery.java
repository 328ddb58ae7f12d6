/*
 * Runs a block that recovers a dissolved team's stored resources for one player. On the server,
 * serverTick binds the tile to the team that findDissolvedTeam returns for the security owner,
 * then mounts that team's recovery storage and loads the buffer. Every 20 ticks it pulls a batch
 * of resources and some energy from the team pool, and every 10 ticks it pushes buffered resources
 * to neighbours on configured output sides. Players take resources through takeFor, and neighbours
 * pull them through capability handlers that only extract. Every removal is taken from the
 * in-memory buffer and saved with persistReservedBuffer before delivery, and any amount not
 * delivered is put back and saved again. The client gets a version and status through the port
 * packet and a paged view through applyRecoveryState.
 */
package mekanism.cloudworks.common.tile;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.TileNetworkList;
import mekanism.api.gas.Gas;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.GasTankInfo;
import mekanism.api.gas.IGasHandler;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.api.qio.resource.QIOResourceTransferAdapter;
import mekanism.api.qio.resource.QIOResourceTransferAdapterRegistry;
import mekanism.api.transmitters.TransmissionType;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksRecoveryInventoryTransfer;
import mekanism.cloudworks.common.data.CloudworksInventory;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;
import mekanism.common.PacketHandler;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.content.qio.QIOResourceEntry;
import mekanism.common.inventory.slot.gas.GasInventorySlot;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.util.CapabilityUtils;
import mekanism.common.util.FluidContainerUtils;
import mekanism.common.util.ItemDataUtils;
import mekanism.common.util.MekanismUtils;
import mekanism.common.util.SecurityUtils;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

/**
 * Nothing here adds resources to the buffer except the server drain from the team pool and the
 * restores of amounts that could not be delivered. Insert, fill and receive calls on the handlers
 * are all refused, and only output data types are registered on the sides.
 */
public final class TileEntityCloudworksTeamRecovery extends TileEntityCloudworksPort {

    /** Per-operation extract limit for items. */
    public static final long ITEM_SLOT_CAP = 8192L;
    /**
     * Per-operation cap for fluids and gases, also reported as their tank capacity. slotCapOf uses
     * it as well for other families that hold at least 1000 storage units per unit. It is cast to
     * int wherever a fluid or gas stack is built, and 8192000 fits in an int.
     */
    public static final long CHEMICAL_SLOT_CAP = 8192000L;
    /** Pool -> buffer import cadence (ticks). */
    public static final int DRAIN_INTERVAL_TICKS = 20;
    /**
     * Passed to drainTeamRecoveryBatch as the most resource types one drain pass may import, which
     * means once every DRAIN_INTERVAL_TICKS.
     */
    public static final int DRAIN_BATCH_TYPES = 64;
    /** Buffer -> adjacent container cadence (ticks). */
    public static final int EXPORT_INTERVAL_TICKS = 10;
    /**
     * Each export method counts only descriptors that delivered a positive amount against this
     * limit. It applies per neighbour, per family and per export pass.
     */
    public static final int EXPORT_MAX_TYPES = 8;
    /** In-memory copy of the team's recovery buffer. */
    private final CloudworksInventory buffer = CloudworksInventory.perResourceCapacity(Long.MAX_VALUE);
    /**
     * UUID of the dissolved team being recovered, or null while unbound. Every take path and
     * reserveForDelivery returns 0 while it is null. It survives in NBT and in the item's
     * sustained data, so serverTick only looks a team up when it is null.
     */
    private UUID teamOwner;
    /**
     * Set from teamRecoveryStatus on each drain pass and cleared whenever there is no team.
     * writePortPacket only sends it while teamOwner is set.
     */
    private String recoveryStatus = "";
    /**
     * Set from teamRecoveryEstateDrained on each drain pass. It is one of the three conditions
     * that finish the recovery, and it is sent to the client in every port packet.
     */
    private boolean estateDrained;
    /**
     * Incremented after a successful save, a buffer load, an energy pull or a delivery to the
     * player, and sent first in the port packet. Watchers can compare it to detect change, not to
     * count events.
     */
    private int recoveryVersion;
    /**
     * Countdown to the next drain pass. It starts at 0, so the first pass runs on the first server
     * tick once the buffer has loaded.
     */
    private int drainDelay;
    /**
     * Countdown to the next export pass. Like drainDelay it starts at 0 and is reset to its
     * interval before any work is done.
     */
    private int exportDelay;
    /**
     * When false, serverTick skips draining, the energy pull and the finish check, but export
     * still runs. readCustomNBT keeps it true when the key is missing.
     */
    private boolean drainActive = true;
    /**
     * True while this tile holds the mount from mountTeamRecovery. It must be released on
     * invalidation and chunk unload, which releaseRecoveryMount does.
     */
    private boolean recoveryMountHeld;
    /**
     * False until the buffer has been loaded from storage for the current team. Clearing it makes
     * serverTick reload on the next tick.
     */
    private boolean bufferLoaded;
    /**
     * Set when a save fails. While it is set, persistReservedBuffer refuses at once and every
     * export loop stops, so nothing more leaves the buffer unsaved. serverTick clears it at the
     * start of each tick so saving is retried.
     */
    private boolean recoveryWriteBlocked;

    /**
     * Client-side paged view of the buffer, replaced as a whole by applyRecoveryState. It is an
     * unmodifiable list, so callers of getRecoveryEntries cannot change it.
     */
    private List<QIOResourceEntry> recoveryEntries = Collections.emptyList();
    /**
     * -1 means no page has been received yet. The value is stored exactly as passed to
     * applyRecoveryState.
     */
    private int recoveryOffset = -1;
    private int recoveryTotal;
    /**
     * Version of the last applied view, -1 before any. It is set only by applyRecoveryState, apart
     * from recoveryVersion.
     */
    private int recoveryViewVersion = -1;

    public TileEntityCloudworksTeamRecovery() {
        super("team_cloudworks_recovery", false);
        // Only output data is offered on every transmission.
        configComponent.addItemSlotInfo(DataType.OUTPUT, getInventorySlots(null));
        configComponent.addFluidSlotInfo(DataType.OUTPUT, portTanks().stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList()));
        configComponent.addGasSlotInfo(DataType.OUTPUT, portTanks().stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList()));
        // Registers the main energy container as an output slot and marks every energy side as
        // output. The energy sides also decide where resources of families other than item, fluid
        // and gas are exported, in exportConfiguredCustomResources.
        ConfigInfo energy = configComponent.getConfigInfo(TransmissionType.ENERGY);
        if (energy != null) {
            energy.addSlotInfo(DataType.OUTPUT, TileComponentConfig.createInfo(TransmissionType.ENERGY, false, true, Collections.singletonList(getMainEnergyContainer())));
            energy.fill(DataType.OUTPUT);
        }
        // Marks every side as output for item, fluid and gas. The null check skips any
        // transmission type that the config component has no info for.
        for (TransmissionType transmission : new TransmissionType[]{TransmissionType.ITEM, TransmissionType.FLUID, TransmissionType.GAS}) {
            ConfigInfo info = configComponent.getConfigInfo(transmission);
            if (info != null) {
                info.fill(DataType.OUTPUT);
            }
        }
        // The ejector reads these four output types, and each export method first asks isEjecting
        // for its type. Turning ejection off for a type therefore stops that family's timed
        // export.
        ejectorComponent.setOutputData(configComponent, new TransmissionType[]{TransmissionType.ITEM, TransmissionType.ENERGY,
              TransmissionType.FLUID, TransmissionType.GAS});
    }

    /**
     * Security owner of the tile. It doubles as the player who receives the recovery, so
     * canPlayerAccess compares against it, and serverTick does nothing while it is null.
     */
    public UUID recipient() {
        return getSecurity().getOwnerUUID();
    }

    /** Increments whenever the recovery buffer or stored energy changes. */
    public int recoveryVersion() {
        return recoveryVersion;
    }

    /**
     * Returns the live buffer field, not a copy. Changes made through it skip
     * persistReservedBuffer and the version counter.
     */
    @Nonnull
    public CloudworksInventory recoveryBuffer() {
        return buffer;
    }

    /* ---------- capabilities: expose only the buffer, extract only ---------- */

    @Nullable
    @Override
    public <T> T getCapability(@Nonnull Capability<T> capability, @Nullable EnumFacing facing) {
        // Each call builds a new handler bound to the asked facing, or falls back to super when
        // extraction is not allowed on that side. The handlers check extraction again on every
        // call, because a caller may keep one across ticks after the configuration or binding has
        // changed.
        if (super.hasCapability(capability, facing) && !isCapabilityDisabled(capability, facing)) {
            if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && canExtractItemBuffer(facing)) {
                return (T) new RecoveryItemHandler(facing);
            }
            if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY && canExtractFluid(facing)) {
                return (T) new RecoveryFluidHandler(facing);
            }
            if (capability == Capabilities.GAS_HANDLER_CAPABILITY && canExtractGas(facing)) {
                return (T) new RecoveryGasHandler(facing);
            }
        }
        return super.getCapability(capability, facing);
    }

    /**
     * Item extraction needs both the team-transfer rule and an enabled item capability on that
     * side. The fluid and gas handlers use canExtractFluid and canExtractGas from the superclass
     * instead.
     */
    private boolean canExtractItemBuffer(EnumFacing facing) {
        return teamTransferAllowed() && !isCapabilityDisabled(CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, facing);
    }

    /** Snapshot-ordered view of the buffer restricted to one family (handler slots map by index). */
    private List<QIOResourceDescriptor> descriptors(String family) {
        // The list is rebuilt on every call in snapshot order, so handler slot n is the n-th
        // descriptor of the family. A slot index stays meaningful only while the buffer's key set
        // is unchanged between getSlots and a later extract.
        List<QIOResourceDescriptor> out = new ArrayList<>();
        for (QIOResourceDescriptor descriptor : buffer.snapshot().keySet()) {
            if (family.equals(descriptor.getFamily())) {
                out.add(descriptor);
            }
        }
        return out;
    }

    /**
     * Shows each buffered item resource as one slot. The stack it shows is only a view, and
     * nothing leaves the buffer until a non-simulated extractItem succeeds.
     */
    private final class RecoveryItemHandler implements IItemHandler {

        private final EnumFacing side;

        private RecoveryItemHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return descriptors("item").size();
        }

        @Nonnull
        @Override
        public ItemStack getStackInSlot(int slot) {
            List<QIOResourceDescriptor> descriptors = descriptors("item");
            if (slot < 0 || slot >= descriptors.size()) {
                return ItemStack.field_190927_a;
            }
            // Example: with 200 buffered and a stack limit of 64 from func_77976_d, the slot shows
            // 64. Descriptors that resolve to no template show as empty slots, so the slot count
            // still matches descriptors.
            ItemStack template = descriptors.get(slot).resolveItemStackTemplate();
            if (template == null || template.func_190926_b()) {
                return ItemStack.field_190927_a;
            }
            // Displays at most one full stack of the buffered amount.
            template.func_190920_e((int) Math.min(template.func_77976_d(), buffer.amount(descriptors.get(slot))));
            return template;
        }

        @Nonnull
        @Override
        public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
            // Hands back the whole stack, so every insert is refused.
            return stack; // extract only
        }

        @Nonnull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Checked again here as well as in getCapability, because the handler may outlive the
            // state it was created under.
            if (!TileEntityCloudworksTeamRecovery.this.canExtractItemBuffer(side)) {
                return ItemStack.field_190927_a;
            }
            List<QIOResourceDescriptor> descriptors = descriptors("item");
            if (slot < 0 || slot >= descriptors.size() || amount <= 0) {
                return ItemStack.field_190927_a;
            }
            QIOResourceDescriptor descriptor = descriptors.get(slot);
            ItemStack template = descriptor.resolveItemStackTemplate();
            if (template == null || template.func_190926_b()) {
                return ItemStack.field_190927_a;
            }
            // The grant is the smallest of the request, ITEM_SLOT_CAP, one stack and the buffered
            // amount. Example: a request for 64 with 10 buffered gives 10.
            int allow = (int) Math.min(Math.min(amount, ITEM_SLOT_CAP),
                  Math.min(template.func_77976_d(), buffer.amount(descriptor)));
            if (allow <= 0) {
                return ItemStack.field_190927_a;
            }
            // A simulated call leaves the buffer alone. A real call must reserve exactly allow,
            // meaning removed and saved, or it returns nothing, so a failed save never hands out
            // items.
            if (!simulate && TileEntityCloudworksTeamRecovery.this.reserveForDelivery(descriptor, allow) != allow) {
                return ItemStack.field_190927_a;
            }
            template.func_190920_e(allow);
            return template;
        }

        @Override
        public int getSlotLimit(int slot) {
            // Reports the per-operation cap for every slot index, including ones out of range.
            return (int) ITEM_SLOT_CAP;
        }
    }

    private final class RecoveryFluidHandler implements IFluidHandler {

        private final EnumFacing side;

        private RecoveryFluidHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public IFluidTankProperties[] getTankProperties() {
            if (!TileEntityCloudworksTeamRecovery.this.canExtractFluid(side)) {
                return new IFluidTankProperties[0];
            }
            List<QIOResourceDescriptor> descriptors = descriptors("fluid");
            IFluidTankProperties[] properties = new IFluidTankProperties[descriptors.size()];
            for (int i = 0, size = descriptors.size(); i < size; i++) {
                QIOResourceDescriptor descriptor = descriptors.get(i);
                FluidStack template = descriptor.resolveFluidStackTemplate();
                if (template != null) {
                    template.amount = (int) Math.min(CHEMICAL_SLOT_CAP, buffer.amount(descriptor));
                    properties[i] = new FluidTankProperties(template, (int) CHEMICAL_SLOT_CAP, false, true);
                } else {
                    properties[i] = new FluidTankProperties(null, (int) CHEMICAL_SLOT_CAP, false, true);
                }
            }
            return properties;
        }

        @Override
        public int fill(FluidStack resource, boolean doFill) {
            return 0; // extract only
        }

        @Nullable
        @Override
        public FluidStack drain(FluidStack resource, boolean doDrain) {
            if (!TileEntityCloudworksTeamRecovery.this.canExtractFluid(side)) {
                return null;
            }
            if (resource == null || resource.amount <= 0) {
                return null;
            }
            for (QIOResourceDescriptor descriptor : TileEntityCloudworksTeamRecovery.this.descriptors("fluid")) {
                FluidStack template = descriptor.resolveFluidStackTemplate();
                if (template != null && template.isFluidEqual(resource)) {
                    return drainFluid(descriptor, template, Math.min(resource.amount, CHEMICAL_SLOT_CAP), doDrain);
                }
            }
            return null;
        }

        @Nullable
        @Override
        public FluidStack drain(int maxDrain, boolean doDrain) {
            if (!TileEntityCloudworksTeamRecovery.this.canExtractFluid(side)) {
                return null;
            }
            if (maxDrain <= 0) {
                return null;
            }
            for (QIOResourceDescriptor descriptor : TileEntityCloudworksTeamRecovery.this.descriptors("fluid")) {
                FluidStack template = descriptor.resolveFluidStackTemplate();
                if (template != null && buffer.amount(descriptor) > 0L) {
                    return drainFluid(descriptor, template, Math.min(maxDrain, CHEMICAL_SLOT_CAP), doDrain);
                }
            }
            return null;
        }

        @Nullable
        private FluidStack drainFluid(QIOResourceDescriptor descriptor, FluidStack template, long request, boolean doDrain) {
            int allow = (int) Math.min(request, buffer.amount(descriptor));
            if (allow <= 0 || (doDrain && TileEntityCloudworksTeamRecovery.this.reserveForDelivery(descriptor, allow) != allow)) {
                return null;
            }
            return new FluidStack(template, allow);
        }
    }

    /**
     * Refuses gas in both receiveGas and canReceiveGas, and serves drawGas from the first gas in
     * snapshot order that has a template and a positive amount.
     */
    private final class RecoveryGasHandler implements IGasHandler {

        private final EnumFacing side;

        private RecoveryGasHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public int receiveGas(EnumFacing facing, GasStack stack, boolean doTransfer) {
            return 0; // extract only
        }

        @Nullable
        @Override
        public GasStack drawGas(EnumFacing facing, int amount, boolean doTransfer) {
            if (!TileEntityCloudworksTeamRecovery.this.canExtractGas(side)) {
                return null;
            }
            if (amount <= 0) {
                return null;
            }
            for (QIOResourceDescriptor descriptor : TileEntityCloudworksTeamRecovery.this.descriptors("gas")) {
                GasStack template = descriptor.resolveGasStackTemplate();
                if (template == null) {
                    continue;
                }
                int allow = (int) Math.min(Math.min(amount, CHEMICAL_SLOT_CAP), buffer.amount(descriptor));
                if (allow <= 0) {
                    continue;
                }
                if (doTransfer && TileEntityCloudworksTeamRecovery.this.reserveForDelivery(descriptor, allow) != allow) {
                    return null;
                }
                return new GasStack(template.getGas(), allow);
            }
            return null;
        }

        @Override
        public boolean canReceiveGas(EnumFacing facing, Gas type) {
            return false;
        }

        @Override
        public boolean canDrawGas(EnumFacing facing, Gas type) {
            if (!TileEntityCloudworksTeamRecovery.this.canExtractGas(side)) {
                return false;
            }
            for (QIOResourceDescriptor descriptor : TileEntityCloudworksTeamRecovery.this.descriptors("gas")) {
                GasStack template = descriptor.resolveGasStackTemplate();
                if (template != null && template.getGas() == type && buffer.amount(descriptor) > 0) {
                    return true;
                }
            }
            return false;
        }

        @Nonnull
        @Override
        public GasTankInfo[] getTankInfo() {
            List<QIOResourceDescriptor> descriptors = descriptors("gas");
            GasTankInfo[] info = new GasTankInfo[descriptors.size()];
            for (int i = 0, size = descriptors.size(); i < size; i++) {
                QIOResourceDescriptor descriptor = descriptors.get(i);
                GasStack template = descriptor.resolveGasStackTemplate();
                int count = (int) Math.min(CHEMICAL_SLOT_CAP, buffer.amount(descriptor));
                GasStack current = template == null ? null : new GasStack(template.getGas(), count);
                info[i] = new GasTankInfo() {
                    @Override
                    public GasStack getGas() {
                        return current == null ? null : new GasStack(current.getGas(), current.amount);
                    }

                    @Override
                    public int getStored() {
                        return current == null ? 0 : current.amount;
                    }

                    @Override
                    public int getMaxGas() {
                        return (int) CHEMICAL_SLOT_CAP;
                    }
                };
            }
            return info;
        }
    }

    /** Per-resource slot cap. Unknown families fall back by their storage units per unit. */
    public static long slotCapOf(QIOResourceDescriptor descriptor) {
        String family = descriptor.getFamily();
        if ("fluid".equals(family) || "gas".equals(family)) {
            return CHEMICAL_SLOT_CAP;
        }
        if ("item".equals(family)) {
            return ITEM_SLOT_CAP;
        }
        return descriptor.getStorageUnitsPerUnit() >= 1_000L ? CHEMICAL_SLOT_CAP : ITEM_SLOT_CAP;
    }

    @Override
    public boolean canPlayerAccess(EntityPlayer player) {
        return player != null && recipient() != null && recipient().equals(player.func_110124_au())
                && SecurityUtils.canAccess(player, this);
    }

    @Override
    protected boolean teamTransferAllowed() {
        return super.teamTransferAllowed()
                && (field_145850_b == null || field_145850_b.field_72995_K || recipient() != null);
    }

    /**
     * Server-only GUI click path: hands a buffered resource to the player, bounded by the buffer amount,
     * the per-slot cap and the room the player has. Returns the amount the player actually received.
     */
    public long takeFor(EntityPlayer player, QIOResourceDescriptor descriptor, long request) {
        return takeFor(player, descriptor, request, false);
    }

    /**
     * Returns 0 without a world, when field_72995_K is set, for a null descriptor, for a
     * non-positive request or when nothing is buffered. Example: asking for 10000 of an item with
     * 9000 buffered is trimmed to 8192 by ITEM_SLOT_CAP. shift only matters for items, and unknown
     * families return 0.
     */
    public long takeFor(EntityPlayer player, QIOResourceDescriptor descriptor, long request, boolean shift) {
        if (field_145850_b == null || field_145850_b.field_72995_K || descriptor == null || request <= 0L
                || buffer.amount(descriptor) <= 0L) {
            return 0L;
        }
        long ask = Math.min(request, Math.min(slotCapOf(descriptor), buffer.amount(descriptor)));
        String family = descriptor.getFamily();
        if ("item".equals(family)) {
            return takeItem(player, descriptor, ask, shift);
        }
        if ("fluid".equals(family)) {
            return takeFluid(player, descriptor, ask);
        }
        if ("gas".equals(family)) {
            return takeGas(player, descriptor, ask);
        }
        return 0L; // unknown family
    }

    /**
     * Works in three phases: project how much the player can hold, remove that amount and save it,
     * then change the player's stacks and return any shortfall. The save comes before any player
     * slot changes, so a failed save leaves the player untouched.
     */
    private long takeItem(EntityPlayer player, QIOResourceDescriptor descriptor, long ask, boolean shift) {
        ItemStack template = descriptor.resolveItemStackTemplate();
        if (template == null || template.func_190926_b() || teamOwner == null) {
            return 0L;
        }
        int request = (int) Math.min(Integer.MAX_VALUE, ask);
        ItemStack cursor = player.field_71071_by.func_70445_o();
        // A plain click asking for at most one stack goes to the cursor. A shift click, or a
        // larger request, goes into the main inventory through
        // CloudworksRecoveryInventoryTransfer.
        boolean singleStackTransfer = !shift && request <= template.func_77976_d();
        int projection;
        if (singleStackTransfer) {
            if (cursor.func_190926_b()) {
                projection = Math.min(request, template.func_77976_d());
            } else if (!ItemHandlerHelper.canItemStacksStack(cursor, template)) {
                return 0L;
            } else {
                // Example: a stack limit of 64, 50 already on the cursor and a request of 20 give
                // a projection of 14. A cursor holding a different item returns 0.
                projection = Math.min(request, Math.max(0, template.func_77976_d() - cursor.func_190916_E()));
            }
        } else {
            PlayerMainInvWrapper target = new PlayerMainInvWrapper(player.field_71071_by);
            projection = CloudworksRecoveryInventoryTransfer.accepted(target, template, request);
        }
        if (projection <= 0) {
            return 0L;
        }
        // Persist the removal before any player slot is mutated.
        long reserved = buffer.extract(descriptor, projection);
        if (!persistReservedBuffer()) {
            // The amount removed from the in-memory buffer is put back so that it matches what was
            // last stored.
            buffer.insertIgnoringTypeCap(descriptor, reserved);
            return 0L;
        }
        int committed;
        if (singleStackTransfer) {
            if (cursor.func_190926_b()) {
                ItemStack take = template.func_77946_l();
                take.func_190920_e((int) reserved);
                player.field_71071_by.func_70437_b(take);
                committed = (int) reserved;
            } else {
                // The cursor stack grows in place by the reserved amount. The cursor was checked
                // against the template and its remaining room above, within this same call.
                cursor.func_190917_f((int) reserved);
                committed = (int) reserved;
            }
        } else {
            PlayerMainInvWrapper target = new PlayerMainInvWrapper(player.field_71071_by);
            committed = CloudworksRecoveryInventoryTransfer.insert(target, template, (int) reserved);
        }
        // Whatever the inventory insert did not take goes back into the buffer and is saved again.
        if (committed < reserved) {
            buffer.insertIgnoringTypeCap(descriptor, reserved - committed);
            persistReservedBuffer();
        }
        // Marks the tile and the player inventory through func_70296_d only when something
        // actually moved.
        if (committed > 0) {
            recoveryVersion++;
            func_70296_d();
            player.field_71071_by.func_70296_d();
        }
        return committed;
    }

    /**
     * A held container is filled on the cursor. With nothing held, fillable containers in the
     * inventory are filled instead.
     */
    private long takeFluid(EntityPlayer player, QIOResourceDescriptor descriptor, long ask) {
        FluidStack template = descriptor.resolveFluidStackTemplate();
        if (template == null || teamOwner == null) {
            return 0L;
        }
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor.func_190926_b()) {
            // Empty cursor: fill containers in the player's inventory instead.
            return takeFluidToInventory(player.field_71071_by, descriptor, template, ask);
        }
        return takeFluidToCursor(player, descriptor, template, ask);
    }

    /**
     * Same dispatch as takeFluid, using gas templates and gas container insertion.
     */
    private long takeGas(EntityPlayer player, QIOResourceDescriptor descriptor, long ask) {
        GasStack template = descriptor.resolveGasStackTemplate();
        if (template == null || teamOwner == null) {
            return 0L;
        }
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor.func_190926_b()) {
            return takeGasToInventory(player.field_71071_by, descriptor, template, ask);
        }
        return takeGasToCursor(player, descriptor, template, ask);
    }

    /**
     * Runs two dry runs before reserving anything: a simulated fill shows how much the held
     * container accepts, and a one-item copy is then filled to get the container that results.
     * canReturnContainer must then confirm the swap fits. Only after the reservation is saved is a
     * fresh one-item copy filled for real and swapped in through commitContainerResult, so the
     * cursor changes only at the very end.
     */
    private long takeFluidToCursor(EntityPlayer player, QIOResourceDescriptor descriptor, FluidStack template, long ask) {
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor.func_190926_b()) {
            return 0L;
        }
        IFluidHandlerItem simulation = FluidContainerUtils.getUnstackedFluidHandlerCapability(cursor);
        int amount = boundedChemicalAmount(ask);
        if (simulation == null || amount <= 0) {
            return 0L;
        }
        int simAccept = simulation.fill(new FluidStack(template, amount), false);
        if (simAccept <= 0) {
            return 0L;
        }
        ItemStack simulatedStack = cursor.func_77946_l();
        simulatedStack.func_190920_e(1);
        IFluidHandlerItem simulatedTarget = FluidContainerUtils.getFluidHandlerCapability(simulatedStack);
        int accept = simulatedTarget == null ? 0
                : Math.max(0, Math.min(simAccept, simulatedTarget.fill(new FluidStack(template, simAccept), true)));
        if (accept <= 0 || !canReturnContainer(player, cursor,
                simulatedTarget == null ? ItemStack.field_190927_a : simulatedTarget.getContainer())) {
            return 0L;
        }
        long reserved = buffer.extract(descriptor, accept);
        if (reserved <= 0L || !persistReservedBuffer()) {
            if (reserved > 0L) {
                restoreAfterFailedDelivery(descriptor, reserved);
            }
            return 0L;
        }
        ItemStack workingContainer = cursor.func_77946_l();
        workingContainer.func_190920_e(1);
        IFluidHandlerItem workingTarget = FluidContainerUtils.getFluidHandlerCapability(workingContainer);
        int inserted = workingTarget == null ? 0
                : Math.max(0, Math.min((int) reserved, workingTarget.fill(new FluidStack(template, (int) reserved), true)));
        // Part of the reservation that the working copy did not take is returned to the buffer. If
        // nothing went in, the method returns 0 after that restore.
        if (inserted < reserved) {
            restoreAfterFailedDelivery(descriptor, reserved - inserted);
        }
        if (inserted <= 0) {
            return 0L;
        }
        ItemStack result = workingTarget == null ? ItemStack.field_190927_a : workingTarget.getContainer();
        // If the cursor changed or room vanished since the dry run, the whole inserted amount goes
        // back into the buffer and the player's stacks stay as they were.
        if (!commitContainerResult(player, cursor, result)) {
            restoreAfterFailedDelivery(descriptor, inserted);
            return 0L;
        }
        return inserted;
    }

    /**
     * Same sequence as takeFluidToCursor, but each trial works on a one-item copy through
     * GasInventorySlot.insertGas. The second copy both confirms the amount and becomes the
     * container checked by canReturnContainer.
     */
    private long takeGasToCursor(EntityPlayer player, QIOResourceDescriptor descriptor, GasStack template, long ask) {
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor.func_190926_b()) {
            return 0L;
        }
        int amount = boundedChemicalAmount(ask);
        if (amount <= 0) {
            return 0L;
        }
        ItemStack simulated = cursor.func_77946_l();
        simulated.func_190920_e(1);
        int simAccept = GasInventorySlot.insertGas(simulated, new GasStack(template.getGas(), amount), false);
        if (simAccept <= 0) {
            return 0L;
        }
        ItemStack target = cursor.func_77946_l();
        target.func_190920_e(1);
        int accept = Math.max(0, Math.min(simAccept,
                GasInventorySlot.insertGas(target, new GasStack(template.getGas(), simAccept), true)));
        if (accept <= 0 || !canReturnContainer(player, cursor, target)) {
            return 0L;
        }
        long reserved = buffer.extract(descriptor, accept);
        if (reserved <= 0L || !persistReservedBuffer()) {
            if (reserved > 0L) {
                restoreAfterFailedDelivery(descriptor, reserved);
            }
            return 0L;
        }
        ItemStack workingContainer = cursor.func_77946_l();
        workingContainer.func_190920_e(1);
        int inserted = Math.max(0, Math.min((int) reserved,
                GasInventorySlot.insertGas(workingContainer, new GasStack(template.getGas(), (int) reserved), true)));
        if (inserted < reserved) {
            restoreAfterFailedDelivery(descriptor, reserved - inserted);
        }
        if (inserted <= 0) {
            return 0L;
        }
        if (!commitContainerResult(player, cursor, workingContainer)) {
            restoreAfterFailedDelivery(descriptor, inserted);
            return 0L;
        }
        return inserted;
    }

    /**
     * Walks the main slots and then the offhand through containerSlot, filling one container at a
     * time from each slot until the slot stops accepting or the requested amount is used up. Each
     * container is its own remove, save and commit cycle, so earlier fills stay delivered and the
     * running total is returned when a later step fails. Example: an ask of 3000 over a slot of
     * three containers that each take 1000 runs three rounds.
     */
    private long takeFluidToInventory(InventoryPlayer inventory, QIOResourceDescriptor descriptor, FluidStack template, long ask) {
        long remaining = Math.min(ask, buffer.amount(descriptor));
        long inserted = 0L;
        for (int index = 0; index < containerSlotCount(inventory) && remaining > 0L; index++) {
            while (remaining > 0L) {
                // The slot is read again on each round because the commit below shrinks it and may
                // put the filled container back into the same slot. A full container there then
                // reports no room, which ends the loop for that slot.
                ItemStack current = containerSlot(inventory, index);
                if (current.func_190926_b()) {
                    break;
                }
                IFluidHandlerItem simulation = FluidContainerUtils.getUnstackedFluidHandlerCapability(current);
                if (simulation == null) {
                    break;
                }
                int amount = boundedChemicalAmount(remaining);
                int simAccept = Math.max(0, Math.min(amount, simulation.fill(new FluidStack(template, amount), false)));
                if (simAccept <= 0) {
                    break;
                }
                ItemStack target = current.func_77946_l();
                target.func_190920_e(1);
                IFluidHandlerItem targetHandler = FluidContainerUtils.getFluidHandlerCapability(target);
                int accept = targetHandler == null ? 0
                        : Math.max(0, Math.min(simAccept, targetHandler.fill(new FluidStack(template, simAccept), true)));
                if (accept <= 0) {
                    break;
                }
                long reserved = buffer.extract(descriptor, accept);
                if (reserved <= 0L || !persistReservedBuffer()) {
                    if (reserved > 0L) {
                        restoreAfterFailedDelivery(descriptor, reserved);
                    }
                    return inserted;
                }
                if (accept < reserved) {
                    restoreAfterFailedDelivery(descriptor, reserved - accept);
                }
                // The filled container replaces one unit of the source stack. If it cannot be
                // placed, the inventory is restored by the commit helper and the amount goes back
                // into the buffer.
                if (!commitInventoryContainerResult(inventory, index, current, targetHandler.getContainer())) {
                    restoreAfterFailedDelivery(descriptor, accept);
                    return inserted;
                }
                remaining -= accept;
                inserted += accept;
            }
        }
        return inserted;
    }

    /**
     * Gas version of takeFluidToInventory, with the same per-container cycle and partial-progress
     * result. A one-item copy is probed with a simulated insert and then filled for real to obtain
     * the result container.
     */
    private long takeGasToInventory(InventoryPlayer inventory, QIOResourceDescriptor descriptor, GasStack template, long ask) {
        long remaining = Math.min(ask, buffer.amount(descriptor));
        long inserted = 0L;
        for (int index = 0; index < containerSlotCount(inventory) && remaining > 0L; index++) {
            while (remaining > 0L) {
                ItemStack current = containerSlot(inventory, index);
                if (current.func_190926_b()) {
                    break;
                }
                ItemStack simulated = current.func_77946_l();
                simulated.func_190920_e(1);
                int amount = boundedChemicalAmount(remaining);
                int simAccept = Math.max(0, Math.min(amount,
                        GasInventorySlot.insertGas(simulated, new GasStack(template.getGas(), amount), false)));
                if (simAccept <= 0) {
                    break;
                }
                ItemStack target = current.func_77946_l();
                target.func_190920_e(1);
                int accept = Math.max(0, Math.min(simAccept,
                        GasInventorySlot.insertGas(target, new GasStack(template.getGas(), simAccept), true)));
                if (accept <= 0) {
                    break;
                }
                long reserved = buffer.extract(descriptor, accept);
                if (reserved <= 0L || !persistReservedBuffer()) {
                    if (reserved > 0L) {
                        restoreAfterFailedDelivery(descriptor, reserved);
                    }
                    return inserted;
                }
                if (accept < reserved) {
                    restoreAfterFailedDelivery(descriptor, reserved - accept);
                }
                if (!commitInventoryContainerResult(inventory, index, current, target)) {
                    restoreAfterFailedDelivery(descriptor, accept);
                    return inserted;
                }
                remaining -= accept;
                inserted += accept;
            }
        }
        return inserted;
    }

    /**
     * Clamps a long into the int range used by fluid and gas stacks. Example: 3000000000 becomes
     * 2147483647 and -5 becomes 0.
     */
    private static int boundedChemicalAmount(long amount) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, amount));
    }

    /**
     * Combined index space: main slots come first, then offhand slots, matching containerSlot and
     * setContainerSlot.
     */
    private static int containerSlotCount(InventoryPlayer inventory) {
        return inventory.field_70462_a.size() + inventory.field_184439_c.size();
    }

    /**
     * An index past both lists yields an empty stack rather than throwing.
     */
    private static ItemStack containerSlot(InventoryPlayer inventory, int index) {
        if (index < inventory.field_70462_a.size()) {
            return inventory.field_70462_a.get(index);
        }
        int offhandIndex = index - inventory.field_70462_a.size();
        return offhandIndex < inventory.field_184439_c.size() ? inventory.field_184439_c.get(offhandIndex) : ItemStack.field_190927_a;
    }

    /**
     * Writes into main or offhand by combined index. An index outside both lists is ignored.
     */
    private static void setContainerSlot(InventoryPlayer inventory, int index, ItemStack stack) {
        if (index < inventory.field_70462_a.size()) {
            inventory.field_70462_a.set(index, stack);
            return;
        }
        int offhandIndex = index - inventory.field_70462_a.size();
        if (offhandIndex >= 0 && offhandIndex < inventory.field_184439_c.size()) {
            inventory.field_184439_c.set(offhandIndex, stack);
        }
    }

    /**
     * The target accepts more only if it holds something stackable with the template and its count
     * is below the smaller of the given limit and its own stack limit.
     */
    private static boolean canMergeInto(ItemStack target, ItemStack template, int targetStackLimit) {
        return !target.func_190926_b() && target.func_77985_e() && ItemHandlerHelper.canItemStacksStack(target, template)
                && target.func_190916_E() < Math.min(targetStackLimit, target.func_77976_d());
    }

    /** Dry-runs the actual held-container swap against player-inventory capacity before any mutation. */
    private static boolean canReturnContainer(EntityPlayer player, ItemStack held, @Nullable ItemStack result) {
        if (held == null || held.func_190926_b()) {
            return false;
        }
        ItemStack simulatedResult = result == null ? ItemStack.field_190927_a : result.func_77946_l();
        if (simulatedResult.func_190926_b()) {
            return true;
        }
        ItemStack simulatedCursor = held.func_77946_l();
        simulatedCursor.func_190918_g(1);
        int inventoryStackLimit = player.field_71071_by.func_70297_j_();
        int cursorLimit = Math.min(inventoryStackLimit, simulatedResult.func_77976_d());
        if (simulatedCursor.func_190926_b()) {
            simulatedResult.func_190918_g(Math.min(simulatedResult.func_190916_E(), cursorLimit));
        } else if (canMergeInto(simulatedCursor, simulatedResult, Math.min(inventoryStackLimit, simulatedCursor.func_77976_d()))) {
            int cursorFit = Math.min(inventoryStackLimit, simulatedCursor.func_77976_d()) - simulatedCursor.func_190916_E();
            simulatedResult.func_190918_g(Math.min(simulatedResult.func_190916_E(), cursorFit));
        }
        return simulatedResult.func_190926_b() || canAddToInventory(player.field_71071_by, simulatedResult);
    }

    /** Applies the container swap; returns false without changing the cursor if the result cannot be placed. */
    private static boolean commitContainerResult(EntityPlayer player, ItemStack held, @Nullable ItemStack result) {
        ItemStack current = player.field_71071_by.func_70445_o();
        if (current.func_190926_b() || held == null || held.func_190926_b() || current.func_190916_E() != held.func_190916_E()
                || !ItemStack.func_77989_b(current, held) || !canReturnContainer(player, held, result)) {
            return false;
        }
        ItemStack updatedCursor = current.func_77946_l();
        updatedCursor.func_190918_g(1);
        ItemStack actualResult = result == null ? ItemStack.field_190927_a : result.func_77946_l();
        if (!actualResult.func_190926_b()) {
            int inventoryStackLimit = player.field_71071_by.func_70297_j_();
            if (updatedCursor.func_190926_b()) {
                int cursorFit = Math.min(inventoryStackLimit, actualResult.func_77976_d());
                int amount = Math.min(actualResult.func_190916_E(), cursorFit);
                ItemStack cursorResult = actualResult.func_77946_l();
                cursorResult.func_190920_e(amount);
                updatedCursor = cursorResult;
                actualResult.func_190918_g(amount);
            } else if (canMergeInto(updatedCursor, actualResult, Math.min(inventoryStackLimit, updatedCursor.func_77976_d()))) {
                int cursorFit = Math.min(inventoryStackLimit, updatedCursor.func_77976_d()) - updatedCursor.func_190916_E();
                updatedCursor.func_190917_f(Math.min(actualResult.func_190916_E(), cursorFit));
                actualResult.func_190918_g(Math.min(actualResult.func_190916_E(), cursorFit));
            }
            if (!actualResult.func_190926_b() && !addFullyToInventory(player.field_71071_by, actualResult)) {
                return false;
            }
        }
        player.field_71071_by.func_70437_b(updatedCursor);
        player.field_71071_by.func_70296_d();
        if (player.field_71070_bA != null) {
            player.field_71070_bA.func_75142_b();
        }
        return true;
    }

    /**
     * Snapshots main and offhand first, shrinks the source slot by one, and puts the result into
     * that slot when it is empty or mergeable. Overflow goes through addFullyToInventory, and if
     * it cannot be placed the snapshots are written back. Example: a slot holding one container is
     * emptied and then receives the filled one.
     */
    private static boolean commitInventoryContainerResult(InventoryPlayer inventory, int index, ItemStack expected,
                                                          @Nullable ItemStack result) {
        if (index < 0 || index >= containerSlotCount(inventory) || expected == null || expected.func_190926_b()) {
            return false;
        }
        ItemStack current = containerSlot(inventory, index);
        if (current.func_190926_b() || current.func_190916_E() != expected.func_190916_E() || !ItemStack.func_77989_b(current, expected)) {
            return false;
        }
        List<ItemStack> mainSnapshot = copyInventory(inventory.field_70462_a);
        List<ItemStack> offhandSnapshot = copyInventory(inventory.field_184439_c);
        ItemStack updatedContainers = current.func_77946_l();
        updatedContainers.func_190918_g(1);
        setContainerSlot(inventory, index, updatedContainers.func_190926_b() ? ItemStack.field_190927_a : updatedContainers);
        ItemStack actualResult = result == null ? ItemStack.field_190927_a : result.func_77946_l();
        if (!actualResult.func_190926_b()) {
            ItemStack resultSlot = containerSlot(inventory, index);
            int inventoryStackLimit = inventory.func_70297_j_();
            int slotFit = Math.min(inventoryStackLimit, actualResult.func_77976_d());
            if (resultSlot.func_190926_b()) {
                int amount = Math.min(actualResult.func_190916_E(), slotFit);
                if (amount > 0) {
                    ItemStack placed = actualResult.func_77946_l();
                    placed.func_190920_e(amount);
                    setContainerSlot(inventory, index, placed);
                    actualResult.func_190918_g(amount);
                }
            } else if (canMergeInto(resultSlot, actualResult, Math.min(inventoryStackLimit, resultSlot.func_77976_d()))) {
                int inventoryFit = Math.min(inventoryStackLimit, resultSlot.func_77976_d()) - resultSlot.func_190916_E();
                int amount = Math.min(actualResult.func_190916_E(), inventoryFit);
                resultSlot.func_190917_f(amount);
                actualResult.func_190918_g(amount);
            }
            if (!actualResult.func_190926_b() && !addFullyToInventory(inventory, actualResult)) {
                restoreInventory(inventory, mainSnapshot, offhandSnapshot);
                return false;
            }
        }
        inventory.func_70296_d();
        return true;
    }

    /**
     * Succeeds only if func_70441_a consumed the whole copy. A partial add is undone by restoring
     * the snapshot, so the caller sees all or nothing.
     */
    private static boolean addFullyToInventory(InventoryPlayer inventory, ItemStack stack) {
        if (stack.func_190926_b() || !canAddToInventory(inventory, stack)) {
            return false;
        }
        List<ItemStack> mainSnapshot = copyInventory(inventory.field_70462_a);
        List<ItemStack> offhandSnapshot = copyInventory(inventory.field_184439_c);
        ItemStack actual = stack.func_77946_l();
        inventory.func_70441_a(actual);
        if (actual.func_190926_b()) {
            return true;
        }
        restoreInventory(inventory, mainSnapshot, offhandSnapshot);
        return false;
    }

    /**
     * Counts room without changing anything, in order: the selected main slot, the first offhand
     * slot, merges into other main slots, then each empty main or offhand slot at the full limit.
     * Example: 20 items with a limit of 64 and 60 in the selected slot leave 16 to place, which
     * needs another merge or an empty slot.
     */
    private static boolean canAddToInventory(InventoryPlayer inventory, ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return false;
        }
        ItemStack remaining = stack.func_77946_l();
        int inventoryStackLimit = inventory.func_70297_j_();
        int targetLimit = Math.min(remaining.func_77976_d(), inventoryStackLimit);
        int remainingCount = remaining.func_190916_E();
        int selectedIndex = inventory.field_70461_c;
        ItemStack selected = selectedIndex >= 0 && selectedIndex < inventory.field_70462_a.size()
                ? inventory.field_70462_a.get(selectedIndex) : ItemStack.field_190927_a;
        if (canMergeInto(selected, remaining, targetLimit)) {
            remainingCount -= Math.min(remainingCount, targetLimit - selected.func_190916_E());
        }
        ItemStack offhand = inventory.field_184439_c.isEmpty() ? ItemStack.field_190927_a : inventory.field_184439_c.get(0);
        if (remainingCount > 0 && canMergeInto(offhand, remaining, targetLimit)) {
            remainingCount -= Math.min(remainingCount, targetLimit - offhand.func_190916_E());
        }
        for (int index = 0; remainingCount > 0 && index < inventory.field_70462_a.size(); index++) {
            if (index != selectedIndex) {
                ItemStack candidate = inventory.field_70462_a.get(index);
                if (canMergeInto(candidate, remaining, targetLimit)) {
                    remainingCount -= Math.min(remainingCount, targetLimit - candidate.func_190916_E());
                }
            }
        }
        for (int index = 0; remainingCount > 0 && index < inventory.field_70462_a.size(); index++) {
            if (inventory.field_70462_a.get(index).func_190926_b()) {
                remainingCount -= Math.min(remainingCount, targetLimit);
            }
        }
        for (ItemStack candidate : inventory.field_184439_c) {
            if (remainingCount <= 0) {
                break;
            }
            if (candidate.func_190926_b()) {
                remainingCount -= Math.min(remainingCount, targetLimit);
            }
        }
        return remainingCount <= 0;
    }

    /**
     * Copies each stack, so later in-place growth of a live slot stack cannot change the snapshot.
     */
    private static List<ItemStack> copyInventory(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            copy.add(stack.func_77946_l());
        }
        return copy;
    }

    /**
     * Writes the snapshot stacks back by index, undoing both slot replacements and in-place count
     * changes.
     */
    private static void restoreInventory(InventoryPlayer inventory, List<ItemStack> mainSnapshot, List<ItemStack> offhandSnapshot) {
        for (int i = 0; i < mainSnapshot.size(); i++) {
            inventory.field_70462_a.set(i, mainSnapshot.get(i));
        }
        for (int i = 0; i < offhandSnapshot.size(); i++) {
            inventory.field_184439_c.set(i, offhandSnapshot.get(i));
        }
    }

    /** Persists the extraction before the player can receive it; false must be treated as an insertion failure. */
    private boolean persistReservedBuffer() {
        if (teamOwner == null || recoveryWriteBlocked) {
            return false;
        }
        boolean persisted = CloudworksPlayerDataManager.INSTANCE.saveTeamRecoveryBuffer(teamOwner, buffer);
        recoveryWriteBlocked = !persisted;
        if (persisted) {
            recoveryVersion++;
            func_70296_d();
        }
        return persisted;
    }

    /** Puts an undelivered amount back into the buffer and persists it. */
    private void restoreAfterFailedDelivery(QIOResourceDescriptor descriptor, long missing) {
        if (missing <= 0L) {
            return;
        }
        buffer.insertIgnoringTypeCap(descriptor, missing);
        persistReservedBuffer();
    }

    /** Drains the team pool into the buffer and exports the buffer to adjacent containers. */
    @Override
    protected void serverTick() {
        if (field_145850_b == null || field_145850_b.field_72995_K) {
            return;
        }
        recoveryWriteBlocked = false;
        CloudworksPlayerDataManager playerData = CloudworksPlayerDataManager.INSTANCE;
        UUID owner = recipient();
        if (owner == null) {
            return;
        }
        // A team already restored from NBT or item data is kept. A lookup happens only when none
        // is bound, and finding none clears the status.
        if (teamOwner == null) {
            UUID team = playerData.findDissolvedTeam(owner);
            if (team == null) {
                recoveryStatus = "";
                return;
            }
            teamOwner = team;
        }
        if (!recoveryMountHeld) {
            recoveryMountHeld = playerData.mountTeamRecovery(teamOwner, this);
            if (!recoveryMountHeld) {
                return;
            }
        }
        if (!bufferLoaded) {
            try {
                playerData.loadTeamRecoveryBuffer(teamOwner, buffer);
                bufferLoaded = true;
                recoveryVersion++;
            } catch (RuntimeException unreadable) {
                playerData.unmountTeamRecovery(teamOwner, this);
                recoveryMountHeld = false;
                teamOwner = null;
                return;
            }
            func_70296_d();
        }
        // drainDelay is reset before the work, so a storage failure caught below waits a full
        // interval before the next try.
        if (drainActive && --drainDelay <= 0) {
            drainDelay = DRAIN_INTERVAL_TICKS;
            try {
                if (playerData.drainTeamRecoveryBatch(teamOwner, owner, buffer, DRAIN_BATCH_TYPES)) {
                    recoveryVersion++;
                    func_70296_d();
                }
                // Free room is the maximum minus the stored energy. Only that much is requested,
                // and binding.flush runs after the stored energy changes.
                double energy = Math.max(0, getMaxEnergy() - getEnergy());
                if (energy > 0) {
                    double drained = playerData.pullTeamRecoveryEnergy(teamOwner, energy);
                    if (drained > 0) {
                        setEnergy(getEnergy() + drained);
                        binding.flush();
                        recoveryVersion++;
                        func_70296_d();
                    }
                }
                recoveryStatus = playerData.teamRecoveryStatus(teamOwner);
                estateDrained = playerData.teamRecoveryEstateDrained(teamOwner);
                // Finish once the estate, the buffer and the remaining estate energy are all empty.
                if (estateDrained && buffer.total() == 0L
                        && playerData.teamRecoveryEnergyRemaining(teamOwner) <= 1.0E-9D) {
                    // After finishing, every bound state is cleared, so the next tick searches for
                    // another dissolved team for the same owner.
                    playerData.finishTeamRecovery(teamOwner, owner);
                    releaseRecoveryMount();
                    teamOwner = null;
                    bufferLoaded = false;
                    recoveryStatus = "";
                    estateDrained = false;
                    func_70296_d();
                }
            } catch (RuntimeException storageUnavailable) {
                // Retried on the next drain pass.
            }
        }
        // Export skips empty buffers and any tile that MekanismUtils.canFunction rejects, but the
        // countdown still resets.
        if (--exportDelay <= 0) {
            exportDelay = EXPORT_INTERVAL_TICKS;
            if (MekanismUtils.canFunction(this) && buffer.total() > 0) {
                exportToAdjacent();
            }
        }
    }

    /** Buffer -> adjacent container, gated by the configured output behavior. */
    private void exportToAdjacent() {
        // A null facing falls back to NORTH as the reference for resolving configured sides. The
        // four families export in a fixed order within one pass.
        EnumFacing direction = facing == null ? EnumFacing.NORTH : facing;
        exportConfiguredItems(direction);
        exportConfiguredFluids(direction);
        exportConfiguredGases(direction);
        exportConfiguredCustomResources(direction);
    }

    /**
     * For each item output side, the neighbour's handler is taken from the side facing back at
     * this tile. The loop stops once a failed save has blocked writes.
     */
    private void exportConfiguredItems(EnumFacing direction) {
        ConfigInfo config = configComponent.getConfigInfo(TransmissionType.ITEM);
        if (!ejectorComponent.isEjecting(config, TransmissionType.ITEM)) {
            return;
        }
        for (EnumFacing side : configComponent.getSidesForData(TransmissionType.ITEM, direction, DataType.OUTPUT)) {
            if (recoveryWriteBlocked) {
                break;
            }
            TileEntity neighbor = MekanismUtils.getTileEntity(field_145850_b, func_174877_v().func_177972_a(side));
            if (neighbor == null) {
                continue;
            }
            EnumFacing oppositeSide = side.func_176734_d();
            IItemHandler handler = CapabilityUtils.getCapability(neighbor, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, oppositeSide);
            if (handler != null) {
                exportItems(handler);
            }
        }
    }

    /**
     * Same side walk as items, for fluid handlers. The loop likewise stops once writes are
     * blocked.
     */
    private void exportConfiguredFluids(EnumFacing direction) {
        ConfigInfo config = configComponent.getConfigInfo(TransmissionType.FLUID);
        if (!ejectorComponent.isEjecting(config, TransmissionType.FLUID)) {
            return;
        }
        for (EnumFacing side : configComponent.getSidesForData(TransmissionType.FLUID, direction, DataType.OUTPUT)) {
            if (recoveryWriteBlocked) {
                break;
            }
            TileEntity neighbor = MekanismUtils.getTileEntity(field_145850_b, func_174877_v().func_177972_a(side));
            if (neighbor == null) {
                continue;
            }
            IFluidHandler handler = CapabilityUtils.getCapability(neighbor, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side.func_176734_d());
            if (handler != null) {
                exportFluids(handler);
            }
        }
    }

    /**
     * The gas handler is asked for its side facing back at this tile, and that same side is passed
     * to receiveGas.
     */
    private void exportConfiguredGases(EnumFacing direction) {
        ConfigInfo config = configComponent.getConfigInfo(TransmissionType.GAS);
        if (!ejectorComponent.isEjecting(config, TransmissionType.GAS)) {
            return;
        }
        for (EnumFacing side : configComponent.getSidesForData(TransmissionType.GAS, direction, DataType.OUTPUT)) {
            if (recoveryWriteBlocked) {
                break;
            }
            TileEntity neighbor = MekanismUtils.getTileEntity(field_145850_b, func_174877_v().func_177972_a(side));
            if (neighbor == null) {
                continue;
            }
            EnumFacing oppositeSide = side.func_176734_d();
            IGasHandler handler = CapabilityUtils.getCapability(neighbor, Capabilities.GAS_HANDLER_CAPABILITY, oppositeSide);
            if (handler != null) {
                exportGases(handler, oppositeSide);
            }
        }
    }

    private void exportConfiguredCustomResources(EnumFacing direction) {
        // Resources of other families export on the sides configured for energy output.
        ConfigInfo config = configComponent.getConfigInfo(TransmissionType.ENERGY);
        if (!ejectorComponent.isEjecting(config, TransmissionType.ENERGY)) {
            return;
        }
        for (EnumFacing side : configComponent.getSidesForData(TransmissionType.ENERGY, direction, DataType.OUTPUT)) {
            if (recoveryWriteBlocked) {
                break;
            }
            TileEntity neighbor = MekanismUtils.getTileEntity(field_145850_b, func_174877_v().func_177972_a(side));
            // The neighbour and the side facing this tile are passed to the transfer adapters,
            // which decide for themselves whether they can take the resource.
            if (neighbor != null) {
                exportCustomResources(neighbor, side.func_176734_d());
            }
        }
    }

    /** True when the buffer total differs from {@code beforeTotal}. */
    private boolean bufferChangedDuring(long beforeTotal) {
        return buffer.total() != beforeTotal;
    }

    /**
     * Removes an exportable amount from the buffer and persists it before the resource is handed out.
     * If persisting fails the amount is put back and nothing is reserved.
     */
    private long reserveForDelivery(QIOResourceDescriptor descriptor, long amount) {
        if (teamOwner == null || amount <= 0L) {
            return 0L;
        }
        long reserved = buffer.extract(descriptor, Math.min(amount, buffer.amount(descriptor)));
        if (reserved <= 0L) {
            return 0L;
        }
        if (!persistReservedBuffer()) {
            buffer.insertIgnoringTypeCap(descriptor, reserved);
            return 0L;
        }
        return reserved;
    }

    /**
     * Each item resource goes through four steps: simulate how much fits, reserve that amount,
     * insert for real, then return any shortfall to the buffer. Restoring saves again, so a
     * restore that fails to save blocks the remaining loop.
     */
    private void exportItems(IItemHandler handler) {
        long beforeTotal = buffer.total();
        int typesDelivered = 0;
        for (QIOResourceDescriptor descriptor : buffer.snapshot().keySet()) {
            // typesDelivered counts only resources that actually delivered something, so at most
            // EXPORT_MAX_TYPES resources move per neighbor per pass, while empty attempts do not
            // use up the limit.
            if (recoveryWriteBlocked || typesDelivered >= EXPORT_MAX_TYPES) {
                break;
            }
            if (!"item".equals(descriptor.getFamily())) {
                continue;
            }
            ItemStack template = descriptor.resolveItemStackTemplate();
            if (template == null || template.func_190926_b()) {
                continue;
            }
            long want = Math.min(buffer.amount(descriptor), ITEM_SLOT_CAP);
            long canFit = moveItems(handler, template, want, true);
            long reserved = reserveForDelivery(descriptor, canFit);
            if (reserved <= 0L) {
                continue;
            }
            long delivered = moveItems(handler, template, reserved, false);
            if (delivered < reserved) {
                restoreAfterFailedDelivery(descriptor, reserved - delivered);
            }
            if (delivered > 0L) {
                typesDelivered++;
            }
        }
        if (bufferChangedDuring(beforeTotal)) {
            func_70296_d();
        }
    }

    /**
     * Offers at most one stack per batch across all valid slots, until want is met or a batch
     * moves nothing. Example: a want of 100 with a limit of 64 offers 64 and then 36. In simulate
     * mode every batch is probed against the unchanged handler, so exportItems gives back whatever
     * the real pass could not place.
     */
    private long moveItems(IItemHandler handler, ItemStack template, long want, boolean simulate) {
        long total = 0L;
        while (total < want) {
            int batch = (int) Math.min(template.func_77976_d(), want - total);
            ItemStack probe = template.func_77946_l();
            probe.func_190920_e(batch);
            for (int slot = 0; slot < handler.getSlots() && !probe.func_190926_b(); slot++) {
                if (handler.isItemValid(slot, probe)) {
                    probe = handler.insertItem(slot, probe, simulate);
                }
            }
            int moved = batch - probe.func_190916_E();
            if (moved <= 0) {
                break;
            }
            total += moved;
        }
        return total;
    }

    /**
     * A simulated fill sizes the reservation, and the real fill is offered exactly the reserved
     * amount. Whatever it refuses returns to the buffer.
     */
    private void exportFluids(IFluidHandler handler) {
        long beforeTotal = buffer.total();
        int typesDelivered = 0;
        for (QIOResourceDescriptor descriptor : buffer.snapshot().keySet()) {
            if (recoveryWriteBlocked || typesDelivered >= EXPORT_MAX_TYPES) {
                break;
            }
            if (!"fluid".equals(descriptor.getFamily())) {
                continue;
            }
            FluidStack template = descriptor.resolveFluidStackTemplate();
            if (template == null) {
                continue;
            }
            int want = (int) Math.min(buffer.amount(descriptor), CHEMICAL_SLOT_CAP);
            FluidStack probe = new FluidStack(template, want);
            int fillable = handler.fill(probe, false); // simulate
            if (fillable <= 0) {
                continue;
            }
            long reserved = reserveForDelivery(descriptor, fillable);
            if (reserved <= 0L) {
                continue;
            }
            int filled = handler.fill(new FluidStack(template, (int) reserved), true);
            if (filled < reserved) {
                restoreAfterFailedDelivery(descriptor, reserved - filled);
            }
            if (filled > 0) {
                typesDelivered++;
            }
        }
        if (bufferChangedDuring(beforeTotal)) {
            func_70296_d();
        }
    }

    /**
     * Uses receiveGas with false to size the reservation and true to transfer, through the same
     * side for both calls.
     */
    private void exportGases(IGasHandler handler, EnumFacing side) {
        long beforeTotal = buffer.total();
        int typesDelivered = 0;
        for (QIOResourceDescriptor descriptor : buffer.snapshot().keySet()) {
            if (recoveryWriteBlocked || typesDelivered >= EXPORT_MAX_TYPES) {
                break;
            }
            if (!"gas".equals(descriptor.getFamily())) {
                continue;
            }
            GasStack template = descriptor.resolveGasStackTemplate();
            if (template == null) {
                continue;
            }
            int want = (int) Math.min(buffer.amount(descriptor), CHEMICAL_SLOT_CAP);
            GasStack probe = new GasStack(template.getGas(), want);
            int accepted = handler.receiveGas(side, probe, false); // simulate = action false
            if (accepted <= 0) {
                continue;
            }
            long reserved = reserveForDelivery(descriptor, accepted);
            if (reserved <= 0L) {
                continue;
            }
            int sent = handler.receiveGas(side, new GasStack(template.getGas(), (int) reserved), true);
            if (sent < reserved) {
                restoreAfterFailedDelivery(descriptor, reserved - sent);
            }
            if (sent > 0) {
                typesDelivered++;
            }
        }
        if (bufferChangedDuring(beforeTotal)) {
            func_70296_d();
        }
    }

    /**
     * Exports resolved resources of other families through the transfer adapter registered for their codec;
     * nothing is reserved unless the adapter's simulated insert reports room.
     */
    private void exportCustomResources(TileEntity target, EnumFacing side) {
        long beforeTotal = buffer.total();
        int typesDelivered = 0;
        for (QIOResourceDescriptor descriptor : buffer.snapshot().keySet()) {
            if (recoveryWriteBlocked || typesDelivered >= EXPORT_MAX_TYPES) {
                break;
            }
            String family = descriptor.getFamily();
            if ("item".equals(family) || "fluid".equals(family)
                    || "gas".equals(family) || !descriptor.isResolved()) {
                continue;
            }
            QIOResourceTransferAdapter adapter = QIOResourceTransferAdapterRegistry.INSTANCE.get(descriptor.getCodecId());
            if (adapter == null || !adapter.supports(target, side)) {
                continue;
            }
            long want = Math.min(buffer.amount(descriptor), slotCapOf(descriptor));
            // Negative adapter answers count as zero, and the simulated result is capped at want,
            // so the reservation never exceeds the buffered amount or the cap.
            long canFit = Math.min(want, Math.max(0L, adapter.insert(target, side, descriptor, want, Action.SIMULATE)));
            if (canFit <= 0L) {
                continue;
            }
            long reserved = reserveForDelivery(descriptor, canFit);
            if (reserved <= 0L) {
                continue;
            }
            long inserted = Math.min(reserved, Math.max(0L, adapter.insert(target, side, descriptor, reserved, Action.EXECUTE)));
            if (inserted < reserved) {
                restoreAfterFailedDelivery(descriptor, reserved - inserted);
            }
            if (inserted > 0L) {
                typesDelivered++;
            }
        }
        if (bufferChangedDuring(beforeTotal)) {
            func_70296_d();
        }
    }

    /**
     * Unmounts only when a mount is held and a team is bound. It always clears both flags, so the
     * next server tick mounts and loads again.
     */
    private void releaseRecoveryMount() {
        if (recoveryMountHeld && teamOwner != null) {
            CloudworksPlayerDataManager.INSTANCE.unmountTeamRecovery(teamOwner, this);
        }
        recoveryMountHeld = false;
        bufferLoaded = false;
    }

    @Override
    public void func_145843_s() {
        releaseRecoveryMount();
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        releaseRecoveryMount();
        super.onChunkUnload();
    }

    /**
     * Copies the entries into an unmodifiable list, with null becoming empty. The other values are
     * stored as given, with no check against the list.
     */
    public void applyRecoveryState(List<QIOResourceEntry> entries, int offset, int total, int version) {
        recoveryEntries = entries == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(entries));
        recoveryOffset = offset;
        recoveryTotal = total;
        recoveryViewVersion = version;
    }

    public List<QIOResourceEntry> getRecoveryEntries() {
        return recoveryEntries;
    }

    public int getRecoveryOffset() {
        return recoveryOffset;
    }

    public int getRecoveryTotal() {
        return recoveryTotal;
    }

    public int getRecoveryViewVersion() {
        return recoveryViewVersion;
    }

    /**
     * Returns the same fixed value for every block and metadata.
     */
    public int getBlockGuiID(Block block, int metadata) {
        return 5;
    }

    @Override
    public void readCustomNBT(NBTTagCompound nbtTags) {
        super.readCustomNBT(nbtTags);
        teamOwner = nbtTags.func_150297_b("cwTeamOwner", 8) ? UUID.fromString(nbtTags.func_74779_i("cwTeamOwner")) : null;
        recoveryStatus = nbtTags.func_74779_i("cwRecoveryStatus");
        drainActive = !nbtTags.func_74764_b("cwDrainActive") || nbtTags.func_74767_n("cwDrainActive");
    }

    @Override
    public void writeCustomNBT(NBTTagCompound nbtTags) {
        super.writeCustomNBT(nbtTags);
        if (teamOwner != null) {
            nbtTags.func_74778_a("cwTeamOwner", teamOwner.toString());
        }
        nbtTags.func_74778_a("cwRecoveryStatus", recoveryStatus);
        nbtTags.func_74757_a("cwDrainActive", drainActive);
    }

    /** Keeps the team binding on the item when the block is picked up. */
    @Override
    public void writeSustainedData(ItemStack itemStack) {
        // Only the team binding is added beyond super. The buffer itself stays in the player-data
        // store, not on the item.
        super.writeSustainedData(itemStack);
        NBTTagCompound data = ItemDataUtils.getDataMap(itemStack);
        if (teamOwner != null) {
            data.func_74778_a("cwTeamOwner", teamOwner.toString());
        }
    }

    @Override
    public void readSustainedData(ItemStack itemStack) {
        // A missing team key clears the binding, so serverTick looks the team up again for the new
        // owner.
        super.readSustainedData(itemStack);
        NBTTagCompound data = ItemDataUtils.getDataMap(itemStack);
        teamOwner = data.func_150297_b("cwTeamOwner", 8) ? UUID.fromString(data.func_74779_i("cwTeamOwner")) : null;
    }

    @Override
    protected void readPortPacket(ByteBuf dataStream) {
        recoveryVersion = dataStream.readInt();
        estateDrained = dataStream.readBoolean();
        boolean bound = dataStream.readBoolean();
        recoveryStatus = bound ? PacketHandler.readString(dataStream) : "";
    }

    @Override
    protected void writePortPacket(TileNetworkList data) {
        data.add(recoveryVersion);
        data.add(estateDrained);
        data.add(teamOwner != null);
        if (teamOwner != null) {
            data.add(recoveryStatus);
        }
    }
}
