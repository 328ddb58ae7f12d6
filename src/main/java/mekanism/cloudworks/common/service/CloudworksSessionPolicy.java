/*
 * Decides whether a production line may run, from two owner sets filled by login and logout calls.
 * An owner stays in the joined set after logging out until clear, so an offline line only runs for
 * owners who have logged in since the last clear.
 */
package mekanism.cloudworks.common.service;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.ProductionLineData;

public final class CloudworksSessionPolicy {
    /**
     * Logout never removes owners from this set; only clear does.
     */
    private final Set<UUID> joined = new HashSet<>();
    private final Set<UUID> online = new HashSet<>();

    public void loggedIn(UUID owner) {
        joined.add(owner);
        online.add(owner);
    }

    public void loggedOut(UUID owner) {
        online.remove(owner);
    }

    public void clear() {
        joined.clear();
        online.clear();
    }

    public boolean canRun(CloudworksData cloud, ProductionLineData line) {
        return canRun(cloud, line.owner(), line.enabled(), line.runWhileOwnerOffline());
    }

    public boolean canRun(CloudworksData cloud, UUID lineOwner, boolean enabled, boolean offline) {
        UUID owner = cloud.owner();
        // The cloud's owner must be non-null. Example: an owner who logged in and then out can run
        // only if offline processing is enabled in config, the cloud has it unlocked and the
        // line's offline flag is set. An owner who never joined, or a line owned by someone else,
        // always gets false.
        return cloud.enabled() && enabled && owner.equals(lineOwner) && joined.contains(owner) && (online.contains(owner)
                || CloudworksConfig.settings().offlineProcessingEnabled && cloud.offlineProcessingUnlocked()
                && offline);
    }
}
