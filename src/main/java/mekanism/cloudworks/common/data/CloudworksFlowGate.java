package mekanism.cloudworks.common.data;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The independent policy gates of a cloud and of a line. Each gate has a saved-data field name,
 * an optional short wire key and a default value.
 */
public enum CloudworksFlowGate {

    /**
     * A null wire key means fromWire never matches this gate, so it cannot be set through
     * applyWire.
     */
    RECEIVING_TO_CLOUD(Scope.CLOUD, "flowReceivingToCloud", "r2c", true),
    RECEIVING_TO_LINES(Scope.CLOUD, "flowReceivingToLines", null, true),
    CLOUD_TO_SENDING(Scope.CLOUD, "flowCloudToSending", "c2s", false),
    LINES_TO_SENDING(Scope.CLOUD, "flowLinesToSending", null, false),
    EXPLICIT_ROUTING(Scope.LINE, "explicitRouting", null, false),
    RECEIVING_TO_LINE(Scope.LINE, "energyFlowReceivingToLine", "r2l", true),
    LINE_TO_SENDING(Scope.LINE, "energyFlowLineToSending", "l2s", false);

    public enum Scope {
        CLOUD,
        LINE
    }

    private final Scope scope;
    private final String storageKey;
    private final String wireKey;
    private final boolean defaultValue;

    CloudworksFlowGate(Scope scope, String storageKey, String wireKey, boolean defaultValue) {
        this.scope = scope;
        this.storageKey = storageKey;
        this.wireKey = wireKey;
        this.defaultValue = defaultValue;
    }

    public Scope scope() {
        return scope;
    }

    /** The saved-data field name of this gate. */
    public String storageKey() {
        return storageKey;
    }

    public String wireKey() {
        return wireKey;
    }

    public boolean defaultValue() {
        return defaultValue;
    }

    /** The gate of this scope carried by a wire key, or {@code null} if unknown. */
    public static CloudworksFlowGate fromWire(Scope scope, String key) {
        for (CloudworksFlowGate gate : values()) {
            // Matching also on scope lets the same wire key exist in both scopes without a clash.
            // A null key matches nothing.
            if (gate.scope == scope && key != null && key.equals(gate.wireKey)) {
                return gate;
            }
        }
        return null;
    }

    /**
     * Parses a gate protocol string of this scope ({@code key=1;key=0}). Malformed segments and
     * unknown keys are ignored.
     */
    public static Map<CloudworksFlowGate, Boolean> parseWire(Scope scope, String protocol) {
        if (protocol == null || protocol.isEmpty()) {
            // An empty immutable map. Callers must not add to it.
            return Collections.emptyMap();
        }
        // EnumMap iterates in declaration order, so edits are applied in enum order, not in string
        // order.
        Map<CloudworksFlowGate, Boolean> parsed = new EnumMap<>(CloudworksFlowGate.class);
        // Empty segments, such as from ";;", have no '=' and are skipped.
        for (String segment : protocol.split(";")) {
            // The limit of 2 keeps the value whole: "r2c=1=x" yields value "1=x", which reads as
            // false.
            String[] pair = segment.split("=", 2);
            if (pair.length == 2) {
                CloudworksFlowGate gate = fromWire(scope, pair[0]);
                if (gate != null) {
                    // Any value other than exactly "1" means false. A repeated key takes its last
                    // value: "r2c=1;r2c=0" gives false.
                    parsed.put(gate, "1".equals(pair[1]));
                }
            }
        }
        return parsed;
    }
}
