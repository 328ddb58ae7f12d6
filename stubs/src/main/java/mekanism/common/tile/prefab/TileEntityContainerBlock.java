// Stand-in for Mekanism 1.12.2's mekanism.common.tile.prefab.TileEntityContainerBlock (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.prefab;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.Gas;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.GasTankInfo;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.gas.IGasHandler;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.transmitters.TransmissionType;
import mekanism.common.base.ITileComponent;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.capabilities.holder.fluid.FluidTankHelper;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.capabilities.holder.gas.GasTankHelper;
import mekanism.common.capabilities.holder.gas.IGasTankHolder;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.util.LangUtils;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/**
 * A tile with item slots, fluid tanks and gas tanks. Subclasses build them in getInitial* and call
 * initializeInventorySlots() at the end of their constructor; the contents are saved to NBT and offered to
 * neighbours through the item, fluid and gas capabilities, as the side configuration allows.
 */
public abstract class TileEntityContainerBlock extends TileEntityBasicBlock {
    public String fullName;
    private IInventorySlotHolder itemHolder;
    private IFluidTankHolder fluidHolder;
    private IGasTankHolder gasHolder;
    public final Set<EntityPlayer> playersUsing = new LinkedHashSet<>();

    protected TileEntityContainerBlock(String name) {
        this.fullName = name;
    }

    public String getName() {
        return fullName;
    }

    /** The tile's display name: its lang entry "tile.NAME.name" when there is one, else the name itself. */
    public String func_70005_c_() {
        String key = "tile." + fullName + ".name";
        return LangUtils.canLocalize(key) ? LangUtils.localize(key) : fullName;
    }

    /** A player may use the tile while it is in place and within 8 blocks. */
    public boolean func_70300_a(EntityPlayer player) {
        if (field_145850_b == null || field_145850_b.func_175625_s(field_174879_c) != this) {
            return false;
        }
        return player.func_70092_e(field_174879_c.func_177958_n() + 0.5D, field_174879_c.func_177956_o() + 0.5D, field_174879_c.func_177952_p() + 0.5D) <= 64D;
    }

    /** The item slots as NBT, for the dropped item. */
    public NBTTagList getInventory() {
        return writeList(getInventorySlots(null));
    }

    /** Puts item slots back from NBT written by getInventory. */
    public void setInventory(NBTTagList nbtTags) {
        if (nbtTags != null) {
            readList(nbtTags, getInventorySlots(null));
        }
    }

    /** Builds the slots and tanks; called once the subclass's fields are set. */
    protected void initializeInventorySlots() {
        IContentsListener listener = this::onContentsChanged;
        itemHolder = getInitialInventory(listener);
        fluidHolder = getInitialFluidTanks(listener);
        gasHolder = getInitialGasTanks(listener);
    }

    public void onContentsChanged() {
        func_70296_d();
    }

    protected InventorySlotHelper createInventorySlotHelper() {
        return InventorySlotHelper.create();
    }

    protected FluidTankHelper createFluidTankHelper() {
        return FluidTankHelper.create();
    }

