// Stand-in for Mekanism 1.12.2's mekanism.common.network.PacketSetTileFrequency (outside code, served by no registry): only what the mod calls.
package mekanism.common.network;

import io.netty.buffer.ByteBuf;

import mekanism.common.frequency.Frequency.FrequencyIdentity;
import mekanism.common.frequency.FrequencyType;
import mekanism.common.frequency.IFrequencyHandler;
import mekanism.common.security.ISecurityTile;
import mekanism.common.security.ISecurityTile.SecurityMode;

import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

public final class PacketSetTileFrequency {
    private PacketSetTileFrequency() {
    }

    /** Asks the server to tune a tile to a frequency (set) or to delete that frequency (not set). */
    public static class SetTileFrequencyMessage implements IMessage {
        private boolean set;
        private FrequencyType<?> type;
        private FrequencyIdentity identity;
        private TileEntity tile;

        public SetTileFrequencyMessage() {
        }

        public SetTileFrequencyMessage(boolean set, FrequencyType<?> type, FrequencyIdentity identity, TileEntity tile) {
            this.set = set;
            this.type = type;
            this.identity = identity;
            this.tile = tile;
        }

        /** Does on the tile what the message asks, for the tile's owner. */
        public void apply() {
            if (tile != null && tile.func_145831_w() != null && tile.func_145831_w().field_72995_K) {
                // Sent from a screen: on the server the message names the server's tile at that position.
                tile = net.minecraftforge.fml.common.FMLCommonHandler.instance().getMinecraftServerInstance().func_130014_f_().func_175625_s(tile.func_174877_v());
            }
            if (!(tile instanceof IFrequencyHandler handler) || type == null || identity == null) {
                return;
            }
            java.util.UUID owner = tile instanceof ISecurityTile security ? security.getSecurity().getOwnerUUID() : null;
            if (set) {
                handler.getFrequencyComponent().setFrequencyFromData(type, identity, owner);
            } else {
                handler.getFrequencyComponent().removeFrequencyFromData(type, identity, owner);
            }
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeBoolean(set);
            ByteBufUtils.writeUTF8String(buf, identity == null ? "" : String.valueOf(identity.getKey()));
            buf.writeInt(identity == null ? 0 : identity.getSecurityMode().ordinal());
            buf.writeLong(tile == null ? 0L : tile.func_174877_v().func_177986_g());
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            set = buf.readBoolean();
            String key = ByteBufUtils.readUTF8String(buf);
            identity = new FrequencyIdentity(key, SecurityMode.values()[buf.readInt()]);
            type = FrequencyType.QIO;
            buf.readLong();
        }
    }
}
