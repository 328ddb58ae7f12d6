/*
 * Decides whether a resource descriptor satisfies a recipe ingredient. Static factories build one
 * of several shapes: exact alternatives sharing one codec, any resource of a codec, a single item
 * rule, or a list of item rules used as an allowlist or as an exclusion list. matches() first
 * requires the candidate to have the matcher's codec. It then applies whichever shape the factory
 * set. singleResource() returns a concrete descriptor only when the matcher stands for exactly one
 * resource.
 */
package mekanism.cloudworks.api.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

public final class CloudworksResourceMatcher {

    private final List<QIOResourceDescriptor> alternatives;
    private final ResourceLocation codec;
    private final ItemRule itemRule;
    private final List<ItemRule> itemRules;
    private final boolean exclusion;
    private final boolean itemList;
    /**
     * Set only by item(). It is the descriptor that singleResource returns for a single item rule.
     */
    private final QIOResourceDescriptor representative;

    private CloudworksResourceMatcher(List<QIOResourceDescriptor> alternatives, ResourceLocation codec, ItemRule itemRule,
          List<ItemRule> itemRules, boolean exclusion) {
        this(alternatives, codec, itemRule, itemRules, exclusion, null);
    }

    private CloudworksResourceMatcher(List<QIOResourceDescriptor> alternatives, ResourceLocation codec, ItemRule itemRule,
          List<ItemRule> itemRules, boolean exclusion, QIOResourceDescriptor representative) {
        this.representative = representative;
        this.alternatives = Collections.unmodifiableList(new ArrayList<>(alternatives));
        this.codec = codec;
        this.itemRule = itemRule;
        this.itemRules = Collections.unmodifiableList(new ArrayList<>(itemRules));
        this.exclusion = exclusion;
        itemList = itemRule == null && alternatives.isEmpty() && (exclusion || !itemRules.isEmpty());
    }

    public static CloudworksResourceMatcher exact(QIOResourceDescriptor descriptor) {
        return alternatives(Collections.singletonList(descriptor));
    }

    /**
     * The codec of the first descriptor becomes the matcher's codec. Every entry must be resolved
     * and share that codec. An empty list throws IllegalArgumentException, and a null list or a
     * null first entry throws NullPointerException.
     */
    public static CloudworksResourceMatcher alternatives(List<QIOResourceDescriptor> descriptors) {
        Objects.requireNonNull(descriptors);
        if (descriptors.isEmpty()) {
            throw new IllegalArgumentException("Empty resource matcher");
        }
        ResourceLocation codec = Objects.requireNonNull(descriptors.get(0)).getCodecId();
        List<QIOResourceDescriptor> copy = new ArrayList<>(descriptors.size());
        for (QIOResourceDescriptor descriptor : descriptors) {
            // Every alternative must be resolved and share the first descriptor's codec.
            if (descriptor == null || !descriptor.isResolved() || !codec.equals(descriptor.getCodecId())) {
                throw new IllegalArgumentException("Invalid resource alternatives");
            }
            copy.add(descriptor);
        }
        return new CloudworksResourceMatcher(copy, codec, null, Collections.emptyList(), false);
    }

    /**
     * With no alternatives and no rules, this matcher accepts any candidate of the given codec.
     */
    public static CloudworksResourceMatcher codec(ResourceLocation codec) {
        return new CloudworksResourceMatcher(Collections.emptyList(), Objects.requireNonNull(codec), null, Collections.emptyList(), false);
    }

    /**
     * Builds one item rule from the descriptor's payload. The descriptor is kept as the
     * representative so that singleResource can return it.
     */
    public static CloudworksResourceMatcher item(QIOResourceDescriptor descriptor) {
        Objects.requireNonNull(descriptor);
        if (!descriptor.isResolved() || !QIOResourceCodecs.ITEM_STACK_ID.equals(descriptor.getCodecId())) {
            throw new IllegalArgumentException("Expected an item descriptor");
        }
        NBTTagCompound payload = descriptor.getPayload();
        return new CloudworksResourceMatcher(Collections.emptyList(), QIOResourceCodecs.ITEM_STACK_ID, ItemRule.read(payload),
              Collections.emptyList(), false, descriptor);
    }

