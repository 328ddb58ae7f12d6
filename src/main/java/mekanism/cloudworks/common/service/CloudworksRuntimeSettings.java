/*
 * Static entry point that loads the Cloudworks config file and reads its checkpoint settings.
 */
package mekanism.cloudworks.common.service;

import java.io.File;

import mekanism.cloudworks.common.config.CloudworksConfig;

public final class CloudworksRuntimeSettings {

    private CloudworksRuntimeSettings() {
    }

    public static void load(File config) {
        CloudworksConfig.load(config);
    }

    /**
     * Settings are reread on each call, so values reflect the most recent load.
     */
    public static int checkpointIntervalTicks() {
        return CloudworksConfig.settings().checkpointIntervalTicks;
    }

    public static boolean durableCheckpoints() {
        return CloudworksConfig.settings().durableCheckpoints;
    }
}
