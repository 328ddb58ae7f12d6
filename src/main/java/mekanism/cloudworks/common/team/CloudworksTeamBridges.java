/*
 * Holds the single active team bridge. install closes the current one and starts the ftblib-backed
 * bridge when that mod is loaded, or the no-op bridge otherwise. team() delegates to whichever
 * bridge is active.
 */
package mekanism.cloudworks.common.team;

import java.util.UUID;

import mekanism.cloudworks.common.integration.ftb.CloudworksTeamBridgeFtb;

import net.minecraftforge.fml.common.Loader;

public final class CloudworksTeamBridges {

    private static CloudworksTeamBridge active = new CloudworksTeamBridgeNone();
    private static boolean available;

    private CloudworksTeamBridges() {
    }

    public static void install() {
        // Closes any previous bridge first, so reinstalling does not leave two bridges running.
        close();
        active = new CloudworksTeamBridgeNone();
        available = Loader.isModLoaded("ftblib");
        if (available) {
            active = new CloudworksTeamBridgeFtb();
        }
        active.start();
    }

    public static void close() {
        try {
            active.close();
        } finally {
            active = new CloudworksTeamBridgeNone();
            available = false;
        }
    }

    public static boolean available() {
        return available;
    }

    public static CloudworksExternalTeam team(UUID player) {
        return active.team(player);
    }
}
