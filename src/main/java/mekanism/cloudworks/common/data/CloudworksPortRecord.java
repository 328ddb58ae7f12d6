/*
 * Snapshots one Cloudworks port as a schema-1 NBT payload: items, fluid tanks, gas tanks and
 * energy, plus the port id, owner and input flag. capture builds that NBT from live slots and
 * tanks and hands it to the same checking constructor that read uses, so captured and loaded
 * records pass the same checks. restore clears the given containers and loads everything in the
 * record. restoreMerged fills only slots and tanks that are empty now. resources() sums the stored
 * contents per QIO descriptor. Each CloudworksHybridTank has a fluid view and a gas view, so fluid
 * and gas entries share one set of tank indices.
 */
package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import mekanism.api.DataHandlerUtils;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.gas.GasStack;
import mekanism.api.gas.IExtendedGasTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.content.CloudworksHybridTank;
import mekanism.cloudworks.common.tile.prefab.TileEntityCloudworksPort;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

public final class CloudworksPortRecord {

    private final NBTTagCompound payload;
    public final UUID id, owner;
    public final boolean input;

    private CloudworksPortRecord(NBTTagCompound nbt) {
        // These numbers are standard NBT type ids: 1 byte, 9 list and 6 double. A record whose
        // schema is not 1, or whose fields are missing or of another type, is rejected before
        // anything else is read.
        if (nbt.func_74762_e("schema") != 1 || !nbt.func_150297_b("input", 1) || !nbt.func_150297_b("items", 9) || !nbt.func_150297_b("fluids", 9)
              || !nbt.func_150297_b("gases", 9) || !nbt.func_150297_b("energy", 6)) {
            throw new IllegalArgumentException("Invalid Cloudworks port record");
        }
        // An empty list passes no matter what element type it reports. A list with entries must
        // hold compounds (type 10), which the per-entry checks below read.
        for (String key : new String[]{"items", "fluids", "gases"}) {
            NBTTagList list = (NBTTagList) nbt.func_74781_a(key);
            if (!list.func_82582_d() && list.func_150303_d() != 10) {
                throw new IllegalArgumentException("Invalid port list type");
            }
        }
        // A malformed portId or owner string fails here with the exception UUID.fromString throws.
        this.id = UUID.fromString(nbt.func_74779_i("portId"));
        this.owner = UUID.fromString(nbt.func_74779_i("owner"));
        this.input = nbt.func_74767_n("input");
        double energyValue = nbt.func_74769_h("energy");
        // NaN and infinities fail Double.isFinite; energy of zero is allowed.
        if (!Double.isFinite(energyValue) || energyValue < 0) {
            throw new IllegalArgumentException("Invalid Cloudworks port energy");
        }
        // Items have their own "Slot" index space. They get no shared tracker because they never
        // clash with tanks.
        validate(nbt.func_150295_c("items", 10), "Slot", TileEntityCloudworksPort.ITEM_SLOTS, 0, null);
        // The same array goes to both tank calls. A fluid at tank 2 followed by a gas at tank 2 is
        // rejected, because one hybrid tank cannot hold both.
        boolean[] usedTankIndices = new boolean[TileEntityCloudworksPort.TANK_SLOTS];
        validate(nbt.func_150295_c("fluids", 10), "Tank", TileEntityCloudworksPort.TANK_SLOTS, 1, usedTankIndices);
        validate(nbt.func_150295_c("gases", 10), "Tank", TileEntityCloudworksPort.TANK_SLOTS, 2, usedTankIndices);
        this.payload = nbt.func_74737_b();
    }

