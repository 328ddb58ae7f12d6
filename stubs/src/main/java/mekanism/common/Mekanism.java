// Stand-in for Mekanism 1.12.2's mekanism.common.Mekanism (outside code, served by no registry): only what the mod calls.
package mekanism.common;

import java.util.ArrayList;
import java.util.List;

import mekanism.common.base.IModule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Mekanism {
    public static final String MODID = "mekanism";

    public static Mekanism instance = new Mekanism();

    public static Logger logger = LogManager.getLogger("Mekanism");

    /** Add-on modules registered with Mekanism; their config is synced to clients. */
    public static List<IModule> modulesLoaded = new ArrayList<>();

    public static PacketHandler packetHandler = new PacketHandler();
}
