/*
 * Holds one auxiliary node's state: an id, a type stack, a position, an active flag, a range,
 * optional upload-origin ids, an ordered list of distinct linked target ids, an input inventory
 * and per-key fractional cost remainders. setRange, setLinkedTargets and setCostRemainders check
 * all of their input before changing anything, so a rejected call leaves the old values in place.
 * read rebuilds a node from the layout write produces, checking the schema and required fields
 * first. copyForRuntime makes a duplicate with its own target list and remainder map, taking the
 * type and input through their own copy calls.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

public final class CloudworksAuxiliaryNodeData {
    /**
     * Written under "schema" by write and demanded by read through CloudworksDataChecks.schema.
     */
    public static final int SCHEMA_VERSION = 1;

    private final UUID nodeId;
    private final ItemStack type;
    /**
     * Kept free of nulls and repeats by setLinkedTargets and read; insertion order is kept and is
     * the order write stores.
     */
    private final List<UUID> linkedTargets = new ArrayList<>();
    private final CloudworksInventory input;
    private int x;
    private int z;
    private boolean active = true;
    private int range;
    private UUID transferId;
    private UUID sourceId;
    /**
     * Each value is a fraction in [0, 1), enforced by setCostRemainders; the linked map keeps
     * insertion order for write.
     */
    private final Map<String, Double> costRemainders = new LinkedHashMap<>();

    /**
     * Returns a snapshot: later changes to the node do not show in it, and callers cannot change
     * it.
     */
    public Map<String, Double> costRemainders() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(costRemainders));
    }

    public void setCostRemainders(Map<String, Double> values) {
        // Every value is checked before the clear, so a map with one bad entry, such as 1.0 or
        // NaN, leaves the old remainders untouched.
        for (Double value : values.values()) {
            if (value == null || !Double.isFinite(value) || value < 0 || value >= 1) {
                throw new IllegalArgumentException("Invalid auxiliary cost remainder");
            }
        }
        costRemainders.clear();
        costRemainders.putAll(values);
    }

    /**
     * A new node starts active with range 0, no upload origin, no targets and no cost remainders.
     */
    public CloudworksAuxiliaryNodeData(UUID nodeId, ItemStack type, int x, int z) {
        if (nodeId == null || type == null || type.func_190926_b()) {
            throw new IllegalArgumentException("Invalid auxiliary node");
        }
        this.nodeId = nodeId;
        this.type = type.func_77946_l();
        this.type.func_190920_e(1);
        this.x = x;
        this.z = z;
        this.input = CloudworksInventory.perResourceCapacity(10_000L);
    }

    /**
     * Used by copyForRuntime; it copies the remainders directly without the setter's check,
     * because the source already holds valid values.
     */
    private CloudworksAuxiliaryNodeData(CloudworksAuxiliaryNodeData source) {
        this.nodeId = source.nodeId;
        this.type = source.type.func_77946_l();
        this.x = source.x;
        this.z = source.z;
        this.active = source.active;
        this.range = source.range;
        this.transferId = source.transferId;
        this.sourceId = source.sourceId;
        this.input = source.input.copy();
        this.linkedTargets.addAll(source.linkedTargets);
        this.costRemainders.putAll(source.costRemainders);
    }

    public CloudworksAuxiliaryNodeData copyForRuntime() {
        return new CloudworksAuxiliaryNodeData(this);
    }

    /**
     * Any failure surfaces as an exception, for example a malformed UUID string, a repeated target
     * or a remainder outside [0, 1).
     */
    public static CloudworksAuxiliaryNodeData read(NBTTagCompound tag) {
        CloudworksDataChecks.schema(tag, SCHEMA_VERSION);
        CloudworksDataChecks.fields(tag, 8, "id");
        CloudworksDataChecks.fields(tag, 10, "type", "input");
        CloudworksAuxiliaryNodeData node = new CloudworksAuxiliaryNodeData(
              UUID.fromString(tag.func_74779_i("id")), new ItemStack(tag.func_74775_l("type")),
              tag.func_74762_e("x"), tag.func_74762_e("z")
        );
        // A missing "active" entry counts as true, matching the constructor's default.
        node.active = !tag.func_150297_b("active", 1) || tag.func_74767_n("active");
        // A stored range is taken as is, without the 0 to 1,000,000 check that setRange applies.
        node.range = tag.func_150297_b("range", 3) ? tag.func_74762_e("range") : 0;
        if (tag.func_150297_b("transferId", 8)) {
            node.transferId = UUID.fromString(tag.func_74779_i("transferId"));
        }
        if (tag.func_150297_b("sourceId", 8)) {
            node.sourceId = UUID.fromString(tag.func_74779_i("sourceId"));
        }
        // The input compound is read twice: the first read only supplies the capacity, and the
        // second supplies the stored amounts, which go in through insertIgnoringTypeCap rather
        // than the ordinary insert path.
        node.input.setCapacity(CloudworksInventory.read(tag.func_74775_l("input")).capacity());
        CloudworksInventory stored = CloudworksInventory.read(tag.func_74775_l("input"));
        for (Map.Entry<QIOResourceDescriptor, Long> entry : stored.snapshot().entrySet()) {
            node.input.insertIgnoringTypeCap(entry.getKey(), entry.getValue());
        }
        // Targets are optional; when present, a repeated id fails the whole read instead of being
        // dropped.
        if (tag.func_150297_b("targets", 9)) {
            NBTTagList targets = tag.func_150295_c("targets", 8);
            Set<UUID> seen = new LinkedHashSet<>();
            for (int i = 0; i < targets.func_74745_c(); i++) {
                UUID id = UUID.fromString(targets.func_150307_f(i));
                if (!seen.add(id)) {
                    throw new IllegalArgumentException("Duplicate auxiliary target");
                }
                node.linkedTargets.add(id);
            }
        }
        NBTTagCompound remainders = tag.func_74775_l("costRemainders");
        Map<String, Double> decoded = new LinkedHashMap<>();
        for (String key : remainders.func_150296_c()) {
            decoded.put(key, remainders.func_74769_h(key));
        }
        // Validation goes through the setter, so a stored value of, say, 1.5 makes the read throw.
        node.setCostRemainders(decoded);
        return node;
    }

    public UUID nodeId() {
        return nodeId;
    }

    public ItemStack type() {
        return type.func_77946_l();
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public boolean active() {
        return active;
    }

    public int range() {
        return range;
    }

    /**
     * Returns the live inventory, not a copy, so changes made through it alter this node.
     */
    public CloudworksInventory input() {
        return input;
    }

    public List<UUID> linkedTargets() {
        return Collections.unmodifiableList(new ArrayList<>(linkedTargets));
    }

    public UUID transferId() {
        return transferId;
    }

    public UUID sourceId() {
        return sourceId;
    }

    public void setPosition(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public void setActive(boolean value) {
        active = value;
    }

    public void setRange(int value) {
        // Accepts 0 to 1,000,000 inclusive; 1,000,001 throws and the old range stays.
        if (value < 0 || value > 1_000_000) {
            throw new IllegalArgumentException("Invalid auxiliary range");
        }
        range = value;
    }

    public void setLinkedTargets(List<UUID> targets) {
        // Every entry is checked before the clear, so a list holding a null or a repeated id
        // leaves the current targets unchanged.
        Set<UUID> seen = new LinkedHashSet<>();
        for (UUID target : targets) {
            if (target == null || !seen.add(target)) {
                throw new IllegalArgumentException("Invalid auxiliary target");
            }
        }
        linkedTargets.clear();
        linkedTargets.addAll(targets);
    }

    /**
     * Either id may be null; write then omits the matching entry and read leaves it null.
     */
    public void setUploadOrigin(UUID transferId, UUID sourceId) {
        this.transferId = transferId;
        this.sourceId = sourceId;
    }

    /**
     * targets and costRemainders are always written, even when empty; the origin ids are written
     * only when set.
     */
    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("schema", SCHEMA_VERSION);
        tag.func_74778_a("id", nodeId.toString());
        tag.func_74782_a("type", type.func_77955_b(new NBTTagCompound()));
        tag.func_74768_a("x", x);
        tag.func_74768_a("z", z);
        tag.func_74757_a("active", active);
        tag.func_74768_a("range", range);
        if (transferId != null) {
            tag.func_74778_a("transferId", transferId.toString());
        }
        if (sourceId != null) {
            tag.func_74778_a("sourceId", sourceId.toString());
        }
        tag.func_74782_a("input", input.write());
        NBTTagList targets = new NBTTagList();
        for (UUID id : linkedTargets) {
            targets.func_74742_a(new NBTTagString(id.toString()));
        }
        tag.func_74782_a("targets", targets);
        NBTTagCompound remainders = new NBTTagCompound();
        costRemainders.forEach(remainders::func_74780_a);
        tag.func_74782_a("costRemainders", remainders);
        return tag;
    }
}
