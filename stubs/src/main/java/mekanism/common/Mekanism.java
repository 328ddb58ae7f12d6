// Stand-in for Mekanism 1.12.2's mekanism.common.Mekanism (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import mekanism.common.base.IModule;
import mekanism.common.config.MekanismConfig;

import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mekanism {
    public static final String MODID = "mekanism";

    public static Mekanism instance = new Mekanism();

    public static Logger logger = LogManager.getLogger("Mekanism");

    /** Add-on modules registered with Mekanism; their config is synced to clients. */
    public static List<IModule> modulesLoaded = new ArrayList<>();

    public static PacketHandler packetHandler = new PacketHandler();

    /**
     * At login the server's config of every module travels to the client (written on the server side,
     * read on the client side from the same bytes).
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        ByteBuf buffer = Unpooled.buffer();
        for (IModule module : modulesLoaded) {
            module.writeConfig(buffer, MekanismConfig.local());
        }
        for (IModule module : modulesLoaded) {
            module.readConfig(buffer, MekanismConfig.current());
        }
    }

    /** Leaving the server drops what the client got from it. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        for (IModule module : modulesLoaded) {
            module.resetClient();
        }
    }
}
