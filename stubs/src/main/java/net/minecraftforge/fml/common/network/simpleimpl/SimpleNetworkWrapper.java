// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.relauncher.Side;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One channel of the in-JVM loopback between the server and the one client. Sending writes the
 * discriminator byte and the message's toBytes output to a netty buffer and queues the bytes; the host
 * drains the queue ({@link #pumpAll()}, e.g. once per tick): a new instance of the registered class is
 * read with fromBytes and handed to the handler registered for the receiving side; a non-null reply is
 * queued back to the sender the same way. The queue is shared by all channels, first in first out.
 * <p>
 * The client plays the player set with {@link #setClientPlayer}: client-bound packets to any other
 * player are kept for that player and delivered when the client plays that player; server-bound packets
 * come from that player (or, if none is set, from the first player on the server's list).
 */
public class SimpleNetworkWrapper {
    private static final Logger LOG = LogManager.getLogger("SimpleNetworkWrapper");
    private static final Deque<Packet> QUEUE = new ArrayDeque<>();
    private static final Map<EntityPlayerMP, List<Packet>> HELD = new HashMap<>();
    private static final int PUMP_LIMIT = 100_000;
    private static volatile EntityPlayerMP clientPlayer;
    private static volatile Consumer<String> trace;

    private final String channelName;
    private final Map<Class<? extends IMessage>, Integer> discriminators = new HashMap<>();
    private final Map<Side, Map<Integer, Registration>> handlers = new EnumMap<>(Side.class);

    private static final class Registration {
        final Class<? extends IMessage> type;
        final IMessageHandler<IMessage, ? extends IMessage> handler;

        Registration(Class<? extends IMessage> type, IMessageHandler<IMessage, ? extends IMessage> handler) {
            this.type = type;
            this.handler = handler;
        }
    }

    private static final class Packet {
        final SimpleNetworkWrapper channel;
        final Side to;
        final EntityPlayerMP player;
        final byte[] data;
        final String description;

        Packet(SimpleNetworkWrapper channel, Side to, EntityPlayerMP player, byte[] data, String description) {
            this.channel = channel;
            this.to = to;
            this.player = player;
            this.data = data;
            this.description = description;
        }
    }

    public SimpleNetworkWrapper(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
          Class<? extends IMessageHandler<REQ, REPLY>> messageHandler, Class<REQ> requestMessageType, int discriminator, Side side) {
        registerMessage(instantiate(messageHandler), requestMessageType, discriminator, side);
    }

    @SuppressWarnings("unchecked")
    public synchronized <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
          IMessageHandler<? super REQ, ? extends REPLY> messageHandler, Class<REQ> requestMessageType, int discriminator, Side side) {
        if (discriminator < 0 || discriminator > 255) {
            throw new IllegalArgumentException("Discriminator " + discriminator + " is not between 0 and 255");
        }
        Integer existing = discriminators.get(requestMessageType);
        if (existing != null && existing != discriminator) {
            throw new IllegalArgumentException(requestMessageType.getName() + " is already registered with discriminator " + existing);
        }
        Map<Integer, Registration> bySide = handlers.computeIfAbsent(side, s -> new HashMap<>());
        Registration old = bySide.get(discriminator);
        if (old != null && old.type != requestMessageType) {
            throw new IllegalArgumentException("Discriminator " + discriminator + " on " + side + " is already used by " + old.type.getName());
        }
        discriminators.put(requestMessageType, discriminator);
        bySide.put(discriminator, new Registration(requestMessageType, (IMessageHandler<IMessage, ? extends IMessage>) messageHandler));
    }

    private static <T> T instantiate(Class<? extends T> type) {
        try {
            Constructor<? extends T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + type.getName(), e);
        }
    }

    /** Sends to the client of the given player. */
    public void sendTo(IMessage message, EntityPlayerMP player) {
        enqueue(message, Side.CLIENT, player);
    }

    /** Sends to every connected player's client (the in-JVM client gets one copy). */
    public void sendToAll(IMessage message) {
        EntityPlayerMP client = clientPlayer;
        if (client != null) {
            enqueue(message, Side.CLIENT, client);
            return;
        }
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        List<EntityPlayerMP> players = server == null || server.func_184103_al() == null
              ? Collections.emptyList() : server.func_184103_al().func_181057_v();
        enqueue(message, Side.CLIENT, players.isEmpty() ? null : players.get(0));
    }

    /** Sends from the client to the server. */
    public void sendToServer(IMessage message) {
        EntityPlayerMP sender = clientPlayer;
        if (sender == null) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            List<EntityPlayerMP> players = server == null || server.func_184103_al() == null
                  ? Collections.emptyList() : server.func_184103_al().func_181057_v();
            sender = players.isEmpty() ? null : players.get(0);
        }
        if (sender == null) {
            trace("dropped (no player connected) " + message.getClass().getName());
            return;
        }
        enqueue(message, Side.SERVER, sender);
    }

    private void enqueue(IMessage message, Side to, @Nullable EntityPlayerMP player) {
        Integer discriminator;
        synchronized (this) {
            discriminator = discriminators.get(message.getClass());
        }
        if (discriminator == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + channelName);
        }
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(discriminator);
        message.toBytes(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        buf.release();
        synchronized (QUEUE) {
            QUEUE.addLast(new Packet(this, to, player, data, message.getClass().getName()));
        }
    }

    private void deliver(Packet packet) {
        if (packet.to == Side.CLIENT && clientPlayer != null && packet.player != clientPlayer) {
            synchronized (QUEUE) {
                HELD.computeIfAbsent(packet.player, p -> new ArrayList<>()).add(packet);
            }
            return;
        }
        ByteBuf buf = Unpooled.wrappedBuffer(packet.data);
        int discriminator = buf.readUnsignedByte();
        Registration registration;
        synchronized (this) {
            Map<Integer, Registration> bySide = handlers.get(packet.to);
            registration = bySide == null ? null : bySide.get(discriminator);
        }
        if (registration == null) {
            trace("dropped (no " + packet.to + " handler for discriminator " + discriminator + ") " + packet.description);
            return;
        }
        IMessage message = instantiate(registration.type);
        message.fromBytes(buf.slice());
        trace(channelName + " -> " + packet.to + ": " + packet.description + " (" + packet.data.length + " bytes)");
        MessageContext context = new MessageContext(packet.to == Side.SERVER ? packet.player : null, packet.to);
        IMessage reply = FMLCommonHandler.instance().runOnSide(packet.to,
              () -> registration.handler.onMessage(message, context));
        if (reply != null) {
            if (packet.to == Side.SERVER) {
                enqueue(reply, Side.CLIENT, packet.player);
            } else {
                enqueue(reply, Side.SERVER, packet.player);
            }
        }
    }

    /**
     * Host hook: delivers queued packets, first in first out, including replies and packets sent by
     * the handlers, until the queue is empty. Returns how many were delivered.
     */
    public static int pumpAll() {
        int delivered = 0;
        while (delivered < PUMP_LIMIT) {
            Packet packet;
            synchronized (QUEUE) {
                packet = QUEUE.pollFirst();
            }
            if (packet == null) {
                break;
            }
            delivered++;
            try {
                packet.channel.deliver(packet);
            } catch (RuntimeException e) {
                LOG.error("Error handling packet {} on the {} side", packet.description, packet.to, e);
            }
        }
        return delivered;
    }

    /** Host hook: delivers at most one queued packet; false when the queue was empty. */
    public static boolean pumpOne() {
        Packet packet;
        synchronized (QUEUE) {
            packet = QUEUE.pollFirst();
        }
        if (packet == null) {
            return false;
        }
        try {
            packet.channel.deliver(packet);
        } catch (RuntimeException e) {
            LOG.error("Error handling packet {} on the {} side", packet.description, packet.to, e);
        }
        return true;
    }

    /** Host hook: the number of packets waiting. */
    public static int pendingPackets() {
        synchronized (QUEUE) {
            return QUEUE.size();
        }
    }

    /** Host hook: drops every waiting packet (client disconnect). */
    public static void clearQueue() {
        synchronized (QUEUE) {
            QUEUE.clear();
            HELD.clear();
        }
    }

    /** Host hook: the server player the in-JVM client plays (null: any); the packets kept for that player follow. */
    public static void setClientPlayer(@Nullable EntityPlayerMP player) {
        clientPlayer = player;
        synchronized (QUEUE) {
            QUEUE.addAll(HELD.getOrDefault(player, List.of()));
            HELD.remove(player);
        }
    }

    @Nullable
    public static EntityPlayerMP getClientPlayer() {
        return clientPlayer;
    }

    /** Host hook: receives one line per delivered or dropped packet (null: none). */
    public static void setTrace(@Nullable Consumer<String> sink) {
        trace = sink;
    }

    private static void trace(String line) {
        Consumer<String> sink = trace;
        if (sink != null) {
            sink.accept(line);
        }
    }

    /** The message classes registered on this channel, for diagnostics. */
    public synchronized List<Class<? extends IMessage>> registeredTypes() {
        return new ArrayList<>(discriminators.keySet());
    }
}
