/*
 * Describes one environment axis as an immutable value, keyed by a cloudworks-namespaced id and
 * classed by its fallback data as a dimension, biome, structure or weather axis. Axes are made
 * only through the nested Builder. A static factory fixes the id, setter calls stage optional
 * data, and build() or buildWeather() checks the staged state before the private constructor
 * copies it. Only structure axes may carry a vanilla structure name, a biome constraint, loot
 * tables and SpawnLoad entries. Weather axes are the ones with no fallback at all. An unset effect
 * id or display key is filled with a default during construction.
 */
package mekanism.cloudworks.api.environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;

/** One cloudworks environment axis. */
public final class EnvironmentAxis {

    /**
     * No fallback ever holds WEATHER; an axis reports WEATHER from kind() only when its fallback
     * is null.
     */
    public static enum Kind {
        DIMENSION, BIOME, STRUCTURE, WEATHER
    }

    /** One structure-driven mob spawn entry. */
    public static final class SpawnLoad {
        private final String entity;
        private final int weight;
        private final int minGroup;
        private final int maxGroup;

        /**
         * The round-trip check requires the entity name to already be in canonical
         * ResourceLocation form. A bare "witch" parses as "minecraft:witch", so it is rejected.
         * Weight and minGroup must be at least 1, and maxGroup must not be below minGroup: (10, 2,
         * 3) passes, while (1, 3, 2) throws.
         */
        public SpawnLoad(String entity, int weight, int minGroup, int maxGroup) {
            this.entity = Objects.requireNonNull(entity, "entity");
            if (!entity.equals(new ResourceLocation(entity).toString())) {
                throw new IllegalArgumentException("Spawn entity must be a full registry name: " + entity);
            }
            if (weight < 1 || minGroup < 1 || maxGroup < minGroup) {
                throw new IllegalArgumentException("Invalid spawn load for " + entity);
            }
            this.weight = weight;
            this.minGroup = minGroup;
            this.maxGroup = maxGroup;
        }

        public String entity() { return entity; }
        public int weight() { return weight; }
        public int minGroup() { return minGroup; }
        public int maxGroup() { return maxGroup; }
    }

    private final ResourceLocation id;
    private final EnvironmentFallback fallback;
    private final ResourceLocation effectId;
    private final String displayKey;
    private final String structureName;
    private final Set<Biome> structureBiomes;
    private final List<ResourceLocation> chestTables;
    private final List<SpawnLoad> spawnLoads;

    /** Staged axis under construction. */
    public static final class Builder {
        private final ResourceLocation id;
        private EnvironmentFallback fallback;
        private ResourceLocation effectId;
        private String displayKey;
        private String structureName;
        private Set<Biome> structureBiomes;
        /**
         * Unlike the single-value setters, which overwrite on each call, chest tables and spawn
         * loads accumulate across repeated calls.
         */
        private final List<ResourceLocation> chestTables = new java.util.ArrayList<ResourceLocation>();
        private final List<SpawnLoad> spawnLoads = new java.util.ArrayList<SpawnLoad>();

        private Builder(ResourceLocation id) {
            this.id = id;
        }

        /**
         * Every axis id is in the cloudworks namespace, so name supplies only the part after the
         * colon.
         */
        public static Builder axis(String name) {
            return new Builder(new ResourceLocation("cloudworks", name));
        }

        /** Alias for {@link #axis(String)}. */
        public static Builder weather(String name) {
            return axis(name);
        }

        public Builder fallback(EnvironmentFallback value) {
            // Null and weather fallbacks are refused here, so the only route to a WEATHER axis is
            // to leave fallback unset and call buildWeather().
            if (value == null || value.kind() == Kind.WEATHER) {
                throw new IllegalArgumentException("Axis fallback must be dimension, biome or structure data");
            }
            this.fallback = value;
            return this;
        }

        public Builder effectId(String name) {
            this.effectId = new ResourceLocation("cloudworks", name);
            return this;
        }

        public Builder displayKey(String key) {
            this.displayKey = Objects.requireNonNull(key, "key");
            return this;
        }

        public Builder structureName(String name) {
            this.structureName = Objects.requireNonNull(name, "name");
            return this;
        }

