/*
 * Read-only client view of a Cloudworks node: six required identity, title and editing accessors,
 * plus defaults for machine data, progress, resource lists, ports, execution branches, upgrades
 * and channel mode. Those defaults return zero, false, empty strings, an empty stack copy or empty
 * collections. The nested Resource, Port and ExecutionBranch classes are immutable value holders
 * that validate their arguments in their constructors, so any instance reached through this view
 * already meets their rules.
 */
package mekanism.cloudworks.api.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.item.ItemStack;

/**
 * Read-only view of one client-visible Cloudworks node.
 */
public interface CloudworksClientNodeView {

    UUID id();

    UUID line();

    /** Node kind identifier. */
    String kind();

    String archetypeId();

    String titleKey();

    boolean editing();

    /**
     * Returns a fresh copy of the empty stack on every call, so a caller that modifies the result
     * does not affect other callers.
     */
    default ItemStack icon() {
        return ItemStack.field_190927_a.func_77946_l();
    }

    /** Registry id of the node's machine. */
    default String machineRegistryId() {
        return "";
    }

    default int machineMetadata() {
        return 0;
    }

    default long machineCount() {
        return 0L;
    }

    default boolean active() {
        return false;
    }

    default String recipeType() {
        return "";
    }

    default String state() {
        return "";
    }

    default int progress() {
        return 0;
    }

    default int duration() {
        return 0;
    }

    default List<Resource> inputs() {
        return Collections.emptyList();
    }

    default List<Resource> outputs() {
        return Collections.emptyList();
    }

    default List<Resource> templates() {
        return Collections.emptyList();
    }

    /** Resources shown for the node. */
    default List<Resource> resources() {
        return Collections.emptyList();
    }

    /** Ports of the node. */
    default List<Port> ports() {
        return Collections.emptyList();
    }

    default List<ExecutionBranch> executionBranches() {
        return Collections.emptyList();
    }

    /** Installed custom upgrades with their counts. */
    default Map<String, Long> installedCustomUpgrades() {
        return Collections.emptyMap();
    }

    /** Selected channel mode. */
    default String channelMode() {
        return "";
    }

    final class Resource {

        private final QIOResourceDescriptor descriptor;
        private final long amount;

        public Resource(QIOResourceDescriptor descriptor, long amount) {
            this.descriptor = Objects.requireNonNull(descriptor);
            // Zero is allowed; only negative amounts are rejected, and the descriptor must be
            // non-null.
            if (amount < 0) {
                throw new IllegalArgumentException("Negative client resource amount");
            }
            this.amount = amount;
        }

        public QIOResourceDescriptor descriptor() {
            return descriptor;
        }

        public long amount() {
            return amount;
        }
    }

    /** Descriptive endpoint only. */
    final class Port {

        private final String id;
        private final String codec;
        private final boolean output;
        private final String role;

        /**
         * The boolean form maps true to OUTPUT and false to INPUT, so a CONFIGURATION port needs
         * the string constructor.
         */
        public Port(String id, String codec, boolean output) {
            this(id, codec, output ? "OUTPUT" : "INPUT");
        }

        public Port(String id, String codec, String role) {
            this.id = Objects.requireNonNull(id);
            this.codec = Objects.requireNonNull(codec);
            // Role must be exactly INPUT, OUTPUT or CONFIGURATION, case-sensitive; because equals
            // is called on the constants, a null role throws IllegalArgumentException here.
            if (!"INPUT".equals(role) && !"OUTPUT".equals(role) && !"CONFIGURATION".equals(role)) {
                throw new IllegalArgumentException("Invalid client port role");
            }
            this.role = role;
            // output is derived from role, so a CONFIGURATION port reports false just like an
            // input.
            this.output = "OUTPUT".equals(role);
        }

        public String id() {
            return id;
        }

        public String codec() {
            return codec;
        }

        public boolean output() {
            return output;
        }

        public String role() {
            return role;
        }
    }

    final class ExecutionBranch {

        private final String id;
        private final String state;
        private final int progress;
        private final int duration;

        public ExecutionBranch(String id, String state, int progress, int duration) {
            // Progress must lie in 0 to duration minus 1, and duration must be at least 1:
            // progress 9 with duration 10 passes, 10 with 10 fails. The range is checked before
            // the null checks, so a bad range throws IllegalArgumentException even if id is null.
            if (progress < 0 || duration < 1 || progress >= duration) {
                throw new IllegalArgumentException("Invalid branch progress");
            }
            this.id = Objects.requireNonNull(id);
            this.state = Objects.requireNonNull(state);
            this.progress = progress;
            this.duration = duration;
        }

        public String id() {
            return id;
        }

        public String state() {
            return state;
        }

        public int progress() {
            return progress;
        }

        public int duration() {
            return duration;
        }
    }
}
