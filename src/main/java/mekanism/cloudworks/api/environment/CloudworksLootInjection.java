/*
 * Describes one item to add to a loot pool, aimed either at an entity by name or at an environment
 * axis by id. The two pairs of public factories differ only in whether item metadata is given;
 * without it, metadata is 0. All of them end in the private constructor, which rejects nulls and
 * out-of-range numbers. Every built instance therefore holds a chance in (0, 1], metadata of at
 * least 0, and 1 <= minCount <= maxCount. Instances cannot be changed after construction.
 */
package mekanism.cloudworks.api.environment;

import java.util.Objects;

import net.minecraft.util.ResourceLocation;

/** Data description of a loot-pool addition for an entity or an environment axis. */
public final class CloudworksLootInjection {

    /**
     * Says whether targetId names an entity or an environment axis.
     */
    public enum Target {ENTITY, AXIS}

    private final Target target;
    private final ResourceLocation targetId;
    private final ResourceLocation item;
    private final int meta;
    private final int minCount;
    private final int maxCount;
    private final double chance;

    private CloudworksLootInjection(Target target, ResourceLocation targetId, ResourceLocation item,
                                    int meta, int minCount, int maxCount, double chance) {
        this.target = Objects.requireNonNull(target, "target");
        this.targetId = Objects.requireNonNull(targetId, "targetId");
        this.item = Objects.requireNonNull(item, "item");
        // NaN is tested explicitly because it fails every comparison and would otherwise get past
        // the range checks. A chance of 1 is allowed; a chance of 0 is not.
        if (Double.isNaN(chance) || chance <= 0 || chance > 1) {
            throw new IllegalArgumentException("Loot injection chance must be in (0, 1]: " + chance);
        }
        if (meta < 0) {
            throw new IllegalArgumentException("Loot injection metadata must be non-negative");
        }
        if (minCount < 1) {
            throw new IllegalArgumentException("Loot injection min count must be at least 1");
        }
        // Equal counts are allowed and give a fixed amount, for example a minimum and maximum of
        // 2.
        if (maxCount < minCount) {
            throw new IllegalArgumentException("Loot injection max count is below its min count");
        }
        this.meta = meta;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.chance = chance;
    }

    /** Adds an item to the named entity's loot table. */
    public static CloudworksLootInjection entity(String entityName, ResourceLocation item,
                                                 int minCount, int maxCount, double chance) {
        return entity(entityName, item, 0, minCount, maxCount, chance);
    }

    /** Adds an item with explicit item metadata to the named entity's loot table. */
    public static CloudworksLootInjection entity(String entityName, ResourceLocation item, int meta,
                                                 int minCount, int maxCount, double chance) {
        // Checked before qualified() runs, so a null name fails with a named message instead of
        // inside the string call.
        Objects.requireNonNull(entityName, "entityName");
        return new CloudworksLootInjection(Target.ENTITY, qualified(entityName),
                Objects.requireNonNull(item, "item"), meta, minCount, maxCount, chance);
    }

    /** Adds an item to the loot table bound directly to an environment axis. */
    public static CloudworksLootInjection axis(ResourceLocation axisId, ResourceLocation item,
                                               int minCount, int maxCount, double chance) {
        return axis(axisId, item, 0, minCount, maxCount, chance);
    }

    /** Adds an item with explicit item metadata to an axis loot table. */
    public static CloudworksLootInjection axis(ResourceLocation axisId, ResourceLocation item, int meta,
                                               int minCount, int maxCount, double chance) {
        return new CloudworksLootInjection(Target.AXIS, Objects.requireNonNull(axisId, "axisId"),
                Objects.requireNonNull(item, "item"), meta, minCount, maxCount, chance);
    }

    private static ResourceLocation qualified(String name) {
        // A bare name gets the minecraft namespace, so "zombie" becomes minecraft:zombie. A name
        // such as "othermod:beast" keeps its own namespace.
        return new ResourceLocation(name.indexOf(':') >= 0 ? name : "minecraft:" + name);
    }

    public Target target() {
        return target;
    }

    public ResourceLocation targetId() {
        return targetId;
    }

    public ResourceLocation item() {
        return item;
    }

    public int meta() {
        return meta;
    }

    public int minCount() {
        return minCount;
    }

    public int maxCount() {
        return maxCount;
    }

    public double chance() {
        return chance;
    }

    public String describeTarget() {
        // Builds a readable label such as "entity minecraft:zombie" or "axis " followed by the
        // axis id.
        return target == Target.ENTITY ? "entity " + targetId : "axis " + targetId;
    }
}
