// Stand-in for Mekanism 1.12.2's mekanism.common.content.qio.QIOFrequency (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.qio;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.common.frequency.Frequency;
import mekanism.common.frequency.FrequencyType;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/** A QIO network: stored amounts per resource, within a total count and a type count. */
public class QIOFrequency extends Frequency {
    private final Map<QIOResourceDescriptor, Long> stored = new LinkedHashMap<>();
    private long totalCountCapacity = Long.MAX_VALUE;
    private int totalTypeCapacity = Integer.MAX_VALUE;
    private long totalCount;

    public QIOFrequency(String name, UUID owner) {
        super(FrequencyType.QIO, name, owner);
    }

    public void setCapacity(long totalCountCapacity, int totalTypeCapacity) {
        this.totalCountCapacity = totalCountCapacity;
        this.totalTypeCapacity = totalTypeCapacity;
    }

    public long getTotalItemCount() {
        return totalCount;
    }

    public long getTotalItemCountCapacity() {
        return totalCountCapacity;
    }

    public int getTotalItemTypes() {
        return stored.size();
    }

    public long getStored(QIOResourceDescriptor resource) {
        return stored.getOrDefault(resource, 0L);
    }

    /** Puts up to amount in; returns what was (or, simulated, would be) taken. */
    public synchronized long massInsert(QIOResourceDescriptor resource, long amount, Action action) {
        if (resource == null || amount <= 0) {
            return 0;
        }
        if (!stored.containsKey(resource) && stored.size() >= totalTypeCapacity) {
            return 0;
        }
        long room = totalCountCapacity - totalCount;
        long taken = Math.max(0, Math.min(amount, room));
        if (taken > 0 && action.execute()) {
            stored.merge(resource, taken, Long::sum);
            totalCount += taken;
            setDirty();
        }
        return taken;
    }

    /** Takes up to amount out; returns what was (or, simulated, would be) given. */
    public synchronized long massExtract(QIOResourceDescriptor resource, long amount, Action action) {
        if (resource == null || amount <= 0) {
            return 0;
        }
        long have = stored.getOrDefault(resource, 0L);
        long given = Math.min(have, amount);
        if (given > 0 && action.execute()) {
            if (given == have) {
                stored.remove(resource);
            } else {
                stored.put(resource, have - given);
            }
            totalCount -= given;
            setDirty();
        }
        return given;
    }

    /** One entry per stored resource, with an id made from the resource. */
    public synchronized List<QIOResourceEntry> getResourceEntries() {
        List<QIOResourceEntry> entries = new ArrayList<>(stored.size());
        for (Map.Entry<QIOResourceDescriptor, Long> entry : stored.entrySet()) {
            UUID id = UUID.nameUUIDFromBytes(entry.getKey().write().toString().getBytes(StandardCharsets.UTF_8));
            entries.add(QIOResourceEntry.of(id, entry.getKey(), QIOAmount.of(entry.getValue())));
        }
        return entries;
    }

    public synchronized Map<QIOResourceDescriptor, Long> getStoredMap() {
        return new LinkedHashMap<>(stored);
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        super.write(nbtTags);
        NBTTagList list = new NBTTagList();
        for (Map.Entry<QIOResourceDescriptor, Long> entry : stored.entrySet()) {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74782_a("resource", entry.getKey().write());
            tag.func_74772_a("amount", entry.getValue());
            list.func_74742_a(tag);
        }
        nbtTags.func_74782_a("qioStored", list);
        nbtTags.func_74772_a("countCapacity", totalCountCapacity);
        nbtTags.func_74768_a("typeCapacity", totalTypeCapacity);
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        super.read(nbtTags);
        stored.clear();
        totalCount = 0;
        NBTTagList list = nbtTags.func_150295_c("qioStored", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            QIOResourceDescriptor resource = QIOResourceDescriptor.read(tag.func_74775_l("resource"));
            long amount = tag.func_74763_f("amount");
            if (resource != null && amount > 0) {
                stored.merge(resource, amount, Long::sum);
                totalCount += amount;
            }
        }
        if (nbtTags.func_74764_b("countCapacity")) {
            totalCountCapacity = nbtTags.func_74763_f("countCapacity");
            totalTypeCapacity = nbtTags.func_74762_e("typeCapacity");
        }
    }
}
