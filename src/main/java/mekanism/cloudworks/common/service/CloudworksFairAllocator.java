/*
 * Hands cloud inventory to line demands in one round-robin pass, starting at a cursor and wrapping
 * around the list. Each demand asks `takeBatch` for its whole resource map. When a request fails,
 * its resources are blocked for the rest of the pass, so later demands sharing any of them are
 * skipped. The returned cursor points at the first failed demand, which goes first next time, or,
 * if nothing failed, just past the last granted one. For example, with three demands and cursor 4,
 * the order is 1, 2, 0; if 1 is granted, 2 fails and 0 shares a resource with 2, then only 1 is
 * granted and the next cursor is 2.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksInventory;

/** Takes cloud resources for line demands in round-robin order, starting at the given cursor. */
public final class CloudworksFairAllocator {
    private CloudworksFairAllocator() {
    }

    public static Result allocate(CloudworksInventory inventory, List<Demand> demands, int cursor) {
        if (inventory == null || demands == null) {
            throw new IllegalArgumentException("Missing allocation data");
        }
        if (demands.isEmpty()) {
            return new Result(Collections.emptyList(), 0);
        }
        // floorMod keeps a negative or oversized cursor in range; for example, -1 with three
        // demands starts at index 2.
        int start = Math.floorMod(cursor, demands.size());
        List<UUID> granted = new ArrayList<>();
        Set<QIOResourceDescriptor> blocked = new HashSet<>();
        // If nothing is granted and nothing fails, the cursor still moves one past the start.
        int next = (start + 1) % demands.size();
        boolean waiting = false;
        for (int offset = 0; offset < demands.size(); offset++) {
            int index = (start + offset) % demands.size();
            Demand demand = demands.get(index);
            // Demands with no resources are never granted. Blocking stops a later demand from
            // taking what an earlier failed demand is waiting for.
            if (demand.resources().isEmpty() || !Collections.disjoint(blocked, demand.resources().keySet())) {
                continue;
            }
            if (inventory.takeBatch(demand.resources())) {
                granted.add(demand.lineId());
                if (!waiting) {
                    next = (index + 1) % demands.size();
                }
            } else {
                blocked.addAll(demand.resources().keySet());
                if (!waiting) {
                    next = index;
                    waiting = true;
                }
            }
        }
        return new Result(granted, next);
    }

    public static final class Demand {
        private final UUID lineId;
        private final Map<QIOResourceDescriptor, Long> resources;

        /**
         * Copies the map in its iteration order into a read-only map; a null id or map throws.
         */
        public Demand(UUID lineId, Map<QIOResourceDescriptor, Long> resources) {
            if (lineId == null || resources == null) {
                throw new IllegalArgumentException("Invalid demand");
            }
            this.lineId = lineId;
            this.resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
        }

        public UUID lineId() {
            return lineId;
        }

        public Map<QIOResourceDescriptor, Long> resources() {
            return resources;
        }
    }

    public static final class Result {
        private final List<UUID> granted;
        private final int nextCursor;

        private Result(List<UUID> granted, int nextCursor) {
            this.granted = Collections.unmodifiableList(new ArrayList<>(granted));
            this.nextCursor = nextCursor;
        }

        public List<UUID> granted() {
            return granted;
        }

        public int nextCursor() {
            return nextCursor;
        }
    }
}
