/*
 * Holds an ordered, unmodifiable list of recipe entries frozen at one global recipe version. Each
 * entry wraps a frozen recipe batch with a fixed duration, an identity string and an optional
 * recipe spec. capture runs a supplied freezer between two reads of the global version and keeps
 * the result only when both reads agree. Callers pick entries in list order through select or
 * entries, and Entry forwards nearly all queries to its batch. signature and outputSeed turn an
 * entry's outputs and settings into a string key and a fingerprint.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;
import mekanism.common.recipe.RecipeHandler;

import net.minecraft.util.ResourceLocation;

/**
 * Immutable snapshot of recipe entries captured against the global recipe version.
 *
 * <p>Capture yields empty when the freezer fails, returns null, or the global recipe version
 * changes while it runs.
 */
public final class CloudworksFrozenRecipeView {

    /**
     * Global recipe version read before the freezer ran; capture only keeps a view when it equals
     * the version read afterwards.
     */
    private final int sourceVersion;
    private final List<Entry> entries;

    CloudworksFrozenRecipeView(int sourceVersion, List<Entry> entries) {
        this.sourceVersion = sourceVersion;
        // Copied so that later changes to the caller's list do not reach the view.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    static Optional<CloudworksFrozenRecipeView> capture(Supplier<List<Entry>> freezer) {
        // Reading the version here and again after the freezer detects a recipe reload during the
        // freeze.
        int version = RecipeHandler.getGlobalRecipeVersion();
        List<Entry> captured;
        try {
            captured = freezer.get();
        } catch (RuntimeException | LinkageError unsafe) {
            return Optional.empty();
        }
        if (captured == null || version != RecipeHandler.getGlobalRecipeVersion()) {
            return Optional.empty();
        }
        return Optional.of(new CloudworksFrozenRecipeView(version, captured));
    }

