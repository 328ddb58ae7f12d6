package mekanism.cloudworks.api.client;

import java.util.List;

/** Cloud-wide properties that may influence a child screen. */
public interface CloudworksClientCloudView {

    /** Installed custom upgrades. */
    List<CloudworksClientCustomUpgrade> customUpgrades();

    /** Installed count of one custom upgrade. */
    long customUpgradeCount(String upgradeId);

    /** Current custom-upgrade pool. */
    int upgradePool(boolean operation);

    /** Current effect levels. */
    List<CloudworksClientEffectLevel> effectLevels();

    /**
     * One identifier and level pair per effect. Levels are longs, like the custom-upgrade counts.
     */
    interface CloudworksClientEffectLevel {

        String id();

        long level();
    }
}
