/*
 * Keeps a handheld terminal's upload slots inside the NBT of the item stack it was opened from. On
 * the server the constructor reads or creates a stable terminal id in the stack tag, builds five
 * slots whose changes call persist, then loads their contents from the stack. persist writes the
 * slots back, and every host method that touches the tag except read first passes through
 * requireHostStack, which throws once available reports that the stack was moved or swapped.
 * persistIdentity also starts a player save and keeps its future, which identityDurable polls.
 */
package mekanism.cloudworks.common.content;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import mekanism.api.DataHandlerUtils;
import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.common.inventory.container.item.ItemStackSlotAccess;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

/** Persists a portable terminal's upload slots into its held item's NBT. */
public final class CloudworksTerminalItemHost implements CloudworksTerminalHost {

    private static final String SLOT_TAG = "cloudTerminalSlots";

    private final ItemStackSlotAccess itemAccess;
    private final boolean remote;
    private final EntityPlayer context;
    private final Item hostItem;
    /**
     * Stays null on the client, where the constructor never sets it, so terminalId() throws there.
     */
    private UUID terminalId;
    /**
     * The last player save started by persistIdentity; null until one starts.
     */
    private CompletableFuture<Void> playerSave;
    /**
     * Full stack NBT at the last persistIdentity call, used to skip a second save when nothing
     * changed.
     */
    private NBTTagCompound savedIdentity;
    /**
     * Handed to every slot, so any slot change writes all slot contents back into the stack.
     */
    private final IContentsListener persistListener = this::persist;
    private final List<IInventorySlot> slots;

    public CloudworksTerminalItemHost(@Nonnull EntityPlayer context, @Nonnull ItemStackSlotAccess itemAccess) {
        this.itemAccess = Objects.requireNonNull(itemAccess);
        this.context = context;
        // Client instances never write NBT: persist returns at once and available skips the id
        // check.
        remote = context.field_70170_p.field_72995_K;
        hostItem = itemAccess.getStack().func_77973_b();
        // The same list is written by persist and read by read, so its order is the order the slot
        // contents are stored in.
        slots = Arrays.asList(
              CloudworksTerminalSlots.machineInput(persistListener, 8, 18),
              CloudworksTerminalSlots.machineOutput(persistListener, 26, 18),
              CloudworksTerminalSlots.energyInput(persistListener, 44, 18),
              CloudworksTerminalSlots.upgradeInput(persistListener, 62, 18),
              CloudworksTerminalSlots.upgradeOutput(persistListener, 80, 18));
        ItemStack terminal = itemAccess.getStack();
        if (!remote && !terminal.func_190926_b()) {
            NBTTagCompound tag = terminal.func_77978_p();
            if (tag == null) {
                tag = new NBTTagCompound();
                terminal.func_77982_d(tag);
            }
            // An existing id is kept, so the stack keeps its identity across openings; a missing
            // one is made and written into the tag here.
            if (tag.func_74764_b("cloudTerminalId")) {
                terminalId = UUID.fromString(tag.func_74779_i("cloudTerminalId"));
            } else {
                terminalId = UUID.randomUUID();
                tag.func_74778_a("cloudTerminalId", terminalId.toString());
            }
        }
        read();
    }

    @Override
    public UUID terminalId() {
        return Objects.requireNonNull(terminalId, "Server terminal identity");
    }

    @Override
    public boolean available() {
        if (!itemAccess.isOriginalStackPresent()) {
            return false;
        }
        ItemStack stack = itemAccess.getStack();
        if (stack.func_190926_b() || stack.func_77973_b() != hostItem) {
            return false;
        }
        if (remote) {
            return true;
        }
        // On the server the stack must still carry the id fixed at construction, so a different
        // terminal moved into the same place fails here.
        return terminalId != null && stack.func_77942_o()
              && terminalId.toString().equals(stack.func_77978_p().func_74779_i("cloudTerminalId"));
    }

    public ItemStackSlotAccess itemAccess() {
        return itemAccess;
    }

    @Override
    public boolean allowsOwnerChange() {
        return hostItem == CloudworksItems.TeamTerminal;
    }

    private ItemStack requireHostStack() {
        if (!available()) {
            throw new IllegalStateException("Portable terminal host was replaced");
        }
        return itemAccess.getStack();
    }

    @Override
    public UUID appliedTerminalTransfer() {
        ItemStack stack = requireHostStack();
        return stack.func_77942_o() && stack.func_77978_p().func_150297_b("cloudTerminalApplied", Constants.NBT.TAG_STRING)
              ? UUID.fromString(stack.func_77978_p().func_74779_i("cloudTerminalApplied"))
              : null;
    }

    @Override
    public void acknowledgeTerminalTransfer(UUID transferId) {
        ItemStack stack = requireHostStack();
        if (!stack.func_77942_o()) {
            stack.func_77982_d(new NBTTagCompound());
        }
        stack.func_77978_p().func_74778_a("cloudTerminalApplied", transferId.toString());
    }

    @Override
    public void persistIdentity() {
        persist();
        NBTTagCompound current = requireHostStack().func_77955_b(new NBTTagCompound());
        // A new save is skipped only when the NBT matches the last snapshot and an earlier save
        // exists and has not failed or been cancelled; any change, no earlier save, or a failed
        // one starts another.
        if (current.equals(savedIdentity) && playerSave != null && !playerSave.isCompletedExceptionally()) {
            return;
        }
        if (context instanceof EntityPlayerMP) {
            EntityPlayerMP player = (EntityPlayerMP) context;
            if (player.func_184102_h() != null) {
                playerSave = CloudworksTerminalPersistence.savePlayer(player);
            }
        }
        // The snapshot is taken even when no save could start, such as for a player that is not a
        // server player or has no server.
        savedIdentity = current;
    }

    @Override
    public boolean identityDurable() {
        // With no save ever started there is nothing to wait for.
        if (playerSave == null) {
            return true;
        }
        if (!playerSave.isDone()) {
            return false;
        }
        // A cancelled future counts as completed exceptionally, so persistIdentity starts a fresh
        // save, and false makes the caller poll again.
        if (playerSave.isCancelled()) {
            persistIdentity();
            return false;
        }
        // join rethrows a failed save as a CompletionException rather than reporting it durable.
        playerSave.join();
        return true;
    }

    private void read() {
        ItemStack stack = itemAccess.getStack();
        if (stack.func_190926_b() || !stack.func_77942_o()) {
            return;
        }
        // getTagList gives an empty list when the key is missing or of another type, which leaves
        // the slots as built.
        NBTTagList list = stack.func_77978_p().func_150295_c(SLOT_TAG, Constants.NBT.TAG_COMPOUND);
        if (!list.func_82582_d()) {
            DataHandlerUtils.readContainers(slots, list);
        }
    }

    @Override
    public List<IInventorySlot> terminalSlots() {
        return slots;
    }

    @Override
    public void persist() {
        if (remote) {
            return;
        }
        ItemStack stack = requireHostStack();
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) {
            tag = new NBTTagCompound();
            stack.func_77982_d(tag);
        }
        // The whole list is replaced each time, so the tag mirrors the current slot contents.
        tag.func_74782_a(SLOT_TAG, DataHandlerUtils.writeContainers(slots));
    }
}