    static String signature(Entry entry) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < entry.outputTemplate().size(); i++) {
            key.append(entry.outputTemplate().get(i).write());
            if (!entry.outputPort(i).isEmpty()) {
                key.append('@').append(entry.outputPort(i));
            }
        }
        for (CloudworksRecipeBatch.ChanceOutput chance : entry.chanceOutputTemplate()) {
            key.append(chance.descriptor()).append(':').append(chance.amount()).append(':')
                  .append(chance.chance());
            if (!chance.port().isEmpty()) {
                key.append('@').append(chance.port());
            }
            key.append(',');
        }
        for (CloudworksResourceStack choice : entry.choiceOutputTemplate()) {
            key.append("choice:").append(choice.write());
        }
        if (entry.energyPerOperation() != 0D) {
            key.append("energy:").append(entry.energyPerOperation()).append(',');
        }
        if (entry.extraEnergyPerTick() != 0D) {
            key.append("usage:").append(entry.extraEnergyPerTick()).append(',');
        }
        return key.toString();
    }

    public int sourceVersion() {
        return sourceVersion;
    }

    public int size() {
        return entries.size();
    }

    /**
     * All captured entries in capture order; {@link #select(Map, int)} returns the first of
     * them that can be allocated.
     */
    public List<Entry> entries() {
        return entries;
    }

    /**
     * Returns the first entry whose inputs can be allocated from the stock for the given
     * number of operations, or null if none can.
     */
    public Entry select(Map<QIOResourceDescriptor, Long> stock, int operations) {
        for (Entry entry : entries) {
            if (entry.allocate(stock, operations) != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * One frozen recipe; the shorter constructors fill in an empty identity and a null definition.
     */
    public static final class Entry {

        private final CloudworksRecipeBatch.FrozenView batch;
        private final int fixedDuration;
        private final String recipeIdentity;
        private final CloudworksRecipeSpec definition;

        Entry(CloudworksRecipeBatch.FrozenView batch, int fixedDuration) {
            this(batch, fixedDuration, "");
        }

        Entry(CloudworksRecipeBatch.FrozenView batch, int fixedDuration, String recipeIdentity) {
            this(batch, fixedDuration, recipeIdentity, null);
        }

        Entry(CloudworksRecipeBatch.FrozenView batch, int fixedDuration,
              String recipeIdentity, CloudworksRecipeSpec definition) {
            this.batch = batch;
            this.fixedDuration = fixedDuration;
            // Identity must be non-null because outputSeed appends it; the shorter constructors
            // pass an empty string.
            this.recipeIdentity = Objects.requireNonNull(recipeIdentity);
            this.definition = definition;
        }

        /**
         * Null for entries built through either of the two shorter constructors.
         */
        public CloudworksRecipeSpec definition() {
            return definition;
        }

        /**
         * Yields the per-descriptor amounts to take from stock for the given operations, or null
         * when the stock cannot cover them, which is how select and Request.plan treat it.
         */
        public Map<QIOResourceDescriptor, Long> allocate(
              Map<QIOResourceDescriptor, Long> stock, int operations) {
            return batch.allocate(stock, operations);
        }

        public List<CloudworksResourceStack> outputs(int operations) {
            return batch.outputs(operations);
        }

        /**
         * For example, a fixed duration of 40 gives 40 whatever the fallback, while a fixed
         * duration of 0 with a fallback of 0 still gives 1 tick.
         */
        public int duration(int fallback) {
            return fixedDuration > 0 ? fixedDuration : Math.max(1, fallback);
        }

        /**
         * Frozen duration in ticks; a value of zero or less means the caller's fallback applies.
         */
        public int fixedDuration() {
            return fixedDuration;
        }

        public int inputCount() {
            return batch.inputCount();
        }

        public long inputAmount(int index) {
            return batch.inputAmount(index);
        }

        public Predicate<QIOResourceDescriptor> inputMatcher(int index) {
            return batch.inputMatcher(index);
        }

        public String inputPort(int index) {
            return batch.inputPort(index);
        }

        public ResourceLocation inputCodec(int index) {
            return batch.inputCodec(index);
        }

        public ResourceLocation configurationCodec(int index) {
            return batch.configurationCodec(index);
        }

        public int configurationCount() {
            return batch.configurationCount();
        }

        public Predicate<QIOResourceDescriptor> configurationMatcher(int index) {
            return batch.configurationMatcher(index);
        }

        public String configurationPort(int index) {
            return batch.configurationPort(index);
        }

        public boolean matchesConfiguration(Map<QIOResourceDescriptor, Long> templates) {
            return batch.matchesConfiguration(templates);
        }

        public List<CloudworksResourceStack> outputTemplate() {
            return batch.outputTemplate();
        }

        public String outputPort(int index) {
            return batch.outputPort(index);
        }

        public String recipeIdentity() {
            return recipeIdentity;
        }

        public boolean scalableOutput(int index) {
            return batch.scalableOutput(index);
        }

        public boolean outputMultiplierEnabled() {
            return batch.outputMultiplierEnabled();
        }

        /**
         * Stable seed fingerprinted from this entry's signature, duration, identity, inputs and
         * output scalability.
         */
        public long outputSeed() {
            // Fields are joined with '|': the signature, the fixed duration, the identity, then
            // amount:codec:port for each input and one scalable flag for each output template. A
            // change to any of them changes the fingerprinted string, while entries that agree on
            // all of them feed in the same string.
            StringBuilder identity = new StringBuilder(signature(this)).append('|').append(fixedDuration)
                    .append('|').append(recipeIdentity);
            for (int index = 0; index < inputCount(); index++) {
                identity.append('|').append(inputAmount(index)).append(':')
                      .append(inputCodec(index)).append(':').append(inputPort(index));
            }
            for (int index = 0; index < outputTemplate().size(); index++) {
                identity.append('|').append(scalableOutput(index));
            }
            return CloudworksOutputMultiplier.fingerprint(
                  identity.toString());
        }

        public List<CloudworksRecipeBatch.ChanceOutput> chanceOutputTemplate() {
            return batch.chanceOutputTemplate();
        }

        public List<CloudworksResourceStack> choiceOutputTemplate() {
            return batch.choiceOutputTemplate();
        }

        public boolean sunlightRequired() {
            return batch.sunlightRequired();
        }

        public long decayAmount() {
            return batch.decayAmount();
        }

        public double extraEnergyPerTick() {
            return batch.extraEnergyPerTick();
        }

        public double energyPerOperation() {
            return batch.energyPerOperation();
        }
    }
}
