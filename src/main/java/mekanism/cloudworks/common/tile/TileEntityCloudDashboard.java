/*
 * Block entity that acts as a terminal host, owning five inventory slots, a security component and
 * a UUID identity that survives saves and being carried on an item stack. The item handler
 * capability is hidden, so its slots are handed out through terminalSlots. When it is removed or
 * its chunk unloads, it detaches itself from CloudworksPlayerDataManager. persistIdentity marks it
 * changed and, when its saved form differs from the last snapshot, starts a checkpoint whose
 * completion identityDurable reports.
 */
package mekanism.cloudworks.common.tile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.cloudworks.common.content.CloudworksPhysicalCheckpointService;
import mekanism.cloudworks.common.content.CloudworksTerminalHost;
import mekanism.cloudworks.common.content.CloudworksTerminalSlots;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.common.base.ISustainedData;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.capabilities.holder.slot.InventorySlotHelper;
import mekanism.common.security.ISecurityTile;
import mekanism.common.tile.component.TileComponentSecurity;
import mekanism.common.tile.prefab.TileEntityContainerBlock;
import mekanism.common.util.ItemDataUtils;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;

/** Terminal anchor whose slots are not exposed through the item handler capability. */
public class TileEntityCloudDashboard extends TileEntityContainerBlock implements CloudworksTerminalHost, ISecurityTile, ISustainedData {

    private final TileComponentSecurity securityComponent;
    /**
     * A fresh random id is used unless readCustomNBT or readSustainedData finds a stored one.
     */
    private UUID terminalIdentity = UUID.randomUUID();
    /**
     * Null until acknowledgeTerminalTransfer records a transfer id; it is saved alongside the
     * identity.
     */
    private UUID terminalApplied;
    /**
     * The last snapshot handed to the checkpoint service, kept so that unchanged state is not
     * resubmitted.
     */
    private NBTTagCompound checkpoint;
    private CompletableFuture<Void> checkpointConfirmation;

    public TileEntityCloudDashboard() {
        super("cloudworks_dashboard");
        this.securityComponent = new TileComponentSecurity(this);
        // Runs after the security component is assigned and builds the slots from
        // getInitialInventory.
        initializeInventorySlots();
    }

    public void onUpdate() {
    }

    @Override
    public TileComponentSecurity getSecurity() {
        return securityComponent;
    }

