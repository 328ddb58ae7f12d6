/*
 * Turns a list of candidate item stacks into charging recipes for one machine. freeze reads the
 * candidates, hands each one to the probe function (probeEnergy by default), and turns every
 * usable pair into a recipe batch with a sequential id and a tick duration. probeEnergy drains one
 * copy and charges a second copy through fill and drain. Both helpers try strict energy, Tesla,
 * Forge Energy, RF items and IC2 in that order, and act through the first that matches.
 */
package mekanism.cloudworks.common.integration.te;

import cofh.redstoneflux.api.IEnergyContainerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import mekanism.api.Action;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.CloudworksMachineRegistration;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.common.recipe.CloudworksRecipeBatch;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.integration.forgeenergy.ForgeEnergyIntegration;
import mekanism.common.integration.ic2.IC2Integration;
import mekanism.common.integration.redstoneflux.RFIntegration;
import mekanism.common.integration.tesla.TeslaIntegration;
import mekanism.common.util.MekanismUtils;

import net.darkhax.tesla.api.ITeslaConsumer;
import net.darkhax.tesla.api.ITeslaProducer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * Freezes recharge-mode recipes at registration: the candidate supplier is read once inside
 * freeze, each candidate is probed on throwaway copies, and every (empty, full) pair that
 * carried a positive charge becomes a recipe. The recipe count is capped per machine and the
 * duration floors at one tick.
 */
final class TeChargerAdapter implements CloudworksMachineAdapter {

    /** Energy offered to and drawn from a throwaway probe stack. */
    private static final double BIG_JOULES = 1.0E15;
    /** Hard cap on recipes per machine; candidates past it are dropped in supplier order. */
    static final int MAX_ENERGY_RECIPES = 10_000;

    /**
     * Recipe ids are this prefix plus "_" and the recipe's index in the result, so they run
     * prefix_0, prefix_1 and so on.
     */
    private final String idPrefix;
    private final Supplier<List<ItemStack>> candidates;
    /**
     * May return null or throw a RuntimeException. In either case freeze drops that candidate and
     * keeps going.
     */
    private final Function<ItemStack, ChargeContract> probe;
    /**
     * Multiplied by speed, this gives the RF per tick that durationTicks divides the charge by.
     */
    private final double basePowerRf;
    private final double speed;
    /**
     * Joules per RF. durationTicks divides a contract's joules by this to get RF back.
     */
    private final double rfToJoules;

    /** One discovered recharge mode: the stored pair and the joules it carried. */
    static final class ChargeContract {

        final ItemStack empty;
        final ItemStack full;
        final double joules;

        ChargeContract(ItemStack empty, ItemStack full, double joules) {
            this.empty = empty;
            this.full = full;
            this.joules = joules;
        }

        ItemStack empty() {
            return empty;
        }

        ItemStack full() {
            return full;
        }

        double joules() {
            return joules;
        }
    }

    TeChargerAdapter(String idPrefix, Supplier<List<ItemStack>> candidates,
                     Function<ItemStack, ChargeContract> probe,
                     double basePowerRf, double speed, double rfToJoules) {
        this.idPrefix = idPrefix;
        this.candidates = candidates;
        this.probe = probe;
        this.basePowerRf = basePowerRf;
        this.speed = speed;
        this.rfToJoules = rfToJoules;
    }

    String idPrefix() {
        return idPrefix;
    }

    @Override
    public List<CloudworksRecipeSpec> freeze(CloudworksMachineRegistration registration) {
        List<ItemStack> items = candidates.get(); // the one supplier read
        if (items == null) {
            return Collections.emptyList();
        }
        List<CloudworksRecipeSpec> result = new ArrayList<>();
        // Null and empty stacks are skipped before the cap check, so they never use up a recipe
        // slot.
        for (ItemStack candidate : items) {
            if (candidate == null || candidate.func_190926_b()) {
                continue;
            }
            // Checked before probing, so once the cap is reached no further candidates are probed
            // at all.
            if (result.size() >= MAX_ENERGY_RECIPES) {
                break;
            }
            ChargeContract contract;
            try {
                contract = probe.apply(candidate); // throwaway copies only
            } catch (RuntimeException broken) {
                continue; // a crashing item omits one recipe, not the whole set
            }
            if (contract == null || contract.joules() <= 0.0) {
                continue;
            }
            try {
                // The index is result.size() taken before the add, so ids stay gapless even when
                // earlier candidates were skipped or rejected.
                result.add(new CloudworksRecipeBatch()
                      .item(contract.empty())
                      .output(contract.full())
                      .specification(idPrefix + "_" + result.size(), durationTicks(contract)));
            } catch (IllegalArgumentException notFrozenSafe) {
                // Pairs the batch rejects are skipped.
            }
        }
        // The caller gets a read-only view, so the frozen set cannot be changed through it.
        return Collections.unmodifiableList(result);
    }

    private int durationTicks(ChargeContract contract) {
        // Example: 80,000 J at 2.5 J/RF is 32,000 RF. At 40 RF base and speed 1.5, that is 60 RF
        // per tick, and ceil(533.33) gives 534 ticks. The max keeps very small charges at one tick
        // or more.
        double rf = contract.joules() / rfToJoules;
        return (int) Math.max(1, Math.ceil(rf / (basePowerRf * speed)));
    }

