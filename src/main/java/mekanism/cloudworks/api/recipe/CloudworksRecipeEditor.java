/*
 * Builds a changed copy of an existing recipe spec. The constructor snapshots the source's
 * settings, inputs, configuration matchers and outputs into mutable lists of immutable edit
 * objects. Chained methods then map, remove or add entries or replace scalar settings, and build()
 * replays everything into a fresh spec builder under the derived id. Power-driven mode, prepaid
 * fuel, secondary inputs, native secondary fuel and the selection group have no setters here and
 * are read straight from the source at build time. Edit objects return new instances from their
 * withers, so mappers return a replacement instead of mutating one.
 */
package mekanism.cloudworks.api.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.util.ResourceLocation;

/**
 * Editor that copies an existing recipe spec, lets its inputs, outputs and settings be changed, and builds a new
 * spec under a derived id.
 */
public final class CloudworksRecipeEditor {
    /**
     * Validated once in the constructor as non-empty and at most 256 characters; it becomes the id
     * of every spec built.
     */
    private final String derivedId;
    private int duration, operationsPerCycle;
    private final CloudworksRecipeSpec source;
    private ResourceLocation requiredEnvironmentAxis;
    private double extraEnergyPerTick, energyPerOperation;
    /**
     * Configuration entries are always created with amount 1, and build() forwards only their
     * matcher and port, never their amount.
     */
    private final List<InputEdit> inputs = new ArrayList<>(), configuration = new ArrayList<>();
    private final List<OutputEdit> outputs = new ArrayList<>(), chanceOutputs = new ArrayList<>();
    /**
     * Paired with choiceAmount; when this list is empty, build() adds no choice output at all.
     */
    private final List<QIOResourceDescriptor> choiceOutputs = new ArrayList<>();
    private long choiceAmount;
    private boolean sunlightRequired, outputMultiplierEnabled;
    /**
     * A negative value means no decay; the constructor overwrites this with the source's value.
     */
    private long decayAmount = -1L;

    private CloudworksRecipeEditor(CloudworksRecipeSpec source, String derivedId) {
        if (source == null) {
            throw new IllegalArgumentException("Recipe source cannot be null");
        }
        if (derivedId == null || derivedId.isEmpty() || derivedId.length() > 256) {
            throw new IllegalArgumentException("Invalid derived recipe id");
        }
        this.derivedId = derivedId;
        this.source = source;
        duration = source.duration();
        operationsPerCycle = source.operationsPerCycle();
        requiredEnvironmentAxis = source.requiredEnvironmentAxis();
        extraEnergyPerTick = source.extraEnergyPerTick();
        energyPerOperation = source.energyPerOperation();
        sunlightRequired = source.sunlightRequired();
        outputMultiplierEnabled = source.outputMultiplierEnabled();
        decayAmount = source.decayAmount();
        inputs.addAll(copyInputs(source.inputs()));
        configuration.addAll(copyInputs(source.configuration()));
        // Guaranteed outputs keep the source's scalable flag through scaled(...), because
        // guaranteed() on its own would always set it to true.
        for (CloudworksRecipeSpec.Output output : source.outputs()) {
            outputs.add(OutputEdit.guaranteed(output.descriptor(), output.amount(), output.port()).scaled(output.scalable()));
        }
        // Chance outputs are always rebuilt as non-scalable chance edits; the source's scalable
        // flag is not read for them.
        for (CloudworksRecipeSpec.Output output : source.chanceOutputs()) {
            chanceOutputs.add(OutputEdit.chance(output.descriptor(), output.amount(), output.chance(), output.port()));
        }
        choiceOutputs.addAll(source.choiceOutputs());
        choiceAmount = source.choiceAmount();
    }

    /** Starts editing a copy of the given source recipe under a new id. */
    public static CloudworksRecipeEditor from(CloudworksRecipeSpec source, String derivedId) {
        return new CloudworksRecipeEditor(source, derivedId);
    }

    /**
     * A mapper may return null to drop an entry; see mapValues for how the walk continues after a
     * removal.
     */
    public CloudworksRecipeEditor mapOutputs(UnaryOperator<OutputEdit> mapper) {
        mapValues(outputs, mapper);
        return this;
    }

