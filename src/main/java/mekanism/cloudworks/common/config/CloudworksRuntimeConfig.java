/*
 * Declares the options of the "runtime" config category, each with a default, an inclusive range
 * and a description: worker thread count, checkpoint cadence and durability, port transfer
 * interval and GUI refresh interval; every option here requires a world restart to apply.
 */
package mekanism.cloudworks.common.config;

import mekanism.common.config.BaseConfig;
import mekanism.common.config.options.BooleanOption;
import mekanism.common.config.options.IntOption;

public final class CloudworksRuntimeConfig extends BaseConfig {

    /**
     * Range 0 to 256, where 0 means the count is picked from the available processors.
     */
    public final IntOption workerThreads = new IntOption(this, "workerThreads", 0,
            "Runtime worker threads. Zero selects automatically from the available processors.", 0, 256)
            .setRequiresWorldRestart();
    /**
     * Range 20 to 12000 ticks; the default of 200 is ten seconds at 20 ticks per second.
     */
    public final IntOption checkpointIntervalTicks = new IntOption(this, "checkpointIntervalTicks", 200,
            "Ticks between ordinary Runtime disk checkpoints. Port transactions still use the ordered journal.", 20,
            12000).setRequiresWorldRestart();
    public final BooleanOption durableCheckpoints = new BooleanOption(this, "durableCheckpoints", true,
            "Write Runtime checkpoints to disk on each owner's checkpoint cadence.").setRequiresWorldRestart();
    /**
     * Range 1 to 12000 ticks, so a transfer can be attempted every tick at most.
     */
    public final IntOption portTransferIntervalTicks = new IntOption(this, "portTransferIntervalTicks", 200,
            "Ticks between upload/download port transfers, excluding time spent waiting for resources or buffer room.",
            1, 12000).setRequiresWorldRestart();
    /**
     * Capped at 20, so an open container refreshes at least once per second.
     */
    public final IntOption guiRefreshIntervalTicks = new IntOption(this, "guiRefreshIntervalTicks", 20,
            "Ticks between periodic cloud GUI data refreshes while a container is open. 1 = every tick; 20 = once per second.",
            1, 20).setRequiresWorldRestart();

    @Override
    public String getCategory() {
        return "runtime";
    }
}
