/*
 * Holds one immutable snapshot of upgrade-curve values, read by reflection from the
 * RandomComplement config class, with built-in defaults as the fallback. The snapshot starts at
 * the defaults with captured set to false. capture replaces it with live values only while it is
 * uncaptured and the mod is loaded, and install replaces it outright. The field is volatile, so
 * snapshot() can hand readers a complete Snapshot without locking.
 */
package mekanism.cloudworks.common.integration;

/// Reads bounded compatibility values once.
public final class CloudworksUpgradeCurves {

    public static final String RANDOM_COMPLEMENT_MOD_ID = "random_complement";
    private static final String RC_CONFIG_CLASS = "com.circulation.random_complement.RCConfig";

    public static final double DEFAULT_IC2_OVERCLOCKER_TIME = 0.7;
    public static final double DEFAULT_IC2_OVERCLOCKER_ENERGY = 1.6;
    public static final int DEFAULT_IC2_ENERGY_STORAGE = 10_000;
    public static final int DEFAULT_TE_SOCKET_LIMIT = 1;
    public static final double TE_COIL_ENERGY_PER_AUGMENT = 0.1;

    private static volatile Snapshot snapshot = new Snapshot(
          DEFAULT_IC2_OVERCLOCKER_TIME,
          DEFAULT_IC2_OVERCLOCKER_ENERGY,
          DEFAULT_IC2_ENERGY_STORAGE,
          DEFAULT_TE_SOCKET_LIMIT,
          true,
          false);

    private CloudworksUpgradeCurves() {
    }

    /**
     * A failed read returns defaults with captured false, so a later capture call tries again;
     * once a read succeeds, every later call returns that snapshot.
     */
    public static synchronized Snapshot capture(boolean randomComplementLoaded) {
        Snapshot current = snapshot;
        if (!current.captured() && randomComplementLoaded) {
            snapshot = readLiveValues();
            return snapshot;
        }
        return current;
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    static Snapshot install(Snapshot newSnapshot) {
        snapshot = newSnapshot;
        return snapshot;
    }

    /**
     * Reads the static IC2, COFHCORE and TE5 objects and then their instance fields. Non-positive
     * or non-finite numbers fall back to their defaults, so an overclockerTime of 0 becomes 0.7.
     * Integer fields are widened for clampPositive and then cast back.
     */
    private static Snapshot readLiveValues() {
        try {
            Class<?> config = Class.forName(RC_CONFIG_CLASS);
            Object ic2 = config.getField("IC2").get(null);
            Object cofhCore = config.getField("COFHCORE").get(null);
            Object te5 = config.getField("TE5").get(null);
            double overclockerTime = clampPositive(ic2.getClass().getField("overclockerTime").getDouble(ic2), DEFAULT_IC2_OVERCLOCKER_TIME);
            double overclockerEnergy = clampPositive(ic2.getClass().getField("overclockerEnergy").getDouble(ic2), DEFAULT_IC2_OVERCLOCKER_ENERGY);
            int ic2EnergyStorage = (int) clampPositive(ic2.getClass().getField("energyStorageEnergy").getInt(ic2), DEFAULT_IC2_ENERGY_STORAGE);
            int teSocketLimit = (int) clampPositive(cofhCore.getClass().getField("SocketLimitModified").getInt(cofhCore), DEFAULT_TE_SOCKET_LIMIT);
            boolean teCoilEnergy;
            // If only this field is missing, the coil flag becomes false and the other live values
            // are kept; the default snapshot, by contrast, sets it to true.
            try {
                teCoilEnergy = te5.getClass().getField("IncreasedEnergyConsumption").getBoolean(te5);
            } catch (ReflectiveOperationException moved) {
                teCoilEnergy = false;
            }
            return new Snapshot(overclockerTime, overclockerEnergy, ic2EnergyStorage, teSocketLimit, teCoilEnergy, true);
        } catch (ReflectiveOperationException | ClassCastException failure) {
            return new Snapshot(
                  DEFAULT_IC2_OVERCLOCKER_TIME,
                  DEFAULT_IC2_OVERCLOCKER_ENERGY,
                  DEFAULT_IC2_ENERGY_STORAGE,
                  DEFAULT_TE_SOCKET_LIMIT,
                  true,
                  false);
        }
    }

    /**
     * Returns value when it is finite and strictly positive, otherwise fallback; for example, NaN
     * or -2.0 yields fallback.
     */
    private static double clampPositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    public static final class Snapshot {

        private final double ic2OverclockerTime;
        private final double ic2OverclockerEnergy;
        private final int ic2EnergyStorage;
        private final int teSocketLimit;
        private final boolean teCoilEnergy;
        private final boolean captured;

        public Snapshot(
              double ic2OverclockerTime,
              double ic2OverclockerEnergy,
              int ic2EnergyStorage,
              int teSocketLimit,
              boolean teCoilEnergy,
              boolean captured) {
            // Overclocker values must be finite and positive, storage must be zero or more, and
            // the socket limit must be at least one; readLiveValues always meets these rules
            // because of clampPositive.
            if (!Double.isFinite(ic2OverclockerTime) || ic2OverclockerTime <= 0.0
                  || !Double.isFinite(ic2OverclockerEnergy) || ic2OverclockerEnergy <= 0.0
                  || ic2EnergyStorage < 0
                  || teSocketLimit < 1) {
                throw new IllegalArgumentException("Invalid RandomComplement upgrade curve");
            }
            this.ic2OverclockerTime = ic2OverclockerTime;
            this.ic2OverclockerEnergy = ic2OverclockerEnergy;
            this.ic2EnergyStorage = ic2EnergyStorage;
            this.teSocketLimit = teSocketLimit;
            this.teCoilEnergy = teCoilEnergy;
            this.captured = captured;
        }

        public double ic2OverclockerTime() {
            return ic2OverclockerTime;
        }

        public double ic2OverclockerEnergy() {
            return ic2OverclockerEnergy;
        }

        public int ic2EnergyStorage() {
            return ic2EnergyStorage;
        }

        public int teSocketLimit() {
            return teSocketLimit;
        }

        public boolean teCoilEnergy() {
            return teCoilEnergy;
        }

        public boolean captured() {
            return captured;
        }

        /**
         * Returns 0.1 per augment when the coil flag is set and 0.0 otherwise.
         */
        public double teCoilEnergyPerAugment() {
            return teCoilEnergy ? TE_COIL_ENERGY_PER_AUGMENT : 0.0;
        }
    }
}
