/*
 * Keeps the Cloudworks settings in three layers. LOCAL holds the values last read from the config
 * file. freeze copies LOCAL through a byte buffer into a separate instance, then builds a
 * validated Settings snapshot, and that pair is what the server uses and sends to clients. A
 * config received from the server is held apart by readServer or setSyncedConfig. current and
 * currentSettings prefer that received copy over the local values. While the server is running,
 * reload updates LOCAL only, so changes take effect at the next serverStarting.
 */
package mekanism.cloudworks.common.config;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;

import javax.annotation.Nullable;

import mekanism.cloudworks.api.transfer.CloudworksWarehouseCaps;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;

import net.minecraftforge.common.config.Configuration;

public final class CloudworksConfig {

    private static final CloudworksConfig LOCAL = new CloudworksConfig();
    /**
     * synced and syncedSettings are set together by setSyncedConfig, and both are null when no
     * server config is held.
     */
    private static CloudworksConfig synced;
    private static Settings syncedSettings;
    private static Configuration file;
    private static boolean serverRunning;
    /**
     * serverValues is the frozen copy written to clients, kept apart from LOCAL, which reload
     * keeps changing.
     */
    private static CloudworksConfig serverValues = LOCAL;
    /**
     * settings is volatile so a snapshot swapped in by freeze is visible to other threads that
     * read it.
     */
    private static volatile Settings settings = new Settings(LOCAL);

    public final CloudworksGeneralConfig general = new CloudworksGeneralConfig();
    public final CloudworksRuntimeConfig runtime = new CloudworksRuntimeConfig();

    public static CloudworksConfig local() {
        return LOCAL;
    }

    public static CloudworksConfig current() {
        return synced == null ? LOCAL : synced;
    }

    public static Settings settings() {
        return settings;
    }

    public static Settings currentSettings() {
        return syncedSettings == null ? settings : syncedSettings;
    }

    public static void load(File configFile) {
        file = new Configuration(configFile);
        reload();
    }

    /**
     * Does nothing until load has supplied a file. Saving only on change writes back defaults for
     * options that were missing.
     */
    public static void reload() {
        if (file == null) {
            return;
        }
        file.load();
        LOCAL.general.load(file);
        LOCAL.runtime.load(file);
        if (file.hasChanged()) {
            file.save();
        }
        if (!serverRunning) {
            freeze();
        }
    }

    /**
     * The values are frozen before the running flag is set, so the snapshot reflects the file as
     * it stood at server start.
     */
    public static void serverStarting() {
        freeze();
        serverRunning = true;
    }

    public static void serverStopped() {
        serverRunning = false;
    }

    // Snapshots the local values by round-tripping them through a buffer
    private static void freeze() {
        ByteBuf buffer = Unpooled.buffer();
        try {
            LOCAL.write(buffer);
            CloudworksConfig copy = new CloudworksConfig();
            copy.read(buffer);
            Settings next = new Settings(copy);
            serverValues = copy;
            settings = next;
            // The warehouse type cap is pushed out only after the new snapshot is installed.
            CloudworksWarehouseCaps.configureItemTypeCap(next.warehouseItemTypeCap);
        } finally {
            buffer.release();
        }
    }

    /**
     * The frozen serverValues are sent, not LOCAL, so edits made while running are not sent to
     * clients.
     */
    public static void writeServer(ByteBuf buffer) {
        serverValues.write(buffer);
    }

    public static void readServer(ByteBuf buffer) {
        CloudworksConfig copy = new CloudworksConfig();
        copy.read(buffer);
        setSyncedConfig(copy);
    }

    /**
     * Settings is built before synced is assigned, so a value that fails validation changes
     * neither field. Passing null restores the local values.
     */
    public static void setSyncedConfig(@Nullable CloudworksConfig value) {
        syncedSettings = value == null ? null : new Settings(value);
        synced = value;
    }

    private void write(ByteBuf buffer) {
        general.write(buffer);
        runtime.write(buffer);
    }

    private void read(ByteBuf buffer) {
        general.read(buffer);
        runtime.read(buffer);
    }

    /**
     * An immutable view of the options, checked once on construction, so consumers can read public
     * fields without rechecking ranges.
     */
    public static final class Settings {

