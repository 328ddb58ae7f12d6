/*
 * Describes one machine recipe as an immutable value. A Builder collects durations, energy
 * figures, ingredients, outputs and flags, and build() passes the Builder to the private
 * constructor. The constructor copies the lists and rejects combinations that break the energy and
 * fuel rules. Builder setters check single values as they are called, while the constructor checks
 * how the values fit together. toBuilder and editor start from an existing spec under a new id, so
 * any changed copy goes through the same checks again when it is built.
 */
package mekanism.cloudworks.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.util.ResourceLocation;

/**
 * Instances come only from Builder.build(), because the constructor is private. Each getter
 * returns a field fixed at construction, and each list getter returns an unmodifiable copy.
 */
public final class CloudworksRecipeSpec {

    private final String id;
    private final int duration;
    private final int operationsPerCycle;
    private final double energyPerInput;
    private final long unitsPerOutput;
    private final long prepaidFuelUnits;
    private final QIOResourceDescriptor creditResource;
    private final boolean secondaryGasInputs;
    private final boolean secondaryFluidInputs;
    /**
     * Stays 0 unless nativeSecondaryFuel was called; that call sets 1 when passed false and 2 when
     * passed true.
     */
    private final int nativeSecondaryMode;
    private final double extraEnergyPerTick;
    private final double energyPerOperation;
    private final List<Ingredient> inputs;
    private final List<Ingredient> configuration;
    private final List<Output> outputs;
    private final List<Output> chanceOutputs;
    private final List<QIOResourceDescriptor> choiceOutputs;
    /**
     * Amount paired with the choiceOutputs pool; it is 1 when no pool was set.
     */
    private final long choiceAmount;
    private final boolean sunlightRequired;
    private final boolean outputMultiplierEnabled;
    /**
     * A value of -1 means decay was never set. Any value of 0 or more, including 0, counts as a
     * decay contract in the constructor checks.
     */
    private final long decayAmount;
    private final ResourceLocation requiredEnvironmentAxis;
    private final String selectionGroup;
    private final int selectionPriority;

