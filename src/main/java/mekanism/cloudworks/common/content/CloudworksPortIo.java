/*
 * Static helpers that move resources between a port's buffer and maps of resource descriptors to
 * unit counts. The buffer is a list of item slots followed by a list of hybrid fluid/gas tanks.
 * Downloads run in two steps: buildRequest plans against the buffers through the private planner,
 * and insertPlanned plans again against live capacity before writing through executeSlot and
 * executeTank. Uploads use planUpload to pick a take per buffer position, applyDrains to remove
 * those takes, and refillPosition to put units back at one position. bufferContent,
 * bufferDescriptor, UploadPlan and applyDrains share one index space: item slots come first, then
 * tanks.
 */
package mekanism.cloudworks.common.content;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.gas.GasStack;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.util.StackUtils;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Holds no state; every method works only on the lists, arrays and maps passed to it.
 */
public final class CloudworksPortIo {

    private CloudworksPortIo() {
    }

    /**
     * Sums the item slots, fluids and gases held in the buffers into one map keyed by descriptor,
     * so equal descriptors add together. It returns null rather than an empty map when nothing is
     * counted, so callers must handle null.
     */
    @Nullable
    public static Map<QIOResourceDescriptor, Long> collect(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks) {
        // Allocated lazily, so buffers with nothing to count give null instead of an empty map.
        Map<QIOResourceDescriptor, Long> available = null;
        for (IInventorySlot slot : itemSlots) {
            ItemStack stack = slot.getStack();
            if (stack.func_190926_b()) {
                continue;
            }
            if (available == null) {
                available = new LinkedHashMap<>();
            }
            // Counts are widened to long and merged with addExact, so two slots of the same item
            // add up (40 and 24 give 64), and an overflow throws ArithmeticException instead of
            // wrapping.
            available.merge(QIOResourceCodecs.item(stack), (long) stack.func_190916_E(), Math::addExact);
        }
        // One hybrid tank is checked for both a fluid and a gas, and each side with a positive
        // amount becomes its own entry.
        for (CloudworksHybridTank tank : tanks) {
            FluidStack fluid = tank.getFluid();
            if (fluid != null && fluid.amount > 0) {
                if (available == null) {
                    available = new LinkedHashMap<>();
                }
                available.merge(QIOResourceCodecs.fluid(fluid), (long) fluid.amount, Math::addExact);
            }
            GasStack gas = tank.getGas();
            if (gas != null && gas.amount > 0) {
                if (available == null) {
                    available = new LinkedHashMap<>();
                }
                available.merge(QIOResourceCodecs.gas(gas), (long) gas.amount, Math::addExact);
            }
        }
        return available;
    }

    /**
     * Empties all buffer positions: slots already empty are left alone, and every tank gets
     * drainAll whatever it holds.
     */
    public static void clearBuffers(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks) {
        for (IInventorySlot slot : itemSlots) {
            if (!slot.isEmpty()) {
                slot.setEmpty();
            }
        }
        for (CloudworksHybridTank tank : tanks) {
            tank.drainAll();
        }
    }

    /** Plan over a simulated snapshot; {@link #insertPlanned} re-validates at execution. */
    public static Map<QIOResourceDescriptor, Long> buildRequest(Map<QIOResourceDescriptor, Long> available, List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks) {
        // LinkedHashMap keeps the iteration order of available, so resources earlier in that map
        // claim slots and tanks first.
        Map<QIOResourceDescriptor, Long> request = new LinkedHashMap<>();
        // Scratch arrays record, per slot and per tank, the descriptor assigned so far and the
        // units committed. They are shared by every entry of available, so a later resource cannot
        // reuse storage an earlier one claimed.
        QIOResourceDescriptor[] plannedSlots = new QIOResourceDescriptor[itemSlots.size()];
        long[] plannedSlotCounts = new long[itemSlots.size()];
        QIOResourceDescriptor[] plannedTanks = new QIOResourceDescriptor[tanks.size()];
        long[] plannedTankCounts = new long[tanks.size()];
        for (Map.Entry<QIOResourceDescriptor, Long> entry : available.entrySet()) {
            long amount = entry.getValue();
            if (amount <= 0) {
                continue;
            }
            // plan returns the part that did not fit, and only the fitted part is requested; e.g.
            // 100 available with 64 room gives leftover 36 and a request of 64.
            long leftover = plan(entry.getKey(), amount, itemSlots, plannedSlots, plannedSlotCounts, tanks, plannedTanks, plannedTankCounts);
            long planned = amount - leftover;
            // Resources with no room at all are left out of the request instead of being stored
            // with zero.
            if (planned > 0) {
                request.put(entry.getKey(), planned);
            }
        }
        return request;
    }

