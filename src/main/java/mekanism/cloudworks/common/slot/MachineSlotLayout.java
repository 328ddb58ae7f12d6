/*
 * Describes a machine's typed ports as an ordered list of validated slots, each with an id, a
 * codec location, a role, a positive capacity and a flag for multiple connections. A layout is
 * built by chaining add, which rejects blank ids, nulls, non-positive capacities and repeated ids.
 * frozenCopy then yields a copy that refuses any further add. sameDefinition compares two layouts
 * slot by slot, matching slots by id rather than by position.
 */
package mekanism.cloudworks.common.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public final class MachineSlotLayout {
    public enum PortRole {
        INPUT, OUTPUT, CONFIGURATION;

        /**
         * CONFIGURATION counts as an input, so only OUTPUT returns false.
         */
        public boolean isInput() {
            return this != OUTPUT;
        }
    }

    public static final class Slot {
        private final String id;
        private final ResourceLocation codecId;
        private final PortRole role;
        private final int capacity;
        private final boolean multipleConnections;

        public Slot(String id, ResourceLocation codecId, PortRole role, int capacity) {
            // Delegates with multipleConnections set to true, the same default that the layout's
            // four-argument add uses.
            this(id, codecId, role, capacity, true);
        }

        public Slot(String id, ResourceLocation codecId, PortRole role, int capacity, boolean multipleConnections) {
            // These checks repeat those in add, so a Slot built directly obeys the same rules;
            // because of trim, an id made only of spaces is rejected too.
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalArgumentException("Slot id cannot be empty");
            }
            if (codecId == null) {
                throw new IllegalArgumentException("Slot codec cannot be null");
            }
            if (role == null) {
                throw new IllegalArgumentException("Slot role cannot be null");
            }
            if (capacity <= 0) {
                throw new IllegalArgumentException("Slot capacity must be positive");
            }
            this.id = id;
            this.codecId = codecId;
            this.role = role;
            this.capacity = capacity;
            this.multipleConnections = multipleConnections;
        }

        public String id() { return id; }
        public ResourceLocation codecId() { return codecId; }
        public PortRole role() { return role; }
        public int capacity() { return capacity; }
        public boolean multipleConnections() { return multipleConnections; }

        /**
         * Package-private; a null argument gives false, which is how the layout comparison treats
         * an id that the other layout lacks.
         */
        boolean sameDefinition(Slot other) {
            return other != null && id.equals(other.id) && codecId.equals(other.codecId)
                  && role == other.role && capacity == other.capacity && multipleConnections == other.multipleConnections;
        }
    }

    private final List<Slot> slots = new ArrayList<>();
    /**
     * Only frozenCopy sets this, so a layout created with new stays open to add.
     */
    private boolean frozen;

    public MachineSlotLayout add(String id, ResourceLocation codecId, PortRole role, int capacity) {
        return add(id, codecId, role, capacity, true);
    }

    public MachineSlotLayout add(String id, ResourceLocation codecId, PortRole role, int capacity,
          boolean multipleConnections) {
        if (frozen) {
            throw new IllegalStateException("Registered machine slot layout is immutable");
        }
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Slot id cannot be empty");
        }
        if (codecId == null) {
            throw new IllegalArgumentException("Slot codec cannot be null");
        }
        if (role == null) {
            throw new IllegalArgumentException("Slot role cannot be null");
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("Slot capacity must be positive");
        }
        // find scans linearly and compares ids exactly, so each add costs time in proportion to
        // the slots already present, and "a" and "A" are distinct ids.
        if (find(id) != null) {
            throw new IllegalArgumentException("Duplicate machine slot id: " + id);
        }
        slots.add(new Slot(id, codecId, role, capacity, multipleConnections));
        return this;
    }

    public List<Slot> slots() {
        // The view blocks writes but still reflects later adds on a layout that is not frozen.
        return Collections.unmodifiableList(slots);
    }

    public Slot find(String id) {
        for (Slot slot : slots) {
            if (slot.id().equals(id)) {
                return slot;
            }
        }
        return null;
    }

    public MachineSlotLayout frozenCopy() {
        MachineSlotLayout copy = new MachineSlotLayout();
        // Slot instances are shared with the source rather than rebuilt; all their fields are
        // final.
        copy.slots.addAll(slots);
        copy.frozen = true;
        return copy;
    }

    public boolean sameDefinition(MachineSlotLayout other) {
        // Equal sizes plus a match for every id of this layout imply the same id set, because add
        // keeps ids unique in both layouts. Order is ignored, so [a,b] and [b,a] compare equal.
        if (other == null || slots.size() != other.slots.size()) {
            return false;
        }
        for (Slot slot : slots) {
            if (!slot.sameDefinition(other.find(slot.id()))) {
                return false;
            }
        }
        return true;
    }
}
