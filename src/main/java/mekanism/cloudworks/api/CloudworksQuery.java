/*
 * Validated, immutable paging request that picks a scope and an optional line and node. The offset
 * must be nonnegative and the limit between 1 and MAX_PAGE. NODES, NODE_INPUTS and NODE_OUTPUTS
 * need a line, the two port scopes also need a node, and the other scopes accept null for both.
 */
package mekanism.cloudworks.api;

import java.util.Objects;
import java.util.UUID;

/** Paged read request. */
public final class CloudworksQuery {

    public enum Scope {
        LINES,
        NODES,
        RECEIVING,
        TRANSFER,
        SENDING,
        NODE_INPUTS,
        NODE_OUTPUTS
    }

    public static final int MAX_PAGE = 256;

    private final Scope scope;
    private final UUID line;
    private final UUID node;
    private final int offset;
    private final int limit;

    public CloudworksQuery(Scope scope, UUID line, UUID node, int offset, int limit) {
        this.scope = Objects.requireNonNull(scope);
        if (offset < 0 || limit < 1 || limit > MAX_PAGE) {
            throw new IllegalArgumentException("Invalid query page");
        }
        // && binds tighter than ||, so this reads as a node scope without a line, or an input or
        // output scope without a node; NODES with a line and a null node passes.
        if ((scope == Scope.NODES || scope == Scope.NODE_INPUTS || scope == Scope.NODE_OUTPUTS) && line == null
              || (scope == Scope.NODE_INPUTS || scope == Scope.NODE_OUTPUTS) && node == null) {
            throw new IllegalArgumentException("Missing query endpoint");
        }
        this.line = line;
        this.node = node;
        this.offset = offset;
        this.limit = limit;
    }

    public Scope scope() {
        return scope;
    }

    public UUID line() {
        return line;
    }

    public UUID node() {
        return node;
    }

    public int offset() {
        return offset;
    }

    public int limit() {
        return limit;
    }
}