    // type: 0 = items, 1 = fluids, 2 = gases; fluids and gases share tank indices through usedTankIndices
    private static void validate(NBTTagList list, String key, int limit, int type, boolean[] usedTankIndices) {
        // seen catches an index repeated within this list. usedTankIndices catches clashes with
        // the other tank list.
        boolean[] seen = new boolean[limit];
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            // Each entry needs an int (type 3) position under the given key that lies in
            // 0..limit-1 and has not been used before.
            int position = tag.func_74762_e(key);
            // The bounds tests must come before seen[position] and usedTankIndices[position] so an
            // out-of-range index is rejected instead of overrunning the arrays.
            if (!tag.func_150297_b(key, 3) || position < 0 || position >= limit || seen[position]
                  || usedTankIndices != null && usedTankIndices[position]) {
                throw new IllegalArgumentException("Invalid port position");
            }
            seen[position] = true;
            // Items: when an int "SizeOverride" is present it is applied to the stack before the
            // check, so the 8192 limit also covers overridden counts.
            if (type == 0) {
                ItemStack stack = new ItemStack(tag.func_74775_l("Item"));
                if (tag.func_150297_b("SizeOverride", 3)) {
                    stack.func_190920_e(tag.func_74762_e("SizeOverride"));
                }
                if (stack.func_190926_b() || stack.func_190916_E() > 8192) {
                    throw new IllegalArgumentException("Invalid port item");
                }
            } else if (type == 1) {
                FluidStack fluid = FluidStack.loadFluidStackFromNBT(tag.func_74775_l("stored"));
                // Fluids: the stored amount must lie in 1..FLUID_CAPACITY; a null result from
                // loadFluidStackFromNBT is rejected.
                if (fluid == null || fluid.amount <= 0 || fluid.amount > CloudworksHybridTank.FLUID_CAPACITY) {
                    throw new IllegalArgumentException("Invalid port fluid");
                }
            } else {
                GasStack gas = GasStack.readFromNBT(tag.func_74775_l("stored"));
                // Gases: the stored amount must lie in 1..GAS_CAPACITY; a null result from
                // GasStack.readFromNBT is rejected.
                if (gas == null || gas.amount <= 0 || gas.amount > CloudworksHybridTank.GAS_CAPACITY) {
                    throw new IllegalArgumentException("Invalid port gas");
                }
            }
            // A tank index is marked only after its entry passes, so the second tank list sees
            // every index the first one used.
            if (usedTankIndices != null) {
                usedTankIndices[position] = true;
            }
        }
    }

    /**
     * Energy is written unchecked here; a negative or non-finite value makes the constructor
     * throw, so capture fails instead of producing a bad record.
     */
    public static CloudworksPortRecord capture(UUID id, UUID owner, boolean input, List<IInventorySlot> items, List<CloudworksHybridTank> tanks, double energy) {
        NBTTagCompound nbt = new NBTTagCompound();
        nbt.func_74768_a("schema", 1);
        nbt.func_74778_a("portId", id.toString());
        nbt.func_74778_a("owner", owner.toString());
        nbt.func_74757_a("input", input);
        nbt.func_74780_a("energy", energy);
        nbt.func_74782_a("items", DataHandlerUtils.writeContainers(items));
        // Views are mapped in tank order, so list position i stays tank i in both the fluid and
        // the gas lists.
        nbt.func_74782_a("fluids", DataHandlerUtils.writeContainers(tanks.stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList())));
        nbt.func_74782_a("gases", DataHandlerUtils.writeContainers(tanks.stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList())));
        return new CloudworksPortRecord(nbt);
    }

    public static CloudworksPortRecord empty(UUID id, UUID owner, boolean input) {
        // Empty lists and zero energy satisfy every constructor check, so this never throws for
        // valid UUIDs.
        return capture(id, owner, input, Collections.emptyList(), Collections.emptyList(), 0);
    }

    /**
     * Slots are emptied and tanks drained first, so the result holds only what the record
     * supplies, with no old contents mixed in. Energy is not touched here; callers read it from
     * energy().
     */
    public void restore(List<IInventorySlot> items, List<CloudworksHybridTank> tanks) {
        for (IInventorySlot slot : items) {
            slot.setEmpty();
        }
        for (CloudworksHybridTank tank : tanks) {
            tank.drainAll();
        }
        DataHandlerUtils.readContainers(items, payload.func_150295_c("items", 10));
        DataHandlerUtils.readContainers(tanks.stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList()), payload.func_150295_c("fluids", 10));
        DataHandlerUtils.readContainers(tanks.stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList()), payload.func_150295_c("gases", 10));
    }

    /**
     * Merges instead of replacing. A stored item is kept only when its "Slot" lies inside the
     * given list and that slot is empty now. Entries for occupied or out-of-range slots are
     * dropped, not placed somewhere else.
     */
    public void restoreMerged(List<IInventorySlot> items, List<CloudworksHybridTank> tanks) {
        NBTTagList restoredItems = new NBTTagList();
        NBTTagList storedItems = payload.func_150295_c("items", 10);
        for (int i = 0; i < storedItems.func_74745_c(); i++) {
            NBTTagCompound tag = storedItems.func_150305_b(i);
            int slot = tag.func_74762_e("Slot");
            if (slot >= 0 && slot < items.size() && items.get(slot).isEmpty()) {
                restoredItems.func_74742_a(tag.func_74737_b());
            }
        }
        DataHandlerUtils.readContainers(items, restoredItems);
        List<IExtendedFluidTank> fluidTanks = tanks.stream().map(CloudworksHybridTank::fluidView).collect(Collectors.toList());
        // Tank entries are filtered by missingTankEntries, which needs a tank empty of both fluid
        // and gas before either list may fill it.
        DataHandlerUtils.readContainers(fluidTanks, missingTankEntries(payload.func_150295_c("fluids", 10), tanks));
        List<IExtendedGasTank> gasTanks = tanks.stream().map(CloudworksHybridTank::gasView).collect(Collectors.toList());
        DataHandlerUtils.readContainers(gasTanks, missingTankEntries(payload.func_150295_c("gases", 10), tanks));
    }

    /**
     * Example: tank 0 holds water and tank 1 is empty. Of a fluid entry at Tank 0 and a gas entry
     * at Tank 1, only the gas entry is returned. Indices outside the given tank list are skipped.
     */
    private static NBTTagList missingTankEntries(NBTTagList stored, List<CloudworksHybridTank> tanks) {
        NBTTagList missing = new NBTTagList();
        for (int i = 0; i < stored.func_74745_c(); i++) {
            NBTTagCompound tag = stored.func_150305_b(i);
            int tankIndex = tag.func_74762_e("Tank");
            if (tankIndex >= 0 && tankIndex < tanks.size()) {
                CloudworksHybridTank tank = tanks.get(tankIndex);
                if (tank.getFluid() == null && tank.getGas() == null) {
                    missing.func_74742_a(tag.func_74737_b());
                }
            }
        }
        return missing;
    }

    public double energy() {
        return payload.func_74769_h("energy");
    }

    /**
     * Items come first, then fluids, then gases; the LinkedHashMap keeps descriptors in the order
     * they are first met. Entries with the same descriptor are summed with Math.addExact, so a
     * long overflow throws ArithmeticException. Example: two entries of one item with SizeOverride
     * 100 and count 64 give 164.
     */
    public Map<QIOResourceDescriptor, Long> resources() {
        Map<QIOResourceDescriptor, Long> result = new LinkedHashMap<>();
        NBTTagList items = payload.func_150295_c("items", 10);
        for (int i = 0; i < items.func_74745_c(); i++) {
            NBTTagCompound entry = items.func_150305_b(i);
            ItemStack stack = new ItemStack(entry.func_74775_l("Item"));
            // The override wins over the stack's own count, which matches the size the constructor
            // checked.
            long amount = entry.func_150297_b("SizeOverride", 3) ? entry.func_74762_e("SizeOverride") : stack.func_190916_E();
            result.merge(QIOResourceCodecs.item(stack), amount, Math::addExact);
        }
        NBTTagList fluids = payload.func_150295_c("fluids", 10);
        for (int i = 0; i < fluids.func_74745_c(); i++) {
            FluidStack stack = FluidStack.loadFluidStackFromNBT(fluids.func_150305_b(i).func_74775_l("stored"));
            result.merge(QIOResourceCodecs.fluid(stack), (long) stack.amount, Math::addExact);
        }
        NBTTagList gases = payload.func_150295_c("gases", 10);
        for (int i = 0; i < gases.func_74745_c(); i++) {
            GasStack stack = GasStack.readFromNBT(gases.func_150305_b(i).func_74775_l("stored"));
            result.merge(QIOResourceCodecs.gas(stack), (long) stack.amount, Math::addExact);
        }
        return result;
    }

    public NBTTagCompound write() {
        return payload.func_74737_b();
    }

    /**
     * Any NBT passed here goes through every check of the private constructor and may throw
     * IllegalArgumentException.
     */
    public static CloudworksPortRecord read(NBTTagCompound nbt) {
        return new CloudworksPortRecord(nbt);
    }
}
