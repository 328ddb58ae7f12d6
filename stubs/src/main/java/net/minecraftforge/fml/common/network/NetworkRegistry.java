// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.NetworkRegistry (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

/** Holds the named channels and each mod's GUI handler. */
public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new LinkedHashMap<>();
    private final Map<Object, IGuiHandler> guiHandlers = new IdentityHashMap<>();

    public synchronized SimpleNetworkWrapper newSimpleChannel(String name) {
        if (channels.containsKey(name)) {
            throw new IllegalStateException("Channel " + name + " already exists");
        }
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        channels.put(name, channel);
        return channel;
    }

    @Nullable
    public synchronized SimpleNetworkWrapper getChannel(String name) {
        return channels.get(name);
    }

    /** Keeps the handler for the mod object (the @Mod instance) that openGui is later called with. */
    public synchronized void registerGuiHandler(Object mod, IGuiHandler handler) {
        guiHandlers.put(mod, handler);
    }

    @Nullable
    public synchronized IGuiHandler getGuiHandler(Object mod) {
        return guiHandlers.get(mod);
    }
}
