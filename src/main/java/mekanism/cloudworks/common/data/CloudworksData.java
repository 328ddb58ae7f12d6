/*
 * Holds one owner's cloud state and moves it to and from NBT. That state covers the enable flags,
 * a cloud energy buffer with separate receiving and sending warehouse energy, upgrade pools, four
 * energy routing toggles, line and node limits, three staging inventories with two cursors, and
 * the production line ids. create seeds a new record from CloudworksConfig; read rebuilds one from
 * a tag after checking each field's type and range; write, writeCore and writeProjection produce
 * the matching tags. Core fields and each warehouse can also be saved and reapplied separately
 * through writeCore/applyCore and the writeX/applyX pairs, and each apply parses and checks its
 * tag before it assigns any field. copyForRuntime builds a second record whose nested objects come
 * from their own copy() methods.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.service.CloudworksOutputMultiplier;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

public final class CloudworksData {
    /**
     * Written under the "schema" key by every writer here and passed to
     * CloudworksDataChecks.schema by read and each apply method.
     */
    public static final int SCHEMA_VERSION = 1;
    public static final int INVENTORY_SCHEMA_VERSION = 1;
    /**
     * Default for maxMachineNodes on a bare constructor; create replaces it with the configured
     * initial node count.
     */
    public static final int DEFAULT_MAX_MACHINE_NODES = 64;
    /**
     * Fixed at construction; applyCore refuses a tag whose owner differs from this one.
     */
    private final UUID owner;
    /**
     * Ordered, and free of duplicates when loaded by read, which rejects repeated ids.
     */
    private final List<UUID> lineIds = new ArrayList<>();
    /**
     * Only recycleToTransfer starts true; enabled and offlineProcessingUnlocked start false, and
     * read restores true when the recycleToTransfer key is absent.
     */
    private boolean enabled, offlineProcessingUnlocked, recycleToTransfer = true;
    private double receivingEnergy, sendingEnergy;
    private int speedUpgradePool, energyUpgradePool;
    private CloudworksUpgradeSet customUpgradePool = new CloudworksUpgradeSet();
    private CloudworksEffectState cloudEffects = new CloudworksEffectState();
    /**
     * Receiving energy flows into the cloud and the lines by default, while both flows into the
     * sending warehouse start off; these fields are read and written through the flowGates object
     * below.
     */
    private boolean energyFlowReceivingToCloud = true, energyFlowReceivingToLines = true, energyFlowCloudToSending, energyFlowLinesToSending;
    /**
     * maxEnergy caps the cloud's own energy, while receivingMaxEnergy and sendingMaxEnergy cap the
     * warehouse energies and are replaced by Double.MAX_VALUE in the capacity getters while
     * unlimitedEnergy is set.
     */
    private double energy, maxEnergy, receivingMaxEnergy, sendingMaxEnergy;
    private boolean unlimitedEnergy;
    /**
     * Defaults for a bare constructor: one line unlocked out of one, work rate 1, output
     * multiplier 1000 units and warehouse cap multiplier 1.
     */
    private int unlockedLines = 1, maxLines = 1, workRate = 1, outputMultiplierUnits = 1000, maxMachineNodes = DEFAULT_MAX_MACHINE_NODES, warehouseCapMultiplier = 1;
    /**
     * Staging inventories start empty with Long.MAX_VALUE capacity, the same capacity that the
     * applyX methods and resetStagingInventories give them.
     */
    private CloudworksInventory receiving = new CloudworksInventory(Long.MAX_VALUE), transfer = new CloudworksInventory(Long.MAX_VALUE), sending = new CloudworksInventory(Long.MAX_VALUE);
    /**
     * Positions into the receiving and transfer inventories, kept non-negative by the setters and
     * by read; the sending inventory has no cursor.
     */
    private int receivingCursor, transferCursor;

    /**
     * Sets only the owner, leaving energy, zero warehouse capacities and one-line limits at their
     * field defaults; create is the path that seeds them from config.
     */
    public CloudworksData(UUID owner) {this.owner = owner;}

    public static CloudworksData create(UUID owner) {
        CloudworksConfig.Settings settings = CloudworksConfig.settings();
        CloudworksData data = new CloudworksData(owner);
        // Starts with zero energy in a cloud of the configured capacity; setEnergy throws if that
        // capacity is negative or non-finite, and setWarehouseCapacities does the same for the
        // warehouse capacities.
        data.setEnergy(0, settings.cloudCapacity, false);
        data.setWarehouseCapacities(settings.receivingCapacity, settings.sendingCapacity);
        // Unlocked and max lines both start at initialLines, so they are equal at creation;
        // setLimits clamps a negative line count and a work rate below 1.
        data.setLimits(settings.initialLines, settings.initialLines, settings.initialWorkRate);
        // setMaxMachineNodes raises a configured value below 1 to 1.
        data.setMaxMachineNodes(settings.initialMachineNodes);
        return data;
    }

    /**
     * Copies every field into a new record. Upgrade, effect and inventory objects go through their
     * copy() methods and line ids go into the copy's own list, so adding an id to the copy leaves
     * this list unchanged. The copy's flowGates reads the copy's own flow fields.
     */
    public CloudworksData copyForRuntime() {
        CloudworksData copy = new CloudworksData(owner);
        copy.enabled = enabled;
        copy.offlineProcessingUnlocked = offlineProcessingUnlocked;
        copy.recycleToTransfer = recycleToTransfer;
        copy.receivingEnergy = receivingEnergy;
        copy.sendingEnergy = sendingEnergy;
        copy.speedUpgradePool = speedUpgradePool;
        copy.energyUpgradePool = energyUpgradePool;
        copy.customUpgradePool = customUpgradePool.copy();
        copy.cloudEffects = cloudEffects.copy();
        copy.energyFlowReceivingToCloud = energyFlowReceivingToCloud;
        copy.energyFlowReceivingToLines = energyFlowReceivingToLines;
        copy.energyFlowCloudToSending = energyFlowCloudToSending;
        copy.energyFlowLinesToSending = energyFlowLinesToSending;
        copy.energy = energy;
        copy.maxEnergy = maxEnergy;
        copy.receivingMaxEnergy = receivingMaxEnergy;
        copy.sendingMaxEnergy = sendingMaxEnergy;
        copy.unlimitedEnergy = unlimitedEnergy;
        copy.unlockedLines = unlockedLines;
        copy.maxLines = maxLines;
        copy.workRate = workRate;
        copy.outputMultiplierUnits = outputMultiplierUnits;
        copy.maxMachineNodes = maxMachineNodes;
        copy.warehouseCapMultiplier = warehouseCapMultiplier;
        copy.receiving = receiving.copy();
        copy.transfer = transfer.copy();
        copy.sending = sending.copy();
        copy.receivingCursor = receivingCursor;
        copy.transferCursor = transferCursor;
        copy.lineIds.addAll(lineIds);
        return copy;
    }

    /**
     * Forces a freshly read inventory to the same Long.MAX_VALUE capacity the constructor gives,
     * whatever capacity was stored; the three applyX methods use it.
     */
    private static CloudworksInventory unlimited(CloudworksInventory loaded) {
        loaded.setCapacity(Long.MAX_VALUE);
        return loaded;
    }

    /**
     * Rebuilds a record from a full tag. Required keys are type-checked up front, while optional
     * keys are type-checked only when present and otherwise fall back to field defaults. The range
     * checks here throw IllegalArgumentException, as does UUID.fromString for a malformed owner or
     * line id. Because the record is built fresh, a failed read changes no existing record.
     */
    public static CloudworksData read(NBTTagCompound tag) {
        // Required keys are the owner, seven flags, four energy values and six integer limits and
        // pools, each checked for the tag type its read below expects.
        CloudworksDataChecks.fields(tag, 8, "owner");
        CloudworksDataChecks.fields(tag, 1, "enabled", "offlineProcessingUnlocked", "unlimitedEnergy", "flowReceivingToCloud", "flowReceivingToLines", "flowCloudToSending", "flowLinesToSending");
        CloudworksDataChecks.fields(tag, 6, "energy", "maxEnergy", "receivingEnergy", "sendingEnergy");
        CloudworksDataChecks.fields(tag, 3, "unlockedLines", "maxLines", "workRate", "maxMachineNodes", "speedUpgradePool", "energyUpgradePool");
        // The schema key is checked before any value is read into the new record.
        CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        CloudworksData data = new CloudworksData(UUID.fromString(tag.func_74779_i("owner")));
        data.enabled = tag.func_74767_n("enabled");
        data.offlineProcessingUnlocked = tag.func_74767_n("offlineProcessingUnlocked");
        // setEnergy rejects negative or non-finite values for a limited cloud but accepts an
        // infinite maxEnergy when unlimited, the value depositEnergy's unlimited path stores.
        data.setEnergy(tag.func_74769_h("energy"), tag.func_74769_h("maxEnergy"), tag.func_74767_n("unlimitedEnergy"));
        // The per-warehouse caps are optional, so they are type-checked only when present.
        for (String key : new String[]{"receivingMaxEnergy", "sendingMaxEnergy"}) {
            if (tag.func_74764_b(key)) {
                CloudworksDataChecks.field(tag, key, 6);
            }
        }
        // Tags without warehouse caps reuse the cloud cap. An unlimited cloud may hold an infinite
        // maxEnergy, which setWarehouseCapacities would reject, so Double.MAX_VALUE is used in
        // that case.
        double legacyCapacity = data.unlimitedEnergy ? Double.MAX_VALUE : data.maxEnergy;
        data.setWarehouseCapacities(tag.func_74764_b("receivingMaxEnergy") ? tag.func_74769_h("receivingMaxEnergy") : legacyCapacity,
              tag.func_74764_b("sendingMaxEnergy") ? tag.func_74769_h("sendingMaxEnergy") : legacyCapacity);
        // Checked here because setLimits would clamp silently: stored unlocked 3 with max 2 would
        // become max 3, and work rate 0 would become 1, whereas read rejects such tags.
        if (tag.func_74762_e("unlockedLines") < 0 || tag.func_74762_e("maxLines") < tag.func_74762_e("unlockedLines") || tag.func_74762_e("workRate") < 1) {
            throw new IllegalArgumentException("Invalid cloud limits");
        }
        data.setLimits(tag.func_74762_e("unlockedLines"), tag.func_74762_e("maxLines"), tag.func_74762_e("workRate"));
        // When absent, the field default of 1000 is kept; a present value goes through
        // CloudworksOutputMultiplier.validate by way of the setter.
        if (tag.func_74764_b("outputMultiplierUnits")) {
            CloudworksDataChecks.field(tag, "outputMultiplierUnits", 3);
            data.setOutputMultiplierUnits(tag.func_74762_e("outputMultiplierUnits"));
        }
        // Assigned directly rather than through setMaxMachineNodes, which would raise 0 to 1, so a
        // stored value below 1 is rejected instead.
        data.maxMachineNodes = tag.func_74762_e("maxMachineNodes");
        if (data.maxMachineNodes < 1) {
            throw new IllegalArgumentException("Invalid node limit");
        }
        // An absent warehouse cap multiplier defaults to 1.
        data.warehouseCapMultiplier = tag.func_150297_b("warehouseCapMultiplier", 3) ? tag.func_74762_e("warehouseCapMultiplier") : 1;
        // A stored multiplier of the right type but below 1 is rejected, matching
        // setWarehouseCapMultiplier.
        if (data.warehouseCapMultiplier < 1) {
            throw new IllegalArgumentException("Invalid warehouse cap multiplier");
        }
        // A missing key reads as true, the field default; only an explicitly stored false turns
        // recycling off.
        data.recycleToTransfer = !tag.func_74764_b("recycleToTransfer") || tag.func_74767_n("recycleToTransfer");
        data.receivingEnergy = tag.func_74769_h("receivingEnergy");
        data.sendingEnergy = tag.func_74769_h("sendingEnergy");
        data.speedUpgradePool = tag.func_74762_e("speedUpgradePool");
        data.energyUpgradePool = tag.func_74762_e("energyUpgradePool");
        data.customUpgradePool = CloudworksUpgradeSet.read(tag, "customUpgradePool");
        data.cloudEffects = CloudworksEffectState.read(tag, "cloudEffects");
        // The four values are assigned before this check, but on failure the half-built record is
        // discarded along with the exception.
        if (!Double.isFinite(data.receivingEnergy) || data.receivingEnergy < 0 || !Double.isFinite(data.sendingEnergy) || data.sendingEnergy < 0 || data.speedUpgradePool < 0 || data.energyUpgradePool < 0) {
            throw new IllegalArgumentException("Invalid cloud relay energy or upgrade pool");
        }
        data.energyFlowReceivingToCloud = tag.func_74767_n("flowReceivingToCloud");
        data.energyFlowReceivingToLines = tag.func_74767_n("flowReceivingToLines");
        data.energyFlowCloudToSending = tag.func_74767_n("flowCloudToSending");
        data.energyFlowLinesToSending = tag.func_74767_n("flowLinesToSending");
        // Inventories are optional, so a tag from writeCore also parses here; a present key must
        // pass the same type check used by the reads below.
        for (String inventory : new String[]{"receiving", "transfer", "sending"}) {
            if (tag.func_74764_b(inventory)) {
                CloudworksDataChecks.field(tag, inventory, 10);
            }
        }
        // An absent inventory keeps the empty Long.MAX_VALUE inventory from construction; a
        // present one comes from CloudworksInventory.read.
        if (tag.func_150297_b("receiving", 10)) {
            data.receiving = CloudworksInventory.read(tag.func_74775_l("receiving"));
        }
        if (tag.func_150297_b("transfer", 10)) {
            data.transfer = CloudworksInventory.read(tag.func_74775_l("transfer"));
        }
        if (tag.func_150297_b("sending", 10)) {
            data.sending = CloudworksInventory.read(tag.func_74775_l("sending"));
        }
        // Each cursor is type-checked when present, and a stored negative cursor is rejected
        // rather than clamped as the cursor setters would.
        for (String cursor : new String[]{"receivingCursor", "transferCursor"}) {
            if (tag.func_74764_b(cursor)) {
                CloudworksDataChecks.field(tag, cursor, 3);
            }
            if (tag.func_74762_e(cursor) < 0) {
                throw new IllegalArgumentException("Invalid warehouse cursor");
            }
        }
        data.receivingCursor = tag.func_74762_e("receivingCursor");
        data.transferCursor = tag.func_74762_e("transferCursor");
        // contains scans the ids added so far, so each id is compared with all earlier ones and
        // the first repeat aborts the read.
        NBTTagList list = CloudworksDataChecks.list(tag, "lineIds", 8);
        for (int i = 0; i < list.func_74745_c(); i++) {
            UUID id = UUID.fromString(list.func_150307_f(i));
            if (data.lineIds.contains(id)) {
                throw new IllegalArgumentException("Duplicate production line id");
            }
            data.lineIds.add(id);
        }
        return data;
    }

    public UUID owner() {return owner;}

    public boolean enabled() {return enabled;}

    public void setEnabled(boolean enabled) {this.enabled = enabled;}

    public boolean offlineProcessingUnlocked() {return offlineProcessingUnlocked;}

    public void setOfflineProcessingUnlocked(boolean value) {offlineProcessingUnlocked = value;}

    public double energy() {return energy;}

    public double maxEnergy() {return maxEnergy;}

    public boolean unlimitedEnergy() {return unlimitedEnergy;}

    public int unlockedLines() {return unlockedLines;}

    public int maxLines() {return maxLines;}

    public int warehouseCapMultiplier() {return warehouseCapMultiplier;}

    /**
     * Unlike setMaxMachineNodes, which clamps, this rejects a value below 1 with
     * IllegalArgumentException.
     */
    public void setWarehouseCapMultiplier(int value) {
        if (value < 1) {
            throw new IllegalArgumentException("Invalid warehouse cap multiplier");
        }
        warehouseCapMultiplier = value;
    }

    /**
     * The configured warehouse item-type cap times this cloud's cap multiplier.
     * <p>
     * Throws {@link ArithmeticException} if the product overflows a long.
     */
    public long effectiveWarehouseItemCap() {
        // With a configured cap of 500 types and multiplier 3 the result is 1500; settings() is
        // consulted on each call rather than cached in this record.
        return Math.multiplyExact(CloudworksConfig.settings().warehouseItemTypeCap, warehouseCapMultiplier);
    }

    public int workRate() {return workRate;}

    public int outputMultiplierUnits() {return outputMultiplierUnits;}

    /**
     * CloudworksOutputMultiplier.validate supplies the stored value, so any range rule lives
     * there; read uses this same setter.
     */
    public void setOutputMultiplierUnits(int units) {outputMultiplierUnits = CloudworksOutputMultiplier.validate(units);}

    public int maxMachineNodes() {return maxMachineNodes;}

    /**
     * Values below 1 are raised to 1, so a request of 0 or a negative number leaves a limit of 1.
     */
    public void setMaxMachineNodes(int value) {maxMachineNodes = Math.max(1, value);}

    public boolean recycleToTransfer() {return recycleToTransfer;}

    public void setRecycleToTransfer(boolean value) {recycleToTransfer = value;}

    public double receivingEnergy() {return receivingEnergy;}

    public double sendingEnergy() {return sendingEnergy;}

    /**
     * Reports Double.MAX_VALUE while unlimited, whatever receivingMaxEnergy holds;
     * setWarehouseEnergy clamps to this value.
     */
    public double receivingEnergyCapacity() {return unlimitedEnergy ? Double.MAX_VALUE : receivingMaxEnergy;}

    public double sendingEnergyCapacity() {return unlimitedEnergy ? Double.MAX_VALUE : sendingMaxEnergy;}

    /**
     * Rejects NaN, infinities and negatives. The stored warehouse energies are left as they are;
     * only setWarehouseEnergy clamps them to these caps.
     */
    public void setWarehouseCapacities(double receiving, double sending) {
        if (!Double.isFinite(receiving) || !Double.isFinite(sending) || receiving < 0 || sending < 0) {
            throw new IllegalArgumentException("Invalid warehouse capacity");
        }
        receivingMaxEnergy = receiving;
        sendingMaxEnergy = sending;
    }

    // Pooled upgrade count for the speed axis or the energy axis.
    public int upgradePool(boolean speed) {return speed ? speedUpgradePool : energyUpgradePool;}

    /**
     * Adds delta, which may be negative, to the chosen pool and returns the new count.
     * Math.addExact throws ArithmeticException on int overflow before the assignment, so the pool
     * then keeps its old value.
     */
    public int addUpgradePool(boolean speed, int delta) {
        if (speed) {
            speedUpgradePool = Math.addExact(speedUpgradePool, delta);
        } else {
            energyUpgradePool = Math.addExact(energyUpgradePool, delta);
        }
        return speed ? speedUpgradePool : energyUpgradePool;
    }

    /**
     * Returns the live object, so changes made through it change this record and reach the next
     * writeCore.
     */
    public CloudworksUpgradeSet customUpgradePool() {return customUpgradePool;}

    public CloudworksEffectState cloudEffects() {return cloudEffects;}

    /**
     * Both inputs are validated before either field changes; each is then capped at its warehouse
     * capacity, so receiving 500 with a cap of 300 stores 300.
     */
    public void setWarehouseEnergy(double receiving, double sending) {
        if (!Double.isFinite(receiving) || !Double.isFinite(sending) || receiving < 0 || sending < 0) {
            throw new IllegalArgumentException("Invalid warehouse energy");
        }
        receivingEnergy = Math.min(receiving, receivingEnergyCapacity());
        sendingEnergy = Math.min(sending, sendingEnergyCapacity());
    }

    /**
     * These four getters read through flowGates, the same object setEnergyFlows writes through.
     */
    public boolean energyFlowReceivingToCloud() {return flowGates.gate(CloudworksFlowGate.RECEIVING_TO_CLOUD);}

    public boolean energyFlowReceivingToLines() {return flowGates.gate(CloudworksFlowGate.RECEIVING_TO_LINES);}

    public boolean energyFlowCloudToSending() {return flowGates.gate(CloudworksFlowGate.CLOUD_TO_SENDING);}

    public boolean energyFlowLinesToSending() {return flowGates.gate(CloudworksFlowGate.LINES_TO_SENDING);}

    /**
     * Sets all four gates in one call, each value going through flowGates.set into its matching
     * field.
     */
    public void setEnergyFlows(boolean receivingToCloud, boolean receivingToLines, boolean cloudToSending, boolean linesToSending) {
        flowGates.set(CloudworksFlowGate.RECEIVING_TO_CLOUD, receivingToCloud);
        flowGates.set(CloudworksFlowGate.RECEIVING_TO_LINES, receivingToLines);
        flowGates.set(CloudworksFlowGate.CLOUD_TO_SENDING, cloudToSending);
        flowGates.set(CloudworksFlowGate.LINES_TO_SENDING, linesToSending);
    }

    /**
     * The cloud's four routing toggles as a typed {@link CloudworksFlowGates}. Gates outside the cloud scope are
     * rejected with an {@link IllegalArgumentException}.
     */
    public CloudworksFlowGates flowGates() {return flowGates;}

    /**
     * Anonymous instance bound to this record, so gate and set read and write this object's four
     * energyFlow fields directly; every CloudworksData, including a copyForRuntime copy, has its
     * own.
     */
    private final CloudworksFlowGates flowGates = new CloudworksFlowGates() {
        @Override
        public CloudworksFlowGate.Scope scope() {return CloudworksFlowGate.Scope.CLOUD;}

        @Override
        public boolean gate(CloudworksFlowGate gate) {
            switch (gate) {
                case RECEIVING_TO_CLOUD: return energyFlowReceivingToCloud;
                case RECEIVING_TO_LINES: return energyFlowReceivingToLines;
                case CLOUD_TO_SENDING:   return energyFlowCloudToSending;
                case LINES_TO_SENDING:   return energyFlowLinesToSending;
                default: throw new IllegalArgumentException("Not a cloud flow gate: " + gate);
            }
        }

        @Override
        public void set(CloudworksFlowGate gate, boolean value) {
            switch (gate) {
                case RECEIVING_TO_CLOUD: energyFlowReceivingToCloud = value; break;
                case RECEIVING_TO_LINES: energyFlowReceivingToLines = value; break;
                case CLOUD_TO_SENDING:   energyFlowCloudToSending = value; break;
                case LINES_TO_SENDING:   energyFlowLinesToSending = value; break;
                default: throw new IllegalArgumentException("Not a cloud flow gate: " + gate);
            }
        }
    };

    /**
     * Returns the live list that writeCore serializes and that applyCore clears and refills in
     * place, so a held reference stays current.
     */
    public List<UUID> lineIds() {return lineIds;}

    /**
     * The warehouse getters return the current instances; the applyX methods and
     * resetStagingInventories replace them, so a reference held from before those calls no longer
     * reflects this record.
     */
    public CloudworksInventory receiving() {return receiving;}

    public CloudworksInventory transfer() {return transfer;}

    public CloudworksInventory sending() {return sending;}

    public int receivingCursor() {return receivingCursor;}

    public int transferCursor() {return transferCursor;}

    /**
     * Negative values are clamped to 0 here, whereas read and applyReceiving reject them.
     */
    public void setReceivingCursor(int value) {receivingCursor = Math.max(0, value);}

    public void setTransferCursor(int value) {transferCursor = Math.max(0, value);}

    /**
     * Unlimited mode zeroes energy and keeps maxEnergy, allowing positive infinity but not NaN or
     * negatives. Otherwise both values must be finite and non-negative, and energy is clamped to
     * the cap, so energy 150 with max 100 stores 100. Passing false clears the unlimited flag.
     */
    public void setEnergy(double energy, double maxEnergy, boolean unlimited) {
        if (unlimited) {
            if (Double.isNaN(maxEnergy) || maxEnergy < 0) {
                throw new IllegalArgumentException("Invalid unlimited energy capacity");
            }
            this.maxEnergy = maxEnergy;
            this.energy = 0;
            unlimitedEnergy = true;
            return;
        }
        if (!Double.isFinite(energy) || !Double.isFinite(maxEnergy) || energy < 0 || maxEnergy < 0) {
            throw new IllegalArgumentException("Non-finite cloud energy");
        }
        this.maxEnergy = Math.max(0, maxEnergy);
        this.energy = Math.max(0, Math.min(this.maxEnergy, energy));
        unlimitedEnergy = unlimited;
    }

    /**
     * Clamps instead of throwing: (-2, 5, 0) becomes unlocked 0, max 5, work rate 1, and (4, 2, 3)
     * raises max to 4, so max never falls below unlocked.
     */
    public void setLimits(int unlocked, int max, int workRate) {
        unlockedLines = Math.max(0, unlocked);
        maxLines = Math.max(unlockedLines, max);
        this.workRate = Math.max(1, workRate);
    }

    /**
     * Grows the cloud cap and both warehouse caps by capacity and adds amount to energy, each sum
     * saturating at Double.MAX_VALUE. With maxEnergy 1000, energy 200, amount 500 and capacity
     * 250, the cap becomes 1250 and energy 700; an amount of 2000 would be clamped by setEnergy to
     * 1250. An unlimited deposit switches the record to unlimited with infinite maxEnergy.
     */
    public void depositEnergy(double amount, double capacity, boolean unlimited) {
        if (unlimited) {
            unlimitedEnergy = true;
            energy = 0;
            maxEnergy = Double.POSITIVE_INFINITY;
            return;
        }
        // Arguments are validated before the unlimited check below, so an already unlimited cloud
        // still throws on bad input; capacity must be strictly positive.
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0
            || Double.isNaN(capacity) || Double.isInfinite(capacity) || capacity <= 0) {
            throw new IllegalArgumentException("Invalid energy upload");
        }
        // Once unlimited, a limited deposit changes nothing, including the warehouse caps.
        if (unlimitedEnergy) return;
        double nextCapacity = Math.min(Double.MAX_VALUE, maxEnergy + capacity);
        receivingMaxEnergy = Math.min(Double.MAX_VALUE, receivingMaxEnergy + capacity);
        sendingMaxEnergy = Math.min(Double.MAX_VALUE, sendingMaxEnergy + capacity);
        setEnergy(Math.min(Double.MAX_VALUE, energy + amount), nextCapacity, false);
    }

    /**
     * Full tag that read accepts: the core fields plus all three inventories and both cursors.
     */
    public NBTTagCompound write() {
        return writeProjection(receiving.write(), transfer.write(), sending.write());
    }

    /**
     * Takes already serialized inventory compounds from the caller in place of the live ones,
     * while the core fields and cursors come from this record.
     */
    public NBTTagCompound writeProjection(NBTTagCompound receiving, NBTTagCompound transfer, NBTTagCompound sending) {
        NBTTagCompound tag = writeCore();
        tag.func_74782_a("receiving", receiving);
        tag.func_74782_a("transfer", transfer);
        tag.func_74782_a("sending", sending);
        tag.func_74768_a("receivingCursor", receivingCursor);
        tag.func_74768_a("transferCursor", transferCursor);
        return tag;
    }

    /**
     * Holds everything except the inventories and cursors; applyCore parses it with read and then
     * ignores any inventory or cursor data.
     */
    public NBTTagCompound writeCore() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        tag.func_74778_a("owner", owner.toString());
        tag.func_74757_a("enabled", enabled);
        tag.func_74757_a("offlineProcessingUnlocked", offlineProcessingUnlocked);
        tag.func_74780_a("energy", energy);
        tag.func_74780_a("maxEnergy", maxEnergy);
        tag.func_74780_a("receivingMaxEnergy", receivingMaxEnergy);
        tag.func_74780_a("sendingMaxEnergy", sendingMaxEnergy);
        tag.func_74757_a("unlimitedEnergy", unlimitedEnergy);
        tag.func_74768_a("unlockedLines", unlockedLines);
        tag.func_74768_a("maxLines", maxLines);
        tag.func_74768_a("workRate", workRate);
        tag.func_74768_a("outputMultiplierUnits", outputMultiplierUnits);
        tag.func_74768_a("maxMachineNodes", maxMachineNodes);
        tag.func_74768_a("warehouseCapMultiplier", warehouseCapMultiplier);
        tag.func_74757_a("recycleToTransfer", recycleToTransfer);
        tag.func_74780_a("receivingEnergy", receivingEnergy);
        tag.func_74780_a("sendingEnergy", sendingEnergy);
        tag.func_74768_a("speedUpgradePool", speedUpgradePool);
        tag.func_74768_a("energyUpgradePool", energyUpgradePool);
        customUpgradePool.write(tag, "customUpgradePool");
        cloudEffects.write(tag, "cloudEffects");
        tag.func_74757_a("flowReceivingToCloud", energyFlowReceivingToCloud);
        tag.func_74757_a("flowReceivingToLines", energyFlowReceivingToLines);
        tag.func_74757_a("flowCloudToSending", energyFlowCloudToSending);
        tag.func_74757_a("flowLinesToSending", energyFlowLinesToSending);
        NBTTagList lines = new NBTTagList();
        // Ids are stored as strings in list order, and read parses them back with UUID.fromString.
        for (UUID id : lineIds) lines.func_74742_a(new NBTTagString(id.toString()));
        tag.func_74782_a("lineIds", lines);
        return tag;
    }

    // Reapplies the core fields read from a tag, leaving the warehouses and their cursors untouched.
    public void applyCore(NBTTagCompound tag) {
        // Full validation runs on a separate record first and the owner check follows, so a
        // rejected tag leaves every field of this record unchanged.
        CloudworksData next = read(tag);
        if (!owner.equals(next.owner)) {
            throw new IllegalArgumentException("Cloud owner changed");
        }
        enabled = next.enabled;
        offlineProcessingUnlocked = next.offlineProcessingUnlocked;
        recycleToTransfer = next.recycleToTransfer;
        receivingEnergy = next.receivingEnergy;
        sendingEnergy = next.sendingEnergy;
        speedUpgradePool = next.speedUpgradePool;
        energyUpgradePool = next.energyUpgradePool;
        // Copied again from the freshly parsed objects, and the parsed record is then dropped.
        customUpgradePool = next.customUpgradePool.copy();
        cloudEffects = next.cloudEffects.copy();
        energyFlowReceivingToCloud = next.energyFlowReceivingToCloud;
        energyFlowReceivingToLines = next.energyFlowReceivingToLines;
        energyFlowCloudToSending = next.energyFlowCloudToSending;
        energyFlowLinesToSending = next.energyFlowLinesToSending;
        energy = next.energy;
        maxEnergy = next.maxEnergy;
        receivingMaxEnergy = next.receivingMaxEnergy;
        sendingMaxEnergy = next.sendingMaxEnergy;
        unlimitedEnergy = next.unlimitedEnergy;
        unlockedLines = next.unlockedLines;
        maxLines = next.maxLines;
        workRate = next.workRate;
        outputMultiplierUnits = next.outputMultiplierUnits;
        maxMachineNodes = next.maxMachineNodes;
        warehouseCapMultiplier = next.warehouseCapMultiplier;
        // Cleared and refilled in place, so the list returned by lineIds() stays the same object.
        lineIds.clear();
        lineIds.addAll(next.lineIds);
    }

    /**
     * Each partial warehouse tag carries the schema key and, for receiving and transfer, that
     * warehouse's cursor, in the form the matching applyX method checks.
     */
    public NBTTagCompound writeReceiving() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        tag.func_74782_a("receiving", receiving.write());
        tag.func_74768_a("receivingCursor", receivingCursor);
        return tag;
    }

    public NBTTagCompound writeTransfer() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        tag.func_74782_a("transfer", transfer.write());
        tag.func_74768_a("transferCursor", transferCursor);
        return tag;
    }

    /**
     * The sending warehouse has no cursor, so only its inventory is written.
     */
    public NBTTagCompound writeSending() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        tag.func_74782_a("sending", sending.write());
        return tag;
    }

    /**
     * All checks and the inventory parse run before assignment, so a bad tag leaves the current
     * receiving inventory and cursor in place; unlimited() resets the loaded inventory's capacity
     * to Long.MAX_VALUE.
     */
    public void applyReceiving(NBTTagCompound tag) {
        CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        CloudworksDataChecks.field(tag, "receiving", 10);
        CloudworksDataChecks.field(tag, "receivingCursor", 3);
        if (tag.func_74762_e("receivingCursor") < 0) {
            throw new IllegalArgumentException("Invalid warehouse cursor");
        }
        receiving = unlimited(CloudworksInventory.read(tag.func_74775_l("receiving")));
        receivingCursor = Math.max(0, tag.func_74762_e("receivingCursor"));
    }

    /**
     * Same contract as applyReceiving, applied to the transfer inventory and its cursor.
     */
    public void applyTransfer(NBTTagCompound tag) {
        CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        CloudworksDataChecks.field(tag, "transfer", 10);
        CloudworksDataChecks.field(tag, "transferCursor", 3);
        if (tag.func_74762_e("transferCursor") < 0) {
            throw new IllegalArgumentException("Invalid warehouse cursor");
        }
        transfer = unlimited(CloudworksInventory.read(tag.func_74775_l("transfer")));
        transferCursor = Math.max(0, tag.func_74762_e("transferCursor"));
    }

    /**
     * Same as applyReceiving except that there is no cursor to check or restore.
     */
    public void applySending(NBTTagCompound tag) {
        CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        CloudworksDataChecks.field(tag, "sending", 10);
        sending = unlimited(CloudworksInventory.read(tag.func_74775_l("sending")));
    }

    /**
     * Swaps all three inventories for fresh empty ones and rewinds both cursors to 0, leaving
     * energy, limits, line ids and every other core field untouched.
     */
    public void resetStagingInventories() {
        receiving = new CloudworksInventory(Long.MAX_VALUE);
        transfer = new CloudworksInventory(Long.MAX_VALUE);
        sending = new CloudworksInventory(Long.MAX_VALUE);
        receivingCursor = 0;
        transferCursor = 0;
    }
}
