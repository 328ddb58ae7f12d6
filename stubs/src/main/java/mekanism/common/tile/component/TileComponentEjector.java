// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.TileComponentEjector (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.gas.IGasHandler;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.transmitters.TransmissionType;
import mekanism.common.base.ITileComponent;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.component.config.ISlotInfo;
import mekanism.common.tile.prefab.TileEntityBasicBlock;
import mekanism.common.util.CapabilityUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.CapabilityFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;

/** Pushes the contents of a tile's OUTPUT sides into the neighbours on those sides, for the types that eject. */
public class TileComponentEjector implements ITileComponent {
    private static final int GAS_OUTPUT = 256;
    private static final int FLUID_OUTPUT = 256;

    public final TileEntityBasicBlock tileEntity;
    private TileComponentConfig config;
    private final List<TransmissionType> outputTypes = new ArrayList<>();
    private boolean strictInput;

    public TileComponentEjector(TileEntityBasicBlock tile) {
        this.tileEntity = tile;
        tile.components.add(this);
    }

    public TileComponentEjector setOutputData(TileComponentConfig config, TransmissionType... types) {
        this.config = config;
        for (TransmissionType type : types) {
            if (!outputTypes.contains(type)) {
                outputTypes.add(type);
            }
        }
        return this;
    }

    public boolean isEjecting(ConfigInfo info, TransmissionType type) {
        return info != null && outputTypes.contains(type) && info.canEject() && info.isEjecting();
    }

    public boolean hasStrictInput() {
        return strictInput;
    }

    public void setStrictInput(boolean strict) {
        this.strictInput = strict;
    }

    @Override
    public void tick() {
        // This stub pushes items out on every server tick, and it ejects only into neighbours that
        // expose the handler capability on the touching side; Mekanism's ejector waits a few ticks
        // between item ejections and can hand items to its logistic transporters, tagged with a
        // colour.
        if (config == null || tileEntity.func_145831_w() == null || tileEntity.func_145831_w().field_72995_K) {
            return;
        }
        EnumFacing facing = tileEntity.facing == null ? EnumFacing.NORTH : tileEntity.facing;
        for (TransmissionType type : outputTypes) {
            ConfigInfo info = config.getConfigInfo(type);
            if (!isEjecting(info, type)) {
                continue;
            }
            for (EnumFacing side : config.getSidesForData(type, facing, DataType.OUTPUT)) {
                TileEntity neighbor = tileEntity.func_145831_w().func_175625_s(tileEntity.func_174877_v().func_177972_a(side));
                if (neighbor == null) {
                    continue;
                }
                for (ISlotInfo slotInfo : info.getSlotInfo(DataType.OUTPUT)) {
                    eject(type, slotInfo.getContents(), neighbor, side.func_176734_d());
                }
            }
        }
    }

    private void eject(TransmissionType type, List<?> contents, TileEntity neighbor, EnumFacing neighborSide) {
        if (type == TransmissionType.ITEM) {
            IItemHandler handler = CapabilityUtils.getCapability(neighbor, CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, neighborSide);
            if (handler == null) return;
            for (Object o : contents) {
                if (o instanceof IInventorySlot slot && !slot.isEmpty()) {
                    ItemStack rest = slot.getStack().func_77946_l();
                    for (int i = 0; i < handler.getSlots() && !rest.func_190926_b(); i++) {
                        rest = handler.insertItem(i, rest, false);
                    }
                    int moved = slot.getCount() - rest.func_190916_E();
                    if (moved > 0) {
                        slot.extractItem(moved, Action.EXECUTE, AutomationType.INTERNAL);
                    }
                }
            }
        } else if (type == TransmissionType.FLUID) {
            IFluidHandler handler = CapabilityUtils.getCapability(neighbor, CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, neighborSide);
            if (handler == null) return;
            for (Object o : contents) {
                if (o instanceof IExtendedFluidTank tank && !tank.isEmpty()) {
                    FluidStack offer = tank.getFluid().copy();
                    offer.amount = Math.min(offer.amount, FLUID_OUTPUT);
                    int filled = handler.fill(offer, true);
                    if (filled > 0) {
                        tank.extract(filled, Action.EXECUTE, AutomationType.INTERNAL);
                    }
                }
            }
        } else if (type == TransmissionType.GAS) {
            IGasHandler handler = CapabilityUtils.getCapability(neighbor, Capabilities.GAS_HANDLER_CAPABILITY, neighborSide);
            if (handler == null) return;
            for (Object o : contents) {
                if (o instanceof IExtendedGasTank tank && !tank.isEmpty() && handler.canReceiveGas(neighborSide, tank.getGas().getGas())) {
                    GasStack offer = new GasStack(tank.getGas().getGas(), Math.min(tank.getGasAmount(), GAS_OUTPUT));
                    int received = handler.receiveGas(neighborSide, offer, true);
                    if (received > 0) {
                        tank.extract(received, Action.EXECUTE, AutomationType.INTERNAL);
                    }
                }
            }
        }
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        // Only the strict-input flag is saved and loaded here, unlike Mekanism's ejector, which
        // also keeps the output colour and the per-side input colours in the tag.
        strictInput = nbtTags.func_74767_n("strictInput");
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        nbtTags.func_74757_a("strictInput", strictInput);
    }
}