        public Builder structureBiomes(Biome... biomes) {
            if (biomes == null || biomes.length == 0) {
                throw new IllegalArgumentException("Structure biome constraint cannot be empty");
            }
            // LinkedHashSet drops duplicate biomes and keeps argument order. A later call replaces
            // the earlier set rather than adding to it.
            Set<Biome> set = new LinkedHashSet<Biome>(Arrays.asList(biomes));
            if (set.contains(null)) {
                throw new IllegalArgumentException("Structure biome constraint cannot contain null");
            }
            this.structureBiomes = set;
            return this;
        }

        /** Structure-content loot tables. */
        public Builder chestTables(String... tableIds) {
            for (String tableId : tableIds) {
                // A table id without a namespace is parsed into the minecraft namespace by
                // ResourceLocation.
                chestTables.add(new ResourceLocation(tableId));
            }
            return this;
        }

        /** Structure-content hostile spawn. */
        public Builder spawnLoad(String entity, int weight, int minGroup, int maxGroup) {
            spawnLoads.add(new SpawnLoad(entity, weight, minGroup, maxGroup));
            return this;
        }

        /** Build a dimension-, biome- or structure-fallback axis. */
        public EnvironmentAxis build() {
            if (fallback == null) {
                throw new IllegalArgumentException("Axis requires fallback data");
            }
            // Structure axes must name the vanilla structure but may omit structureBiomes. Every
            // other kind must leave all four structure payloads unset, so calling chestTables on a
            // biome axis makes build() throw.
            if (fallback.kind() == Kind.STRUCTURE) {
                if (structureName == null || structureName.isEmpty()) {
                    throw new IllegalArgumentException("Structure axis requires the vanilla structure name: " + id);
                }
            } else if (structureName != null || structureBiomes != null || !chestTables.isEmpty()
                    || !spawnLoads.isEmpty()) {
                throw new IllegalArgumentException("Structure payloads belong to structure axes: " + id);
            }
            return new EnvironmentAxis(this);
        }

        /** Build an axis only gated by weather. */
        public EnvironmentAxis buildWeather() {
            // This checks only that no fallback was set, and the resulting axis reports
            // Kind.WEATHER through kind().
            if (fallback != null) {
                throw new IllegalArgumentException("Weather axes carry no fallback data");
            }
            return new EnvironmentAxis(this);
        }
    }

    private EnvironmentAxis(Builder builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.fallback = builder.fallback;
        // Without an explicit effect id the axis id is reused; for example, the thunder axis gets
        // cloudworks:thunder_environment.
        this.effectId = builder.effectId == null ? id : builder.effectId;
        // The default key appends the id's func_110623_a() value to the "cloudworks.environment."
        // prefix.
        this.displayKey = builder.displayKey == null
                ? "cloudworks.environment." + id.func_110623_a()
                : builder.displayKey;
        this.structureName = builder.structureName;
        // The collections are copied, so later builder calls cannot alter a built axis.
        // structureBiomes stays null when unconstrained, and empty lists become the shared
        // immutable empty list.
        this.structureBiomes = builder.structureBiomes == null
                ? null
                : Collections.unmodifiableSet(new LinkedHashSet<Biome>(builder.structureBiomes));
        this.chestTables = builder.chestTables.isEmpty()
                ? Collections.<ResourceLocation>emptyList()
                : Collections.unmodifiableList(new java.util.ArrayList<ResourceLocation>(builder.chestTables));
        this.spawnLoads = builder.spawnLoads.isEmpty()
                ? Collections.<SpawnLoad>emptyList()
                : Collections.unmodifiableList(new java.util.ArrayList<SpawnLoad>(builder.spawnLoads));
    }

    public ResourceLocation id() { return id; }
    public Kind kind() { return fallback == null ? Kind.WEATHER : fallback.kind(); }
    public EnvironmentFallback fallback() { return fallback; }
    public ResourceLocation effectId() { return effectId; }
    public String displayKey() { return displayKey; }
    public String structureName() { return structureName; }
    /**
     * Null means there is no biome constraint, which is always the case for non-structure axes.
     */
    public Set<Biome> structureBiomes() { return structureBiomes; }
    public List<ResourceLocation> chestTables() { return chestTables; }
    public List<SpawnLoad> spawnLoads() { return spawnLoads; }

    /** Whether the biome fallback is a snowy biome (Kind.BIOME only). */
    public boolean snowy() {
        // Returns false for every non-biome axis, including weather axes whose fallback is null.
        // For a biome axis it returns the biome's func_150559_j().
        return fallback != null && fallback.kind() == Kind.BIOME && fallback.biome() != null
                && fallback.biome().func_150559_j();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
