/*
 * Snapshots the five terminal slots of a CloudworksTerminalHost together with its owner, the
 * terminal id and a transfer id. capture and withSlot each create a new random transfer id. apply
 * writes the slots back into a host with the same terminal id, acknowledges that transfer id on
 * the host and persists it. read checks the NBT before building a state: five entries, stack
 * counts, the two machine slots and the energy slot.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mekanism.api.inventory.IInventorySlot;
import mekanism.cloudworks.common.content.CloudworksTerminalHost;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

public final class CloudworksTerminalState {

    private final UUID owner, terminalId, transferId;
    private final List<ItemStack> slots;

    private CloudworksTerminalState(UUID owner, UUID terminalId, UUID transferId, List<ItemStack> slots) {
        // Exactly five stacks are required, so capture on a host with any other number of terminal
        // slots throws.
        if (slots.size() != 5) {
            throw new IllegalArgumentException("Invalid terminal slot count");
        }
        this.owner = owner;
        this.terminalId = terminalId;
        this.transferId = transferId;
        this.slots = new ArrayList<>();
        for (ItemStack slot : slots) {
            this.slots.add(slot.func_77946_l());
        }
    }

    public static CloudworksTerminalState capture(UUID owner, CloudworksTerminalHost host) {
        List<ItemStack> slots = new ArrayList<>();
        for (IInventorySlot slot : host.terminalSlots()) {
            slots.add(slot.getStack());
        }
        // A fresh random transfer id marks each capture as a separate transfer.
        return new CloudworksTerminalState(owner, host.terminalId(), UUID.randomUUID(), slots);
    }

    /**
     * The index must lie in 0..4 or List.set throws. The result gets a new transfer id, so it
     * counts as a different transfer from this snapshot.
     */
    public CloudworksTerminalState withSlot(int slot, ItemStack stack) {
        List<ItemStack> copy = new ArrayList<>(slots);
        copy.set(slot, stack);
        return new CloudworksTerminalState(owner, terminalId, UUID.randomUUID(), copy);
    }

    public UUID owner() {
        return owner;
    }

    public UUID terminalId() {
        return terminalId;
    }

    public UUID transferId() {
        return transferId;
    }

    public ItemStack stack(int index) {
        return slots.get(index).func_77946_l();
    }

    /**
     * restoreSlots throws for a foreign terminal before the transfer is acknowledged. persist runs
     * again after the acknowledgment because the persist inside restoreSlots happens before it.
     */
    public void apply(CloudworksTerminalHost host) {
        restoreSlots(host);
        host.acknowledgeTerminalTransfer(transferId);
        host.persist();
    }

    public void restoreSlots(CloudworksTerminalHost host) {
        // The terminal id and slot count are checked before any slot is written, so a mismatch
        // leaves the host unchanged.
        if (!terminalId.equals(host.terminalId()) || host.terminalSlots().size() != slots.size()) {
            throw new IllegalArgumentException("Foreign terminal");
        }
        for (int i = 0; i < slots.size(); i++) {
            IInventorySlot slot = host.terminalSlots().get(i);
            // BasicInventorySlot is written through setStackUnchecked; other slot types go through
            // setStack.
            if (slot instanceof BasicInventorySlot) {
                ((BasicInventorySlot) slot).setStackUnchecked(slots.get(i).func_77946_l());
            } else {
                slot.setStack(slots.get(i).func_77946_l());
            }
        }
        host.persist();
    }

    public NBTTagCompound write() {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74768_a("schema", 1);
        nbt.func_74778_a("owner", owner.toString());
        nbt.func_74778_a("terminalId", terminalId.toString());
        nbt.func_74778_a("transferId", transferId.toString());
        NBTTagList list = new NBTTagList();
        for (ItemStack stack : slots) {
            NBTTagCompound slot = new NBTTagCompound();
            // An empty slot is still written as a compound with no "stack" key, so positions stay
            // in order and read rebuilds all five entries.
            if (!stack.func_190926_b()) {
                slot.func_74782_a("stack", stack.func_77955_b(new NBTTagCompound()));
            }
            list.func_74742_a(slot);
        }
        nbt.func_74782_a("slots", list);
        return nbt;
    }

    public static CloudworksTerminalState read(NBTTagCompound nbt) {
        CloudworksDataChecks.fields(nbt, Constants.NBT.TAG_STRING, "owner", "terminalId", "transferId");
        CloudworksDataChecks.schema(nbt, 1);
        CloudworksDataChecks.field(nbt, "slots", Constants.NBT.TAG_LIST);
        NBTTagList list = CloudworksDataChecks.list(nbt, "slots", Constants.NBT.TAG_COMPOUND);
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound slot = list.func_150305_b(i);
            // A slot entry without a "stack" key stays field_190927_a.
            ItemStack stack = ItemStack.field_190927_a;
            if (slot.func_74764_b("stack")) {
                CloudworksDataChecks.field(slot, "stack", Constants.NBT.TAG_COMPOUND);
                stack = new ItemStack(slot.func_74775_l("stack"));
                // A present stack may not turn out func_190926_b, and its func_190916_E may not
                // exceed its func_77976_d.
                if (stack.func_190926_b() || stack.func_190916_E() > stack.func_77976_d()) {
                    throw new IllegalArgumentException("Invalid terminal stack");
                }
            }
            slots.add(stack);
        }
        // The count is checked before indexing the machine and energy slots below, so a short list
        // fails with this message and not an index error.
        if (slots.size() != 5) {
            throw new IllegalArgumentException("Invalid terminal slot count");
        }
        // Slots 0 and 1 must be empty or hold an item CloudworksTerminalSlots accepts as a machine.
        for (int slot : new int[]{ContainerCloudworks.SLOT_MACHINE_IN, ContainerCloudworks.SLOT_MACHINE_OUT}) {
            if (!slots.get(slot).func_190926_b() && !CloudworksTerminalSlots.acceptsMachine(slots.get(slot))) {
                throw new IllegalArgumentException("Unregistered terminal machine");
            }
        }
        ItemStack energy = slots.get(ContainerCloudworks.SLOT_ENERGY_IN);
        // The energy slot holds at most a single item, and only one that
        // CloudworksTerminalSlots.acceptsEnergy allows.
        if (!energy.func_190926_b() && (energy.func_190916_E() != 1 || !CloudworksTerminalSlots.acceptsEnergy(energy))) {
            throw new IllegalArgumentException("Invalid terminal energy item");
        }
        // Malformed UUID strings fail here with the exception UUID.fromString throws.
        return new CloudworksTerminalState(UUID.fromString(nbt.func_74779_i("owner")), UUID.fromString(nbt.func_74779_i("terminalId")),
              UUID.fromString(nbt.func_74779_i("transferId")), slots);
    }
}
