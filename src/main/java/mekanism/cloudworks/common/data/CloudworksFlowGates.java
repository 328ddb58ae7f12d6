package mekanism.cloudworks.common.data;

import java.util.Map;

/**
 * Shared read/write surface of the flow gates, satisfied by a cloud
 * ({@link CloudworksFlowGate.Scope#CLOUD}) and a line ({@link CloudworksFlowGate.Scope#LINE}).
 * Scope mismatches and malformed segments drop in {@link CloudworksFlowGate#parseWire}.
 */
public interface CloudworksFlowGates {

    CloudworksFlowGate.Scope scope();

    /** Whether the given gate is enabled. */
    boolean gate(CloudworksFlowGate gate);

    /** Sets the given gate. */
    void set(CloudworksFlowGate gate, boolean value);

    /** Applies a gate protocol string; unknown gates toggle nothing. */
    default void applyWire(String protocol) {
        // Only gates named in the string change. All others keep their current value. Keys of the
        // other scope parse to nothing.
        for (Map.Entry<CloudworksFlowGate, Boolean> edit : CloudworksFlowGate.parseWire(scope(), protocol).entrySet()) {
            set(edit.getKey(), edit.getValue());
        }
    }
}
