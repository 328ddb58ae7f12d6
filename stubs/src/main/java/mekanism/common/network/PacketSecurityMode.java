// Stand-in for Mekanism 1.12.2's mekanism.common.network.PacketSecurityMode (outside code, served by no registry): what the security tab sends.
package mekanism.common.network;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import mekanism.common.security.ISecurityTile;
import mekanism.common.security.ISecurityTile.SecurityMode;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

public final class PacketSecurityMode {
    private PacketSecurityMode() {
    }

    /** Asks the server to set the security mode of the tile at a position. */
    public static class SecurityModeMessage implements IMessage {
        private BlockPos pos;
        private SecurityMode mode;

        public SecurityModeMessage() {
        }

        public SecurityModeMessage(BlockPos pos, SecurityMode mode) {
            this.pos = pos;
            this.mode = mode;
        }

        /** On the server: the sender's tile at that position takes the mode, if the sender owns it. */
        public void apply(@Nullable EntityPlayer sender) {
            TileEntity tile = sender == null ? null : sender.field_70170_p.func_175625_s(pos);
            if (tile instanceof ISecurityTile security && sender.func_110124_au().equals(security.getSecurity().getOwnerUUID())) {
                security.getSecurity().setMode(mode);
                tile.func_70296_d();
            }
        }

        @Override
        public void toBytes(ByteBuf buf) {
            buf.writeLong(pos.func_177986_g());
            buf.writeInt(mode.ordinal());
        }

        @Override
        public void fromBytes(ByteBuf buf) {
            pos = BlockPos.func_177969_a(buf.readLong());
            mode = SecurityMode.values()[buf.readInt()];
        }
    }
}
