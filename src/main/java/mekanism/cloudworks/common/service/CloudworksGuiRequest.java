/*
 * Captures one GUI view request as fields that are never reassigned: the source, which sections to
 * include, paging and selection, and the session, sequence and status. sameView compares only the
 * fields that shape the built view, leaving out source, window, session, sequence and status.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/**
 * Immutable parameters of one GUI view request.
 */
public final class CloudworksGuiRequest {
    final CloudworksGuiSource source;
    final int offset;
    final int cacheType;
    final int resourceOffset;
    final int resourceTotal;
    final int window;
    final UUID graphLine;
    final UUID resourceContext;
    final UUID session;
    final boolean warehouses;
    final boolean recycle;
    final boolean catalog;
    final List<QIOResourceDescriptor> choices;
    final String status;
    public final long sequence;

    public CloudworksGuiRequest(CloudworksGuiSource source, int offset, UUID graphLine, int cacheType,
          boolean warehouses, boolean recycle, List<QIOResourceDescriptor> choices, int resourceOffset,
          int resourceTotal, UUID resourceContext, int window, UUID session, long sequence, String status,
          boolean catalog) {
        this.source = source;
        this.catalog = catalog;
        this.offset = offset;
        this.graphLine = graphLine;
        this.cacheType = cacheType;
        this.warehouses = warehouses;
        this.recycle = recycle;
        // The choices are copied into an unmodifiable list, so later changes to the caller's list
        // do not reach this request; a null list throws.
        this.choices = Collections.unmodifiableList(new ArrayList<>(choices));
        this.resourceOffset = resourceOffset;
        this.resourceTotal = resourceTotal;
        this.resourceContext = resourceContext;
        this.window = window;
        // Session and status must not be null, while graphLine and resourceContext may be.
        this.session = Objects.requireNonNull(session);
        this.sequence = sequence;
        this.status = Objects.requireNonNull(status);
    }

    /**
     * Two requests describe the same view when every paging, section and selection field matches
     * and the choice lists are equal in order.
     */
    public boolean sameView(CloudworksGuiRequest other) {
        return other != null && offset == other.offset && cacheType == other.cacheType
              && warehouses == other.warehouses && recycle == other.recycle && catalog == other.catalog
              && resourceOffset == other.resourceOffset && resourceTotal == other.resourceTotal
              && Objects.equals(graphLine, other.graphLine)
              && Objects.equals(resourceContext, other.resourceContext)
              && choices.equals(other.choices);
    }

    public String status() {
        return status;
    }
}
