/*
 * Turns script-side items, fluids, gases, infuse types, ingredients and serialized descriptors
 * into an immutable value that holds a list of alternative QIO resource descriptors and one
 * positive amount. Each factory except ingredient wraps a single descriptor through of. ingredient
 * can produce several alternatives, one per matching concrete item variant. The constructor is the
 * single validation point, so every instance, including those made by withAmount, has at least one
 * resolved alternative and an amount above zero. single() is the narrowing step that callers
 * needing one exact resource (such as storage uploads and downloads) must go through.
 */
package mekanism.cloudworks.common.integration.crafttweaker;

import crafttweaker.annotations.ZenRegister;
import crafttweaker.api.data.IData;
import crafttweaker.api.item.IIngredient;
import crafttweaker.api.item.IItemStack;
import crafttweaker.api.liquid.ILiquidStack;
import crafttweaker.api.minecraft.CraftTweakerMC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.common.integration.crafttweaker.gas.IGasStack;
import mekanism.common.integration.crafttweaker.helpers.GasHelper;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.oredict.OreDictionary;

import stanhebben.zenscript.annotations.ZenClass;
import stanhebben.zenscript.annotations.ZenGetter;
import stanhebben.zenscript.annotations.ZenMethod;

@ZenClass("mods.cloudworks.Resources")
@ZenRegister
public final class CloudworksResources {

    /**
     * Never empty, and every entry is resolved. Order follows the order in which matching
     * ingredient candidates were found, and the first entry decides what the codec getter reports.
     */
    final List<QIOResourceDescriptor> alternatives;
    /**
     * Always greater than zero once construction succeeds; it applies to whichever alternative is
     * used, not to each one separately.
     */
    final long amount;

    /**
     * Throws IllegalArgumentException for an empty list, a zero or negative amount, or any
     * unresolved descriptor. The list is copied before being wrapped, so later changes to the
     * caller's list cannot reach this instance.
     */
    private CloudworksResources(final List<QIOResourceDescriptor> alternatives, final long amount) {
        if (alternatives.isEmpty() || amount <= 0) {
            throw new IllegalArgumentException("Resource cannot be empty");
        }
        for (final QIOResourceDescriptor alternative : alternatives) {
            if (!alternative.isResolved()) {
                throw new IllegalArgumentException("Resource codec is unavailable");
            }
        }
        this.alternatives = Collections.unmodifiableList(new ArrayList<>(alternatives));
        this.amount = amount;
    }

    private static CloudworksResources of(final QIOResourceDescriptor resource, final long amount) {
        return new CloudworksResources(Collections.singletonList(resource), amount);
    }

    /**
     * An ingredient that matched two variants yields size 2 and is rejected here, even though it
     * was valid to construct.
     */
    QIOResourceDescriptor single() {
        if (this.alternatives.size() != 1) {
            throw new IllegalArgumentException("Outputs and templates require one exact resource");
        }
        return this.alternatives.get(0);
    }

    @ZenMethod
    public static CloudworksResources item(final IItemStack item) {
        // The amount is taken from the script stack's own count, so item(<x> * 4) carries an
        // amount of 4.
        return of(QIOResourceCodecs.item(CloudworksMachines.stack(item)), item.getAmount());
    }

    @ZenMethod
    public static CloudworksResources fluid(final ILiquidStack liquid) {
        // The null check runs before conversion, so a null liquid fails with NullPointerException
        // instead of being passed to the codec.
        return of(QIOResourceCodecs.fluid(CraftTweakerMC.getLiquidStack(Objects.requireNonNull(liquid))), liquid.getAmount());
    }

    @ZenMethod
    public static CloudworksResources gas(final IGasStack gas) {
        // Both the script gas stack and its converted gas must be non-null. Either one being null
        // throws before a descriptor is built.
        return of(QIOResourceCodecs.gas(Objects.requireNonNull(GasHelper.toGas(Objects.requireNonNull(gas)))), gas.getAmount());
    }

    @ZenMethod
    public static CloudworksResources infuse(final String type, final long amount) {
        // The amount is given explicitly. An unknown infuse type only fails if its descriptor is
        // not resolved, which the constructor rejects.
        return of(CloudworksInfuseResourceCodec.descriptor(type), amount);
    }

    @ZenMethod
    public static CloudworksResources ingredient(final IIngredient ingredient, final long amount) {
        // The ingredient is reduced to fixed descriptors below, so any transformer logic attached
        // to it could never run later. Such ingredients are refused up front.
        if (ingredient == null || ingredient.hasTransformers() || ingredient.hasNewTransformers()) {
            throw new IllegalArgumentException("Script ingredient callbacks cannot enter Runtime");
        }
        final List<QIOResourceDescriptor> alternatives = new ArrayList<>();
        for (final ItemStack candidate : CraftTweakerMC.getIngredient(ingredient).func_193365_a()) {
            if (candidate.func_190926_b()) {
                continue;
            }
            if (candidate.func_77960_j() == OreDictionary.WILDCARD_VALUE) {
                // Wildcard metadata expands to the item's concrete sub-item variants
                final NonNullList<ItemStack> variants = NonNullList.func_191196_a();
                candidate.func_77973_b().func_150895_a(CreativeTabs.field_78027_g, variants);
                for (final ItemStack variant : variants) {
                    if (!variant.func_190926_b() && variant.func_77973_b() == candidate.func_77973_b()
                          && variant.func_77960_j() != OreDictionary.WILDCARD_VALUE) {
                        final ItemStack concrete = variant.func_77946_l();
                        if (candidate.func_77942_o()) {
                            concrete.func_77982_d(candidate.func_77978_p().func_74737_b());
                        }
                        addIngredient(alternatives, concrete, ingredient);
                    }
                }
            } else {
                addIngredient(alternatives, candidate, ingredient);
            }
        }
        // If no candidate matched, alternatives is empty and the constructor throws
        // IllegalArgumentException.
        return new CloudworksResources(alternatives, amount);
    }

    /**
     * Re-tests each concrete stack against the script ingredient, so expanded variants the
     * ingredient does not accept are dropped. Duplicates are skipped using the descriptor's
     * equals, with a linear scan for each addition.
     */
    private static void addIngredient(final List<QIOResourceDescriptor> alternatives, final ItemStack candidate, final IIngredient ingredient) {
        if (!ingredient.matches(CraftTweakerMC.getIItemStack(candidate))) {
            return;
        }
        final QIOResourceDescriptor descriptor = QIOResourceCodecs.item(candidate);
        if (!alternatives.contains(descriptor)) {
            alternatives.add(descriptor);
        }
    }

    @ZenMethod
    public static CloudworksResources descriptor(final IData data, final long amount) {
        // Reads a descriptor from the NBT compound form of the script data. A codec that cannot be
        // resolved is then rejected by the constructor.
        return of(QIOResourceDescriptor.read(CraftTweakerMC.getNBTCompound(data)), amount);
    }

    @ZenMethod
    public CloudworksResources withAmount(final long amount) {
        // Reuses the same alternatives and re-runs full validation, so withAmount(0) throws.
        return new CloudworksResources(this.alternatives, amount);
    }

    @ZenGetter("amount")
    public long getAmount() {
        return amount;
    }

    @ZenGetter("codec")
    public String getCodec() {
        // Reports only the first alternative's codec id. For an ingredient, that is the first
        // matching candidate.
        return alternatives.get(0).getCodecId().toString();
    }
}
