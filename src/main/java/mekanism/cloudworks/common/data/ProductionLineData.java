/*
 * Models one production line: its identity and owner, settings, energy buffer, speed and energy
 * upgrade counts with their maxima, custom upgrade pool, extensions, and lists of machine nodes,
 * links, channels, auxiliary nodes and display strings. read checks field types and the schema,
 * then rebuilds in a fixed order: settings, energy and upgrades first, then machines and the
 * custom pool with a budget check, then links, channels and auxiliaries. Machine, channel and
 * auxiliary ids share one set, so they must all differ from each other, while link ids are checked
 * separately. The explicit-routing and energy-flow flags are read and written through the
 * flowGates view, which works on this object's own fields.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.common.service.CloudworksModuleBinding;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeEffects;
import mekanism.cloudworks.common.upgrade.CloudworksUpgradeLimits;
import mekanism.common.Upgrade;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

public final class ProductionLineData {

    public static final int SCHEMA_VERSION = 1;

    private final UUID lineId;
    private final List<MachineNodeData> machines = new ArrayList<>();
    private final List<CloudworksAuxiliaryNodeData> auxiliaries = new ArrayList<>();
    private final List<ProductionLineLink> links = new ArrayList<>();
    private final List<CloudworksChannelNode> channels = new ArrayList<>();
    private final List<String> dynamicResourceDisplayList = new ArrayList<>();
    private UUID owner;
    private String name = "Production Line";
    private boolean enabled;
    private boolean runWhileOwnerOffline;
    private boolean explicitRouting;
    private double energy;
    private double maxEnergy;
    /**
     * The counts are kept within 0 and their matching stored maximum by setUpgradesRaw.
     */
    private int speedUpgrades, energyUpgrades, maxSpeedUpgrades, maxEnergyUpgrades;
    private CloudworksUpgradeSet customUpgradePool = new CloudworksUpgradeSet();
    /**
     * Never below 1; both read and the setter reject smaller values.
     */
    private int nodeBufferMultiplier = 1;
    private boolean energyFlowReceivingToLine = true;
    private boolean energyFlowLineToSending = false;
    private CloudworksExtensionSet extensions = new CloudworksExtensionSet();

    public ProductionLineData(UUID lineId, UUID owner) { this.lineId = lineId; this.owner = owner; }

    /** Copy of the line's settings, energy, upgrades, display list and extensions, without its machines, links, channels or auxiliary nodes. */
    public ProductionLineData copyForRuntime() {
        // lineId and owner are kept, but the node, link, channel and auxiliary lists start empty.
        // The upgrade fields are copied as they are, without the clamping of the setters.
        ProductionLineData copy = new ProductionLineData(lineId, owner);
        copy.name = name; copy.enabled = enabled; copy.runWhileOwnerOffline = runWhileOwnerOffline; copy.explicitRouting = explicitRouting;
        copy.energy = energy; copy.maxEnergy = maxEnergy; copy.speedUpgrades = speedUpgrades; copy.energyUpgrades = energyUpgrades;
        copy.maxSpeedUpgrades = maxSpeedUpgrades; copy.maxEnergyUpgrades = maxEnergyUpgrades; copy.nodeBufferMultiplier = nodeBufferMultiplier;
        copy.energyFlowReceivingToLine = energyFlowReceivingToLine; copy.energyFlowLineToSending = energyFlowLineToSending;
        // The display strings go into the copy's own list, and the extensions and pool are copied
        // through their copy methods, so changing the copy's list, pool or extensions leaves the
        // original's alone.
        copy.dynamicResourceDisplayList.addAll(dynamicResourceDisplayList); copy.extensions = extensions.copy(); copy.customUpgradePool = customUpgradePool.copy(); return copy;
    }

    public static ProductionLineData read(NBTTagCompound tag) {
        // The numbers are NBT type ids: 8 for string, 1 for byte, 3 for int and 6 for double. The
        // schema is checked against SCHEMA_VERSION.
        CloudworksDataChecks.fields(tag, 8, "lineId", "owner", "name");
        CloudworksDataChecks.fields(tag, 1, "enabled", "runWhileOwnerOffline", "explicitRouting", "energyFlowReceivingToLine", "energyFlowLineToSending");
        CloudworksDataChecks.fields(tag, 3, "speedUpgrades", "energyUpgrades", "maxSpeedUpgrades", "maxEnergyUpgrades");
        CloudworksDataChecks.fields(tag, 6, "energy", "maxEnergy"); CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        // UUID.fromString throws IllegalArgumentException on malformed text, so a bad id fails the
        // whole read.
        ProductionLineData l = new ProductionLineData(UUID.fromString(tag.func_74779_i("lineId")), UUID.fromString(tag.func_74779_i("owner")));
        l.name = tag.func_74779_i("name"); l.enabled = tag.func_74767_n("enabled"); l.runWhileOwnerOffline = tag.func_74767_n("runWhileOwnerOffline");
        // setEnergy rejects negative or non-finite values and clamps the stored energy to
        // maxEnergy; for example, 500 with a maximum of 300 is stored as 300.
        l.setEnergy(tag.func_74769_h("energy"), tag.func_74769_h("maxEnergy")); l.explicitRouting = tag.func_74767_n("explicitRouting");
        int speed = tag.func_74762_e("speedUpgrades"), energy = tag.func_74762_e("energyUpgrades"), maxSpeed = tag.func_74762_e("maxSpeedUpgrades"), maxEnergy = tag.func_74762_e("maxEnergyUpgrades");
        // Each count must be non-negative and no greater than its stored maximum, otherwise the
        // tag is rejected.
        if (speed < 0 || energy < 0 || maxSpeed < speed || maxEnergy < energy) throw new IllegalArgumentException("Invalid line upgrades");
        // The maxima must be set before the counts, because setUpgradesRaw clamps against the
        // current max fields, which are 0 on a fresh object. In the other order, a stored speed of
        // 2 would become 0. nodeBufferMultiplier is optional and defaults to 1 when it is absent
        // or not an int.
        l.setMaxUpgradesRaw(maxSpeed, maxEnergy); l.setUpgradesRaw(speed, energy); l.nodeBufferMultiplier = tag.func_150297_b("nodeBufferMultiplier", 3) ? tag.func_74762_e("nodeBufferMultiplier") : 1;
        if (l.nodeBufferMultiplier < 1) throw new IllegalArgumentException("Invalid node buffer multiplier");
        l.setEnergyFlows(tag.func_74767_n("energyFlowReceivingToLine"), tag.func_74767_n("energyFlowLineToSending"));
        // ids collects machine node ids here and is reused for channels and auxiliaries below, so
        // all three kinds share one id space.
        NBTTagList nodes = CloudworksDataChecks.list(tag, "machines", 10); Set<UUID> ids = new HashSet<>();
        for (int i = 0; i < nodes.func_74745_c(); i++) { MachineNodeData n = MachineNodeData.read(nodes.func_150305_b(i)); if (!ids.add(n.nodeId())) throw new IllegalArgumentException("Duplicate machine node id: " + n.nodeId()); l.machines.add(n); }
        // The pool is read leniently. The budget check runs with both the machines and the pool
        // loaded, but before links, channels or auxiliaries.
        l.customUpgradePool = CloudworksUpgradeSet.read(tag, "customUpgradePool"); CloudworksUpgradeLimits.validateBudget(l);
        NBTTagList edges = CloudworksDataChecks.list(tag, "links", 10); Set<UUID> eids = new HashSet<>();
        // Link ids have their own set, so a link may reuse a node's id.
        for (int i = 0; i < edges.func_74745_c(); i++) { ProductionLineLink e = ProductionLineLink.read(edges.func_150305_b(i)); if (!eids.add(e.linkId())) throw new IllegalArgumentException("Duplicate link id"); l.links.add(e); }
        NBTTagList channels = CloudworksDataChecks.list(tag, "channels", 10);
        for (int i = 0; i < channels.func_74745_c(); i++) { CloudworksChannelNode channel = CloudworksChannelNode.read(channels.func_150305_b(i)); if (!ids.add(channel.id())) throw new IllegalArgumentException("Duplicate channel/node id"); l.channels.add(channel); }
        // Auxiliaries are optional: they are read only when the key holds a list (type 9), and
        // otherwise the line has none.
        if (tag.func_150297_b("auxiliaries", 9)) {
            NBTTagList auxiliaries = CloudworksDataChecks.list(tag, "auxiliaries", 10);
            for (int i = 0; i < auxiliaries.func_74745_c(); i++) { CloudworksAuxiliaryNodeData node = CloudworksAuxiliaryNodeData.read(auxiliaries.func_150305_b(i)); if (!ids.add(node.nodeId())) throw new IllegalArgumentException("Duplicate auxiliary node id"); l.auxiliaries.add(node); }
        }
        // Display entries are read as string tags (type 8) in stored order.
        NBTTagList resources = CloudworksDataChecks.list(tag, "dynamicResourceDisplayList", 8); for (int i = 0; i < resources.func_74745_c(); i++) l.dynamicResourceDisplayList.add(resources.func_150307_f(i));
        l.extensions = CloudworksExtensionSet.read(tag); return l;
    }

    public CloudworksExtensionSet extensions() { return extensions; }
    public CloudworksUpgradeSet customUpgradePool() { return customUpgradePool; }
    public UUID lineId() { return lineId; } public UUID owner() { return owner; }
    /**
     * A null or empty name falls back to the default "Production Line".
     */
    public String name() { return name; } public void setName(String name) { this.name = name == null || name.isEmpty() ? "Production Line" : name; }
    public boolean enabled() { return enabled; } public boolean runWhileOwnerOffline() { return runWhileOwnerOffline; } public void setRunWhileOwnerOffline(boolean value) { runWhileOwnerOffline = value; }
    public boolean explicitRouting() { return flowGates.gate(CloudworksFlowGate.EXPLICIT_ROUTING); } public void setExplicitRouting(boolean value) { flowGates.set(CloudworksFlowGate.EXPLICIT_ROUTING, value); }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public double energy() { return energy; } public double maxEnergy() { return maxEnergy; }
    /**
     * Non-negative, finite values are required. maxEnergy is stored first so the energy can be
     * clamped to it.
     */
    public void setEnergy(double energy, double maxEnergy) {
        if (!Double.isFinite(energy) || !Double.isFinite(maxEnergy) || energy < 0 || maxEnergy < 0) throw new IllegalArgumentException("Non-finite line energy");
        this.maxEnergy = maxEnergy; this.energy = Math.max(0, Math.min(this.maxEnergy, energy));
    }
    public int speedUpgrades() { return speedUpgrades; } public int energyUpgrades() { return energyUpgrades; }
    public int nodeBufferMultiplier() { return nodeBufferMultiplier; }
    public void setNodeBufferMultiplier(int value) { if (value < 1) throw new IllegalArgumentException("Invalid node buffer multiplier"); nodeBufferMultiplier = value; }
    /**
     * Unlike the stored maxSpeedUpgrades field, these getters derive the limit from the current
     * machine list each time they are called.
     */
    public int maxSpeedUpgrades() { return CloudworksUpgradeLimits.lineCapacity(Upgrade.SPEED, machines); }
    public int maxEnergyUpgrades() { return CloudworksUpgradeLimits.lineCapacity(Upgrade.ENERGY, machines); }
    /**
     * Refreshes the stored maxima from the machines, clamps the requested counts to them, then
     * recomputes capacity. For example, if the machines allow 4 speed upgrades, a request for 6
     * stores 4, and a request for -1 stores 0.
     */
    public void setUpgrades(int speed, int energy) { int newMaxSpeed = maxSpeedUpgrades(), newMaxEnergy = maxEnergyUpgrades(); setMaxUpgradesRaw(newMaxSpeed, newMaxEnergy); setUpgradesRaw(speed, energy); recomputeEnergyCapacity(); }
    /**
     * Used after the machine list changes: it refreshes the maxima, re-clamps the existing counts
     * and recomputes energy capacity.
     */
    public void recomputeUpgradeLimits() { setMaxUpgrades(maxSpeedUpgrades(), maxEnergyUpgrades()); }
    void setUpgradesRaw(int speed, int energy) { speedUpgrades = Math.min(maxSpeedUpgrades, Math.max(0, speed)); energyUpgrades = Math.min(maxEnergyUpgrades, Math.max(0, energy)); }
    /**
     * Lowering a maximum also lowers a count above it; for example, a count of 5 under a new
     * maximum of 3 becomes 3.
     */
    void setMaxUpgradesRaw(int speed, int energy) { maxSpeedUpgrades = Math.max(0, speed); maxEnergyUpgrades = Math.max(0, energy); setUpgradesRaw(speedUpgrades, energyUpgrades); }
    public void setMaxUpgrades(int speed, int energy) { setMaxUpgradesRaw(speed, energy); recomputeEnergyCapacity(); }
    public boolean energyFlowReceivingToLine() { return flowGates.gate(CloudworksFlowGate.RECEIVING_TO_LINE); }
    public boolean energyFlowLineToSending() { return flowGates.gate(CloudworksFlowGate.LINE_TO_SENDING); }
    public void setEnergyFlows(boolean receivingToLine, boolean lineToSending) {
        flowGates.set(CloudworksFlowGate.RECEIVING_TO_LINE, receivingToLine); flowGates.set(CloudworksFlowGate.LINE_TO_SENDING, lineToSending);
    }
    public CloudworksFlowGates flowGates() { return flowGates; }

    /**
     * Reads and writes this object's own fields, so changes through the gates and the values write
     * stores are the same state. Only the three line gates are accepted, and any other gate
     * throws.
     */
    private final CloudworksFlowGates flowGates = new CloudworksFlowGates() {
        @Override public CloudworksFlowGate.Scope scope() { return CloudworksFlowGate.Scope.LINE; }
        @Override public boolean gate(CloudworksFlowGate gate) { switch (gate) { case EXPLICIT_ROUTING: return explicitRouting; case RECEIVING_TO_LINE: return energyFlowReceivingToLine; case LINE_TO_SENDING: return energyFlowLineToSending; default: throw new IllegalArgumentException("Not a line flow gate: " + gate); } }
        @Override public void set(CloudworksFlowGate gate, boolean value) { switch (gate) { case EXPLICIT_ROUTING: explicitRouting = value; break; case RECEIVING_TO_LINE: energyFlowReceivingToLine = value; break; case LINE_TO_SENDING: energyFlowLineToSending = value; break; default: throw new IllegalArgumentException("Not a line flow gate: " + gate); } }
    };
    /**
     * Keeps the current energy but clamps it to the new capacity; for example, energy 700 with
     * capacity dropping from 1000 to 400 leaves 400.
     */
    public void recomputeEnergyCapacity() { setEnergy(energy, upgradedEnergyCapacity()); }
    public double upgradedEnergyCapacity() {
        double total = 0D; CloudworksUpgradeEffects.Context context = CloudworksUpgradeEffects.context(this);
        // For each node with a profile, the upgraded base capacity is multiplied by the module
        // multiplier, the module addition is added, and the result is multiplied by machineCount.
        // For example, (1000 × 2 + 500) × 3 gives 7500. Nodes without a profile add nothing.
        // Math.min turns an infinite sum into Double.MAX_VALUE, so setEnergy's finite check still
        // passes.
        for (MachineNodeData node : machines) { MachineExecutionProfile profile = node.capabilities().profile(); if (profile != null) total = Math.min(Double.MAX_VALUE, total + (context.forNode(node).capacity(profile.energyCapacity()) * CloudworksModuleBinding.capacityMultiplier(node) + CloudworksModuleBinding.capacityAddition(node)) * node.machineCount()); }
        return total;
    }
    /**
     * At least one tick, even if upgrades would reduce the value to 0.
     */
    public int effectiveTicks(int baseTicks) { return Math.max(1, CloudworksUpgradeEffects.of(this).ticks(baseTicks)); }
    /**
     * The list accessors return the live lists, so additions made through them skip the
     * duplicate-id checks that read applies.
     */
    public List<MachineNodeData> machines() { return machines; }
    public List<CloudworksAuxiliaryNodeData> auxiliaries() { return auxiliaries; }
    public List<ProductionLineLink> links() { return links; }
    public List<CloudworksChannelNode> channels() { return channels; }
    public List<String> dynamicResourceDisplayList() { return dynamicResourceDisplayList; }

    public NBTTagCompound write() {
        // Each list is written in its current order, and read restores them in that same order.
        NBTTagList nodes = new NBTTagList(); for (MachineNodeData n : machines) nodes.func_74742_a(n.write()); NBTTagList edges = new NBTTagList(); for (ProductionLineLink l : links) edges.func_74742_a(l.write());
        NBTTagList channels = new NBTTagList(); for (CloudworksChannelNode c : this.channels) channels.func_74742_a(c.write());
        NBTTagList auxiliaries = new NBTTagList(); for (CloudworksAuxiliaryNodeData a : this.auxiliaries) auxiliaries.func_74742_a(a.write());
        return writeProjection(nodes, edges, channels, auxiliaries);
    }

    /**
     * Takes prebuilt machine, link and channel lists but always serializes the line's own
     * auxiliaries.
     */
    public NBTTagCompound writeProjection(NBTTagList nodes, NBTTagList edges, NBTTagList channels) {
        NBTTagList auxiliaries = new NBTTagList(); for (CloudworksAuxiliaryNodeData a : this.auxiliaries) auxiliaries.func_74742_a(a.write()); return writeProjection(nodes, edges, channels, auxiliaries);
    }

    public NBTTagCompound writeProjection(NBTTagList nodes, NBTTagList edges, NBTTagList channels, NBTTagList auxiliaries) {
        // The stored upgrade maxima are written as they are, not recomputed from the machines.
        NBTTagCompound tag = new NBTTagCompound(); tag.func_74768_a("schema", SCHEMA_VERSION); tag.func_74778_a("lineId", lineId.toString()); tag.func_74778_a("owner", owner.toString()); tag.func_74778_a("name", name);
        tag.func_74757_a("enabled", enabled); tag.func_74757_a("runWhileOwnerOffline", runWhileOwnerOffline); tag.func_74780_a("energy", energy);
        tag.func_74780_a("maxEnergy", maxEnergy); tag.func_74757_a("explicitRouting", explicitRouting); tag.func_74768_a("speedUpgrades", speedUpgrades); tag.func_74768_a("energyUpgrades", energyUpgrades);
        tag.func_74768_a("maxSpeedUpgrades", maxSpeedUpgrades); tag.func_74768_a("maxEnergyUpgrades", maxEnergyUpgrades); tag.func_74768_a("nodeBufferMultiplier", nodeBufferMultiplier);
        // The flag fields are written directly, giving the same values the gates report.
        tag.func_74757_a("energyFlowReceivingToLine", energyFlowReceivingToLine); tag.func_74757_a("energyFlowLineToSending", energyFlowLineToSending); tag.func_74782_a("machines", nodes); tag.func_74782_a("links", edges); tag.func_74782_a("channels", channels); tag.func_74782_a("auxiliaries", auxiliaries);
        // The extensions write their own entries into this same tag. The pool adds no key when it
        // is empty, and read then gives an empty pool.
        NBTTagList resources = new NBTTagList(); for (String r : dynamicResourceDisplayList) resources.func_74742_a(new NBTTagString(r)); tag.func_74782_a("dynamicResourceDisplayList", resources); extensions.write(tag); customUpgradePool.write(tag, "customUpgradePool"); return tag;
    }
}