    /**
     * Each descriptor is checked through item(), so any descriptor that is not an item descriptor
     * makes the whole list fail.
     */
    public static CloudworksResourceMatcher itemAllowlist(List<QIOResourceDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
            throw new IllegalArgumentException("Empty item allowlist");
        }
        List<ItemRule> rules = new ArrayList<>();
        if (descriptors != null) {
            for (QIOResourceDescriptor descriptor : descriptors) {
                rules.add(item(descriptor).itemRule);
            }
        }
        return new CloudworksResourceMatcher(Collections.emptyList(), QIOResourceCodecs.ITEM_STACK_ID, null, rules, false);
    }

    /**
     * Unlike the allowlist, this accepts a null or empty list. With no rules, matches() falls
     * through to the empty-alternatives case and accepts every item-codec candidate.
     */
    public static CloudworksResourceMatcher itemExclusionList(List<QIOResourceDescriptor> descriptors) {
        List<ItemRule> rules = new ArrayList<>();
        if (descriptors != null) {
            for (QIOResourceDescriptor descriptor : descriptors) {
                rules.add(item(descriptor).itemRule);
            }
        }
        return new CloudworksResourceMatcher(Collections.emptyList(), QIOResourceCodecs.ITEM_STACK_ID, null, rules, true);
    }

    /**
     * The checks run in a fixed order: codec, then a single item rule, then a rule list, then an
     * open codec match, then exact alternatives. The first shape that applies decides the result.
     */
    public boolean matches(QIOResourceDescriptor candidate) {
        if (candidate == null || !codec.equals(candidate.getCodecId())) {
            return false;
        }
        if (itemRule != null) {
            return itemRule.matches(candidate.getPayload());
        }
        if (!itemRules.isEmpty()) {
            boolean matched = false;
            for (ItemRule rule : itemRules) {
                if (rule.matches(candidate.getPayload())) {
                    matched = true;
                    break;
                }
            }
            // An exclusion list inverts the result. For example, if the list holds a rule for item
            // X with damage 32767, a candidate X with damage 5 matches that rule and so is
            // rejected.
            return exclusion ? !matched : matched;
        }
        // This is reached for codec() matchers and for empty exclusion lists, and it accepts
        // anything of the codec.
        if (alternatives.isEmpty()) {
            return true;
        }
        // Alternatives are compared with descriptor equals, so only an exact descriptor match is
        // accepted.
        for (QIOResourceDescriptor descriptor : alternatives) {
            if (descriptor.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    public ResourceLocation codec() {
        return codec;
    }

    public List<QIOResourceDescriptor> alternatives() {
        return alternatives;
    }

    /**
     * Returns the sole alternative when there is exactly one. For a single item rule without a
     * wildcard damage, it returns the representative. It returns null for codec matchers, for rule
     * lists and for lists with several alternatives.
     */
    public QIOResourceDescriptor singleResource() {
        if (alternatives.size() == 1) {
            return alternatives.get(0);
        }
        // 32767 is the wildcard damage value
        return representative == null || itemRule == null || itemRule.damage == 32767 ? null : representative;
    }

    // Item matching rule: exact id, damage with the 32767 wildcard, and exact NBT tag comparison.
    private static final class ItemRule {

        private final String id;
        private final int damage;
        private final boolean hasTag;
        private final NBTTagCompound tag;

        private ItemRule(String id, int damage, boolean hasTag, NBTTagCompound tag) {
            this.id = id;
            this.damage = damage;
            this.hasTag = hasTag;
            this.tag = tag == null ? null : tag.func_74737_b();
        }

        /**
         * Reads the id and Damage from the payload. The "tag" compound is kept only when the
         * payload has one, and hasTag records whether it was present.
         */
        static ItemRule read(NBTTagCompound payload) {
            boolean hasTag = payload.func_150297_b("tag", 10);
            return new ItemRule(payload.func_74779_i("id"), payload.func_74765_d("Damage"), hasTag, hasTag ? payload.func_74775_l("tag") : null);
        }

        /**
         * The id must match, and a damage of 32767 on either side accepts any damage. A rule with
         * damage 2 rejects a payload with damage 3. The presence of a tag must agree on both
         * sides, so a rule without a tag rejects a payload that has one.
         */
        boolean matches(NBTTagCompound payload) {
            int actualDamage = payload.func_74765_d("Damage");
            return id.equals(payload.func_74779_i("id")) && (damage == 32767 || actualDamage == 32767 || damage == actualDamage) &&
                   hasTag == payload.func_150297_b("tag", 10) && (!hasTag || tag.equals(payload.func_74775_l("tag")));
        }
    }
}
