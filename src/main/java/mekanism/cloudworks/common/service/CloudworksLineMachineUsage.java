/*
 * Groups the machines of a line draft by their registry identity key, giving one Type per key with
 * its placed nodes and summed count. collect walks the draft once and buckets each machine as a
 * Node carrying its id, position and count, then wraps each bucket in a Type; the returned list
 * and each Type's node list are unmodifiable.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.registry.MachineKey;

import net.minecraft.item.ItemStack;

public final class CloudworksLineMachineUsage {

    private CloudworksLineMachineUsage() {
    }

    public static List<Type> collect(CloudworksLineDraft line) {
        // A null draft yields an empty immutable list instead of failing.
        if (line == null) {
            return Collections.emptyList();
        }
        // Insertion order keeps types in order of first appearance: machines with keys A, B, A
        // give type A with two nodes, then type B with one.
        Map<MachineKey, List<Node>> groups = new LinkedHashMap<>();
        for (CloudworksLineDraft.Machine machine : line.machines) {
            MachineKey key = CloudworksRegistries.identityKey(machine.type);
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new Node(machine.id, machine.x, machine.y, machine.count));
        }
        List<Type> types = new ArrayList<>();
        groups.forEach((key, nodes) -> types.add(new Type(key, nodes)));
        return Collections.unmodifiableList(types);
    }

    public static final class Type {

        public final MachineKey key;
        public final long count;
        public final List<Node> nodes;

        private Type(MachineKey key, List<Node> nodes) {
            this.key = key;
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            long total = 0;
            for (Node node : nodes) {
                // If the long total overflows, this throws ArithmeticException instead of
                // wrapping.
                total = Math.addExact(total, node.count);
            }
            this.count = total;
        }

        public ItemStack stack() {
            return this.key.displayStack();
        }

    }

    public static final class Node {

        public final UUID id;
        public final int x;
        public final int y;
        public final long count;

        private Node(UUID id, int x, int y, long count) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.count = count;
        }

    }

}
