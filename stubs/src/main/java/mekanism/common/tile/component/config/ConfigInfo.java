// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.config.ConfigInfo (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.EnumFacing;

/**
 * One transmission type's side configuration: which data type each side has (sides are relative to a
 * machine facing north) and which slots each data type reaches.
 */
public class ConfigInfo {
    private final Map<DataType, List<ISlotInfo>> slotInfo = new LinkedHashMap<>();
    private final Map<EnumFacing, DataType> sideConfig = new EnumMap<>(EnumFacing.class);
    private boolean canEject = true;
    private boolean ejecting;

    public ConfigInfo() {
        for (EnumFacing side : EnumFacing.values()) {
            sideConfig.put(side, DataType.NONE);
        }
    }

    public void addSlotInfo(DataType dataType, ISlotInfo info) {
        slotInfo.computeIfAbsent(dataType, t -> new ArrayList<>()).add(info);
    }

    public List<ISlotInfo> getSlotInfo(DataType dataType) {
        return slotInfo.getOrDefault(dataType, Collections.emptyList());
    }

    public List<DataType> getSupportedDataTypes() {
        List<DataType> types = new ArrayList<>();
        types.add(DataType.NONE);
        types.addAll(slotInfo.keySet());
        return types;
    }

    /** Gives every side that data type. */
    public void fill(DataType dataType) {
        for (EnumFacing side : EnumFacing.values()) {
            sideConfig.put(side, dataType);
        }
    }

    public DataType getDataType(EnumFacing relativeSide) {
        return sideConfig.getOrDefault(relativeSide, DataType.NONE);
    }

    public void setDataType(EnumFacing relativeSide, DataType dataType) {
        sideConfig.put(relativeSide, dataType == null ? DataType.NONE : dataType);
    }

    public Map<EnumFacing, DataType> getSideConfig() {
        return Collections.unmodifiableMap(sideConfig);
    }

    public boolean canEject() {
        return canEject;
    }

    public void setCanEject(boolean canEject) {
        this.canEject = canEject;
    }

    public boolean isEjecting() {
        return ejecting;
    }

    public void setEjecting(boolean ejecting) {
        this.ejecting = ejecting;
    }
}
