/*
 * Builds item conversion specs for the Oredictionificator from OreDictionary names allowed by its
 * filter prefixes. A recipe-less marker adapter identifies the machine. adapter builds one derived
 * adapter per key, rule list and recipe version, and it registers, admits and caches that adapter.
 * Each enabled rule with a valid target yields one spec that turns any one of the ore's items into
 * one target item, but only for items whose first allowed ore name is that rule's ore.
 */
package mekanism.cloudworks.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.data.CloudworksOreRule;
import mekanism.cloudworks.common.registry.CloudworksMachineAdapters;
import mekanism.cloudworks.common.service.CloudworksNativeContracts;
import mekanism.common.recipe.RecipeHandler;
import mekanism.common.tile.machine.TileEntityOredictionificator;

import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

/** OreDictionary conversion adapters for the Oredictionificator, frozen per rule set. */
public final class CloudworksOredictionificator {

    /**
     * Keyed by the shape string built in adapter.
     */
    private static final Map<String, CloudworksMachineAdapter> FROZEN = new ConcurrentHashMap<>();

    /**
     * This marker produces no recipes and serves only for identity comparison in isMachine.
     */
    private static final CloudworksMachineAdapter MARKER = registration -> Collections.emptyList();

    private CloudworksOredictionificator() {
    }

    public static CloudworksMachineAdapter registrationAdapter() {
        return MARKER;
    }

    public static boolean isMachine(ItemStack stack) {
        // Membership is tested against this single marker instance.
        return !stack.func_190926_b() && CloudworksMachineAdapters.getAll(stack).contains(MARKER);
    }

    public static boolean allowed(String name) {
        // Empty prefixes are skipped, so they never let every name through; a prefix "ingot"
        // allows "ingotCopper".
        for (String prefix : TileEntityOredictionificator.possibleFilters) {
            if (!prefix.isEmpty() && name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> names() {
        List<String> names = new ArrayList<>();
        for (String name : OreDictionary.getOreNames()) {
            if (allowed(name)) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    public static boolean validTarget(CloudworksOreRule rule) {
        ItemStack target = rule.target();
        // The target is rejected when func_190926_b or func_77942_o is true or func_77960_j is the
        // wildcard value; it must then match, non-strictly, one of the ore's registered items.
        if (!allowed(rule.ore) || target.func_190926_b() || target.func_77942_o()
              || target.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
            return false;
        }
        for (ItemStack candidate : OreDictionary.getOres(rule.ore, false)) {
            if (OreDictionary.itemMatches(candidate, target, false)) {
                return true;
            }
        }
        return false;
    }

    public static void validate(List<CloudworksOreRule> rules) {
        Set<String> names = new HashSet<>();
        for (CloudworksOreRule rule : rules) {
            // Rejects a repeated ore name or one that isn't allowed. A rule whose target reports
            // func_190926_b passes without a target check; any other target must be valid.
            if (!names.add(rule.ore) || !allowed(rule.ore)
                  || !rule.target().func_190926_b() && !validTarget(rule)) {
                throw new IllegalArgumentException("cloudworks.error.ore_rule_invalid");
            }
        }
    }

    public static CloudworksMachineAdapter adapter(String key, MachineExecutionProfile profile,
          MachineSlotLayout slots, ItemStack machine, List<CloudworksOreRule> rules) {
        // The serialized rules and the recipe version go into the key, so changing any rule or
        // reloading recipes builds a new adapter.
        String shape = key + "|oreRules=" + CloudworksOreRule.writeList(rules) + "|v="
              + RecipeHandler.getGlobalRecipeVersion();
        CloudworksMachineAdapter cached = FROZEN.get(shape);
        // The cached adapter is reused only while admission still reports it.
        if (cached != null && CloudworksAsyncRecipeAdmission.peek(cached).isPresent()) {
            return cached;
        }
        // A cache miss on a worker thread means the rules were not frozen beforehand.
        if (CloudworksNativeContracts.isWorker()) {
            throw new IllegalStateException("Ore rules were not frozen before dispatch");
        }
        List<CloudworksRecipeSpec> recipes = new ArrayList<>();
        for (CloudworksOreRule rule : rules) {
            if (rule.enabled && validTarget(rule)) {
                List<QIOResourceDescriptor> matches = new ArrayList<>();
                for (ItemStack input : OreDictionary.getOres(rule.ore, false)) {
                    // Inputs are skipped under the same checks validTarget applies to targets.
                    if (input.func_190926_b() || input.func_77942_o()
                          || input.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
                        continue;
                    }
                    // Only the input's first whitelisted ore name decides which rule applies.
                    String first = "";
                    for (int ore : OreDictionary.getOreIDs(input)) {
                        if (allowed(OreDictionary.getOreName(ore))) {
                            first = OreDictionary.getOreName(ore);
                            break;
                        }
                    }
                    // Names are scanned in getOreIDs order, so an item listed as "dustIron" and
                    // then "ingotIron", both allowed, matches only the dustIron rule.
                    if (rule.ore.equals(first)) {
                        matches.add(QIOResourceCodecs.item(input));
                    }
                }
                if (!matches.isEmpty()) {
                    // The spec takes one item as input, lasts one tick, outputs one target item
                    // unscaled, and is named after the rule's ore.
                    recipes.add(CloudworksRecipeSpec.builder("cloudworks:ore/" + rule.ore)
                          .duration(1)
                          .alternatives(matches, 1L, "item_input")
                          .unscaledOutput(QIOResourceCodecs.item(rule.target()), 1L, "item_output")
                          .unscaledOutputs().build());
                }
            }
        }
        // The lambda captures the list and returns an unmodifiable view on each freeze.
        CloudworksMachineAdapter adapter = registration -> Collections.unmodifiableList(recipes);
        CloudworksMachineRegistration registration = new CloudworksMachineRegistration(machine,
              profile, MachineIdentityPolicy.none(), slots, "");
        CloudworksMachineAdapters.registerDerived(adapter, registration);
        CloudworksAsyncRecipeAdmission.admitDerived(adapter, registration);
        // The adapter is cached only after registration and admission both return.
        FROZEN.put(shape, adapter);
        return adapter;
    }
}
