/*
 * Stores runtime channels as parallel arrays, where one index addresses a channel's line, mode,
 * archetype, enabled and connected flags, capacity, inventory buffer, manifest inventory and port
 * list. add validates its arguments, grows every array together, appends a channel and returns the
 * index that all accessors take. clear resets the count and ports but keeps the arrays, so later
 * adds overwrite the old slots.
 */
package mekanism.cloudworks.common.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mekanism.cloudworks.api.node.CloudworksPortDefinition;

public final class CloudworksRuntimeChannelStore {

    /**
     * The order of these four modes matters: input() treats every value up to TRANSFER_INPUT as
     * input.
     */
    public static final byte RECEIVE_INPUT = 0;
    public static final byte TRANSFER_INPUT = 1;
    public static final byte TRANSFER_OUTPUT = 2;
    public static final byte SEND_OUTPUT = 3;
    /**
     * Count of live channels; the arrays may be longer.
     */
    private int size;
    private int[] line = new int[16];
    private int[] inventory = new int[16];
    private int[] manifest = new int[16];
    private byte[] mode = new byte[16];
    private String[] archetype = new String[16];
    /**
     * Kept as a list rather than an array, so add pads it up to the new index.
     */
    private final List<List<CloudworksPortDefinition>> ports = new ArrayList<>();
    private boolean[] enabled = new boolean[16];
    private boolean[] connected = new boolean[16];
    private long[] capacity = new long[16];

    public int size() {
        return size;
    }

    public int line(int index) {
        return line[index];
    }

    public int inventory(int index) {
        return inventory[index];
    }

    public int manifest(int index) {
        return manifest[index];
    }

    public byte mode(int index) {
        return mode[index];
    }

    public String archetype(int index) {
        return archetype[index];
    }

    public List<CloudworksPortDefinition> ports(int index) {
        return ports.get(index);
    }

    public boolean special(int index) {
        // add stores "" for a null archetype, so only channels given a non-empty archetype count
        // as special.
        return archetype[index] != null && !archetype[index].isEmpty();
    }

    public boolean enabled(int index) {
        return enabled[index];
    }

    public boolean connected(int index) {
        return connected[index];
    }

    public long capacity(int index) {
        return capacity[index];
    }

    public boolean input(int index) {
        return mode[index] <= TRANSFER_INPUT;
    }

    public boolean transfer(int index) {
        // Transfer covers both middle modes, so a TRANSFER_INPUT channel is input and transfer at
        // once.
        return mode[index] == TRANSFER_INPUT || mode[index] == TRANSFER_OUTPUT;
    }

    public int add(int lineIndex, byte kind, boolean active, long room, int buffer,
          int manifestInventory) {
        // Defaults to the empty archetype, so the channel is not special.
        return add(lineIndex, kind, "", active, room, buffer, manifestInventory);
    }

    public int add(int lineIndex, byte kind, String special, boolean active, long room, int buffer,
          int manifestInventory) {
        return add(lineIndex, kind, special, active, room, buffer, manifestInventory,
              java.util.Collections.emptyList());
    }

    public int add(int lineIndex, byte kind, String special, boolean active, long room, int buffer,
          int manifestInventory,
          List<CloudworksPortDefinition> portDefinitions) {
        // Rejects negative indices, capacities and buffers, modes outside 0 to SEND_OUTPUT, and a
        // null port list.
        if (lineIndex < 0 || kind < 0 || kind > SEND_OUTPUT || room < 0L || buffer < 0 ||
            manifestInventory < 0 || portDefinitions == null) {
            throw new IllegalArgumentException("Invalid runtime channel");
        }
        // Growth happens before size is bumped, so the new index is always within every array.
        ensure(size + 1);
        int index = size++;
        line[index] = lineIndex;
        mode[index] = kind;
        archetype[index] = special == null ? "" : special;
        enabled[index] = active;
        // New channels start unconnected; setConnected changes this later.
        connected[index] = false;
        capacity[index] = room;
        inventory[index] = buffer;
        manifest[index] = manifestInventory;
        // After clear the port list is empty while the index restarts at 0, so padding keeps set()
        // in range.
        while (ports.size() <= index) {
            ports.add(java.util.Collections.emptyList());
        }
        // The port list is copied and wrapped, so later changes to the caller's list are not seen.
        ports.set(index, java.util.Collections.unmodifiableList(new ArrayList<>(portDefinitions)));
        return index;
    }

    public void setConnected(int index, boolean value) {
        connected[index] = value;
    }

    public void clear() {
        // Arrays are not shrunk or wiped; stale values stay until add overwrites them.
        size = 0;
        ports.clear();
    }

    private void ensure(int required) {
        if (required <= line.length) {
            return;
        }
        // Capacity at least doubles, e.g. adding a 17th channel grows every array from 16 to 32.
        int count = Math.max(required, line.length * 2);
        line = java.util.Arrays.copyOf(line, count);
        inventory = java.util.Arrays.copyOf(inventory, count);
        manifest = java.util.Arrays.copyOf(manifest, count);
        mode = java.util.Arrays.copyOf(mode, count);
        archetype = java.util.Arrays.copyOf(archetype, count);
        enabled = java.util.Arrays.copyOf(enabled, count);
        connected = java.util.Arrays.copyOf(connected, count);
        capacity = java.util.Arrays.copyOf(capacity, count);
    }
}