    protected GasTankHelper createGasTankHelper() {
        return GasTankHelper.create();
    }

    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        return null;
    }

    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        return null;
    }

    protected IGasTankHolder getInitialGasTanks(IContentsListener listener) {
        return null;
    }

    public List<IInventorySlot> getInventorySlots(EnumFacing side) {
        return itemHolder == null ? Collections.emptyList() : itemHolder.getInventorySlots(side);
    }

    public List<IExtendedFluidTank> getFluidTanks(EnumFacing side) {
        return fluidHolder == null ? Collections.emptyList() : fluidHolder.getTanks(side);
    }

    public List<IExtendedGasTank> getGasTanks(EnumFacing side) {
        return gasHolder == null ? Collections.emptyList() : gasHolder.getTanks(side);
    }

    public boolean hasInventory() {
        return !getInventorySlots(null).isEmpty();
    }

    public boolean persistInventory() {
        return true;
    }

    protected boolean persistFluidTanks() {
        return true;
    }

    protected boolean persistGasTanks() {
        return true;
    }

    // --- players looking at the tile's screen

    public void addContainerTrackers(Container container) {
    }

    public void open(EntityPlayer player) {
        playersUsing.add(player);
    }

    public void close(EntityPlayer player) {
        playersUsing.remove(player);
    }

    public void func_174889_b(EntityPlayer player) {
        playersUsing.add(player);
    }

    public void func_174886_c(EntityPlayer player) {
        playersUsing.remove(player);
    }

    public Set<EntityPlayer> getPlayersUsing() {
        return Collections.unmodifiableSet(playersUsing);
    }

    // --- side rules

    protected TileComponentConfig findConfigComponent() {
        for (ITileComponent component : components) {
            if (component instanceof TileComponentConfig config) {
                return config;
            }
        }
        return null;
    }

    protected DataType sideData(TransmissionType type, EnumFacing side) {
        TileComponentConfig config = findConfigComponent();
        if (side == null || config == null || !config.supports(type)) {
            return null;
        }
        return config.getDataType(type, side);
    }

    protected boolean sideCanInput(TransmissionType type, EnumFacing side) {
        DataType data = sideData(type, side);
        return data == null || data.canInput();
    }

    protected boolean sideCanOutput(TransmissionType type, EnumFacing side) {
        DataType data = sideData(type, side);
        return data == null || data.canOutput();
    }

    @Override
    public boolean isCapabilityDisabled(Capability<?> capability, EnumFacing side) {
        TransmissionType type = capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? TransmissionType.ITEM
              : capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY ? TransmissionType.FLUID
              : capability == Capabilities.GAS_HANDLER_CAPABILITY ? TransmissionType.GAS : null;
        if (type == null) {
            return super.isCapabilityDisabled(capability, side);
        }
        DataType data = sideData(type, side);
        return data == DataType.NONE;
    }

    public boolean canInsertItem(EnumFacing side) {
        return sideCanInput(TransmissionType.ITEM, side);
    }

    public boolean canExtractItem(EnumFacing side) {
        return sideCanOutput(TransmissionType.ITEM, side);
    }

    public boolean canInsertFluid(EnumFacing side) {
        return sideCanInput(TransmissionType.FLUID, side);
    }

    public boolean canExtractFluid(EnumFacing side) {
        return sideCanOutput(TransmissionType.FLUID, side);
    }

    protected boolean canInsertFluid(@Nonnull IExtendedFluidTank tank, EnumFacing side) {
        return canInsertFluid(side);
    }

    protected boolean canExtractFluid(@Nonnull IExtendedFluidTank tank, EnumFacing side) {
        return canExtractFluid(side);
    }

    public boolean canInsertGas(EnumFacing side) {
        return sideCanInput(TransmissionType.GAS, side);
    }

    public boolean canExtractGas(EnumFacing side) {
        return sideCanOutput(TransmissionType.GAS, side);
    }

    protected boolean canInsertGas(@Nonnull IExtendedGasTank tank, EnumFacing side) {
        return canInsertGas(side);
    }

    protected boolean canExtractGas(@Nonnull IExtendedGasTank tank, EnumFacing side) {
        return canExtractGas(side);
    }

    // --- capabilities

    @Override
    public boolean hasCapability(@Nonnull Capability<?> capability, EnumFacing side) {
        if (isCapabilityDisabled(capability, side)) {
            return false;
        }
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return hasInventory();
        }
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY) {
            return !getFluidTanks(side).isEmpty();
        }
        if (capability == Capabilities.GAS_HANDLER_CAPABILITY) {
            return !getGasTanks(side).isEmpty();
        }
        return super.hasCapability(capability, side);
    }

    @Override
    public <T> T getCapability(@Nonnull Capability<T> capability, EnumFacing side) {
        if (isCapabilityDisabled(capability, side)) {
            return null;
        }
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY && hasInventory()) {
            return CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(new SidedItemHandler(side));
        }
        if (capability == CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY && !getFluidTanks(side).isEmpty()) {
            return CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY.cast(new SidedFluidHandler(side));
        }
        if (capability == Capabilities.GAS_HANDLER_CAPABILITY && !getGasTanks(side).isEmpty()) {
            return Capabilities.GAS_HANDLER_CAPABILITY.cast(new SidedGasHandler(side));
        }
        return super.getCapability(capability, side);
    }

    private final class SidedItemHandler implements IItemHandler {
        private final EnumFacing side;

        SidedItemHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return getInventorySlots(side).size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            List<IInventorySlot> slots = getInventorySlots(side);
            return slot >= 0 && slot < slots.size() ? slots.get(slot).getStack() : ItemStack.field_190927_a;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            List<IInventorySlot> slots = getInventorySlots(side);
            if (slot < 0 || slot >= slots.size() || !canInsertItem(side)) {
                return stack;
            }
            return slots.get(slot).insertItem(stack, Action.get(!simulate), AutomationType.handler(side));
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            List<IInventorySlot> slots = getInventorySlots(side);
            if (slot < 0 || slot >= slots.size() || !canExtractItem(side)) {
                return ItemStack.field_190927_a;
            }
            return slots.get(slot).extractItem(amount, Action.get(!simulate), AutomationType.handler(side));
        }

        @Override
        public int getSlotLimit(int slot) {
            List<IInventorySlot> slots = getInventorySlots(side);
            return slot >= 0 && slot < slots.size() ? slots.get(slot).getLimit(slots.get(slot).getStack()) : 0;
        }
    }

    private final class SidedFluidHandler implements IFluidHandler {
        private final EnumFacing side;

        SidedFluidHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public IFluidTankProperties[] getTankProperties() {
            List<IExtendedFluidTank> tanks = getFluidTanks(side);
            IFluidTankProperties[] properties = new IFluidTankProperties[tanks.size()];
            for (int i = 0; i < tanks.size(); i++) {
                IExtendedFluidTank tank = tanks.get(i);
                properties[i] = new FluidTankProperties(tank.getFluid(), tank.getCapacity(), canInsertFluid(tank, side), canExtractFluid(tank, side));
            }
            return properties;
        }

        @Override
        public int fill(FluidStack resource, boolean doFill) {
            if (resource == null || resource.amount <= 0) {
                return 0;
            }
            FluidStack rest = resource.copy();
            for (IExtendedFluidTank tank : getFluidTanks(side)) {
                if (rest == null || rest.amount <= 0) break;
                if (canInsertFluid(tank, side) && (tank.isEmpty() || tank.isFluidEqual(rest))) {
                    rest = tank.insert(rest, Action.get(doFill), AutomationType.handler(side));
                }
            }
            return resource.amount - (rest == null ? 0 : rest.amount);
        }

        @Override
        public FluidStack drain(FluidStack resource, boolean doDrain) {
            if (resource == null || resource.amount <= 0) {
                return null;
            }
            for (IExtendedFluidTank tank : getFluidTanks(side)) {
                if (canExtractFluid(tank, side) && tank.isFluidEqual(resource)) {
                    return tank.extract(resource.amount, Action.get(doDrain), AutomationType.handler(side));
                }
            }
            return null;
        }

        @Override
        public FluidStack drain(int maxDrain, boolean doDrain) {
            for (IExtendedFluidTank tank : getFluidTanks(side)) {
                if (canExtractFluid(tank, side) && !tank.isEmpty()) {
                    return tank.extract(maxDrain, Action.get(doDrain), AutomationType.handler(side));
                }
            }
            return null;
        }
    }

    private final class SidedGasHandler implements IGasHandler {
        private final EnumFacing side;

        SidedGasHandler(EnumFacing side) {
            this.side = side;
        }

        @Override
        public int receiveGas(EnumFacing facing, GasStack stack, boolean doTransfer) {
            if (stack == null || stack.amount <= 0) {
                return 0;
            }
            GasStack rest = stack;
            for (IExtendedGasTank tank : getGasTanks(side)) {
                if (rest == null || rest.amount <= 0) break;
                if (canInsertGas(tank, side) && (tank.isEmpty() || tank.isTypeEqual(rest))) {
                    rest = tank.insert(rest, Action.get(doTransfer), AutomationType.handler(side));
                }
            }
            return stack.amount - (rest == null ? 0 : rest.amount);
        }

        @Override
        public GasStack drawGas(EnumFacing facing, int amount, boolean doTransfer) {
            for (IExtendedGasTank tank : getGasTanks(side)) {
                if (canExtractGas(tank, side) && !tank.isEmpty()) {
                    return tank.extract(amount, Action.get(doTransfer), AutomationType.handler(side));
                }
            }
            return null;
        }

        @Override
        public boolean canReceiveGas(EnumFacing facing, Gas type) {
            for (IExtendedGasTank tank : getGasTanks(side)) {
                if (canInsertGas(tank, side) && (tank.isEmpty() || tank.getGas().getGas() == type)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean canDrawGas(EnumFacing facing, Gas type) {
            for (IExtendedGasTank tank : getGasTanks(side)) {
                if (canExtractGas(tank, side) && !tank.isEmpty() && (type == null || tank.getGas().getGas() == type)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public GasTankInfo[] getTankInfo() {
            return getGasTanks(side).toArray(new GasTankInfo[0]);
        }
    }

    // --- saving

    @Override
    public void readCustomNBT(NBTTagCompound nbtTags) {
        super.readCustomNBT(nbtTags);
        if (persistInventory() && nbtTags.func_150297_b("items", 9)) {
            readList(nbtTags.func_150295_c("items", 10), getInventorySlots(null));
        }
        if (persistFluidTanks() && nbtTags.func_150297_b("fluidTanks", 9)) {
            NBTTagList list = nbtTags.func_150295_c("fluidTanks", 10);
            List<IExtendedFluidTank> tanks = getFluidTanks(null);
            for (int i = 0; i < list.func_74745_c() && i < tanks.size(); i++) {
                tanks.get(i).deserializeNBT(list.func_150305_b(i));
            }
        }
        if (persistGasTanks() && nbtTags.func_150297_b("gasTanks", 9)) {
            NBTTagList list = nbtTags.func_150295_c("gasTanks", 10);
            List<IExtendedGasTank> tanks = getGasTanks(null);
            for (int i = 0; i < list.func_74745_c() && i < tanks.size(); i++) {
                tanks.get(i).deserializeNBT(list.func_150305_b(i));
            }
        }
    }

    @Override
    public void writeCustomNBT(NBTTagCompound nbtTags) {
        super.writeCustomNBT(nbtTags);
        if (persistInventory() && hasInventory()) {
            nbtTags.func_74782_a("items", writeList(getInventorySlots(null)));
        }
        if (persistFluidTanks() && !getFluidTanks(null).isEmpty()) {
            NBTTagList list = new NBTTagList();
            for (IExtendedFluidTank tank : getFluidTanks(null)) {
                list.func_74742_a(tank.serializeNBT());
            }
            nbtTags.func_74782_a("fluidTanks", list);
        }
        if (persistGasTanks() && !getGasTanks(null).isEmpty()) {
            NBTTagList list = new NBTTagList();
            for (IExtendedGasTank tank : getGasTanks(null)) {
                list.func_74742_a(tank.serializeNBT());
            }
            nbtTags.func_74782_a("gasTanks", list);
        }
    }

    /** Each non-empty slot as {Slot: index, ...its own data}. */
    protected static NBTTagList writeList(List<IInventorySlot> slots) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < slots.size(); i++) {
            IInventorySlot slot = slots.get(i);
            if (!slot.isEmpty()) {
                NBTTagCompound tag = slot.serializeNBT();
                tag.func_74768_a("Slot", i);
                list.func_74742_a(tag);
            }
        }
        return list;
    }

    protected static void readList(NBTTagList list, List<IInventorySlot> slots) {
        for (IInventorySlot slot : slots) {
            slot.setStack(ItemStack.field_190927_a);
        }
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            int index = tag.func_74762_e("Slot");
            if (index >= 0 && index < slots.size()) {
                slots.get(index).deserializeNBT(tag);
            }
        }
    }
}
