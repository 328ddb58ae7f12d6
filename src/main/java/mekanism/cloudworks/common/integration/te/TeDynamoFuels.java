/*
 * Turns the fuel tables of six Thermal Expansion dynamo kinds into Cloudworks recipe
 * specifications, with byMeta choosing the kind by metadata. Each builder wraps a lazy batch
 * source in an adapter, so the TE manager tables are read only when the adapter is invoked, and
 * again on every invocation. freezeFuels turns each batch into a numbered specification, caps the
 * count and routes each through streamSideInput, which splits a large single-fluid side input into
 * many small operations. RF values are converted to joules by multiplying by rfToJoules. Failures
 * inside the TE tables become empty lists or zero energy rather than exceptions.
 */
package mekanism.cloudworks.common.integration.te;

import cofh.core.inventory.ComparableItemStack;
import cofh.thermalexpansion.util.managers.device.CoolantManager;
import cofh.thermalexpansion.util.managers.dynamo.CompressionManager;
import cofh.thermalexpansion.util.managers.dynamo.EnervationManager;
import cofh.thermalexpansion.util.managers.dynamo.MagmaticManager;
import cofh.thermalexpansion.util.managers.dynamo.NumismaticManager;
import cofh.thermalexpansion.util.managers.dynamo.ReactantManager;
import cofh.thermalexpansion.util.managers.dynamo.SteamManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.common.Mekanism;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Freezes the six TE dynamo fuel tables into Cloudworks inputs.
 */
@SuppressWarnings("deprecation")
final class TeDynamoFuels {

    /**
     * Steam batches charge 100 mB of water for each started 25,000 RF of fuel energy, e.g. 80,000
     * RF gives ceil(3.2) = 4 steps, or 400 mB.
     */
    static final int STEAM_RF_PER_100_MB_WATER = 25_000;

    /** Keeps a misbehaving addon table from freezing an unbounded recipe list. */
    static final int MAX_FUEL_ENTRIES = 10_000;

    /** Fluid consumed alongside each reactant item. */
    static final int REACTANT_FLUID_MB = 100;

    /**
     * One reaction copied out of ReactantManager, with energy in RF; the reactant may still be
     * empty and is filtered in reactant().
     */
    static final class ReactantContract {

        final ItemStack reactant;
        final Fluid fluid;
        final int energy;

        ReactantContract(ItemStack reactant, Fluid fluid, int energy) {
            this.reactant = reactant;
            this.fluid = fluid;
            this.energy = energy;
        }
    }

    private TeDynamoFuels() {}

    /**
     * Maps meta 0 to 5 to steam, magmatic, compression, reactant, enervation and numismatic, and
     * throws for any other value. Every argument is a supplier or method reference, so nothing is
     * read from TE until the adapter runs.
     */
    static CloudworksMachineAdapter byMeta(int meta, double rfToJoules) {
        Supplier<Fluid> water = () -> FluidRegistry.WATER;
        switch (meta) {
            case 0:
                return steam(TeDynamoFuels::steamFuels, SteamManager::getFuelEnergy, water, rfToJoules);
            case 1:
                return magmatic(MagmaticManager::getFuels, MagmaticManager::getFuelEnergy, rfToJoules);
            case 2:
                // Compression uses water as its coolant, and CoolantManager supplies the RF it is
                // worth per 100 mB.
                return compression(CompressionManager::getFuels, CompressionManager::getFuelEnergy, water,
                        CoolantManager::getCoolantRF100mB, rfToJoules);
            case 3:
                return reactant(TeDynamoFuels::reactions, rfToJoules);
            case 4:
                return enervation(() -> comparableStacks(EnervationManager::getFuels),
                        EnervationManager::getFuelEnergy, TeDynamoFuels::dischargeables, rfToJoules);
            case 5:
                return numismatic(() -> comparableStacks(NumismaticManager::getFuels),
                        NumismaticManager::getFuelEnergy, rfToJoules);
            default:
                throw new IllegalArgumentException("Unknown Thermal Expansion dynamo meta " + meta);
        }
    }

