/*
 * Defines an outside team source that is started, queried per player, then closed.
 */
package mekanism.cloudworks.common.team;

import java.util.UUID;

public interface CloudworksTeamBridge extends AutoCloseable {

    void start();

    default CloudworksExternalTeam team(UUID player) {
        return null;
    }

    @Override
    void close();
}
