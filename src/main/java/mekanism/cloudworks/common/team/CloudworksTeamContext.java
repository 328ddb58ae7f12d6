/*
 * Offers a static entry point to one shared team registry that lives for the life of the class.
 * Every method delegates to that registry. load and close pass a storage root through to it, and
 * the login and logout hooks update member online status.
 */
package mekanism.cloudworks.common.team;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;

public final class CloudworksTeamContext {

    private static final CloudworksTeamRegistry REGISTRY = new CloudworksTeamRegistry();

    private CloudworksTeamContext() {
    }

    public static void load(Path root) {
        REGISTRY.load(root);
    }

    public static void close() {
        REGISTRY.close();
    }

    public static CloudworksTeamRegistry registry() {
        return REGISTRY;
    }

    /**
     * A null player has no team and gets null.
     */
    public static UUID owner(EntityPlayer player) {
        return player == null ? null : owner(player.func_110124_au());
    }

    public static UUID owner(UUID player) {
        return REGISTRY.owner(player);
    }

    /**
     * A null player is always refused.
     */
    public static boolean canAccess(EntityPlayer player, UUID team) {
        return player != null && REGISTRY.canAccess(player.func_110124_au(), team);
    }

    public static boolean canAccess(UUID player, UUID team) {
        return REGISTRY.canAccess(player, team);
    }

    /**
     * Passing null as the excluded player means every member is counted.
     */
    public static boolean anyMemberOnline(UUID team) {
        return REGISTRY.anyMemberOnline(team, null);
    }

    public static boolean anyMemberOnline(UUID team, UUID excluding) {
        return REGISTRY.anyMemberOnline(team, excluding);
    }

    public static void playerLoggedIn(UUID player, String name) {
        REGISTRY.setOnline(player, true, name);
    }

    public static void playerLoggedOut(UUID player) {
        // Passes a null name so the registry is not given a new display name on logout.
        REGISTRY.setOnline(player, false, null);
    }

    public static CloudworksTeamSnapshot snapshot(UUID team) {
        return REGISTRY.snapshot(team);
    }
}
