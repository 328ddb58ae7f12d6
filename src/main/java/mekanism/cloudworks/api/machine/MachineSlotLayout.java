/*
 * Builds an ordered list of typed slot definitions for a class of machine nodes. Each slot carries
 * an id, a codec id, a role, a positive capacity and flags for multiple connections and recipe
 * filtering. Callers chain the add overloads and recipeFilteredInput on a mutable layout, then
 * take frozenCopy; the copy rejects every later add or recipeFilteredInput with
 * IllegalStateException. Slots are never changed in place: recipeFilteredInput puts a rebuilt Slot
 * at the same index, so order is kept. Lookups scan the list by id, and sameDefinition compares
 * two layouts by id regardless of order.
 */
package mekanism.cloudworks.api.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** Explicit typed input/output conditions for a class of machine nodes. */
public final class MachineSlotLayout {

    /** Role of one slot family; configuration slots count as inputs. */
    public enum PortRole {
        INPUT,
        OUTPUT,
        CONFIGURATION;

        /**
         * Only OUTPUT returns false, so CONFIGURATION slots get input treatment, including recipe
         * filtering on by default.
         */
        public boolean isInput() {
            return this != OUTPUT;
        }
    }

    /** One ordered, immutable slot definition. */
    public static final class Slot {

        private final String id;
        private final ResourceLocation codecId;
        private final PortRole role;
        private final int capacity;
        private final boolean multipleConnections;
        /**
         * Always false for OUTPUT slots, because the constructor ANDs it with role.isInput()
         * whatever the caller passed.
         */
        private final boolean recipeFilteredInput;

        /**
         * Allows multiple connections; the recipe filter then defaults to on for INPUT and
         * CONFIGURATION and off for OUTPUT.
         */
        public Slot(String id, ResourceLocation codecId, PortRole role, int capacity) {
            this(id, codecId, role, capacity, true);
        }

        public Slot(String id, ResourceLocation codecId, PortRole role, int capacity, boolean multipleConnections) {
            // The null guard stops a null role from throwing a NullPointerException here, so the
            // full constructor can reject it with its own message.
            this(id, codecId, role, capacity, multipleConnections, role != null && role.isInput());
        }

        public Slot(String id, ResourceLocation codecId, PortRole role, int capacity, boolean multipleConnections,
              boolean recipeFilteredInput) {
            // The id is trimmed only for this test, so a blank id such as three spaces is
            // rejected, but an accepted id is stored with any surrounding spaces.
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
            this.recipeFilteredInput = role.isInput() && recipeFilteredInput;
        }

        public String id() {
            return id;
        }

        public ResourceLocation codecId() {
            return codecId;
        }

        public PortRole role() {
            return role;
        }

        public int capacity() {
            return capacity;
        }

        public boolean multipleConnections() {
            return multipleConnections;
        }

        /** Whether this input slot is filtered by recipe inputs. */
        public boolean recipeFilteredInput() {
            return recipeFilteredInput;
        }

        /**
         * Compares every field. A null argument gives false, so a slot missing from the other
         * layout counts as a mismatch.
         */
        boolean sameDefinition(Slot other) {
            return other != null && id.equals(other.id) && codecId.equals(other.codecId) && role == other.role &&
                   capacity == other.capacity && multipleConnections == other.multipleConnections &&
                   recipeFilteredInput == other.recipeFilteredInput;
        }
    }

    /**
     * Insertion order is kept, and ids are unique within the list because add checks find before
     * adding.
     */
    private final List<Slot> slots = new ArrayList<>();
    /**
     * Set only on copies made by frozenCopy; the layout add is called on stays mutable.
     */
    private boolean frozen;

    public MachineSlotLayout add(String id, ResourceLocation codecId, PortRole role, int capacity) {
        return add(id, codecId, role, capacity, true);
    }

    public MachineSlotLayout add(String id, ResourceLocation codecId, PortRole role, int capacity,
          boolean multipleConnections) {
        return add(id, codecId, role, capacity, multipleConnections, role != null && role.isInput());
    }

    public MachineSlotLayout add(String id, ResourceLocation codecId, PortRole role, int capacity,
          boolean multipleConnections, boolean recipeFilteredInput) {
        // The frozen check runs first, so a frozen layout throws IllegalStateException even when
        // the arguments are also invalid.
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
        // Ids compare exactly with equals, so "a" and "a " are two distinct slots.
        if (find(id) != null) {
            throw new IllegalArgumentException("Duplicate machine slot id: " + id);
        }
        slots.add(new Slot(id, codecId, role, capacity, multipleConnections, recipeFilteredInput));
        return this;
    }

    /** Enables or disables recipe filtering for one existing input family before the layout is frozen. */
    public MachineSlotLayout recipeFilteredInput(String id, boolean enabled) {
        if (frozen) {
            throw new IllegalStateException("Registered machine slot layout is immutable");
        }
        Slot previous = find(id);
        // Output slots are reported as missing too; a CONFIGURATION slot is accepted because it
        // counts as input.
        if (previous == null || !previous.role.isInput()) {
            throw new IllegalArgumentException("Missing input port: " + id);
        }
        // Slot defines no equals, so indexOf matches the instance that find returned, and the
        // rebuilt slot takes its position.
        slots.set(slots.indexOf(previous), new Slot(previous.id, previous.codecId, previous.role,
              previous.capacity, previous.multipleConnections, enabled));
        return this;
    }

    public List<Slot> slots() {
        // Read-only view over the live list, so later add calls on a mutable layout show through a
        // view taken earlier.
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

    /**
     * Copies the slot references, which is enough because Slot has only final fields; later
     * changes to this layout do not reach the copy.
     */
    public MachineSlotLayout frozenCopy() {
        MachineSlotLayout copy = new MachineSlotLayout();
        copy.slots.addAll(slots);
        copy.frozen = true;
        return copy;
    }

    /**
     * Each slot is looked up in other by id. With equal sizes and unique ids, matching every slot
     * here also covers every slot of other. Example: [in, out] and [out, in] with the same
     * definitions compare true.
     */
    public boolean sameDefinition(MachineSlotLayout other) {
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
