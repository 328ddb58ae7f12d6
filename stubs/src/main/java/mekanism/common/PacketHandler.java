// Stand-in for Mekanism 1.12.2's mekanism.common.PacketHandler (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mekanism.common.network.PacketSetTileFrequency;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;
import net.minecraftforge.fml.relauncher.Side;

/** Mekanism's packet helpers and its channel to the server. */
public class PacketHandler {
    /** Messages sent to the server go here; by default Mekanism's own messages are handled at once. */
    private Consumer<IMessage> serverSink = PacketHandler::handleOnServer;
    private final List<IMessage> sentToServer = new ArrayList<>();

    public void setServerSink(Consumer<IMessage> sink) {
        this.serverSink = sink;
    }

    public void sendToServer(IMessage message) {
        sentToServer.add(message);
        serverSink.accept(message);
    }

    public List<IMessage> getSentToServer() {
        return sentToServer;
    }

    private static void handleOnServer(IMessage message) {
        if (message instanceof PacketSetTileFrequency.SetTileFrequencyMessage frequencyMessage) {
            frequencyMessage.apply();
        } else if (message instanceof mekanism.common.network.PacketWindowSelect select) {
            select.apply(net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper.getClientPlayer());
        } else if (message instanceof mekanism.common.network.PacketSecurityMode.SecurityModeMessage security) {
            security.apply(net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper.getClientPlayer());
        } else if (message instanceof mekanism.common.network.PacketConfigurationUpdate update) {
            update.apply(net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper.getClientPlayer());
        }
    }

    /** The player a message belongs to: the sender on the server, the local player on the client. */
    public static EntityPlayer getPlayer(MessageContext context) {
        if (context.side == Side.SERVER) {
            return context.getServerHandler().field_147369_b;
        }
        return net.minecraft.client.Minecraft.func_71410_x().field_71439_g;
    }

    /** Runs the work on the game thread; in this host messages are already handled there. */
    public static void handlePacket(Runnable runnable, EntityPlayer player) {
        runnable.run();
    }

    public static void writeNBT(ByteBuf buffer, NBTTagCompound tag) {
        ByteBufUtils.writeTag(buffer, tag);
    }

    public static NBTTagCompound readNBT(ByteBuf buffer) {
        return ByteBufUtils.readTag(buffer);
    }

    public static void writeString(ByteBuf buffer, String string) {
        ByteBufUtils.writeUTF8String(buffer, string);
    }

    public static String readString(ByteBuf buffer) {
        return ByteBufUtils.readUTF8String(buffer);
    }

    /** Writes tile network data in order: numbers, booleans, strings, byte arrays and NBT. */
    public static void encode(Object[] data, ByteBuf output) {
        for (Object o : data) {
            if (o instanceof Byte b) {
                output.writeByte(b);
            } else if (o instanceof Integer i) {
                output.writeInt(i);
            } else if (o instanceof Short s) {
                output.writeShort(s);
            } else if (o instanceof Long l) {
                output.writeLong(l);
            } else if (o instanceof Boolean b) {
                output.writeBoolean(b);
            } else if (o instanceof Double d) {
                output.writeDouble(d);
            } else if (o instanceof Float f) {
                output.writeFloat(f);
            } else if (o instanceof String s) {
                writeString(output, s);
            } else if (o instanceof byte[] bytes) {
                output.writeInt(bytes.length);
                output.writeBytes(bytes);
            } else if (o instanceof NBTTagCompound tag) {
                writeNBT(output, tag);
            } else if (o instanceof Enum<?> e) {
                output.writeInt(e.ordinal());
            }
        }
    }
}