    /**
     * True only for the item, fluid and gas families, and only when the descriptor resolves to a
     * template of its own family; null and any other family give false.
     */
    public static boolean isSupportedDownloadResource(@Nullable QIOResourceDescriptor descriptor) {
        if (descriptor == null) {
            return false;
        }
        String family = descriptor.getFamily();
        if ("item".equals(family)) {
            return descriptor.resolveItemStackTemplate() != null;
        }
        if ("fluid".equals(family)) {
            return descriptor.resolveFluidStackTemplate() != null;
        }
        if ("gas".equals(family)) {
            return descriptor.resolveGasStackTemplate() != null;
        }
        return false;
    }

    /** Re-plans every slot against live capacity and inserts what fits. */
    public static void insertPlanned(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, QIOResourceDescriptor descriptor, long amount) {
        // Fresh scratch arrays mean this plan ignores what buildRequest committed and spreads
        // amount over current capacity only; the planner's leftover is not used, so only what fits
        // is written.
        if (descriptor == null || amount <= 0) {
            return;
        }
        QIOResourceDescriptor[] plannedSlots = new QIOResourceDescriptor[itemSlots.size()];
        long[] plannedSlotCounts = new long[itemSlots.size()];
        QIOResourceDescriptor[] plannedTanks = new QIOResourceDescriptor[tanks.size()];
        long[] plannedTankCounts = new long[tanks.size()];
        plan(descriptor, amount, itemSlots, plannedSlots, plannedSlotCounts, tanks, plannedTanks, plannedTankCounts);
        // Slots are written before tanks, and each position receives the single descriptor and
        // count the planner assigned to it.
        for (int i = 0; i < itemSlots.size(); i++) {
            if (plannedSlots[i] != null) {
                executeSlot(itemSlots.get(i), plannedSlots[i], plannedSlotCounts[i]);
            }
        }
        for (int i = 0; i < tanks.size(); i++) {
            if (plannedTanks[i] != null) {
                executeTank(tanks.get(i), plannedTanks[i], plannedTankCounts[i]);
            }
        }
    }

    /**
     * Adds all values with addExact, so an overflowing total throws instead of wrapping; an empty
     * map gives 0.
     */
    public static long totalUnits(Map<QIOResourceDescriptor, Long> amounts) {
        long total = 0;
        for (long amount : amounts.values()) {
            total = Math.addExact(total, amount);
        }
        return total;
    }

    /** Returns what a buffer position holds; item slots come first, then tanks. */
    public static long bufferContent(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, int index) {
        // Indexes at or past itemSlots.size() are shifted down into the tank list; e.g. with 9
        // slots, index 10 is tank 1.
        if (index < itemSlots.size()) {
            ItemStack stack = itemSlots.get(index).getStack();
            return stack.func_190926_b() ? 0L : stack.func_190916_E();
        }
        CloudworksHybridTank tank = tanks.get(index - itemSlots.size());
        FluidStack fluid = tank.getFluid();
        // A tank with positive fluid reports that amount and otherwise falls back to its gas
        // amount, so a tank holding both reports only the fluid.
        return fluid != null && fluid.amount > 0 ? fluid.amount : tank.getGasAmount();
    }

    /**
     * Uses the same index mapping and fluid-before-gas preference as bufferContent and returns
     * null where a position holds nothing it can describe. planUpload and upload read both methods
     * for the same index and rely on the two agreeing.
     */
    @Nullable
    public static QIOResourceDescriptor bufferDescriptor(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, int index) {
        if (index < itemSlots.size()) {
            ItemStack stack = itemSlots.get(index).getStack();
            return stack.func_190926_b() ? null : QIOResourceCodecs.item(stack);
        }
        CloudworksHybridTank tank = tanks.get(index - itemSlots.size());
        FluidStack fluid = tank.getFluid();
        if (fluid != null && fluid.amount > 0) {
            return QIOResourceCodecs.fluid(fluid);
        }
        GasStack gas = tank.getGas();
        return gas == null || gas.amount <= 0 ? null : QIOResourceCodecs.gas(gas);
    }