    /**
     * A throwing supplier or a null set yields an empty list. Each element is converted in its own
     * try block, so one bad entry drops only itself. Null entries, null stacks and stacks for
     * which func_190926_b is true are left out.
     */
    private static List<ItemStack> comparableStacks(Supplier<Set<ComparableItemStack>> fuels) {
        List<ItemStack> out = new ArrayList<>();
        Set<ComparableItemStack> set;
        try {
            set = fuels.get();
        } catch (RuntimeException | LinkageError ignored) {
            return out;
        }
        if (set == null) return out;
        for (ComparableItemStack comparable : set) {
            if (comparable == null) continue;
            try {
                ItemStack stack = comparable.toItemStack();
                if (stack != null && !stack.func_190926_b()) out.add(stack);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return out;
    }

    /**
     * Merges the registered steam fuel table with every registry item that the
     * steam manager assigns energy to; table entries win on duplicate keys.
     */
    private static List<ItemStack> steamFuels() {
        // Every Item in Item.field_150901_e is offered as a fallback, probed through
        // SteamManager.getFuelEnergy.
        return steamFuels(() -> comparableStacks(SteamManager::getFuels), Item.field_150901_e,
                SteamManager::getFuelEnergy);
    }

    /**
     * The LinkedHashMap keeps table entries first, in table order, followed by fallbacks in
     * iteration order. A later table entry with the same key replaces an earlier one but keeps its
     * position. A null table list or a null fallback iterable is allowed. Exceptions from the
     * table supplier itself are not caught here.
     */
    static List<ItemStack> steamFuels(Supplier<List<ItemStack>> table, Iterable<Item> registryFallbacks,
            ToIntFunction<ItemStack> energy) {
        Map<String, ItemStack> fuels = new LinkedHashMap<>();
        List<ItemStack> list = table.get();
        if (list != null) {
            for (ItemStack fuel : list) {
                if (fuel != null && !fuel.func_190926_b()) fuels.put(fuelKey(fuel), fuel);
            }
        }
        if (registryFallbacks == null) return new ArrayList<>(fuels.values());
        for (Item fallback : registryFallbacks) {
            if (fallback == null) continue;
            ItemStack fuel = new ItemStack(fallback);
            // Only the default stack of each item is probed, and an energy lookup that throws
            // counts as 0, so that item is not added.
            if (safeEnergy(energy, fuel) > 0) fuels.putIfAbsent(fuelKey(fuel), fuel);
        }
        return new ArrayList<>(fuels.values());
    }

    /**
     * Joins the registry name and the func_77960_j value with ':', so stacks of one item that
     * differ in that value get separate keys.
     */
    private static String fuelKey(ItemStack fuel) {
        return fuel.func_77973_b().getRegistryName() + ":" + fuel.func_77960_j();
    }

    /**
     * Drops null reactions and those with a null fluid. Empty reactants and non-positive energy
     * are filtered later, in reactant().
     */
    private static List<ReactantContract> reactions() {
        ReactantManager.Reaction[] list = ReactantManager.getReactionList();
        List<ReactantContract> out = new ArrayList<>();
        if (list == null) return out;
        for (ReactantManager.Reaction r : list) {
            if (r != null && r.getFluid() != null) out.add(new ReactantContract(r.getReactant(),
                    r.getFluid(), r.getEnergy()));
        }
        return out;
    }

    /**
     * Builds charge contracts for items known to TeChargerAdapter that lack an Enervation fuel
     * value. Null contracts are dropped.
     */
    private static List<TeChargerAdapter.ChargeContract> dischargeables() {
        List<TeChargerAdapter.ChargeContract> out = new ArrayList<>();
        for (ItemStack stack : TeChargerAdapter.registeredItems()) {
            // Items that already have an Enervation fuel value are covered by the fuel table.
            if (stack.func_190926_b() || EnervationManager.getFuelEnergy(stack) > 0) continue;
            // Items whose energy probe throws are skipped.
            TeChargerAdapter.ChargeContract contract;
            try {
                contract = TeChargerAdapter.probeEnergy(stack);
            } catch (RuntimeException ignored) {
                continue;
            }
            if (contract != null) out.add(contract);
        }
        return out;
    }

    /**
     * A null water fluid yields no batches at all. Otherwise, each fuel with positive energy
     * becomes an item batch with its full RF in joules, plus the water from
     * fluidAmountForBatchedEnergy.
     */
    static CloudworksMachineAdapter steam(Supplier<List<ItemStack>> fuels, ToIntFunction<ItemStack> energy,
            Supplier<Fluid> water, double rfToJoules) {
        return freeze("te_dynamo_steam", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            Fluid source = water.get();
            if (source == null) return batches;
            for (ItemStack fuel : nonEmpty(fuels)) {
                int rf = safeEnergy(energy, fuel);
                if (rf <= 0) continue;
                int amount = fluidAmountForBatchedEnergy(rf, STEAM_RF_PER_100_MB_WATER);
                if (amount <= 0) continue;
                batches.add(itemFuel(fuel, rf, rfToJoules)
                        .fluid(new FluidStack(source, amount)));
            }
            return batches;
        });
    }

    /**
     * Energy is read for one full bucket (Fluid.BUCKET_VOLUME mB), and the batch consumes exactly
     * that bucket for that energy.
     */
    static CloudworksMachineAdapter magmatic(Supplier<Set<String>> names,
            ToIntFunction<FluidStack> energy, double rfToJoules) {
        return freeze("te_dynamo_magmatic", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            for (Fluid fluid : fluids(names)) {
                int rf = safeEnergy(energy, new FluidStack(fluid, Fluid.BUCKET_VOLUME));
                if (rf <= 0) continue;
                batches.add(fluidFuel(fluid, Fluid.BUCKET_VOLUME, rf, rfToJoules));
            }
            return batches;
        });
    }

