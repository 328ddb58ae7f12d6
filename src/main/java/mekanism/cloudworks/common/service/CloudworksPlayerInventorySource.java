package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.cloudworks.api.transfer.CloudworksUploadReservation;
import mekanism.cloudworks.api.transfer.ICloudworksUploadSource;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * {@link ICloudworksUploadSource} over the player's own inventory.
 *
 * <p>{@link #reserve} plans which slots supply the machines and tracks them as reserved without
 * touching the stacks; {@link #acknowledge} removes the reserved machines from the slots,
 * {@link #rollback} only drops the reservation.
 */
public final class CloudworksPlayerInventorySource implements ICloudworksUploadSource {
    // Open reservations are kept by transfer id in memory only; items leave the slots only on acknowledge.
    private final List<ItemStack> slots;
    /**
     * sourceId is also returned as the debit player, so the source is charged to the inventory's
     * player rather than to the owner.
     */
    private final UUID sourceId, owner;
    private final Runnable changeNotifier;
    /**
     * Insertion-ordered map of open reservations; reservedOn sums across all of them, so two open
     * plans on one slot are never allowed to exceed its count.
     */
    private final Map<UUID, Plan> pending = new LinkedHashMap<>();
    /**
     * Counts acknowledged transfers that could not be fully removed; it only ever increases and is
     * never reset here.
     */
    private int shortfalls;

    public CloudworksPlayerInventorySource(List<ItemStack> slots, UUID sourceId, UUID owner, Runnable changeNotifier) {
        this.slots = slots;
        this.sourceId = sourceId;
        this.owner = owner;
        this.changeNotifier = changeNotifier;
    }

    /** Same machine = same item and NBT, Forge caps excluded. */
    private static boolean sameMachine(ItemStack stored, ItemStack wanted) {
        return ItemStack.func_179545_c(stored, wanted) && strip(stored).equals(strip(wanted));
    }

    /**
     * Copies the tag before removing ForgeCaps so the stack's own NBT is left untouched; a stack
     * without a tag compares equal to an empty compound.
     */
    private static NBTTagCompound strip(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) return new NBTTagCompound();
        NBTTagCompound copy = tag.func_74737_b();
        copy.func_82580_o("ForgeCaps");
        return copy;
    }

    @Override
    public UUID sourceId() {
        return sourceId;
    }

    @Override
    public UUID owner() {
        return owner;
    }

    @Override
    public UUID debitPlayer() {
        return sourceId;
    }

    /** Acknowledged transfers whose machines could not be fully removed from the slots. */
    public int shortfalls() {
        return shortfalls;
    }

    private List<Integer> matching(ItemStack requested) {
        List<Integer> indices = new ArrayList<>();
        for (int index = 0; index < slots.size(); index++) {
            ItemStack stored = slots.get(index);
            // Null and empty entries are skipped, so holes in the slot list never match.
            if (stored != null && !stored.func_190926_b() && sameMachine(stored, requested)) indices.add(index);
        }
        return indices;
    }

    /** Units of the given slot already held by open reservations. */
    private int reservedOn(int slotIndex) {
        int reserved = 0;
        for (Plan plan : pending.values())
            for (int i = 0; i < plan.slotIndices.length; i++)
                if (plan.slotIndices[i] == slotIndex) reserved += plan.amounts[i];
        return reserved;
    }

    @Override
    public boolean canUpload(UUID lineId, ItemStack requested, int count) {
        // Null, empty or non-positive requests are refused, which also makes reserve return null
        // for them.
        if (requested == null || requested.func_190926_b() || count <= 0) return false;
        int available = 0;
        for (int index : matching(requested))
            available += Math.max(0, slots.get(index).func_190916_E() - reservedOn(index));
        return available >= count;
    }

    @Override
    public CloudworksUploadReservation reserve(UUID transferId, ItemStack requested, int count, UUID lineId) {
        if (!canUpload(lineId, requested, count)) return null;
        List<Integer> plannedSlots = new ArrayList<>();
        List<Integer> plannedAmounts = new ArrayList<>();
        ItemStack template = null;
        int remaining = count;
        for (int index : matching(requested)) {
            if (remaining == 0) break;
            // Recomputed per slot because the slot may already be partly held by other open
            // reservations.
            int free = Math.max(0, slots.get(index).func_190916_E() - reservedOn(index));
            int take = Math.min(free, remaining);
            if (take <= 0) continue;
            // The first contributing stack's copy becomes the template that acknowledge matches
            // against later.
            if (template == null) template = slots.get(index).func_77946_l();
            plannedSlots.add(index);
            plannedAmounts.add(take);
            remaining -= take;
        }
        if (remaining != 0 || template == null) return null; // canUpload proved both; never partial.
        int[] planSlots = new int[plannedSlots.size()];
        int[] planAmounts = new int[plannedAmounts.size()];
        for (int i = 0; i < planSlots.length; i++) {
            planSlots[i] = plannedSlots.get(i);
            planAmounts[i] = plannedAmounts.get(i);
        }
        // A repeated transferId replaces the earlier plan instead of adding a second one.
        pending.put(transferId, new Plan(planSlots, planAmounts, template));
        return new CloudworksUploadReservation(transferId, owner, sourceId, lineId, "inventory", template, count,
              CloudworksUploadReservation.State.RESERVED);
    }

    @Override
    public long acknowledge(UUID transferId) {
        Plan plan = pending.get(transferId);
        if (plan == null) return 0;
        // The plan is removed before any stack is touched, so acknowledging the same id twice
        // debits only once; the second call returns 0.
        pending.remove(transferId);
        long remaining = countOf(plan);
        // Commit over all matching slots, independent of how the snapshot was spread over them.
        // Any mismatch is counted as a shortfall.
        for (int index = 0; index < slots.size() && remaining > 0; index++) {
            ItemStack stored = slots.get(index);
            if (stored == null || stored.func_190926_b() || !sameMachine(stored, plan.template)) continue;
            long take = Math.min(remaining, stored.func_190916_E());
            if (take > 0) {
                // The long-to-int cast holds because remaining starts as the sum of int amounts
                // from one reservation of an int count.
                stored.func_190918_g((int) take);
                remaining -= take;
            }
        }
        if (remaining > 0) {
            shortfalls++;
            System.err.println("CLOUDWORKS-DEBIT shortfall transfer=" + transferId + " missing=" + remaining
                  + " machine=" + plan.template.func_77973_b().getRegistryName());
        }
        // Called even when nothing could be taken, so listeners refresh after every acknowledged
        // transfer.
        if (changeNotifier != null) changeNotifier.run();
        // Zero means the full amount was removed; a positive value is the number of units still
        // missing.
        return remaining;
    }

    @Override
    public void rollback(UUID transferId) {
        // The machines never left the slots — only the reservation is dropped.
        pending.remove(transferId);
    }

    /** Number of open reservations. */
    public int pendingCount() {
        return pending.size();
    }

    private static long countOf(Plan plan) {
        long total = 0;
        for (int amount : plan.amounts) total += amount;
        return total;
    }

    private static final class Plan {
        final int[] slotIndices, amounts;
        final ItemStack template;

        Plan(int[] slotIndices, int[] amounts, ItemStack template) {
            this.slotIndices = slotIndices;
            this.amounts = amounts;
            this.template = template;
        }
    }
}
