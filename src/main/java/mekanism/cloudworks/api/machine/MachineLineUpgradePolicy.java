/*
 * Describes how many speed and energy units per machine a production line grants. Constants cover
 * none, both, speed only and energy only, each at 8 units. The private constructor requires
 * positive units on every accepted axis and stores 0 for any axis that isn't accepted. of() never
 * throws, because it first turns off any axis whose units are not positive. equals and hashCode
 * both use all four fields.
 */
package mekanism.cloudworks.api.machine;

import java.util.Objects;

/** Numeric line upgrade bonuses, in units per machine. */
public final class MachineLineUpgradePolicy {
    public static final MachineLineUpgradePolicy NONE = new MachineLineUpgradePolicy(false, false, 0, 0);
    public static final MachineLineUpgradePolicy PROCESSING =
            new MachineLineUpgradePolicy(true, true, 8, 8);
    public static final MachineLineUpgradePolicy SPEED_ONLY =
            new MachineLineUpgradePolicy(true, false, 8, 0);
    public static final MachineLineUpgradePolicy ENERGY_ONLY =
            new MachineLineUpgradePolicy(false, true, 0, 8);

    private final boolean speed;
    private final boolean energy;
    private final int speedUnitsPerMachine;
    private final int energyUnitsPerMachine;

    private MachineLineUpgradePolicy(boolean speed, boolean energy, int speedUnitsPerMachine,
            int energyUnitsPerMachine) {
        // (true, false, 8, 0) passes, while (true, false, 0, 0) throws because speed is accepted
        // with no units.
        if (speedUnitsPerMachine < 0 || energyUnitsPerMachine < 0
                || (speed && speedUnitsPerMachine == 0) || (energy && energyUnitsPerMachine == 0))
            throw new IllegalArgumentException("Line upgrade units must be positive on accepted axes");
        this.speed = speed;
        this.energy = energy;
        // Units of an unaccepted axis are dropped, so (false, false, 5, 0) stores 0 speed units.
        this.speedUnitsPerMachine = speed ? speedUnitsPerMachine : 0;
        this.energyUnitsPerMachine = energy ? energyUnitsPerMachine : 0;
    }

    public static MachineLineUpgradePolicy of(boolean speed, boolean energy,
            int speedUnitsPerMachine, int energyUnitsPerMachine) {
        // of(true, true, -3, 8) turns speed off and clamps its units to 0, while energy keeps 8.
        return new MachineLineUpgradePolicy(speed && speedUnitsPerMachine > 0,
                energy && energyUnitsPerMachine > 0, Math.max(0, speedUnitsPerMachine),
                Math.max(0, energyUnitsPerMachine));
    }

    public boolean acceptsSpeed() { return speed; }
    public boolean acceptsEnergy() { return energy; }
    public int speedUnitsPerMachine() { return speedUnitsPerMachine; }
    public int energyUnitsPerMachine() { return energyUnitsPerMachine; }

    public boolean sameDefinition(MachineLineUpgradePolicy other) {
        return other != null && speed == other.speed && energy == other.energy
                && speedUnitsPerMachine == other.speedUnitsPerMachine
                && energyUnitsPerMachine == other.energyUnitsPerMachine;
    }
    @Override public boolean equals(Object value) {
        return value instanceof MachineLineUpgradePolicy && sameDefinition((MachineLineUpgradePolicy) value);
    }
    @Override public int hashCode() {
        return Objects.hash(speed, energy, speedUnitsPerMachine, energyUnitsPerMachine);
    }
}