    public CloudworksRecipeEditor mapChanceOutputs(UnaryOperator<OutputEdit> mapper) {
        mapValues(chanceOutputs, mapper);
        return this;
    }

    public CloudworksRecipeEditor removeOutputs(Predicate<OutputEdit> predicate) {
        removeValues(outputs, predicate);
        return this;
    }

    public CloudworksRecipeEditor removeChanceOutputs(Predicate<OutputEdit> predicate) {
        removeValues(chanceOutputs, predicate);
        return this;
    }

    public CloudworksRecipeEditor addOutput(QIOResourceDescriptor descriptor, long amount, String port) {
        outputs.add(OutputEdit.guaranteed(descriptor, amount, port));
        return this;
    }

    public CloudworksRecipeEditor addChanceOutput(QIOResourceDescriptor descriptor, long amount, double chance, String port) {
        chanceOutputs.add(OutputEdit.chance(descriptor, amount, chance, port));
        return this;
    }

    /**
     * Zero is accepted; only negative durations are refused.
     */
    public CloudworksRecipeEditor duration(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("Negative recipe duration");
        }
        duration = ticks;
        return this;
    }

    /**
     * Passing null clears the axis requirement, and build() then skips environmentAxis entirely.
     */
    public CloudworksRecipeEditor environmentAxis(ResourceLocation value) {
        requiredEnvironmentAxis = value;
        return this;
    }

    /**
     * NaN, infinities and negatives are refused; zero is allowed.
     */
    public CloudworksRecipeEditor extraEnergyPerTick(double amount) {
        if (!Double.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Invalid recipe extra energy");
        }
        extraEnergyPerTick = amount;
        return this;
    }

    public CloudworksRecipeEditor energyPerOperation(double amount) {
        if (!Double.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Invalid recipe operation energy");
        }
        energyPerOperation = amount;
        return this;
    }

    public CloudworksRecipeEditor requireSunlight(boolean value) {
        sunlightRequired = value;
        return this;
    }

    public CloudworksRecipeEditor outputMultiplierEnabled(boolean value) {
        outputMultiplierEnabled = value;
        return this;
    }

    /** Replaces the exclusive choice outputs with the given resolved descriptors. */
    public CloudworksRecipeEditor replaceChoiceOutputs(List<QIOResourceDescriptor> descriptors, long amount) {
        // Every descriptor is checked before the pool is cleared, so a rejected list leaves the
        // previous pool and amount untouched.
        if (descriptors == null || descriptors.isEmpty() || amount <= 0) {
            throw new IllegalArgumentException("Invalid exclusive output pool");
        }
        for (QIOResourceDescriptor descriptor : descriptors) {
            if (descriptor == null || !descriptor.isResolved()) {
                throw new IllegalArgumentException("Invalid exclusive output");
            }
        }
        choiceOutputs.clear();
        choiceOutputs.addAll(descriptors);
        choiceAmount = amount;
        return this;
    }

    /**
     * With the list empty, the zeroed amount is never passed to the builder.
     */
    public CloudworksRecipeEditor clearChoiceOutputs() {
        choiceOutputs.clear();
        choiceAmount = 0;
        return this;
    }

    public CloudworksRecipeEditor mapInputs(UnaryOperator<InputEdit> mapper) { mapValues(inputs, mapper); return this; }
    public CloudworksRecipeEditor mapConfiguration(UnaryOperator<InputEdit> mapper) { mapValues(configuration, mapper); return this; }
    public CloudworksRecipeEditor removeInputs(Predicate<InputEdit> predicate) { removeValues(inputs, predicate); return this; }
    public CloudworksRecipeEditor removeConfiguration(Predicate<InputEdit> predicate) { removeValues(configuration, predicate); return this; }
    public CloudworksRecipeEditor addInput(CloudworksResourceMatcher matcher, long amount, String port) { inputs.add(new InputEdit(matcher, amount, port)); return this; }
    /**
     * Amount 1 only satisfies InputEdit's positive-amount rule; build() does not pass it on.
     */
    public CloudworksRecipeEditor addConfiguration(CloudworksResourceMatcher matcher, String port) { configuration.add(new InputEdit(matcher, 1, port)); return this; }

    /**
     * Scalar settings and source-only flags go to the builder first, then inputs, configuration,
     * guaranteed, chance and choice outputs in list order, and finally the sunlight and decay or
     * scaling settings.
     */
    public CloudworksRecipeSpec build() {
        CloudworksRecipeSpec.Builder builder = CloudworksRecipeSpec.builder(derivedId).duration(duration)
              .operationsPerCycle(operationsPerCycle).extraEnergyPerTick(extraEnergyPerTick).energyPerOperation(energyPerOperation);
        if (source.energyPerInput() > 0) {
            builder.powerDriven(source.energyPerInput(), source.unitsPerOutput());
        }
        if (source.prepaidFuelUnits() > 0) {
            builder.prepaidFuel(source.creditResource(), source.prepaidFuelUnits());
        }
        if (source.secondaryGasInputs()) {
            builder.secondaryGasInputs();
        }
        if (source.secondaryFluidInputs()) {
            builder.secondaryFluidInputs();
        }
        if (source.nativeSecondaryMode() > 0) {
            // Mode 2 passes true and any other positive mode passes false; zero or below adds no
            // native secondary fuel.
            builder.nativeSecondaryFuel(source.nativeSecondaryMode() == 2);
        }
        if (requiredEnvironmentAxis != null) {
            builder.environmentAxis(requiredEnvironmentAxis);
        }
        if (!source.selectionGroup().isEmpty()) {
            builder.exclusiveSelection(source.selectionGroup(), source.selectionPriority());
        }
        for (InputEdit input : inputs) {
            builder.matcher(input.matcher, input.amount, input.port);
        }
        for (InputEdit input : configuration) {
            builder.configurationMatcher(input.matcher, input.port);
        }
        for (OutputEdit output : outputs) {
            output.apply(builder);
        }
        for (OutputEdit output : chanceOutputs) {
            output.apply(builder);
        }
        if (!choiceOutputs.isEmpty()) {
            builder.choiceOutput(choiceOutputs, choiceAmount);
        }
        if (sunlightRequired) {
            builder.requireSunlight();
        }
        // Decay takes precedence over the multiplier flag: with decayAmount 0 and the multiplier
        // disabled, only decay(0) is called and unscaledOutputs is skipped.
        if (decayAmount >= 0) {
            builder.decay(decayAmount);
        } else if (!outputMultiplierEnabled) {
            builder.unscaledOutputs();
        }
        return builder.build();
    }

    /**
     * Replaces each entry with the mapper's result and removes it when the result is null. After a
     * removal the index is stepped back so the element that shifted into that slot is still
     * visited: for [a, b, c] with a mapped to null, index 0 is removed, drops to -1, the loop
     * raises it to 0 and b is mapped next. If the mapper throws, earlier entries stay replaced.
     */
    private static <T> void mapValues(List<T> values, UnaryOperator<T> mapper) {
        Objects.requireNonNull(mapper, "mapper");
        for (int index = 0; index < values.size(); index++) {
            T next = mapper.apply(values.get(index));
            if (next == null) {
                values.remove(index--);
            } else {
                values.set(index, next);
            }
        }
    }

    private static <T> void removeValues(List<T> values, Predicate<T> predicate) {
        Objects.requireNonNull(predicate, "predicate");
        // Entries matching the predicate are dropped; a null predicate fails before any change.
        values.removeIf(predicate);
    }

    private static List<InputEdit> copyInputs(List<CloudworksRecipeSpec.Ingredient> source) {
        List<InputEdit> result = new ArrayList<>(source.size());
        for (CloudworksRecipeSpec.Ingredient input : source) {
            // Each source ingredient goes through the InputEdit constructor, so a null matcher or
            // non-positive amount in the source makes the editor's construction throw.
            result.add(new InputEdit(input.matcher(), input.amount(), input.port()));
        }
        return result;
    }

    /**
     * Immutable input entry; a null port is stored as an empty string, and each wither builds a
     * new instance through the same checks, so amount(0) throws.
     */
    public static final class InputEdit {
        private final CloudworksResourceMatcher matcher;
        private final long amount;
        private final String port;

        private InputEdit(CloudworksResourceMatcher matcher, long amount, String port) {
            this.matcher = Objects.requireNonNull(matcher);
            if (amount <= 0) {
                throw new IllegalArgumentException("Invalid recipe input amount");
            }
            this.amount = amount;
            this.port = port == null ? "" : port;
        }

        public CloudworksResourceMatcher matcher() { return matcher; }

        public long amount() { return amount; }

        public String port() { return port; }

        public InputEdit amount(long value) { return new InputEdit(matcher, value, port); }

        public InputEdit port(String value) { return new InputEdit(matcher, amount, value); }

        public InputEdit matcher(CloudworksResourceMatcher value) { return new InputEdit(value, amount, port); }
    }

    /**
     * Immutable output entry that needs a resolved descriptor, a positive amount and a finite
     * chance between 0 and 1. Guaranteed entries carry chance 0 and start scalable, while chance
     * entries are never scalable unless scaled(true) is applied afterwards.
     */
    public static final class OutputEdit {
        private final QIOResourceDescriptor descriptor;
        private final long amount;
        private final String port;
        private final double chance;
        private final boolean chanceOutput;
        private final boolean scalable;

        private OutputEdit(QIOResourceDescriptor descriptor, long amount, String port, double chance, boolean chanceOutput, boolean scalable) {
            if (descriptor == null || !descriptor.isResolved() || amount <= 0 || !Double.isFinite(chance) || chance < 0 || chance > 1) {
                throw new IllegalArgumentException("Invalid recipe output edit");
            }
            this.descriptor = descriptor;
            this.amount = amount;
            this.port = port == null ? "" : port;
            this.chance = chance;
            this.chanceOutput = chanceOutput;
            this.scalable = scalable;
        }

        public static OutputEdit guaranteed(QIOResourceDescriptor descriptor, long amount, String port) {
            return new OutputEdit(descriptor, amount, port, 0, false, true);
        }

        public static OutputEdit chance(QIOResourceDescriptor descriptor, long amount, double chance, String port) {
            return new OutputEdit(descriptor, amount, port, chance, true, false);
        }

        public QIOResourceDescriptor descriptor() { return descriptor; }

        public long amount() { return amount; }

        public String port() { return port; }

        public double chance() { return chance; }

        public boolean chanceOutput() { return chanceOutput; }

        public boolean scalable() { return scalable; }

        /**
         * Each wither rebuilds through the constructor, so an invalid new value throws instead of
         * producing a broken edit.
         */
        public OutputEdit amount(long value) { return new OutputEdit(descriptor, value, port, chance, chanceOutput, scalable); }

        public OutputEdit descriptor(QIOResourceDescriptor value) { return new OutputEdit(value, amount, port, chance, chanceOutput, scalable); }

        public OutputEdit port(String value) { return new OutputEdit(descriptor, amount, value, chance, chanceOutput, scalable); }

        /**
         * Setting a chance also turns the entry into a non-scalable chance output, even if it was
         * guaranteed.
         */
        public OutputEdit chance(double value) { return new OutputEdit(descriptor, amount, port, value, true, false); }

        /**
         * Resets chance to 0 and scalable to true, dropping any earlier scaled(false).
         */
        public OutputEdit guaranteed() { return new OutputEdit(descriptor, amount, port, 0, false, true); }

        /**
         * Keeps the current chance, which is still 0 for an entry that started as guaranteed.
         */
        public OutputEdit asChance() { return new OutputEdit(descriptor, amount, port, chance, true, false); }

        public OutputEdit scaled(boolean value) { return new OutputEdit(descriptor, amount, port, chance, chanceOutput, value); }

        /**
         * The chance flag wins over scalable, so scaled(...) on a chance entry has no effect here;
         * non-chance entries go to output or unscaledOutput by their scalable flag.
         */
        private void apply(CloudworksRecipeSpec.Builder builder) {
            if (chanceOutput) {
                builder.chanceOutput(descriptor, amount, chance, port);
            } else if (scalable) {
                builder.output(descriptor, amount, port);
            } else {
                builder.unscaledOutput(descriptor, amount, port);
            }
        }
    }
}
