/*
 * Immutable client snapshot of one link between two node ports on a line, with enabled and editing
 * flags, priority, ratio and QIO resource filters. The constructor null-checks every reference
 * field and every filter, bounds the ratio, and stores its own copy of the filters, so the
 * accessors hand back a list that cannot change after construction.
 */
package mekanism.cloudworks.api.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/** Immutable display link snapshot. */
public final class CloudworksClientLinkView {

    private final UUID id;
    private final UUID line;
    private final UUID source;
    private final UUID target;
    private final String sourcePort;
    private final String targetPort;
    private final boolean enabled;
    private final boolean editing;
    /**
     * Priority is stored unchecked, so any int, including negatives, is accepted.
     */
    private final int priority;
    private final double ratio;
    private final List<QIOResourceDescriptor> filters;

    public CloudworksClientLinkView(UUID id, UUID line, UUID source, String sourcePort, UUID target, String targetPort,
          boolean enabled, boolean editing, int priority, double ratio, List<QIOResourceDescriptor> filters) {
        this.id = Objects.requireNonNull(id);
        this.line = Objects.requireNonNull(line);
        this.source = Objects.requireNonNull(source);
        this.target = Objects.requireNonNull(target);
        this.sourcePort = Objects.requireNonNull(sourcePort);
        this.targetPort = Objects.requireNonNull(targetPort);
        this.enabled = enabled;
        this.editing = editing;
        this.priority = priority;
        // Ratio must be finite and lie in 0 to 1 inclusive: NaN and infinities fail isFinite, and
        // 1.5 fails the upper bound.
        if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1) {
            throw new IllegalArgumentException("Invalid link ratio");
        }
        this.ratio = ratio;
        // The list is copied before its entries are checked, so the checked list is exactly the
        // stored one; a null list or any null entry throws NullPointerException, and an empty list
        // is accepted.
        List<QIOResourceDescriptor> copy = new ArrayList<>(Objects.requireNonNull(filters));
        for (QIOResourceDescriptor resource : copy) {
            Objects.requireNonNull(resource);
        }
        this.filters = Collections.unmodifiableList(copy);
    }

    public UUID id() {
        return id;
    }

    public UUID line() {
        return line;
    }

    public UUID sourceNode() {
        return source;
    }

    public UUID targetNode() {
        return target;
    }

    public String sourcePort() {
        return sourcePort;
    }

    public String targetPort() {
        return targetPort;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean editing() {
        return editing;
    }

    public int priority() {
        return priority;
    }

    public double ratio() {
        return ratio;
    }

    public List<QIOResourceDescriptor> filters() {
        return filters;
    }
}
