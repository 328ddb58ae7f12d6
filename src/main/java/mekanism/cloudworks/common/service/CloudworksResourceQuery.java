/*
 * Searches a production line's resources by display name or codec id and returns one page of
 * matches. Candidates come from the line's channel resources and buffers, its configuration
 * markers, the cloud's receiving, transfer and sending stores, every machine's inputs, outputs and
 * templates, and every link's resource filters. A LinkedHashSet drops duplicates across these
 * sources. Unresolved descriptors are skipped, and the rest are matched case-insensitively and
 * sorted by their natural order. A page holds at most 64 results and starts at a multiple of 64.
 * execute throws IllegalArgumentException when the line is unknown and CancellationException when
 * the running thread is interrupted.
 */
package mekanism.cloudworks.common.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.data.CloudworksResourceStack;
import mekanism.cloudworks.common.data.MachineNodeData;
import mekanism.cloudworks.common.data.ProductionLineData;
import mekanism.cloudworks.common.data.ProductionLineLink;

/** Paginated resource search by name or codec id across line stores, warehouses, machines and links. */
public final class CloudworksResourceQuery {
    private final CloudworksGuiSource source;
    private final String query;
    private final int requestedOffset;
    public final UUID line, context;

    public CloudworksResourceQuery(CloudworksGuiSource source, UUID line, UUID context, String query, int offset) {
        this.source = Objects.requireNonNull(source);
        this.line = Objects.requireNonNull(line);
        this.context = context;
        // The query is lowercased once, so each candidate only has its own name and codec id
        // lowercased.
        this.query = Objects.requireNonNull(query).toLowerCase(Locale.ROOT);
        // A negative offset is treated as 0.
        this.requestedOffset = Math.max(0, offset);
    }

    Result execute() {
        ProductionLineData data = source.line(line);
        if (data == null) throw new IllegalArgumentException("cloudworks.error.not_found");
        Set<QIOResourceDescriptor> candidates = new LinkedHashSet<>();
        for (CloudworksChannelNode channel : data.channels()) {
            candidates.addAll(channel.resources().keySet());
            candidates.addAll(channel.buffer().snapshot().keySet());
        }
        candidates.addAll(CloudworksLineConfiguration.markers(data));
        CloudworksData cloud = source.cloud(true);
        candidates.addAll(cloud.receiving().snapshot().keySet());
        candidates.addAll(cloud.transfer().snapshot().keySet());
        candidates.addAll(cloud.sending().snapshot().keySet());
        for (MachineNodeData machine : data.machines()) {
            for (CloudworksResourceStack stack : machine.inputs()) candidates.add(stack.descriptor());
            for (CloudworksResourceStack stack : machine.outputs()) candidates.add(stack.descriptor());
            for (CloudworksResourceStack stack : machine.templates()) candidates.add(stack.descriptor());
        }
        for (ProductionLineLink link : data.links()) candidates.addAll(link.resourceFilters());
        List<QIOResourceDescriptor> matching = new ArrayList<>();
        for (QIOResourceDescriptor resource : candidates) {
            // The candidate set can be large, so cancellation is checked on every candidate.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            if (!resource.isResolved()) continue;
            // An empty query matches every resolved candidate.
            if (query.isEmpty() || CloudworksEditorData.resourceName(resource).toLowerCase(Locale.ROOT).contains(query)
                  || resource.getCodecId().toString().toLowerCase(Locale.ROOT).contains(query)) matching.add(resource);
        }
        matching.sort(Comparator.naturalOrder());
        int pageSize = 64;
        // Clamp a stale offset to the last result and align it to the start of its page.
        int offset = Math.min(requestedOffset, Math.max(0, matching.size() - 1)) / pageSize * pageSize;
        return new Result(matching.subList(offset, Math.min(matching.size(), offset + pageSize)), offset, matching.size());
    }

    /** One page of matching resources with its offset and the total match count. */
    public static final class Result {
        public final List<QIOResourceDescriptor> resources;
        public final int offset, total;

        private Result(List<QIOResourceDescriptor> resources, int offset, int total) {
            // The page is copied out of the subList view and wrapped, so the result does not
            // depend on the sorted list it came from and cannot be modified.
            this.resources = Collections.unmodifiableList(new ArrayList<>(resources));
            this.offset = offset;
            this.total = total;
        }
    }
}