    private CloudworksRecipeSpec(Builder builder) {
        id = builder.id;
        duration = builder.duration;
        operationsPerCycle = builder.operationsPerCycle;
        energyPerInput = builder.energyPerInput;
        unitsPerOutput = builder.unitsPerOutput;
        prepaidFuelUnits = builder.prepaidFuelUnits;
        creditResource = builder.creditResource;
        secondaryGasInputs = builder.secondaryGasInputs;
        secondaryFluidInputs = builder.secondaryFluidInputs;
        nativeSecondaryMode = builder.nativeSecondaryMode;
        extraEnergyPerTick = builder.extraEnergyPerTick;
        energyPerOperation = builder.energyPerOperation;
        // The Builder's lists are copied so that later calls on the same Builder cannot change
        // this spec. An example is adding another input and calling build() again.
        inputs = Collections.unmodifiableList(new ArrayList<>(builder.inputs));
        configuration = Collections.unmodifiableList(new ArrayList<>(builder.configuration));
        outputs = Collections.unmodifiableList(new ArrayList<>(builder.outputs));
        chanceOutputs = Collections.unmodifiableList(new ArrayList<>(builder.chanceOutputs));
        choiceOutputs = Collections.unmodifiableList(new ArrayList<>(builder.choiceOutputs));
        choiceAmount = builder.choiceAmount;
        sunlightRequired = builder.sunlightRequired;
        outputMultiplierEnabled = builder.outputMultiplierEnabled;
        decayAmount = builder.decayAmount;
        requiredEnvironmentAxis = builder.requiredEnvironmentAxis;
        selectionGroup = builder.selectionGroup;
        selectionPriority = builder.selectionPriority;
        // These values are checked again here, not only in the Builder. toBuilder writes fields
        // directly, and the extraEnergyPerTick and energyPerOperation setters accept any double.
        // For example, energyPerOperation(Double.NaN) is only rejected at this point.
        if (duration < 0 || !Double.isFinite(extraEnergyPerTick) || extraEnergyPerTick < 0
              || !Double.isFinite(energyPerOperation) || energyPerOperation < 0) {
            throw new IllegalArgumentException("Invalid frozen recipe contract");
        }
        // A continuous contract exists when either powerDriven or prepaidFuel has been applied,
        // since each of them sets its value above zero.
        if (energyPerInput > 0 || prepaidFuelUnits > 0) {
            // Both kinds of continuous contract need at least one input. They allow no chance
            // outputs and no secondary gas or fluid inputs, and decayAmount must still be -1. A
            // later decay(0) therefore also fails here.
            if (inputs.isEmpty() || !chanceOutputs.isEmpty() || decayAmount >= 0 || secondaryGasInputs || secondaryFluidInputs) {
                throw new IllegalArgumentException("Continuous contracts require an exact primary input and no auxiliary work contract");
            }
            // A power-driven contract needs exactly one input whose matcher has exactly one
            // alternative, and exactly one output. It allows no configuration ingredients, no
            // prepaid fuel, no energyPerOperation and no choice pool. A codec or item matcher has
            // no alternatives, so it fails this test even when it describes one resource.
            if (energyPerInput > 0 && (inputs.size() != 1 || !configuration.isEmpty() || inputs.get(0).matcher().alternatives().size() != 1 ||
                                       prepaidFuelUnits > 0 || energyPerOperation != 0 || outputs.size() != 1 || !choiceOutputs.isEmpty())) {
                throw new IllegalArgumentException("Invalid power-driven conversion output");
            }
            // Prepaid fuel must produce exactly one kind of result, and extraEnergyPerTick must
            // stay 0. For example, prepaidFuel(r, 10) with energyPerOperation(5) and no outputs
            // passes. Adding one output fails. With energyPerOperation at 0, the recipe passes
            // only if it has an output or a choice pool.
            if (prepaidFuelUnits > 0 && (extraEnergyPerTick != 0 || energyPerOperation > 0 && (!outputs.isEmpty() || !choiceOutputs.isEmpty()) ||
                                         energyPerOperation == 0 && outputs.isEmpty() && choiceOutputs.isEmpty())) {
                throw new IllegalArgumentException("Prepaid fuel must produce either energy or resources");
            }
        }
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public String id() {
        return id;
    }

    public int duration() {
        return duration;
    }

    public int operationsPerCycle() {
        return operationsPerCycle;
    }

    public double energyPerInput() {
        return energyPerInput;
    }

    public long unitsPerOutput() {
        return unitsPerOutput;
    }

    public long prepaidFuelUnits() {
        return prepaidFuelUnits;
    }

    public QIOResourceDescriptor creditResource() {
        return creditResource;
    }

    public boolean secondaryGasInputs() {
        return secondaryGasInputs;
    }

    public boolean secondaryFluidInputs() {
        return secondaryFluidInputs;
    }

    public int nativeSecondaryMode() {
        return nativeSecondaryMode;
    }

    public double extraEnergyPerTick() {
        return extraEnergyPerTick;
    }

    public double energyPerOperation() {
        return energyPerOperation;
    }

    public List<Ingredient> inputs() {
        return inputs;
    }

    public List<Ingredient> configuration() {
        return configuration;
    }

    public List<Output> outputs() {
        return outputs;
    }

    public List<Output> chanceOutputs() {
        return chanceOutputs;
    }

    public List<QIOResourceDescriptor> choiceOutputs() {
        return choiceOutputs;
    }

    public long choiceAmount() {
        return choiceAmount;
    }

    public boolean sunlightRequired() {
        return sunlightRequired;
    }

    public boolean outputMultiplierEnabled() {
        return outputMultiplierEnabled;
    }

    public long decayAmount() {
        return decayAmount;
    }

    public ResourceLocation requiredEnvironmentAxis() {
        return requiredEnvironmentAxis;
    }

    public String selectionGroup() {
        return selectionGroup;
    }

    public int selectionPriority() {
        return selectionPriority;
    }

    /**
     * Delegates to CloudworksRecipeEditor.from with this spec and the new id.
     */
    public CloudworksRecipeEditor editor(String derivedId) {
        return CloudworksRecipeEditor.from(this, derivedId);
    }

    /**
     * The new id goes through the same Builder id check. The fields are assigned directly and skip
     * the setter checks, but build() runs the constructor checks again. The Ingredient and Output
     * entries are added to the new Builder's own lists, so editing those lists leaves this spec
     * unchanged.
     */
    public Builder toBuilder(String derivedId) {
        Builder builder = new Builder(derivedId);
        builder.duration = duration;
        builder.operationsPerCycle = operationsPerCycle;
        builder.energyPerInput = energyPerInput;
        builder.unitsPerOutput = unitsPerOutput;
        builder.prepaidFuelUnits = prepaidFuelUnits;
        builder.creditResource = creditResource;
        builder.secondaryGasInputs = secondaryGasInputs;
        builder.secondaryFluidInputs = secondaryFluidInputs;
        builder.nativeSecondaryMode = nativeSecondaryMode;
        builder.extraEnergyPerTick = extraEnergyPerTick;
        builder.energyPerOperation = energyPerOperation;
        builder.inputs.addAll(inputs);
        builder.configuration.addAll(configuration);
        builder.outputs.addAll(outputs);
        builder.chanceOutputs.addAll(chanceOutputs);
        builder.choiceOutputs.addAll(choiceOutputs);
        builder.choiceAmount = choiceAmount;
        builder.sunlightRequired = sunlightRequired;
        builder.outputMultiplierEnabled = outputMultiplierEnabled;
        builder.decayAmount = decayAmount;
        builder.requiredEnvironmentAxis = requiredEnvironmentAxis;
        builder.selectionGroup = selectionGroup;
        builder.selectionPriority = selectionPriority;
        return builder;
    }

    /**
     * A single ingredient entry. It needs a non-null matcher and an amount above zero. Builder
     * methods turn a null port into "".
     */
    public static final class Ingredient {

        private final CloudworksResourceMatcher matcher;
        private final long amount;
        private final String port;

        private Ingredient(CloudworksResourceMatcher matcher, long amount, String port) {
            if (amount <= 0) {
                throw new IllegalArgumentException("Invalid recipe ingredient");
            }
            this.matcher = Objects.requireNonNull(matcher);
            this.amount = amount;
            this.port = port;
        }

        public CloudworksResourceMatcher matcher() {
            return matcher;
        }

        public long amount() {
            return amount;
        }

        public String port() {
            return port;
        }
    }

    /**
     * A single produced resource. The descriptor must be resolved, the amount must be above zero,
     * and chance must be finite and between 0 and 1. Plain outputs pass a chance of 0.
     */
    public static final class Output {

        private final QIOResourceDescriptor descriptor;
        private final long amount;
        private final String port;
        private final double chance;
        /**
         * Only Builder.output() sets this to true; unscaledOutput and chanceOutput both pass
         * false.
         */
        private final boolean scalable;

        private Output(QIOResourceDescriptor descriptor, long amount, String port, double chance, boolean scalable) {
            if (descriptor == null || !descriptor.isResolved() || amount <= 0 || !Double.isFinite(chance) ||
                chance < 0 || chance > 1) {
                throw new IllegalArgumentException("Invalid recipe output");
            }
            this.descriptor = descriptor;
            this.amount = amount;
            this.port = port;
            this.chance = chance;
            this.scalable = scalable;
        }

        public QIOResourceDescriptor descriptor() {
            return descriptor;
        }

        public long amount() {
            return amount;
        }

        public String port() {
            return port;
        }

        public double chance() {
            return chance;
        }

        public boolean scalable() {
            return scalable;
        }
    }

    /**
     * Mutable collector for a spec. Setters may be called in any order. build() may be called more
     * than once, and each call takes a fresh copy of the current lists.
     */
    public static final class Builder {

        private final String id;
        private int duration;
        private int operationsPerCycle = 1;
        private double energyPerInput;
        private long unitsPerOutput;
        private long prepaidFuelUnits;
        private QIOResourceDescriptor creditResource;
        private boolean secondaryGasInputs;
        private boolean secondaryFluidInputs;
        private int nativeSecondaryMode;
        private double extraEnergyPerTick;
        private double energyPerOperation;
        private final List<Ingredient> inputs = new ArrayList<>();
        private final List<Ingredient> configuration = new ArrayList<>();
        private final List<Output> outputs = new ArrayList<>();
        private final List<Output> chanceOutputs = new ArrayList<>();
        private final List<QIOResourceDescriptor> choiceOutputs = new ArrayList<>();
        private long choiceAmount = 1;
        /**
         * The value -1 marks that decay is unset. It is used because decay(0) is a valid setting.
         */
        private long decayAmount = -1;
        private boolean sunlightRequired;
        /**
         * Starts true. powerDriven, prepaidFuel, decay and unscaledOutputs each turn it off, and
         * no setter turns it back on.
         */
        private boolean outputMultiplierEnabled = true;
        private ResourceLocation requiredEnvironmentAxis;
        /**
         * An empty group means the recipe is in no exclusive selection group. exclusiveSelection
         * only accepts a non-empty group.
         */
        private String selectionGroup = "";
        private int selectionPriority;

        /**
         * The id must have between 1 and 256 characters.
         */
        private Builder(String id) {
            if (id == null || id.isEmpty() || id.length() > 256) {
                throw new IllegalArgumentException("Invalid recipe id");
            }
            this.id = id;
        }

        public Builder duration(int ticks) {
            if (ticks < 0) {
                throw new IllegalArgumentException("Negative recipe duration");
            }
            duration = ticks;
            return this;
        }

        public Builder operationsPerCycle(int count) {
            if (count < 1) {
                throw new IllegalArgumentException("Invalid operations per cycle");
            }
            operationsPerCycle = count;
            return this;
        }

        /**
         * The string form of the axis may have at most 128 characters.
         */
        public Builder environmentAxis(ResourceLocation axis) {
            requiredEnvironmentAxis = Objects.requireNonNull(axis);
            if (axis.toString().length() > 128) {
                throw new IllegalArgumentException("Environment axis id is too long");
            }
            return this;
        }

        /**
         * The group must have between 1 and 128 characters. The priority is stored as given and
         * may be any int.
         */
        public Builder exclusiveSelection(String group, int priority) {
            if (group == null || group.isEmpty() || group.length() > 128) {
                throw new IllegalArgumentException("Invalid selection group");
            }
            selectionGroup = group;
            selectionPriority = priority;
            return this;
        }

        /**
         * Stores the energy per input in energyPerInput and the input count per output in
         * unitsPerOutput. The constructor then requires a single exact input and a single output.
         * For example, powerDriven(0, 1) or powerDriven(50.0, 0) throws at once.
         */
        public Builder powerDriven(double joulesPerInput, long inputsPerOutput) {
            if (!Double.isFinite(joulesPerInput) || joulesPerInput <= 0 || inputsPerOutput < 1) {
                throw new IllegalArgumentException("Invalid power-driven conversion");
            }
            energyPerInput = joulesPerInput;
            unitsPerOutput = inputsPerOutput;
            outputMultiplierEnabled = false;
            return this;
        }

        /**
         * The credit resource must be resolved and units must be at least 1. The constructor then
         * requires either energy or resources as the product, but not both.
         */
        public Builder prepaidFuel(QIOResourceDescriptor resource, long units) {
            if (resource == null || !resource.isResolved() || units < 1) {
                throw new IllegalArgumentException("Invalid prepaid fuel");
            }
            creditResource = resource;
            prepaidFuelUnits = units;
            outputMultiplierEnabled = false;
            return this;
        }

        public Builder nativeSecondaryFuel(boolean randomized) {
            nativeSecondaryMode = randomized ? 2 : 1;
            return this;
        }

        public Builder secondaryGasInputs() {
            secondaryGasInputs = true;
            return this;
        }

        public Builder secondaryFluidInputs() {
            secondaryFluidInputs = true;
            return this;
        }

        public Builder input(QIOResourceDescriptor descriptor, long amount, String port) {
            return ingredient(inputs, CloudworksResourceMatcher.exact(descriptor), amount, port);
        }

        public Builder alternatives(List<QIOResourceDescriptor> descriptors, long amount, String port) {
            return ingredient(inputs, CloudworksResourceMatcher.alternatives(descriptors), amount, port);
        }

        public Builder matcher(CloudworksResourceMatcher matcher, long amount, String port) {
            return ingredient(inputs, matcher, amount, port);
        }

        /**
         * Configuration entries always have an amount of 1. A power-driven spec must have none of
         * them.
         */
        public Builder configuration(QIOResourceDescriptor descriptor, String port) {
            return ingredient(configuration, CloudworksResourceMatcher.exact(descriptor), 1, port);
        }

        public Builder configurationMatcher(CloudworksResourceMatcher matcher, String port) {
            return ingredient(configuration, matcher, 1, port);
        }

        /**
         * A null port is stored as "", so an Ingredient's port is never null when it is made here.
         */
        private Builder ingredient(List<Ingredient> target, CloudworksResourceMatcher matcher, long amount, String port) {
            target.add(new Ingredient(matcher, amount, port == null ? "" : port));
            return this;
        }

        public Builder output(QIOResourceDescriptor descriptor, long amount, String port) {
            outputs.add(new Output(descriptor, amount, port == null ? "" : port, 0, true));
            return this;
        }

        public Builder unscaledOutput(QIOResourceDescriptor descriptor, long amount, String port) {
            outputs.add(new Output(descriptor, amount, port == null ? "" : port, 0, false));
            return this;
        }

        /**
         * Chance outputs are never scalable. A spec with any chance output cannot also carry a
         * continuous contract.
         */
        public Builder chanceOutput(QIOResourceDescriptor descriptor, long amount, double chance, String port) {
            chanceOutputs.add(new Output(descriptor, amount, port == null ? "" : port, chance, false));
            return this;
        }

        public Builder choiceOutput(QIOResourceDescriptor descriptor) {
            return choiceOutput(Collections.singletonList(descriptor), 1);
        }

        /**
         * Only one choice pool is allowed per Builder. A second call fails because either the pool
         * is no longer empty or choiceAmount is no longer 1. For example, choiceOutput(list, 3)
         * followed by choiceOutput(x) throws.
         */
        public Builder choiceOutput(List<QIOResourceDescriptor> descriptors, long amount) {
            if (choiceAmount != 1 || !choiceOutputs.isEmpty() || descriptors == null || descriptors.isEmpty() || amount <= 0) {
                throw new IllegalArgumentException("Invalid exclusive output pool");
            }
            for (QIOResourceDescriptor descriptor : descriptors) {
                addChoiceOutput(descriptor);
            }
            choiceAmount = amount;
            return this;
        }

        /**
         * Each descriptor must be non-null and resolved before it is added.
         */
        private Builder addChoiceOutput(QIOResourceDescriptor descriptor) {
            if (descriptor == null || !descriptor.isResolved()) {
                throw new IllegalArgumentException("Invalid choice output");
            }
            choiceOutputs.add(descriptor);
            return this;
        }

        public Builder requireSunlight() {
            sunlightRequired = true;
            return this;
        }

        /**
         * decay(0) is accepted and still counts as a decay contract. It also turns off the output
         * multiplier.
         */
        public Builder decay(long amount) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative decay quantity");
            }
            decayAmount = amount;
            outputMultiplierEnabled = false;
            return this;
        }

        public Builder unscaledOutputs() {
            outputMultiplierEnabled = false;
            return this;
        }

        /**
         * This setter does no range check. The constructor rejects negative or non-finite values.
         */
        public Builder extraEnergyPerTick(double amount) {
            extraEnergyPerTick = amount;
            return this;
        }

        /**
         * This setter does no range check. Negative or non-finite values are rejected at build
         * time, and prepaid fuel treats any value above 0 as an energy product.
         */
        public Builder energyPerOperation(double amount) {
            energyPerOperation = amount;
            return this;
        }

        /**
         * Every combination rule is enforced here, so an invalid combination throws
         * IllegalArgumentException from build().
         */
        public CloudworksRecipeSpec build() {
            return new CloudworksRecipeSpec(this);
        }
    }
}
