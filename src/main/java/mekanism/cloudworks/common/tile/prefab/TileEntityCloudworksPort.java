/*
 * Runs a machine block entity with 121 item slots, 36 hybrid fluid/gas tanks and an energy buffer,
 * all gated by the port's direction and, for team blocks, by whether the owner's team is active.
 * Every content change passes through wake and changed into the binding. On the first allowed
 * server tick, onUpdate mounts the binding for the owner; after that, each server tick runs the
 * QIO transfer, the subclass action, a binding refresh and a binding save. Contents are removed
 * from block NBT and carried by the binding, while QIO filters and settings travel in NBT and item
 * data. Client sync sends cycle, pause, capacity, subclass data and one record per tank, in a
 * fixed order.
 */
package mekanism.cloudworks.common.tile.prefab;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.IConfigCardAccess;
import mekanism.api.IContentsListener;
import mekanism.api.TileNetworkList;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.Gas;
import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.api.transmitters.TransmissionType;
import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.block.BlockCloudTeamInput;
import mekanism.cloudworks.common.block.BlockCloudTeamOutput;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.content.CloudworksOwnerPort;
import mekanism.cloudworks.common.content.CloudworksPortBinding;
import mekanism.cloudworks.common.content.CloudworksPortInputSlot;
import mekanism.cloudworks.common.content.CloudworksPortIo;
import mekanism.cloudworks.common.content.CloudworksPortOutputSlot;
import mekanism.cloudworks.common.content.CloudworksPortQIO;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.upgrade.CloudworksPortUpgrades;
import mekanism.common.Mekanism;
import mekanism.common.PacketHandler;
import mekanism.common.Upgrade;
import mekanism.common.base.IGuiProvider;
import mekanism.common.base.ISideConfiguration;
import mekanism.common.base.ISustainedData;
import mekanism.common.base.IUpgradeTile;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;
import mekanism.common.capabilities.holder.fluid.FluidTankHelper;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.gas.GasTankHelper;
import mekanism.common.capabilities.holder.gas.IGasTankHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.content.qio.IQIOFrequencyHolder;
import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.frequency.FrequencyType;
import mekanism.common.frequency.IFrequencyHandler;
import mekanism.common.security.ISecurityTile;
import mekanism.common.tier.InductionCellTier;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.TileComponentEjector;
import mekanism.common.tile.component.TileComponentSecurity;
import mekanism.common.tile.component.TileComponentUpgrade;
import mekanism.common.tile.prefab.TileEntityElectricBlock;
import mekanism.common.util.ItemDataUtils;
import mekanism.common.util.MekanismUtils;
import mekanism.common.util.SecurityUtils;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/** Shared Cloudworks port machinery; subclasses choose the direction and the per-tick action. */
public abstract class TileEntityCloudworksPort extends TileEntityElectricBlock
      implements CloudworksOwnerPort, ISecurityTile, ISustainedData, ISideConfiguration, IConfigCardAccess,
      IUpgradeTile, IFrequencyHandler, IQIOFrequencyHolder {
    /**
     * The slots form a grid 11 columns wide, so 121 slots give 11 full rows.
     */
    public static final int ITEM_SLOTS = 121;
    /**
     * Each hybrid tank is exposed twice, once through the fluid holder and once through the gas
     * holder.
     */
    public static final int TANK_SLOTS = 36;
    /**
     * Starting capacity passed to the superclass; recalculateUpgradables replaces maxEnergy when
     * energy upgrades change.
     */
    public static final double MAX_ENERGY = InductionCellTier.ULTIMATE.getBaseMaxEnergy();

    /**
     * Keeps the port's contents outside the block; onUpdate mounts, refreshes and saves it, and
     * detach hands the contents back to it.
     */
    protected final CloudworksPortBinding binding = new CloudworksPortBinding();
    /**
     * Filled lazily by ensureTanks; the same tank objects back both the fluid and the gas holders.
     */
    private final List<CloudworksHybridTank> tanks = new ArrayList<>();
    /**
     * True for an input port, which only accepts insertion from outside; false for an output port,
     * which only allows extraction.
     */
    private final boolean input;

    public final TileComponentSecurity securityComponent;
    public final TileComponentConfig configComponent;
    public final TileComponentEjector ejectorComponent;
    public final TileComponentUpgrade upgradeComponent;
    private final List<QIOResourceDescriptor> qioFilters = new ArrayList<>();
    private final CloudworksPortQIO qioTransfer = new CloudworksPortQIO();
    /**
     * Ticks left before the next QIO transfer; setting it to 0 makes the next server tick
     * transfer.
     */
    private int qioDelay;

    /**
     * A page of QIO choices set by applyQIOState, with its offset into the full list and that
     * list's total size.
     */
    private List<QIOResourceDescriptor> qioChoices = Collections.emptyList();
    private int qioChoicesOffset;
    private int qioChoicesTotal;
    /**
     * Incremented each time a new page is applied, so readers can tell that the page changed.
     */
    private int qioChoicesVersion;

    /**
     * Progress counter shown as a fraction of the transfer interval; reset on NBT and item-data
     * reads.
     */
    protected int cycleTicks;
    protected boolean paused;

    /**
     * input is assigned before initializeInventorySlots runs, because getInitialInventory picks
     * the slot class from it.
     */
    protected TileEntityCloudworksPort(String name, boolean input) {
        super(name, MAX_ENERGY);
        this.input = input;
        this.securityComponent = new TileComponentSecurity(this);
        this.upgradeComponent = new TileComponentUpgrade(this, Upgrade.ENERGY);
        // Input ports support the QIO download upgrade and output ports the upload upgrade,
        // matching tickQIO's direction.
        upgradeComponent.setSupported(input ? CloudworksPortUpgrades.QIO_DOWNLOAD : CloudworksPortUpgrades.QIO_UPLOAD);
        frequencyComponent.track(FrequencyType.QIO, true, true, false);
        this.configComponent = new TileComponentConfig(this, TransmissionType.ITEM, TransmissionType.ENERGY, TransmissionType.FLUID, TransmissionType.GAS);
        this.ejectorComponent = new TileComponentEjector(this);
        initializeInventorySlots();
    }

    /**
     * Wraps a listener so that each change notifies the original listener, if there is one, and
     * then always calls changed().
     */
    private IContentsListener wake(IContentsListener listener) {
        return () -> {
            if (listener != null) {
                listener.onContentsChanged();
            }
            changed();
        };
    }

    /**
     * Marks the binding changed, then on the server only calls the bufferChanged hook.
     */
    private void changed() {
        if (binding != null) {
            binding.changed();
        }
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            bufferChanged();
        }
    }

    /**
     * Subclass hook, empty by default; called on the server after content changes and upgrade
     * recalculation.
     */
    protected void bufferChanged() {}

    /**
     * Subclass hook run by detach just before the binding detaches.
     */
    protected void detachWatch() {}

    /**
     * The subclass's per-tick action; onUpdate calls it on the server only, after tickQIO and
     * before the binding refresh and save.
     */
    protected abstract void serverTick();

    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        InventorySlotHelper builder = createInventorySlotHelper();
        for (int index = 0; index < ITEM_SLOTS; index++) {
            // Example: index 25 is column 25 % 11 = 3 and row 25 / 11 = 2, giving x = 8 + 54 = 62
            // and y = 18 + 36 = 54.
            int x = 8 + index % 11 * 18;
            int y = 18 + index / 11 * 18;
            if (input) {
                // Both slot kinds take teamTransferAllowed as a predicate, so item moves stop
                // while a team port's team is inactive.
                CloudworksPortInputSlot slot = CloudworksPortInputSlot.at(this::teamTransferAllowed, wake(listener), x, y);
                builder.addSlot(slot);
            } else {
                CloudworksPortOutputSlot slot = CloudworksPortOutputSlot.at(this::teamTransferAllowed, wake(listener), x, y);
                builder.addSlot(slot);
            }
        }
        return builder.build();
    }

    private void ensureTanks(IContentsListener listener) {
        // Only the first call builds the tanks; a later call from the other holder reuses them, so
        // only the first call's listener is wired in.
        if (tanks.isEmpty()) {
            for (int index = 0; index < TANK_SLOTS; index++) {
                tanks.add(new CloudworksHybridTank(wake(listener)));
            }
        }
    }

    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        ensureTanks(listener);
        FluidTankHelper builder = createFluidTankHelper();
        tanks.forEach(tank -> builder.addTank(tank.fluidView()));
        return builder.build();
    }

    protected IGasTankHolder getInitialGasTanks(IContentsListener listener) {
        ensureTanks(listener);
        GasTankHelper builder = createGasTankHelper();
        tanks.forEach(tank -> builder.addTank(tank.gasView()));
        return builder.build();
    }

    @Override
    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        // Energy container changes go through wake too, so they reach the binding like item and
        // tank changes.
        return super.getInitialEnergyContainers(wake(listener));
    }

    @Override
    public void setEnergy(double amount) {
        double previous = getEnergy();
        super.setEnergy(amount);
        // Notifies only on a real change; if the superclass keeps the old value, nothing fires.
        if (previous != getEnergy()) {
            changed();
        }
    }

    @Override
    public boolean canInsertFluid(@Nullable EnumFacing side) {
        // The same gate repeats below: input ports may only insert and output ports may only
        // extract, both need teamTransferAllowed, and the superclass still applies side
        // configuration.
        return input && teamTransferAllowed() && super.canInsertFluid(side);
    }

    @Override
    public boolean canInsertGas(@Nullable EnumFacing side) {
        return input && teamTransferAllowed() && super.canInsertGas(side);
    }

    @Override
    public boolean canExtractFluid(@Nullable EnumFacing side) {
        return !input && teamTransferAllowed() && super.canExtractFluid(side);
    }

    @Override
    public boolean canExtractGas(@Nullable EnumFacing side) {
        return !input && teamTransferAllowed() && super.canExtractGas(side);
    }

    @Override
    protected boolean canInsertFluid(@Nonnull IExtendedFluidTank tank, @Nullable EnumFacing side) {
        return input && teamTransferAllowed() && super.canInsertFluid(tank, side);
    }

    @Override
    protected boolean canInsertGas(@Nonnull IExtendedGasTank tank, @Nullable EnumFacing side) {
        return input && teamTransferAllowed() && super.canInsertGas(tank, side);
    }

    @Override
    public boolean canInsertEnergy(@Nullable EnumFacing side) {
        return input && teamTransferAllowed() && super.canInsertEnergy(side);
    }

    @Override
    public boolean canExtractEnergy(@Nullable EnumFacing side) {
        return !input && teamTransferAllowed() && super.canExtractEnergy(side);
    }

    @Override
    protected boolean canExtractFluid(@Nonnull IExtendedFluidTank tank, @Nullable EnumFacing side) {
        return !input && teamTransferAllowed() && super.canExtractFluid(tank, side);
    }

    @Override
    protected boolean canExtractGas(@Nonnull IExtendedGasTank tank, @Nullable EnumFacing side) {
        return !input && teamTransferAllowed() && super.canExtractGas(tank, side);
    }

    @Override
    public double insertEnergy(double amount, @Nullable EnumFacing side, Action action) {
        // A refused insert returns the whole amount as the remainder; refused extracts below
        // return 0.
        return input && teamTransferAllowed() ? super.insertEnergy(amount, side, action) : amount;
    }

    @Override
    public double insertEnergy(int container, double amount, @Nullable EnumFacing side, Action action) {
        return input && teamTransferAllowed() ? super.insertEnergy(container, amount, side, action) : amount;
    }

    @Override
    public double extractEnergy(double amount, @Nullable EnumFacing side, Action action) {
        return !input && teamTransferAllowed() ? super.extractEnergy(amount, side, action) : 0;
    }

    @Override
    public double extractEnergy(int container, double amount, @Nullable EnumFacing side, Action action) {
        return !input && teamTransferAllowed() ? super.extractEnergy(container, amount, side, action) : 0;
    }

    @Override
    public double acceptEnergy(@Nullable EnumFacing side, double amount, boolean simulate) {
        // acceptEnergy reports the amount taken, so a refusal yields 0; pullEnergy likewise yields
        // 0.
        return input && teamTransferAllowed() ? super.acceptEnergy(side, amount, simulate) : 0;
    }

    @Override
    public double pullEnergy(@Nullable EnumFacing side, double amount, boolean simulate) {
        return !input && teamTransferAllowed() ? super.pullEnergy(side, amount, simulate) : 0;
    }

    @Override
    public void onUpdate() {
        // On the server, while a team port's team is inactive, the binding is refreshed and the
        // rest of the tick is skipped, including the superclass update.
        if (field_145850_b != null && !field_145850_b.field_72995_K && !teamTransferAllowed()) {
            binding.refresh(getInventorySlots(null), tanks, this::getEnergy);
            return;
        }
        if (field_145850_b != null && !field_145850_b.field_72995_K && !binding.active()) {
            // If mounting fails, the tick ends here and the mount is retried on the next tick.
            if (!binding.mount(owner(), input, getInventorySlots(null), tanks, this::getEnergy, this::setEnergy)) {
                return;
            }
            // After a successful mount the tile is marked dirty and capabilities are invalidated,
            // so neighbours query the mounted contents again.
            func_70296_d();
            invalidateCapability(null, null);
        }
        super.onUpdate();
        if (!field_145850_b.field_72995_K) {
            tickQIO();
            serverTick();
            // Refresh runs before save, and save is stamped with the world's total time.
            binding.refresh(getInventorySlots(null), tanks, this::getEnergy);
            try {
                binding.save(getInventorySlots(null), tanks, this::getEnergy, field_145850_b.func_82737_E());
            } catch (RuntimeException ignored) {
                // Saving the buffer is best effort; the tick goes on.
            }
        }
    }

    protected void onUpdateServer() {}

    /**
     * With the upgrade installed and the binding active, a transfer runs once every 11 ticks: it
     * sets the delay to 10, and the next ten ticks count it down.
     */
    private void tickQIO() {
        if (!hasQIOUpgrade() || !binding.active()) {
            return;
        }
        if (qioDelay > 0) {
            qioDelay--;
            return;
        }
        // The delay is reset before the frequency check, so a missing or refused frequency also
        // waits the full interval.
        qioDelay = 10;
        QIOFrequency frequency = getQIOFrequencyForTransfer();
        if (frequency == null) {
            return;
        }
        // Downloads are limited by qioFilters; uploads send the contents without filters.
        if (input) {
            qioTransfer.download(frequency, qioFilters, getInventorySlots(null), tanks);
        } else {
            qioTransfer.upload(frequency, getInventorySlots(null), tanks);
        }
    }

    public boolean isInputPort() {
        return input;
    }

    public boolean isDownloadPaused() {
        return paused;
    }

    public boolean isTeamPort() {
        // A port counts as a team port only by its block class, and only once the tile has a
        // world.
        return field_145850_b != null && (func_145838_q() instanceof BlockCloudTeamInput || func_145838_q() instanceof BlockCloudTeamOutput);
    }

    protected boolean teamTransferAllowed() {
        // True with no world, on the client, and for non-team ports; on the server a team port
        // needs its owner's team to be active in the registry.
        return field_145850_b == null || field_145850_b.field_72995_K || !isTeamPort() || CloudworksTeamContext.registry().isActive(owner());
    }

    public boolean canPlayerAccess(EntityPlayer player) {
        // The client always allows access; the server uses team access for team ports and Mekanism
        // security for the rest.
        return player.field_70170_p.field_72995_K || (isTeamPort() ? CloudworksTeamContext.canAccess(player, owner()) : SecurityUtils.canAccess(player, this));
    }

    public boolean hasQIOUpgrade() {
        return isUpgradeInstalled(input ? CloudworksPortUpgrades.QIO_DOWNLOAD : CloudworksPortUpgrades.QIO_UPLOAD);
    }

    public TileComponentUpgrade getComponent() {
        return upgradeComponent;
    }

    public QIOFrequency getQIOFrequency() {
        return (QIOFrequency) getFrequency(FrequencyType.QIO);
    }

    @Nullable
    public QIOFrequency getQIOFrequencyForTransfer() {
        QIOFrequency frequency = getQIOFrequency();
        // Null when there is no frequency, or it is invalid or removed, or there is no owner, or
        // the owner fails the frequency's security check.
        return frequency == null || !frequency.isValid() || frequency.isRemoved() || owner() == null
                  || !SecurityUtils.canAccess(frequency.getSecurity(), owner(), frequency.getOwner()) ? null : frequency;
    }

    public List<QIOResourceDescriptor> getQIOFilters() {
        // Read-only view over the live list, so later changes show through it.
        return Collections.unmodifiableList(qioFilters);
    }

    public boolean addQIOFilter(QIOResourceDescriptor resource) {
        // Refused on output ports, without the download upgrade, for unsupported resources, and
        // for duplicates.
        if (!input || !hasQIOUpgrade() || !CloudworksPortIo.isSupportedDownloadResource(resource) || qioFilters.contains(resource)) {
            return false;
        }
        qioFilters.add(resource);
        // Clearing the delay lets the new filter take effect on the next server tick.
        qioDelay = 0;
        func_70296_d();
        return true;
    }

    public boolean removeQIOFilter(QIOResourceDescriptor resource) {
        if (!input || !hasQIOUpgrade() || !qioFilters.remove(resource)) return false;
        func_70296_d();
        return true;
    }

    /**
     * Replaces the filters without the checks addQIOFilter applies; a negative offset updates only
     * the filters and keeps the current page of choices.
     */
    public void applyQIOState(List<QIOResourceDescriptor> filters, List<QIOResourceDescriptor> choices, int offset, int total) {
        qioFilters.clear();
        qioFilters.addAll(filters);
        if (offset >= 0) {
            // The choices are copied, so later changes to the caller's list do not reach this
            // page.
            qioChoices = Collections.unmodifiableList(new ArrayList<>(choices));
            qioChoicesOffset = offset;
            qioChoicesTotal = total;
            qioChoicesVersion++;
        }
    }

    public List<QIOResourceDescriptor> getQIOChoices() {
        return qioChoices;
    }

    public int getQIOChoicesOffset() {
        return qioChoicesOffset;
    }

    public int getQIOChoicesTotal() {
        return qioChoicesTotal;
    }

    public int getQIOChoicesVersion() {
        return qioChoicesVersion;
    }

    @Override
    public void recalculateUpgradables(Upgrade upgrade) {
        super.recalculateUpgradables(upgrade);
        if (upgrade == Upgrade.ENERGY) {
            maxEnergy = MekanismUtils.getMaxEnergy(this, BASE_MAX_ENERGY);
            setEnergy(Math.min(getMaxEnergy(), getEnergy()));
        }
        qioDelay = 0;
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            bufferChanged();
        }
    }

    /**
     * Entry point for removal; calls the same detach as invalidation and chunk unload.
     */
    public void prepareRemoval() {
        detach();
    }

    /**
     * Runs on the server only: detachWatch, then binding.detach with the current contents. A
     * failure is logged, and capabilities are invalidated in finally, even on failure.
     */
    private void detach() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) try {
            detachWatch();
            binding.detach(getInventorySlots(null), tanks, this::getEnergy);
        } catch (RuntimeException unavailable) {
            Mekanism.logger.error("Cloudworks port detach could not persist its external record", unavailable);
        } finally {
            invalidateCapability(null, null);
        }
    }

    @Override
    public void func_145843_s() {
        // Detach runs before the superclass invalidates, while the slots and tanks are still
        // reachable.
        detach();
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        detach();
        super.onChunkUnload();
        // After unload, the server also invalidates the frequency component.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            frequencyComponent.invalidate();
        }
    }

    /**
     * Returns the live list, so callers see and change the same tanks the holders expose.
     */
    public List<CloudworksHybridTank> portTanks() {
        return tanks;
    }

    protected int transferIntervalTicks() {
        return CloudworksConfig.currentSettings().portTransferIntervalTicks;
    }

    public double getCycleProgress() {
        // Example: with cycleTicks 15 and an interval of 20, progress is 15 / 20 = 0.75.
        return (double) cycleTicks / transferIntervalTicks();
    }

    public UUID owner() {
        return securityComponent.getOwnerUUID();
    }

    @Override
    public void bindOwner(UUID owner) {
        // Only the first owner sticks; later calls are ignored once an owner UUID is set.
        if (securityComponent.getOwnerUUID() == null) {
            securityComponent.setOwnerUUID(owner);
            func_70296_d();
        }
    }

    @Override
    public TileComponentSecurity getSecurity() {
        return securityComponent;
    }

    public TileComponentConfig getConfig() {
        return configComponent;
    }

    public EnumFacing getOrientation() {
        return facing;
    }

    public TileComponentEjector getEjector() {
        return ejectorComponent;
    }

    public IGuiProvider guiProvider() {
        return Cloudworks.proxy;
    }

    @Override
    public boolean hasCapability(@Nonnull Capability<?> capability, @Nullable EnumFacing side) {
        // Adds the config card capability on top of the superclass's, unless that capability is
        // disabled for the side.
        return !isCapabilityDisabled(capability, side)
                    && (capability == Capabilities.CONFIG_CARD_CAPABILITY || super.hasCapability(capability, side));
    }

    @Override
    public <T> T getCapability(@Nonnull Capability<T> capability, @Nullable EnumFacing side) {
        if (isCapabilityDisabled(capability, side)) {
            return null;
        }
        if (capability == Capabilities.CONFIG_CARD_CAPABILITY) {
            return Capabilities.CONFIG_CARD_CAPABILITY.cast(this);
        }
        return super.getCapability(capability, side);
    }

    // Contents are kept by the binding, not in block NBT.
    public boolean persistInventory() {
        return false;
    }

    /**
     * Together with the other two flags, this keeps item, fluid and gas contents out of the
     * superclass's NBT.
     */
    protected boolean persistFluidTanks() {
        return false;
    }

    protected boolean persistGasTanks() {
        return false;
    }

    @Override
    public void readCustomNBT(NBTTagCompound tag) {
        super.readCustomNBT(tag);
        // Stored energy read by the superclass is zeroed; binding.read then takes the port's state
        // from the tag.
        electricityStored.set(0);
        binding.read(tag);
        readQIOFilters(tag);
        paused = false;
        cycleTicks = 0;
    }

    @Override
    public void writeCustomNBT(NBTTagCompound tag) {
        super.writeCustomNBT(tag);
        // Strips the keys for contents and cycle/pause state from the tag, leaving binding.write
        // as the place where the port's state is stored.
        tag.func_82580_o("electricityStored");
        tag.func_82580_o("items");
        tag.func_82580_o("fluidTanks");
        tag.func_82580_o("gasTanks");
        tag.func_82580_o("cwCycle");
        tag.func_82580_o("cwPaused");
        tag.func_82580_o("cwBlocked");
        binding.write(tag);
        writeQIOFilters(tag);
    }

    @Override
    public void writeSustainedData(ItemStack stack) {
        // The stack needs a tag because the lines below write into it directly.
        if (!stack.func_77942_o()) {
            stack.func_77982_d(new NBTTagCompound());
        }
        binding.write(stack.func_77978_p());
        NBTTagCompound settings = new NBTTagCompound();
        configComponent.write(settings);
        ejectorComponent.write(settings);
        frequencyComponent.write(settings);
        writeQIOFilters(settings);
        // Settings are nested under their own key, while the binding writes at the tag's root, the
        // same layout readSustainedData expects.
        stack.func_77978_p().func_74782_a("cwPortConfig", settings);
        writeUpgrades(ItemDataUtils.getDataMap(stack));
    }

    public void readSustainedData(ItemStack stack) {
        if (stack.func_77942_o()) {
            binding.read(stack.func_77978_p());
            NBTTagCompound settings = stack.func_77978_p().func_74775_l("cwPortConfig");
            // An empty compound, as with a missing key, skips the settings and leaves the current
            // configuration as it is.
            if (!settings.func_82582_d()) {
                configComponent.read(settings);
                ejectorComponent.read(settings);
                frequencyComponent.read(settings);
                readQIOFilters(settings);
            }
        }
        cycleTicks = 0;
        paused = false;
    }

    private void writeQIOFilters(NBTTagCompound tag) {
        NBTTagList list = new NBTTagList();
        for (QIOResourceDescriptor resource : qioFilters) {
            list.func_74742_a(resource.write());
        }
        tag.func_74782_a("cwQIOFilters", list);
    }

    private void readQIOFilters(NBTTagCompound tag) {
        qioFilters.clear();
        // Type 10 is the NBT compound type, so entries of any other type are ignored.
        NBTTagList list = tag.func_150295_c("cwQIOFilters", 10);
        for (int index = 0; index < list.func_74745_c(); index++) {
            QIOResourceDescriptor resource = QIOResourceDescriptor.read(list.func_150305_b(index));
            // Unsupported resources and duplicates are dropped on read, like addQIOFilter, but
            // without its direction or upgrade check.
            if (CloudworksPortIo.isSupportedDownloadResource(resource) && !qioFilters.contains(resource)) {
                qioFilters.add(resource);
            }
        }
    }

    protected void readPortPacket(ByteBuf data) {}

    protected void writePortPacket(TileNetworkList data) {}

    @Override
    public void handlePacketData(ByteBuf data) {
        super.handlePacketData(data);
        // The server takes only the superclass's data; the port fields are for the client.
        if (!field_145850_b.field_72995_K) {
            return;
        }
        // Read order must match getNetworkedData exactly: cycle, pause, capacity, subclass data,
        // then one record per tank.
        cycleTicks = data.readInt();
        paused = data.readBoolean();
        maxEnergy = data.readDouble();
        readPortPacket(data);
        // All tanks are emptied first, so tanks the server reports as empty end up empty here.
        for (CloudworksHybridTank tank : tanks) {
            tank.drainAll();
        }
        for (CloudworksHybridTank tank : tanks) {
            // Mode 0 is empty; 1 is a fluid; any other value is a gas. Non-empty records carry an
            // amount and a name, and an unknown name leaves the tank empty.
            int mode = data.readByte();
            if (mode == 0) {
                continue;
            }
            int amount = data.readInt();
            String name = PacketHandler.readString(data);
            if (mode == 1) {
                Fluid fluid = FluidRegistry.getFluid(name);
                if (fluid != null) {
                    tank.setFluid(new FluidStack(fluid, amount));
                }
                continue;
            }
            Gas gas = GasRegistry.getGas(name);
            if (gas != null) {
                tank.setGas(new GasStack(gas, amount));
            }
        }
    }

    @Override
    public TileNetworkList getNetworkedData(TileNetworkList data) {
        super.getNetworkedData(data);
        data.add(cycleTicks);
        data.add(paused);
        data.add(getMaxEnergy());
        writePortPacket(data);
        // One record per tank in list order; if a tank reports both a fluid and a gas, only the
        // fluid is sent.
        for (CloudworksHybridTank tank : tanks) {
            if (tank.getFluid() != null) {
                data.add((byte) 1);
                data.add(tank.getFluidAmount());
                data.add(FluidRegistry.getFluidName(tank.getFluid().getFluid()));
            } else if (tank.getGas() != null) {
                data.add((byte) 2);
                data.add(tank.getGasAmount());
                data.add(tank.getGas().getGas().getName());
            } else {
                data.add((byte) 0);
            }
        }
        return data;
    }
}
