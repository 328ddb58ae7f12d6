/*
 * A bridge that does nothing and never reports an external team.
 */
package mekanism.cloudworks.common.team;

public final class CloudworksTeamBridgeNone implements CloudworksTeamBridge {

    @Override
    public void start() {
    }

    @Override
    public void close() {
    }
}
