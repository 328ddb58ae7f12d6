// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.TileComponentConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.transmitters.TransmissionType;
import mekanism.common.base.ITileComponent;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;
import mekanism.common.tile.component.config.ISlotInfo;
import mekanism.common.tile.prefab.TileEntityBasicBlock;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;

/** Side configuration of a tile, one ConfigInfo per transmission type it supports. */
public class TileComponentConfig implements ITileComponent {
    private static final EnumFacing[] HORIZONTAL = {EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};

    public final TileEntityBasicBlock tileEntity;
    private final Map<TransmissionType, ConfigInfo> configInfo = new EnumMap<>(TransmissionType.class);
    private final List<TransmissionType> transmissionTypes = new ArrayList<>();

    public TileComponentConfig(TileEntityBasicBlock tile, TransmissionType... types) {
        this.tileEntity = tile;
        for (TransmissionType type : types) {
            transmissionTypes.add(type);
            configInfo.put(type, new ConfigInfo());
        }
        tile.components.add(this);
    }

    public static ISlotInfo createInfo(TransmissionType type, boolean canInput, boolean canOutput, List<?> contents) {
        return ISlotInfo.of(canInput, canOutput, contents);
    }

    public List<TransmissionType> getTransmissions() {
        return transmissionTypes;
    }

    public boolean supports(TransmissionType type) {
        return configInfo.containsKey(type);
    }

    public ConfigInfo getConfigInfo(TransmissionType type) {
        return configInfo.get(type);
    }

    public void addItemSlotInfo(DataType dataType, List<IInventorySlot> slots) {
        addInfo(TransmissionType.ITEM, dataType, slots);
    }

    public void addFluidSlotInfo(DataType dataType, List<IExtendedFluidTank> tanks) {
        addInfo(TransmissionType.FLUID, dataType, tanks);
    }

    public void addGasSlotInfo(DataType dataType, List<IExtendedGasTank> tanks) {
        addInfo(TransmissionType.GAS, dataType, tanks);
    }

    private void addInfo(TransmissionType type, DataType dataType, List<?> contents) {
        ConfigInfo info = configInfo.get(type);
        if (info != null) {
            info.addSlotInfo(dataType, createInfo(type, dataType.canInput(), dataType.canOutput(), contents));
        }
    }

    /** Energy (or another type) accepted on every side, never ejected. */
    public void setInputConfig(TransmissionType type) {
        ConfigInfo info = configInfo.get(type);
        if (info != null) {
            info.addSlotInfo(DataType.INPUT, createInfo(type, true, false, new ArrayList<>()));
            info.fill(DataType.INPUT);
            info.setCanEject(false);
        }
    }

    public void setCanEject(TransmissionType type, boolean canEject) {
        ConfigInfo info = configInfo.get(type);
        if (info != null) {
            info.setCanEject(canEject);
        }
    }

    public boolean isEjecting(TransmissionType type) {
        ConfigInfo info = configInfo.get(type);
        return info != null && info.canEject() && info.isEjecting();
    }

    /** The absolute side that a side relative to a north-facing machine has for this facing. */
    public static EnumFacing toAbsolute(EnumFacing relative, EnumFacing facing) {
        int turns = horizontalIndex(facing);
        int index = horizontalIndex(relative);
        if (turns < 0 || index < 0) {
            return relative;
        }
        return HORIZONTAL[(index + turns) % 4];
    }

    public static EnumFacing toRelative(EnumFacing absolute, EnumFacing facing) {
        int turns = horizontalIndex(facing);
        int index = horizontalIndex(absolute);
        if (turns < 0 || index < 0) {
            return absolute;
        }
        return HORIZONTAL[(index - turns + 4) % 4];
    }

    private static int horizontalIndex(EnumFacing side) {
        for (int i = 0; i < 4; i++) {
            if (HORIZONTAL[i] == side) {
                return i;
            }
        }
        return -1;
    }

    /** The data type of an absolute side, for the tile's current facing. */
    public DataType getDataType(TransmissionType type, EnumFacing absoluteSide) {
        ConfigInfo info = configInfo.get(type);
        if (info == null || absoluteSide == null) {
            return DataType.NONE;
        }
        return info.getDataType(toRelative(absoluteSide, facing()));
    }

    public void setDataType(TransmissionType type, EnumFacing absoluteSide, DataType dataType) {
        ConfigInfo info = configInfo.get(type);
        if (info != null) {
            info.setDataType(toRelative(absoluteSide, facing()), dataType);
            tileEntity.func_70296_d();
        }
    }

    /** Absolute sides (for the given facing) whose data type for the transmission is dataType. */
    public List<EnumFacing> getSidesForData(TransmissionType type, EnumFacing facing, DataType dataType) {
        List<EnumFacing> sides = new ArrayList<>();
        ConfigInfo info = configInfo.get(type);
        if (info != null) {
            for (Map.Entry<EnumFacing, DataType> entry : info.getSideConfig().entrySet()) {
                if (entry.getValue() == dataType) {
                    sides.add(toAbsolute(entry.getKey(), facing == null ? EnumFacing.NORTH : facing));
                }
            }
        }
        return sides;
    }

    private EnumFacing facing() {
        return tileEntity.facing == null ? EnumFacing.NORTH : tileEntity.facing;
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        if (!nbtTags.func_150297_b("componentConfig", 10)) {
            return;
        }
        NBTTagCompound root = nbtTags.func_74775_l("componentConfig");
        for (Map.Entry<TransmissionType, ConfigInfo> entry : configInfo.entrySet()) {
            String key = entry.getKey().name();
            if (!root.func_150297_b(key, 10)) {
                continue;
            }
            NBTTagCompound tag = root.func_74775_l(key);
            ConfigInfo info = entry.getValue();
            info.setEjecting(tag.func_74767_n("ejecting"));
            for (EnumFacing side : EnumFacing.values()) {
                int value = tag.func_74762_e("side" + side.ordinal());
                info.setDataType(side, value >= 0 && value < DataType.values().length ? DataType.values()[value] : DataType.NONE);
            }
        }
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        NBTTagCompound root = new NBTTagCompound();
        for (Map.Entry<TransmissionType, ConfigInfo> entry : configInfo.entrySet()) {
            NBTTagCompound tag = new NBTTagCompound();
            ConfigInfo info = entry.getValue();
            tag.func_74757_a("ejecting", info.isEjecting());
            for (EnumFacing side : EnumFacing.values()) {
                tag.func_74768_a("side" + side.ordinal(), info.getDataType(side).ordinal());
            }
            root.func_74782_a(entry.getKey().name(), tag);
        }
        nbtTags.func_74782_a("componentConfig", root);
    }
}