    /** One upload round's plan: the take per buffer position, the fitting amount per resource, and the position to pause at. */
    public static final class UploadPlan {

        /**
         * Total take per descriptor, summed over every position that holds it.
         */
        public final Map<QIOResourceDescriptor, Long> fitting = new LinkedHashMap<>();
        /** Parallel to the buffer index space; 0 = no take at this position. */
        public final long[] takes;
        /**
         * Parallel to takes; holds the descriptor of each nonzero take and null elsewhere.
         */
        public final QIOResourceDescriptor[] descriptors;
        /** Buffer index to park on, or -1 when nothing parks. */
        public final int pauseIndex;

        /**
         * Only this class can build plans. A pausing plan is returned with every take zero and
         * fitting empty, so draining it removes nothing.
         */
        UploadPlan(int bufferSize, int pauseIndex) {
            this.takes = new long[bufferSize];
            this.descriptors = new QIOResourceDescriptor[bufferSize];
            this.pauseIndex = pauseIndex;
        }

        public boolean pauses() {
            return this.pauseIndex >= 0;
        }
    }

    /**
     * Plans one upload round over the buffer positions in order, consuming a per-resource room map and the total room as it goes. A position
     * that gets nothing is retried on the next round; if it was already blocked the round before, the plan pauses at that position.
     *
     * @param roomOf resolves the room a resource can still receive, queried once per resource and round; negative answers count as zero.
     */
    public static UploadPlan planUpload(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, ToLongFunction<QIOResourceDescriptor> roomOf,
          boolean[] failedLastRound) {
        // Delegates with Long.MAX_VALUE as total room, so only the room per resource limits the
        // takes.
        return planUpload(itemSlots, tanks, roomOf, failedLastRound, Long.MAX_VALUE);
    }

    public static UploadPlan planUpload(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, ToLongFunction<QIOResourceDescriptor> roomOf,
          boolean[] failedLastRound, long totalRoom) {
        // Zero total room is allowed; it makes every take zero, so positions get flagged as failed
        // or the round pauses.
        if (totalRoom < 0) {
            throw new IllegalArgumentException("Negative upload room");
        }
        final int bufferSize = itemSlots.size() + tanks.size();
        // Room cache for this round, per descriptor. The -1 default marks a descriptor not yet
        // queried, which is why negative roomOf answers are clamped to 0 before caching.
        Map<QIOResourceDescriptor, Long> remainingRoom = new LinkedHashMap<>();
        UploadPlan plan = new UploadPlan(bufferSize, -1);
        for (int index = 0; index < bufferSize; index++) {
            long content = bufferContent(itemSlots, tanks, index);
            // Empty positions, and positions without a descriptor, reset their failure flag, so a
            // later block there starts counting again.
            if (content <= 0) {
                failedLastRound[index] = false;
                continue;
            }
            QIOResourceDescriptor descriptor = bufferDescriptor(itemSlots, tanks, index);
            if (descriptor == null) {
                failedLastRound[index] = false;
                continue; //content without a resolvable descriptor: skip
            }
            long room = remainingRoom.getOrDefault(descriptor, -1L);
            if (room < 0) {
                room = Math.max(0, roomOf.applyAsLong(descriptor));
                remainingRoom.put(descriptor, room);
            }
            // The take is bounded by the content, the room left for this resource and the total
            // room left. With content 50, room 30 and totalRoom 100 the take is 30, leaving 0 room
            // for that resource and 70 in total, so a later position holding the same resource
            // gets 0.
            long take = Math.min(content, Math.min(room, totalRoom));
            // A first zero take only sets the position's flag. A second zero take in a row drops
            // every take planned so far this round and returns a pausing plan; flags at later
            // positions keep their old values.
            if (take == 0) {
                if (failedLastRound[index]) {
                    //Blocked at this position last round too: pause here
                    return new UploadPlan(bufferSize, index);
                }
                failedLastRound[index] = true;
                continue;
            }
            // Room is used up both per descriptor and in total, so positions holding the same
            // resource share one budget.
            remainingRoom.put(descriptor, room - take);
            totalRoom -= take;
            plan.takes[index] = take;
            plan.descriptors[index] = descriptor;
            plan.fitting.merge(descriptor, take, Math::addExact);
            failedLastRound[index] = false;
        }
        return plan;
    }

