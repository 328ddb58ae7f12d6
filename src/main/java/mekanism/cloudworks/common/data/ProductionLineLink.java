/*
 * Holds one directed connection from a source node's port to a target node's port in a production
 * line, with an on/off switch, a priority, a fractional share ratio and an optional set of
 * accepted resources. ratioAllowance turns the ratio into whole-unit amounts per call and carries
 * the leftover fraction in ratioRemainder, so repeated calls average out to the ratio. write and
 * read round-trip every field through an NBT compound, and read rejects values that break the same
 * rules the setters enforce. copyForRuntime gives a separate working copy whose remainder and
 * filter list can then change without affecting the original.
 */
package mekanism.cloudworks.common.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceDescriptor;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class ProductionLineLink {
    private final UUID linkId;
    private final UUID sourceNode;
    private final String sourcePort;
    private final UUID targetNode;
    private final String targetPort;
    private boolean enabled = true;
    private int priority;
    private double ratio = 1.0D;
    private final List<QIOResourceDescriptor> resourceFilters = new ArrayList<>();
    /**
     * Fraction of a unit owed from earlier ratioAllowance calls; kept in [0, 1) and zero whenever
     * ratio is 0 or 1.
     */
    private double ratioRemainder;

    public ProductionLineLink(UUID linkId, UUID sourceNode, String sourcePort, UUID targetNode, String targetPort) {
        this.linkId = linkId;
        this.sourceNode = sourceNode;
        this.sourcePort = sourcePort;
        this.targetNode = targetNode;
        this.targetPort = targetPort;
    }

    /**
     * The copy gets its own filter list, but that list holds the same descriptor objects as this
     * link.
     */
    public ProductionLineLink copyForRuntime() {
        ProductionLineLink copy = new ProductionLineLink(this.linkId, this.sourceNode, this.sourcePort, this.targetNode, this.targetPort);
        copy.enabled = this.enabled;
        copy.priority = this.priority;
        copy.ratio = this.ratio;
        copy.resourceFilters.addAll(this.resourceFilters);
        copy.ratioRemainder = this.ratioRemainder;
        return copy;
    }

    public static ProductionLineLink read(NBTTagCompound tag) {
        CloudworksDataChecks.fields(tag, 8, "linkId", "sourceNode", "sourcePort", "targetNode", "targetPort");
        CloudworksDataChecks.fields(tag, 1, "enabled");
        CloudworksDataChecks.fields(tag, 3, "priority");
        CloudworksDataChecks.fields(tag, 6, "ratioRemainder");
        CloudworksDataChecks.schema(tag, ProductionLineData.SCHEMA_VERSION);
        ProductionLineLink link = new ProductionLineLink(
            UUID.fromString(tag.func_74779_i("linkId")),
            UUID.fromString(tag.func_74779_i("sourceNode")),
            tag.func_74779_i("sourcePort"),
            UUID.fromString(tag.func_74779_i("targetNode")),
            tag.func_74779_i("targetPort")
        );
        link.enabled = tag.func_74767_n("enabled");
        link.priority = tag.func_74762_e("priority");
        CloudworksDataChecks.field(tag, "ratio", 6);
        // The ratio is restored before the remainder because setRatio zeroes the remainder at the
        // ends, and the remainder check below compares against the restored ratio.
        link.setRatio(tag.func_74769_h("ratio"));
        // An absent list leaves the filters empty, which accepts every resource; write always
        // stores the list, so the single resourceFilter key is read only when the list key is
        // missing.
        if (tag.func_74764_b("resourceFilters")) {
            NBTTagList filters = CloudworksDataChecks.list(tag, "resourceFilters", 10);
            List<QIOResourceDescriptor> resources = new ArrayList<>();
            for (int index = 0; index < filters.func_74745_c(); index++) {
                NBTTagCompound entry = filters.func_150305_b(index);
                CloudworksDataChecks.field(entry, "descriptor", 10);
                resources.add(CloudworksDataChecks.descriptor(entry.func_74775_l("descriptor")));
            }
            link.setResourceFilters(resources);
        } else if (tag.func_74764_b("resourceFilter")) {
            CloudworksDataChecks.field(tag, "resourceFilter", 10);
            link.addResourceFilter(CloudworksDataChecks.descriptor(tag.func_74775_l("resourceFilter")));
        }
        if (tag.func_74764_b("ratioRemainder")) {
            double savedRemainder = tag.func_74769_h("ratioRemainder");
            // Rejects a remainder outside [0, 1), or any nonzero remainder when the ratio is 0 or
            // 1, since ratioAllowance never uses one there.
            if (!Double.isFinite(savedRemainder) || savedRemainder < 0 || savedRemainder >= 1
                || ((link.ratio <= 0 || link.ratio >= 1) && savedRemainder != 0)) {
                throw new IllegalArgumentException("Invalid persisted ratio remainder");
            }
            link.ratioRemainder = savedRemainder;
        }
        return link;
    }

    public UUID linkId() {
        return linkId;
    }

    public UUID sourceNode() {
        return sourceNode;
    }

    public String sourcePort() {
        return sourcePort;
    }

    public UUID targetNode() {
        return targetNode;
    }

    public String targetPort() {
        return targetPort;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int priority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public double ratio() {
        return ratio;
    }

    /**
     * Read-only view over the live list, so it reflects later filter changes.
     */
    public List<QIOResourceDescriptor> resourceFilters() {
        return Collections.unmodifiableList(resourceFilters);
    }

    public void setResourceFilters(Collection<QIOResourceDescriptor> filters) {
        // Every entry is checked into a temporary list first, so a null, unresolved or repeated
        // filter throws and leaves the current filters untouched.
        List<QIOResourceDescriptor> checked = new ArrayList<>();
        Set<QIOResourceDescriptor> unique = new HashSet<>();
        for (QIOResourceDescriptor filter : filters) {
            if (filter == null || !filter.isResolved() || !unique.add(filter)) {
                throw new IllegalArgumentException("Invalid or duplicate link filter");
            }
            checked.add(filter);
        }
        resourceFilters.clear();
        resourceFilters.addAll(checked);
    }

    /**
     * Unlike setResourceFilters, a repeated filter here is silently ignored rather than rejected.
     */
    public void addResourceFilter(QIOResourceDescriptor filter) {
        if (filter == null || !filter.isResolved()) {
            throw new IllegalArgumentException("Invalid link filter");
        }
        if (!resourceFilters.contains(filter)) {
            resourceFilters.add(filter);
        }
    }

    public boolean accepts(QIOResourceDescriptor resource) {
        // An empty filter list means the link accepts any resource.
        return resourceFilters.isEmpty() || resourceFilters.contains(resource);
    }

    public void setRatio(double ratio) {
        if (!Double.isFinite(ratio) || ratio < 0 || ratio > 1) {
            throw new IllegalArgumentException("Invalid link ratio");
        }
        this.ratio = ratio;
        // At either end the ratio yields all or nothing, so any carried fraction is discarded.
        if (this.ratio >= 1 || this.ratio <= 0) {
            ratioRemainder = 0;
        }
    }

    /**
     * Worked example with ratio 0.3 and remainder 0: available 5 gives quota 1.5, returns 1 and
     * keeps 0.5; the next call with 5 gives quota 2.0, returns 2 and leaves the remainder at 0.
     * Each call changes the remainder, so calling it twice for one transfer uses up the carried
     * fraction twice.
     */
    public long ratioAllowance(long available) {
        if (available <= 0 || ratio <= 0) {
            return 0;
        }
        if (ratio >= 1) {
            ratioRemainder = 0;
            return available;
        }
        double quota = available * ratio + ratioRemainder;
        if (!Double.isFinite(quota) || quota <= 0) {
            return 0;
        }
        long allowance = (long) Math.min(available, Math.floor(quota));
        // Only the fractional part of the quota is carried, which keeps the remainder in [0, 1).
        ratioRemainder = quota - Math.floor(quota);
        return Math.max(0, Math.min(available, allowance));
    }

    public double ratioRemainder() {
        return ratioRemainder;
    }

    public void setRatioRemainder(double remainder) {
        if (!Double.isFinite(remainder) || remainder < 0 || remainder >= 1) {
            throw new IllegalArgumentException("Invalid link ratio remainder");
        }
        // With a ratio of 0 or 1 the remainder is stored as 0 instead of throwing, matching what
        // setRatio does.
        ratioRemainder = ratio > 0 && ratio < 1 ? remainder : 0;
    }

    public NBTTagCompound write() {
        NBTTagCompound tag = new NBTTagCompound();
        // read checks this schema value against ProductionLineData.SCHEMA_VERSION before building
        // the link.
        tag.func_74768_a("schema", ProductionLineData.SCHEMA_VERSION);
        tag.func_74778_a("linkId", linkId.toString());
        tag.func_74778_a("sourceNode", sourceNode.toString());
        tag.func_74778_a("sourcePort", sourcePort);
        tag.func_74778_a("targetNode", targetNode.toString());
        tag.func_74778_a("targetPort", targetPort);
        tag.func_74757_a("enabled", enabled);
        tag.func_74768_a("priority", priority);
        tag.func_74780_a("ratio", ratio);
        NBTTagList filters = new NBTTagList();
        for (QIOResourceDescriptor filter : resourceFilters) {
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74782_a("descriptor", filter.write());
            filters.func_74742_a(entry);
        }
        // The list is stored even when empty, so read restores an empty filter set through the
        // list branch.
        tag.func_74782_a("resourceFilters", filters);
        // Saving the remainder keeps the carried fraction across a save and reload, so the
        // averaged ratio continues where it stopped.
        tag.func_74780_a("ratioRemainder", ratioRemainder);
        return tag;
    }
}
