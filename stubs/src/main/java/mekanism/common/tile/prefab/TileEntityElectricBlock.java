// Stand-in for Mekanism 1.12.2's mekanism.common.tile.prefab.TileEntityElectricBlock (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.prefab;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;

import com.google.common.util.concurrent.AtomicDouble;

import mekanism.api.Action;
import mekanism.api.IContentsListener;
import mekanism.api.TileNetworkList;
import mekanism.api.transmitters.TransmissionType;
import mekanism.common.Upgrade;
import mekanism.common.capabilities.energy.MachineEnergyContainer;
import mekanism.common.capabilities.holder.energy.IEnergyContainerHolder;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;

/** A container tile that also stores energy, up to maxEnergy (BASE_MAX_ENERGY before upgrades). */
public abstract class TileEntityElectricBlock extends TileEntityContainerBlock {
    public final double BASE_MAX_ENERGY;
    public double maxEnergy;
    protected final AtomicDouble electricityStored = new AtomicDouble();
    private IEnergyContainerHolder energyHolder;

    protected TileEntityElectricBlock(String name, double baseMaxEnergy) {
        super(name);
        this.BASE_MAX_ENERGY = baseMaxEnergy;
        this.maxEnergy = baseMaxEnergy;
    }

    @Override
    protected void initializeInventorySlots() {
        super.initializeInventorySlots();
        energyHolder = getInitialEnergyContainers(this::onContentsChanged);
    }

    protected IEnergyContainerHolder getInitialEnergyContainers(IContentsListener listener) {
        List<MachineEnergyContainer> containers = Collections.singletonList(
              new MachineEnergyContainer(this::getEnergy, this::getMaxEnergy, this::setEnergy, listener));
        return side -> containers;
    }

    public List<MachineEnergyContainer> getEnergyContainers(EnumFacing side) {
        if (energyHolder == null) {
            energyHolder = getInitialEnergyContainers(this::onContentsChanged);
        }
        return energyHolder.getEnergyContainers(side);
    }

    public MachineEnergyContainer getMainEnergyContainer() {
        List<MachineEnergyContainer> containers = getEnergyContainers(null);
        return containers.isEmpty() ? null : containers.get(0);
    }

    public double getEnergy() {
        return electricityStored.get();
    }

    public void setEnergy(double energy) {
        electricityStored.set(Math.max(0, Math.min(energy, getMaxEnergy())));
    }

    public double getMaxEnergy() {
        return maxEnergy;
    }

    public double getNeededEnergy() {
        return Math.max(0, getMaxEnergy() - getEnergy());
    }

    public boolean canInsertEnergy(EnumFacing side) {
        return sideCanInput(TransmissionType.ENERGY, side);
    }

    public boolean canExtractEnergy(EnumFacing side) {
        return side == null || sideData(TransmissionType.ENERGY, side) != null && sideCanOutput(TransmissionType.ENERGY, side);
    }

    /** Returns the part of amount that did not fit. */
    public double insertEnergy(double amount, EnumFacing side, Action action) {
        return insertEnergy(0, amount, side, action);
    }

    public double insertEnergy(int container, double amount, EnumFacing side, Action action) {
        MachineEnergyContainer target = containerAt(container, side);
        if (target == null || amount <= 0 || !canInsertEnergy(side)) {
            return amount;
        }
        return target.insert(amount, action);
    }

    /** Returns what was taken out. */
    public double extractEnergy(double amount, EnumFacing side, Action action) {
        return extractEnergy(0, amount, side, action);
    }

    public double extractEnergy(int container, double amount, EnumFacing side, Action action) {
        MachineEnergyContainer target = containerAt(container, side);
        if (target == null || amount <= 0 || !canExtractEnergy(side)) {
            return 0;
        }
        return target.extract(amount, action);
    }

    /** Returns how much was accepted. */
    public double acceptEnergy(EnumFacing side, double amount, boolean simulate) {
        return amount - insertEnergy(amount, side, Action.get(!simulate));
    }

    /** Returns how much was pulled. */
    public double pullEnergy(EnumFacing side, double amount, boolean simulate) {
        return extractEnergy(amount, side, Action.get(!simulate));
    }

    private MachineEnergyContainer containerAt(int index, EnumFacing side) {
        List<MachineEnergyContainer> containers = getEnergyContainers(side);
        return index >= 0 && index < containers.size() ? containers.get(index) : null;
    }

    /** Called when the count of an upgrade changes. */
    public void recalculateUpgradables(Upgrade upgrade) {
    }

    @Override
    public void handlePacketData(ByteBuf dataStream) {
        super.handlePacketData(dataStream);
        if (field_145850_b != null && field_145850_b.field_72995_K) {
            electricityStored.set(dataStream.readDouble());
        }
    }

    @Override
    public TileNetworkList getNetworkedData(TileNetworkList data) {
        super.getNetworkedData(data);
        data.add(getEnergy());
        return data;
    }

    @Override
    public void readCustomNBT(NBTTagCompound nbtTags) {
        super.readCustomNBT(nbtTags);
        electricityStored.set(nbtTags.func_74769_h("electricityStored"));
    }

    @Override
    public void writeCustomNBT(NBTTagCompound nbtTags) {
        super.writeCustomNBT(nbtTags);
        nbtTags.func_74780_a("electricityStored", getEnergy());
    }
}