    @Override
    public boolean available() {
        // The final check requires the entity at field_174879_c to be this exact instance, so a
        // tile that has been replaced at that position reports false.
        return field_145850_b != null && !func_145837_r() && field_145850_b.func_175667_e(field_174879_c)
              && field_145850_b.func_175625_s(field_174879_c) == this;
    }

    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        InventorySlotHelper builder = createInventorySlotHelper();
        // The order fixes each slot's index in terminalSlots: machine input 0, machine output 1,
        // energy 2, upgrade input 3, upgrade output 4. The x position steps by 18, from 8 to 80.
        builder.addSlot(CloudworksTerminalSlots.machineInput(listener, 8, 18));
        builder.addSlot(CloudworksTerminalSlots.machineOutput(listener, 26, 18));
        builder.addSlot(CloudworksTerminalSlots.energyInput(listener, 44, 18));
        builder.addSlot(CloudworksTerminalSlots.upgradeInput(listener, 62, 18));
        builder.addSlot(CloudworksTerminalSlots.upgradeOutput(listener, 80, 18));
        return builder.build();
    }

    @Override
    public List<IInventorySlot> terminalSlots() {
        return getInventorySlots(null);
    }

    @Override
    public UUID terminalId() {
        return terminalIdentity;
    }

    @Override
    public UUID appliedTerminalTransfer() {
        return terminalApplied;
    }

    @Override
    public void acknowledgeTerminalTransfer(UUID id) {
        terminalApplied = id;
    }

    @Override
    public void writeCustomNBT(NBTTagCompound tag) {
        super.writeCustomNBT(tag);
        tag.func_74778_a("cloudTerminalId", terminalIdentity.toString());
        if (terminalApplied != null) {
            tag.func_74778_a("cloudTerminalApplied", terminalApplied.toString());
        }
    }

    @Override
    public void readCustomNBT(NBTTagCompound tag) {
        super.readCustomNBT(tag);
        // A missing id keeps the current value, while a missing applied id clears terminalApplied
        // to null. UUID.fromString throws on a malformed string.
        if (tag.func_150297_b("cloudTerminalId", 8)) {
            terminalIdentity = UUID.fromString(tag.func_74779_i("cloudTerminalId"));
        }
        terminalApplied = tag.func_150297_b("cloudTerminalApplied", 8)
              ? UUID.fromString(tag.func_74779_i("cloudTerminalApplied")) : null;
    }

    @Override
    public boolean hasCapability(Capability<?> capability, EnumFacing side) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // This holds for every side, including null, so no caller reaches the slots through
            // this capability; all other capabilities are passed to the superclass.
            return false;
        }
        return super.hasCapability(capability, side);
    }

    @Override
    public <T> T getCapability(Capability<T> capability, EnumFacing side) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return null;
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void func_145843_s() {
        // The detach runs only when field_145850_b is set and field_72995_K is false, and it runs
        // before the superclass call.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            CloudworksPlayerDataManager.INSTANCE.detachTerminal(this);
        }
        super.func_145843_s();
    }

    @Override
    public void onChunkUnload() {
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            CloudworksPlayerDataManager.INSTANCE.detachTerminal(this);
            // Unlike func_145843_s, unloading also invalidates the frequency component.
            getFrequencyComponent().invalidate();
        }
        super.onChunkUnload();
    }

    @Override
    public void persist() {
        func_70296_d();
    }

    @Override
    public void persistIdentity() {
        persist();
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            NBTTagCompound current = func_189515_b(new NBTTagCompound());
            // A new checkpoint starts when the snapshot has changed, when none has been started
            // yet, or when the last one failed. A call with unchanged state and a pending or
            // successful future reuses that future. For example, two calls with no edits between
            // them submit only once.
            if (!current.equals(checkpoint) || checkpointConfirmation == null || checkpointConfirmation.isCompletedExceptionally()) {
                checkpoint = current;
                checkpointConfirmation = CloudworksPhysicalCheckpointService.checkpoint(this);
            }
        }
    }

    @Override
    public boolean identityDurable() {
        // Returns true only after the future has finished. join rethrows a failure as a
        // CompletionException, so a failed checkpoint throws here instead of returning false,
        // until persistIdentity starts a new one.
        if (checkpointConfirmation != null && checkpointConfirmation.isDone()) {
            checkpointConfirmation.join();
            return true;
        }
        return false;
    }

    @Override
    public void writeSustainedData(ItemStack stack) {
        // Uses the same keys as writeCustomNBT, nested under "cloudTerminal", so the stack carries
        // both the identity and the applied transfer.
        NBTTagCompound data = new NBTTagCompound();
        data.func_74778_a("cloudTerminalId", terminalIdentity.toString());
        if (terminalApplied != null) {
            data.func_74778_a("cloudTerminalApplied", terminalApplied.toString());
        }
        ItemDataUtils.setCompound(stack, "cloudTerminal", data);
    }

    public void readSustainedData(ItemStack stack) {
        // Mirrors readCustomNBT: an absent id keeps the current one, and an absent applied id
        // clears it.
        NBTTagCompound data = ItemDataUtils.getCompound(stack, "cloudTerminal");
        if (data.func_150297_b("cloudTerminalId", 8)) {
            terminalIdentity = UUID.fromString(data.func_74779_i("cloudTerminalId"));
        }
        terminalApplied = data.func_150297_b("cloudTerminalApplied", 8)
              ? UUID.fromString(data.func_74779_i("cloudTerminalApplied")) : null;
    }
}