    /**
     * Each fuel fluid is priced per bucket. It needs coolant in 100 mB steps, e.g. 1,000,000 RF at
     * 4,000,000 RF per 100 mB gives ceil(0.25) = 1 step, or 100 mB. A fuel is skipped when the
     * coolant is null or its rate is not positive.
     */
    static CloudworksMachineAdapter compression(Supplier<Set<String>> names,
            ToIntFunction<FluidStack> energy, Supplier<Fluid> coolant,
            ToIntFunction<Fluid> coolantRate, double rfToJoules) {
        return freeze("te_dynamo_compression", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            for (Fluid fuel : fluids(names)) {
                int rf = safeEnergy(energy, new FluidStack(fuel, Fluid.BUCKET_VOLUME));
                if (rf <= 0) continue;
                int ratio = coolantRate.applyAsInt(coolant.get());
                Fluid cooling = coolant.get();
                if (ratio <= 0 || cooling == null) continue;
                int amount = fluidAmountForBatchedEnergy(rf, ratio);
                if (amount <= 0) continue;
                batches.add(fluidFuel(fuel, Fluid.BUCKET_VOLUME, rf, rfToJoules)
                        .fluid(new FluidStack(cooling, amount)));
            }
            return batches;
        });
    }

    /**
     * Each surviving reaction consumes its reactant item plus 100 mB of its fluid, for the
     * reaction's full energy.
     */
    static CloudworksMachineAdapter reactant(Supplier<List<ReactantContract>> reactions, double rfToJoules) {
        return freeze("te_dynamo_reactant", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            for (ReactantContract r : safe(reactions)) {
                if (r == null || r.reactant.func_190926_b() || r.fluid == null || r.energy <= 0) continue;
                batches.add(itemFuel(r.reactant, r.energy, rfToJoules)
                        .fluid(new FluidStack(r.fluid, REACTANT_FLUID_MB)));
            }
            return batches;
        });
    }

    /**
     * Two passes run in order: fuel-table items first, then charged items from the charger
     * contracts. Contract energy is already in joules, so it is not scaled by rfToJoules. The
     * contract's empty stack is emitted as an output. Contracts reporting joules at or below zero
     * are dropped.
     */
    static CloudworksMachineAdapter enervation(Supplier<List<ItemStack>> fuels,
            ToIntFunction<ItemStack> energy, Supplier<List<TeChargerAdapter.ChargeContract>> charged,
            double rfToJoules) {
        return freeze("te_dynamo_enervation", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            for (ItemStack fuel : nonEmpty(fuels)) {
                int rf = safeEnergy(energy, fuel);
                if (rf > 0) batches.add(itemFuel(fuel, rf, rfToJoules));
            }
            for (TeChargerAdapter.ChargeContract contract : safe(charged)) {
                if (contract != null && !(contract.joules() <= 0)) batches.add(new CloudworksRecipeBatch()
                        .item(contract.full()).output(contract.empty()).energy(contract.joules()));
            }
            return batches;
        });
    }

    /**
     * Each coin with positive energy becomes a plain item batch, with no fluid and no output.
     */
    static CloudworksMachineAdapter numismatic(Supplier<List<ItemStack>> coins,
            ToIntFunction<ItemStack> energy, double rfToJoules) {
        return freeze("te_dynamo_numismatic", () -> {
            List<CloudworksRecipeBatch> batches = new ArrayList<>();
            for (ItemStack coin : nonEmpty(coins)) {
                int rf = safeEnergy(energy, coin);
                if (rf > 0) batches.add(itemFuel(coin, rf, rfToJoules));
            }
            return batches;
        });
    }

    /**
     * The returned adapter ignores its registration argument and rebuilds the list from source on
     * every call.
     */
    private static CloudworksMachineAdapter freeze(String prefix, Supplier<List<CloudworksRecipeBatch>> source) {
        return registration -> freezeFuels(prefix, source);
    }

    /**
     * Ids are the prefix plus out.size() at the time of adding, so they run 0, 1, 2 with no gaps
     * even when null or invalid batches are skipped. The size check runs before the null check.
     * Once 10,000 specs exist, any further batch, even a null one, stops the loop and triggers the
     * warning. A null batch list gives an empty list. Otherwise the result cannot be modified.
     */
    static List<CloudworksRecipeSpec> freezeFuels(String prefix, Supplier<List<CloudworksRecipeBatch>> source) {
        List<CloudworksRecipeBatch> batches = source.get();
        if (batches == null) return Collections.emptyList();
        List<CloudworksRecipeSpec> out = new ArrayList<>();
        boolean capped = false;
        for (CloudworksRecipeBatch batch : batches) {
            if (out.size() >= MAX_FUEL_ENTRIES) {
                capped = true;
                break;
            }
            if (batch == null) continue;
            try {
                out.add(streamSideInput(
                        batch.specification(prefix + "_" + out.size(), 1)));
            } catch (IllegalArgumentException ignored) {
                // Entries that cannot form a valid specification are skipped.
            }
        }
        if (capped && Mekanism.logger != null) {
            Mekanism.logger.warn("Cloudworks Thermal Expansion dynamo fuel table '{}' exceeded {}; "
                    + "remaining entries skipped", prefix, MAX_FUEL_ENTRIES);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Only recipes with exactly two inputs and no chance or choice outputs are changed. The side
     * input must be over 4000 units and be a single fluid-stack alternative, and the primary input
     * must resolve to one resource. Every other recipe is returned unchanged.
     */
    static CloudworksRecipeSpec streamSideInput(CloudworksRecipeSpec recipe) {
        // Splits a large single-fluid side input into smaller per-operation units,
        // prepaid by the primary item.
        if (recipe.inputs().size() != 2 || !recipe.chanceOutputs().isEmpty() ||
                !recipe.choiceOutputs().isEmpty()) return recipe;
        CloudworksRecipeSpec.Ingredient primary = recipe.inputs().get(0);
        CloudworksRecipeSpec.Ingredient side = recipe.inputs().get(1);
        if (side.amount() <= 4000L ||
                primary.matcher().singleResource() == null ||
                side.matcher().alternatives().size() != 1 || !QIOResourceCodecs.FLUID_STACK_ID
                .equals(side.matcher().alternatives().get(0).getCodecId())) return recipe;

        // Without energy, the divisor is the gcd of the side amount and every output amount, so
        // the scaled amounts stay whole. e.g. 6000 mB with an output of 4 gives a divisor of 4 and
        // 1500 mB per operation.
        long divisor = side.amount();
        for (CloudworksRecipeSpec.Output item : recipe.outputs()) divisor = gcd(divisor, item.amount());
        // Energy-producing recipes split the side fluid into 100 mB units when it divides evenly.
        if (recipe.energyPerOperation() > 0 && side.amount() % 100L == 0) {
            // For example, 3,200,000 RF of steam fuel needs 12,800 mB of water. That gives a
            // divisor of 128, with 100 mB and 25,000 RF worth of joules per operation.
            divisor = side.amount() / 100L;
        }
        // The primary input keeps its full amount and is declared prepaid for divisor operations.
        // The side fluid and the outputs are divided by divisor.
        CloudworksRecipeSpec.Builder builder = CloudworksRecipeSpec.builder(recipe.id())
                .duration(1).input(primary.matcher().singleResource(), primary.amount(), primary.port())
                .matcher(side.matcher(), side.amount() / divisor, side.port())
                .prepaidFuel(primary.matcher().singleResource(), divisor);
        if (recipe.energyPerOperation() > 0) builder.energyPerOperation(recipe.energyPerOperation() / divisor);
        for (CloudworksRecipeSpec.Output item : recipe.outputs()) {
            builder.unscaledOutput(item.descriptor(), item.amount() / divisor, item.port());
        }
        return builder.build();
    }

    /**
     * Euclid's algorithm. gcd(a, 0) returns a, so an output amount of 0 leaves the divisor
     * unchanged.
     */
    private static long gcd(long a, long b) {
        while (b != 0) {
            long next = a % b;
            a = b;
            b = next;
        }
        return a;
    }

    /**
     * The RF is widened to double before multiplying, so large values cannot overflow int; e.g.
     * 80,000 RF at 2.5 J/RF is 200,000 J.
     */
    private static CloudworksRecipeBatch itemFuel(ItemStack input, int rf, double rfToJoules) {
        return new CloudworksRecipeBatch().item(input).energy((double) rf * rfToJoules);
    }

    /**
     * Same conversion as itemFuel, but the input is amount mB of the given fluid.
     */
    private static CloudworksRecipeBatch fluidFuel(Fluid fluid, int amount, int rf, double rfToJoules) {
        return new CloudworksRecipeBatch().fluid(new FluidStack(fluid, amount))
                .energy((double) rf * rfToJoules);
    }

    /** Fluid needed for {@code rf}, rounded up to whole 100 mB steps; 0 if not representable. */
    static int fluidAmountForBatchedEnergy(double rf, int rfPer100Mb) {
        // Rounds up to whole 100 mB steps, e.g. 25,001 RF at 25,000 per step gives 2 steps, or 200
        // mB. Non-finite or non-positive inputs, and results above Integer.MAX_VALUE, return 0,
        // which the callers treat as a reason to skip.
        if (!Double.isFinite(rf) || rf <= 0 || rfPer100Mb <= 0) return 0;
        double amount = Math.ceil(rf / rfPer100Mb) * 100D;
        if (!Double.isFinite(amount) || amount > Integer.MAX_VALUE) return 0;
        return (int) amount;
    }

    /**
     * A null list gives an immutable empty list. Otherwise returns a new list without nulls and
     * without stacks for which func_190926_b is true. Exceptions from the supplier are not caught
     * here.
     */
    private static List<ItemStack> nonEmpty(Supplier<List<ItemStack>> stacks) {
        List<ItemStack> list = stacks.get();
        if (list == null) return Collections.emptyList();
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : list) {
            if (stack != null && !stack.func_190926_b()) out.add(stack);
        }
        return out;
    }

    /**
     * A null list becomes an immutable empty list; otherwise the supplier's own list is returned
     * as is.
     */
    private static <T> List<T> safe(Supplier<List<T>> values) {
        List<T> list = values.get();
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Names are resolved through FluidRegistry in set iteration order, and names with no
     * registered fluid are dropped. A throwing supplier or a null set gives an empty list.
     */
    private static List<Fluid> fluids(Supplier<Set<String>> names) {
        Set<String> set;
        try {
            set = names.get();
        } catch (RuntimeException | LinkageError ignored) {
            return Collections.emptyList();
        }
        if (set == null) return Collections.emptyList();
        List<Fluid> out = new ArrayList<>();
        for (String name : set) {
            Fluid fluid = FluidRegistry.getFluid(name);
            if (fluid != null) out.add(fluid);
        }
        return out;
    }

    /**
     * Any exception or linkage error becomes 0. Every caller requires a positive value, so a
     * failing lookup simply excludes that fuel.
     */
    private static <T> int safeEnergy(ToIntFunction<T> energy, T fuel) {
        try {
            return energy.applyAsInt(fuel);
        } catch (RuntimeException | LinkageError ignored) {
            return 0;
        }
    }
}