        public final double receivingCapacity;
        public final double cloudCapacity;
        public final double sendingCapacity;
        public final int initialLines;
        public final int maxLines;
        public final int initialMachineNodes;
        public final int maxMachineNodes;
        public final int initialWorkRate;
        public final int maxWorkRate;
        public final long maxMachinesPerNode;
        public final long recycleCapacityPerType;
        public final long warehouseItemTypeCap;
        public final int maxWarehouseCapMultiplier;
        public final int maxLineBufferMultiplier;
        public final int maxOutputMultiplierUnits;
        public final boolean offlineProcessingEnabled;
        public final boolean terminalItemUploadsEnabled;
        public final boolean durableCheckpoints;
        public final boolean ftbAutoCreateTeam;
        public final boolean ftbOwnerFollows;
        public final boolean ftbDissolveFollows;
        public final int workerThreads;
        public final int checkpointIntervalTicks;
        public final int portTransferIntervalTicks;
        public final int guiRefreshIntervalTicks;

        private Settings(CloudworksConfig source) {
            CloudworksGeneralConfig general = source.general;
            receivingCapacity = capacity(general.initialReceivingEnergyCapacity.val());
            cloudCapacity = capacity(general.initialCloudEnergyCapacity.val());
            sendingCapacity = capacity(general.initialSendingEnergyCapacity.val());
            maxLines = positive(general.maxLines.val());
            // Each initial amount is capped by its maximum. With initialLines 100 and maxLines 64,
            // initialLines becomes 64.
            initialLines = Math.min(positive(general.initialLines.val()), maxLines);
            maxMachineNodes = positive(general.maxMachineNodes.val());
            initialMachineNodes = Math.min(positive(general.initialMachineNodes.val()), maxMachineNodes);
            maxWorkRate = positive(general.maxWorkRate.val());
            maxOutputMultiplierUnits = CloudworksOutputMultiplier.units(general.maxOutputMultiplier.val());
            initialWorkRate = Math.min(positive(general.initialWorkRate.val()), maxWorkRate);
            maxMachinesPerNode = general.maxMachinesPerNode.val();
            recycleCapacityPerType = general.recycleCapacityPerType.val();
            warehouseItemTypeCap = general.warehouseItemTypeCap.val();
            maxWarehouseCapMultiplier = general.maxWarehouseCapMultiplier.val();
            maxLineBufferMultiplier = general.maxLineBufferMultiplier.val();
            // These bounds match the minimum and maximum declared for the same options in
            // CloudworksGeneralConfig.
            if (maxMachinesPerNode < 1 || recycleCapacityPerType < 1
                  || recycleCapacityPerType > 72_057_594_037_927_935L
                  || warehouseItemTypeCap < 1
                  || warehouseItemTypeCap > 9_223_372_036_854_775L
                  || maxWarehouseCapMultiplier < 1 || maxLineBufferMultiplier < 1) {
                throw new IllegalArgumentException("Invalid Cloudworks quantity limit");
            }
            offlineProcessingEnabled = general.offlineProcessingEnabled.val();
            terminalItemUploadsEnabled = general.terminalItemUploadsEnabled.val();
            ftbAutoCreateTeam = general.ftbAutoCreateTeam.val();
            ftbOwnerFollows = general.ftbOwnerFollows.val();
            ftbDissolveFollows = general.ftbDissolveFollows.val();
            workerThreads = source.runtime.workerThreads.val();
            checkpointIntervalTicks = source.runtime.checkpointIntervalTicks.val();
            durableCheckpoints = source.runtime.durableCheckpoints.val();
            portTransferIntervalTicks = source.runtime.portTransferIntervalTicks.val();
            guiRefreshIntervalTicks = source.runtime.guiRefreshIntervalTicks.val();
            // Allowed ranges are 0 to 256 worker threads, 20 to 12000 checkpoint ticks, 1 to 12000
            // port transfer ticks and 1 to 20 GUI refresh ticks.
            if (workerThreads < 0 || workerThreads > 256 || checkpointIntervalTicks < 20
                  || checkpointIntervalTicks > 12_000 || portTransferIntervalTicks < 1
                  || portTransferIntervalTicks > 12_000 || guiRefreshIntervalTicks < 1
                  || guiRefreshIntervalTicks > 20) {
                throw new IllegalArgumentException("Invalid Cloudworks Runtime settings");
            }
        }

        // A configured value of 0 picks a count from the available processors
        public int workers(int availableProcessors) {
            return workerThreads == 0 ? Math.max(2, Math.min(32, Math.max(2, availableProcessors) - 1))
                  : workerThreads;
        }

        private static int positive(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Invalid Cloudworks limit");
            }
            return value;
        }

        /**
         * Non-finite values are rejected even though the option's range tops out at
         * Double.MAX_VALUE.
         */
        private static double capacity(double value) {
            if (!Double.isFinite(value) || value < 0) {
                throw new IllegalArgumentException("Invalid Cloudworks capacity");
            }
            return value;
        }
    }
}