    /** Default candidate set: one stack of every registered item. */
    static List<ItemStack> registeredItems() {
        List<ItemStack> items = new ArrayList<>();
        // One stack per registered item, built with the item-only constructor and no NBT.
        for (Item item : GameRegistry.findRegistry(Item.class).getValues()) {
            items.add(new ItemStack(item));
        }
        return items;
    }

    /**
     * Returns the (empty, full) pair and gained joules one throwaway charge produced, or null
     * when nothing was inserted or the drained and filled copies are equal.
     */
    static ChargeContract probeEnergy(ItemStack stack) {
        // A copy of the source stack is drained, and a copy of that drained stack is charged. The
        // charged amount becomes the recipe's joules.
        ItemStack empty = stack.func_77946_l();
        // Draining comes first so that the charge gained afterwards measures the item's capacity
        // from empty, not from whatever charge the candidate already held.
        drain(empty);
        ItemStack full = empty.func_77946_l();
        // Only the drained copy is charged. The source stack and the empty copy keep their state.
        double inserted = fill(full);
        if (inserted <= 0.0) {
            return null;
        }
        // Equal copies would make a recipe whose output cannot be told apart from its input.
        if (ItemStack.func_77989_b(empty, full)) {
            return null;
        }
        return new ChargeContract(empty, full, inserted);
    }

    private static double fill(ItemStack stack) {
        // Only the first matching system is used. Once a branch returns, the later systems are
        // never tried for this stack.
        if (stack.hasCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null)) {
            IStrictEnergyHandler handler = stack.getCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null);
            if (handler != null && handler.getEnergyContainerCount() > 0) {
                // insertEnergy returns what was not accepted, so the amount taken is the offer
                // minus that remainder. Example: an item that holds 1,000,000 J leaves 1e15 - 1e6
                // over, which gives 1e6.
                return BIG_JOULES - handler.insertEnergy(BIG_JOULES, Action.EXECUTE);
            }
        }
        if (MekanismUtils.useTesla() && stack.hasCapability(Capabilities.TESLA_CONSUMER_CAPABILITY, null)) {
            ITeslaConsumer consumer = stack.getCapability(Capabilities.TESLA_CONSUMER_CAPABILITY, null);
            if (consumer != null) {
                // The false flag commits the transfer on the throwaway copy. The result is
                // converted from Tesla units to joules.
                return TeslaIntegration.fromTesla(consumer.givePower(Long.MAX_VALUE / 2, false));
            }
        }
        if (MekanismUtils.useForge() && stack.hasCapability(CapabilityEnergy.ENERGY, null)) {
            IEnergyStorage storage =
                  stack.getCapability(CapabilityEnergy.ENERGY, null);
            // A storage that cannot receive falls through to the RF and IC2 checks instead of
            // returning zero.
            if (storage != null && storage.canReceive()) {
                return ForgeEnergyIntegration.fromForge(storage.receiveEnergy(Integer.MAX_VALUE, false));
            }
        }
        if (MekanismUtils.useRF() && stack.func_77973_b() instanceof IEnergyContainerItem) {
            IEnergyContainerItem container =
                  (IEnergyContainerItem) stack.func_77973_b();
            return RFIntegration.fromRF(container.receiveEnergy(stack, Integer.MAX_VALUE, false));
        }
        // Reached only when no earlier system matched. The EU charged is converted to joules.
        if (MekanismUtils.useIC2()) {
            return IC2Integration.fromEU(IC2Integration.chargeItem(stack, 2_147_483_647.0, true, false));
        }
        // Zero makes probeEnergy return null, so the candidate produces no recipe.
        return 0.0;
    }

    private static void drain(ItemStack stack) {
        // Follows the same system order as fill and stops after the first match. The Tesla branch
        // checks the producer capability, whereas fill checks the consumer one.
        if (stack.hasCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null)) {
            IStrictEnergyHandler handler = stack.getCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null);
            if (handler != null && handler.getEnergyContainerCount() > 0) {
                handler.extractEnergy(BIG_JOULES, Action.EXECUTE);
                return;
            }
        }
        if (MekanismUtils.useTesla() && stack.hasCapability(Capabilities.TESLA_PRODUCER_CAPABILITY, null)) {
            ITeslaProducer producer = stack.getCapability(Capabilities.TESLA_PRODUCER_CAPABILITY, null);
            if (producer != null) {
                producer.takePower(Long.MAX_VALUE / 2, false);
                return;
            }
        }
        if (MekanismUtils.useForge() && stack.hasCapability(CapabilityEnergy.ENERGY, null)) {
            IEnergyStorage storage =
                  stack.getCapability(CapabilityEnergy.ENERGY, null);
            // Unlike fill, this branch does not check canReceive or canExtract first. Any non-null
            // storage is asked to extract.
            if (storage != null) {
                storage.extractEnergy(Integer.MAX_VALUE, false);
                return;
            }
        }
        if (MekanismUtils.useRF() && stack.func_77973_b() instanceof IEnergyContainerItem) {
            IEnergyContainerItem container =
                  (IEnergyContainerItem) stack.func_77973_b();
            container.extractEnergy(stack, Integer.MAX_VALUE, false);
            return;
        }
        if (MekanismUtils.useIC2()) {
            // Last resort, reached only when none of the earlier systems matched.
            IC2Integration.dischargeItemToMekanism(stack, 2_147_483_647.0, true, false);
        }
    }
}