    /**
     * Walks takes to its full length with the same slot-then-tank index mapping, so takes must
     * cover the buffer positions the way UploadPlan.takes does.
     */
    public static void applyDrains(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, long[] takes) {
        for (int index = 0; index < takes.length; index++) {
            if (takes[index] <= 0) {
                continue;
            }
            if (index < itemSlots.size()) {
                IInventorySlot slot = itemSlots.get(index);
                ItemStack stack = slot.getStack();
                // A take at or above the stack's count empties the slot; otherwise the stack is
                // resized, e.g. 64 items with a take of 20 leave 44.
                long left = stack.func_190916_E() - takes[index];
                if (left <= 0) {
                    slot.setEmpty();
                } else {
                    slot.setStack(StackUtils.size(stack, (int) left));
                }
            } else {
                CloudworksHybridTank tank = tanks.get(index - itemSlots.size());
                FluidStack fluid = tank.getFluid();
                // Drains fluid when the tank has positive fluid and gas otherwise, the same choice
                // bufferContent and bufferDescriptor made when the take was planned.
                if (fluid != null && fluid.amount > 0) {
                    tank.shrinkFluid((int) takes[index]);
                } else {
                    tank.shrinkGas((int) takes[index]);
                }
            }
        }
    }

    /** Puts units back into one buffer position; item units the slot no longer accepts are dropped. */
    public static void refillPosition(List<IInventorySlot> itemSlots, List<CloudworksHybridTank> tanks, int index,
          QIOResourceDescriptor descriptor, long amount) {
        if (amount <= 0 || descriptor == null) {
            return;
        }
        // Item units go in chunks capped by the template's func_77946_l copy's func_77976_d value,
        // each inserted with EXECUTE and INTERNAL automation.
        if (index < itemSlots.size()) {
            ItemStack template = descriptor.resolveItemStackTemplate();
            if (template == null) {
                return;
            }
            long remaining = amount;
            while (remaining > 0) {
                ItemStack chunk = template.func_77946_l();
                chunk.func_190920_e((int) Math.min(remaining, chunk.func_77976_d()));
                int offered = chunk.func_190916_E();
                ItemStack leftover = itemSlots.get(index).insertItem(chunk, Action.EXECUTE, AutomationType.INTERNAL);
                // Accepted is the offer minus the leftover. A partial acceptance keeps the loop
                // going, and a full refusal ends it.
                int accepted = offered - leftover.func_190916_E();
                if (accepted <= 0) {
                    return; //slot no longer accepts the item, drop the remainder
                }
                remaining -= accepted;
            }
            return;
        }
        // The tank side is chosen by the descriptor's family, and other families do nothing. An
        // empty side gets a new stack built from the template, and an occupied side is grown by
        // amount.
        CloudworksHybridTank tank = tanks.get(index - itemSlots.size());
        String family = descriptor.getFamily();
        if ("fluid".equals(family)) {
            FluidStack template = descriptor.resolveFluidStackTemplate();
            if (template == null) {
                return;
            }
            if (tank.getFluid() == null) {
                tank.setFluid(new FluidStack(template, (int) amount));
            } else {
                tank.growFluid((int) amount);
            }
        } else if ("gas".equals(family)) {
            GasStack template = descriptor.resolveGasStackTemplate();
            if (template == null) {
                return;
            }
            if (tank.getGas() == null) {
                tank.setGas(new GasStack(template.getGas(), (int) amount));
            } else {
                tank.growGas((int) amount);
            }
        }
    }

