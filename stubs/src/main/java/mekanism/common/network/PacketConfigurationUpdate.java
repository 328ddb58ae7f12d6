// Stand-in for Mekanism 1.12.2's mekanism.common.network.PacketConfigurationUpdate (outside code, served by no registry): the
// message its side-configuration window sends.
package mekanism.common.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.transmitters.TransmissionType;
import mekanism.common.base.ISideConfiguration;
import mekanism.common.tile.component.TileComponentConfig;
import mekanism.common.tile.component.config.ConfigInfo;
import mekanism.common.tile.component.config.DataType;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

/** Switches a tile's auto-eject of one transmission type (side -1), or gives a side the next data type the tile offers. */
public class PacketConfigurationUpdate implements IMessage {

    private final BlockPos pos;
    private final TransmissionType type;
    private final int side;

    public PacketConfigurationUpdate(BlockPos pos, TransmissionType type, int side) {
        this.pos = pos;
        this.type = type;
        this.side = side;
    }

    /** On the server: changes the tile at the position in the sender's world. */
    public void apply(@Nullable EntityPlayer sender) {
        TileEntity tile = sender == null ? null : sender.field_70170_p.func_175625_s(pos);
        if (tile instanceof ISideConfiguration configurable && configurable.getConfig().supports(type)) {
            TileComponentConfig config = configurable.getConfig();
            ConfigInfo info = config.getConfigInfo(type);
            if (side < 0) {
                info.setEjecting(!info.isEjecting());
            } else {
                List<DataType> types = info.getSupportedDataTypes();
                EnumFacing face = EnumFacing.values()[side];
                config.setDataType(type, face, types.get((types.indexOf(config.getDataType(type, face)) + 1) % types.size()));
            }
            tile.func_70296_d();
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
    }

    @Override
    public void fromBytes(ByteBuf buf) {
    }
}
