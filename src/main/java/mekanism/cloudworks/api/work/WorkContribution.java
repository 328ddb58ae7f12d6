/*
 * Bundles duration, energy-per-tick, capacity and secondary-chance multipliers, an additive
 * capacity amount, and a list of resource costs. Instances come from the public constructor, which
 * fixes the addition at 0, or from Builder, the only way to set a nonzero addition. The private
 * constructor rejects any numeric value that is NaN, infinite or negative, and ResourceCost checks
 * each cost entry. neutral() returns one shared instance with all multipliers at 1, no costs and
 * zero addition.
 */
package mekanism.cloudworks.api.work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;

public final class WorkContribution {

    /**
     * A single shared instance, so neutral() returns the same object on every call.
     */
    private static final WorkContribution NEUTRAL = new WorkContribution(1D, 1D, 1D, 1D, Collections.emptyList());

    private final double durationMultiplier;
    private final double energyPerTickMultiplier;
    private final double capacityMultiplier;
    private final double capacityAddition;
    private final double secondaryChanceMultiplier;
    private final List<ResourceCost> costs;

    public WorkContribution(double durationMultiplier, double energyPerTickMultiplier, double capacityMultiplier,
          double secondaryChanceMultiplier, List<ResourceCost> costs) {
        this(durationMultiplier, energyPerTickMultiplier, capacityMultiplier, secondaryChanceMultiplier, costs, 0D);
    }

    private WorkContribution(double durationMultiplier, double energyPerTickMultiplier, double capacityMultiplier,
          double secondaryChanceMultiplier, List<ResourceCost> costs, double capacityAddition) {
        // Validation runs before any field is set, so a bad value throws IllegalArgumentException
        // before an object exists. For example, -0.5 throws, while 0 is accepted.
        validate(durationMultiplier);
        validate(energyPerTickMultiplier);
        validate(capacityMultiplier);
        validate(secondaryChanceMultiplier);
        this.durationMultiplier = durationMultiplier;
        this.energyPerTickMultiplier = energyPerTickMultiplier;
        this.capacityMultiplier = capacityMultiplier;
        validate(capacityAddition);
        this.capacityAddition = capacityAddition;
        this.secondaryChanceMultiplier = secondaryChanceMultiplier;
        // The costs are copied into a new list, so changes to the caller's or the builder's list
        // do not reach this instance; a null list throws NullPointerException.
        this.costs = Collections.unmodifiableList(new ArrayList<>(costs));
    }

    public static WorkContribution neutral() {
        return NEUTRAL;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double durationMultiplier() {
        return durationMultiplier;
    }

    public double energyPerTickMultiplier() {
        return energyPerTickMultiplier;
    }

    public double capacityMultiplier() {
        return capacityMultiplier;
    }

    public double capacityAddition() {
        return capacityAddition;
    }

    public double secondaryChanceMultiplier() {
        return secondaryChanceMultiplier;
    }

    public List<ResourceCost> costs() {
        return costs;
    }

    private static void validate(double value) {
        // NaN and both infinities fail isFinite. Negative zero passes, because -0.0 < 0 is false.
        if (!Double.isFinite(value) || value < 0D) {
            throw new IllegalArgumentException("Invalid work multiplier");
        }
    }

    /**
     * One resource charge: a resolved descriptor, a finite non-negative amount and a unit saying
     * what the amount is counted per.
     */
    public static final class ResourceCost {

        private final QIOResourceDescriptor resource;
        private final double amount;
        private final Unit unit;

        public enum Unit {
            PER_OPERATION,
            PER_BASE_MACHINE_TICK
        }

        public ResourceCost(QIOResourceDescriptor resource, double amount, Unit unit) {
            // An unresolved descriptor is rejected along with null and bad amounts. The unit is
            // checked afterwards, so a null unit throws NullPointerException rather than
            // IllegalArgumentException.
            if (resource == null || !resource.isResolved() || !Double.isFinite(amount) || amount < 0D) {
                throw new IllegalArgumentException("Invalid module cost");
            }
            this.resource = resource;
            this.amount = amount;
            this.unit = Objects.requireNonNull(unit);
        }

        public QIOResourceDescriptor resource() {
            return resource;
        }

        public double amount() {
            return amount;
        }

        public Unit unit() {
            return unit;
        }
    }

    public static final class Builder {

        /**
         * These defaults match NEUTRAL, so build() with no setter calls gives an equivalent
         * contribution.
         */
        private double duration = 1D;
        private double energy = 1D;
        private double capacity = 1D;
        private double chance = 1D;
        private double addition;
        private final List<ResourceCost> costs = new ArrayList<>();

        public Builder durationMultiplier(double value) {
            // The setters store values unchecked; an invalid value fails only when build() runs
            // the validation.
            this.duration = value;
            return this;
        }

        public Builder energyPerTickMultiplier(double value) {
            this.energy = value;
            return this;
        }

        public Builder capacityMultiplier(double value) {
            this.capacity = value;
            return this;
        }

        /**
         * Sets the capacity addition in joules.
         */
        public Builder capacityAddition(double joules) {
            this.addition = joules;
            return this;
        }

        public Builder secondaryChanceMultiplier(double value) {
            this.chance = value;
            return this;
        }

        public Builder cost(ResourceCost value) {
            // A null cost is rejected as soon as it is added, not at build().
            costs.add(Objects.requireNonNull(value));
            return this;
        }

        public WorkContribution build() {
            // The constructor copies the costs, so the builder can keep adding costs and build
            // again without affecting instances it has already built.
            return new WorkContribution(duration, energy, capacity, chance, costs, addition);
        }
    }
}