    /**
     * Shared planner: applies {@code amount} of one resource across all matching slots/tanks, recording how much of the plan each entry
     * consumes (including earlier plans in the same arrays) so no storage can be over-committed. Slots/tanks under an earlier plan's
     * resource are left untouched. Returns the uncommitted remainder.
     */
    private static long plan(QIOResourceDescriptor descriptor, long amount, List<IInventorySlot> itemSlots, @Nullable QIOResourceDescriptor[] plannedSlots,
          long[] plannedSlotCounts, List<CloudworksHybridTank> tanks, @Nullable QIOResourceDescriptor[] plannedTanks, long[] plannedTankCounts) {
        // The family decides which storage list is walked; an unresolvable template or an unknown
        // family commits nothing and returns the whole amount.
        String family = descriptor.getFamily();
        long remaining = amount;
        if ("item".equals(family)) {
            if (descriptor.resolveItemStackTemplate() == null) {
                return remaining;
            }
            for (int i = 0; i < itemSlots.size() && remaining > 0; i++) {
                // A slot already assigned to a different descriptor is skipped; unassigned slots
                // and slots with the same descriptor can take more.
                if (plannedSlots[i] != null && !plannedSlots[i].equals(descriptor)) {
                    continue;
                }
                // Remaining is capped to int range before being compared with the int capacity.
                int probe = (int) Math.min(Integer.MAX_VALUE, remaining);
                // Capacity is the slot's simulated room for this resource minus what earlier plans
                // in the same arrays committed, floored at 0; e.g. room 64 with 40 committed
                // leaves 24.
                int capacity = itemSlots.get(i).getResourceCapacity(descriptor, Integer.MAX_VALUE, true, AutomationType.INTERNAL);
                capacity = (int) Math.max(0, capacity - plannedSlotCounts[i]);
                if (capacity > 0) {
                    long take = Math.min(capacity, probe);
                    plannedSlots[i] = descriptor;
                    plannedSlotCounts[i] = Math.addExact(plannedSlotCounts[i], take);
                    remaining -= take;
                }
            }
            return remaining;
        }
        if ("fluid".equals(family) || "gas".equals(family)) {
            boolean fluid = "fluid".equals(family);
            FluidStack fluidTemplate = fluid ? descriptor.resolveFluidStackTemplate() : null;
            GasStack gasTemplate = fluid ? null : descriptor.resolveGasStackTemplate();
            if (fluid ? fluidTemplate == null : gasTemplate == null) {
                return remaining;
            }
            for (int i = 0; i < tanks.size() && remaining > 0; i++) {
                if (plannedTanks[i] != null && !plannedTanks[i].equals(descriptor)) {
                    continue;
                }
                CloudworksHybridTank tank = tanks.get(i);
                // Tanks follow the slot rules, using fluidCapacityFor or gasCapacityFor with the
                // resolved template, minus prior commitments.
                int capacity = fluid ? tank.fluidCapacityFor(fluidTemplate) : tank.gasCapacityFor(gasTemplate);
                capacity = (int) Math.max(0, capacity - plannedTankCounts[i]);
                if (capacity > 0) {
                    long take = Math.min(capacity, remaining);
                    plannedTanks[i] = descriptor;
                    plannedTankCounts[i] = Math.addExact(plannedTankCounts[i], take);
                    remaining -= take;
                }
            }
        }
        return remaining;
    }

    /**
     * Writes the planned count in chunks of at most slot.getLimit(template) units, inserted with
     * EXECUTE and INTERNAL automation.
     */
    private static void executeSlot(IInventorySlot slot, @Nullable QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || amount <= 0) {
            return;
        }
        ItemStack template = descriptor.resolveItemStackTemplate();
        if (template == null) {
            return;
        }
        long remaining = amount;
        while (remaining > 0) {
            ItemStack chunk = template.func_77946_l();
            chunk.func_190920_e((int) Math.min(remaining, slot.getLimit(template)));
            slot.insertItem(chunk, Action.EXECUTE, AutomationType.INTERNAL);
            remaining -= chunk.func_190916_E();
        }
    }

    /**
     * Uses the same fluid-or-gas write as refillPosition's tank branch: an empty side gets a new
     * stack from the template, and an occupied side grows by amount.
     */
    private static void executeTank(CloudworksHybridTank tank, @Nullable QIOResourceDescriptor descriptor, long amount) {
        if (descriptor == null || amount <= 0) {
            return;
        }
        String family = descriptor.getFamily();
        if ("fluid".equals(family)) {
            FluidStack template = descriptor.resolveFluidStackTemplate();
            if (template == null) {
                return;
            }
            if (tank.getFluid() == null) {
                tank.setFluid(new FluidStack(template, (int) amount));
            } else {
                tank.growFluid((int) amount);
            }
        } else if ("gas".equals(family)) {
            GasStack template = descriptor.resolveGasStackTemplate();
            if (template == null) {
                return;
            }
            if (tank.getGas() == null) {
                tank.setGas(new GasStack(template.getGas(), (int) amount));
            } else {
                tank.growGas((int) amount);
            }
        }
    }
}
