// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.FMLNetworkEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Connection events; the host posts them when the in-JVM client joins or leaves. */
public class FMLNetworkEvent extends Event {

    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        private final boolean isLocal;

        public ClientConnectedToServerEvent(boolean isLocal) {
            this.isLocal = isLocal;
        }

        public boolean isLocal() {
            return isLocal;
        }
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent() {
        }
    }
}
