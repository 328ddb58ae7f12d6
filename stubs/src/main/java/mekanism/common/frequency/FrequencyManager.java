// Stand-in for Mekanism 1.12.2's mekanism.common.frequency.FrequencyManager (outside code, served by no registry): only what the mod calls.
package mekanism.common.frequency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The frequencies of one type and one owner (or the public ones when the owner is null). */
public class FrequencyManager<F extends Frequency> {
    private final FrequencyType<F> type;
    private final UUID ownerUUID;
    private final Map<Object, F> frequencies = new LinkedHashMap<>();

    public FrequencyManager(FrequencyType<F> type, UUID ownerUUID) {
        this.type = type;
        this.ownerUUID = ownerUUID;
    }

    public UUID getOwner() {
        return ownerUUID;
    }

    public synchronized F getFrequency(Object key) {
        return frequencies.get(key);
    }

    /** The frequency with that name, made (owned by the player) when missing. */
    public synchronized F getOrCreateFrequency(Frequency.FrequencyIdentity identity, UUID player) {
        F freq = frequencies.get(identity.getKey());
        if (freq == null) {
            freq = type.create(String.valueOf(identity.getKey()), player);
            freq.setSecurity(identity.getSecurityMode());
            frequencies.put(identity.getKey(), freq);
        }
        return freq;
    }

    public synchronized boolean remove(Object key, UUID player) {
        F freq = frequencies.get(key);
        if (freq != null && (player == null || player.equals(freq.getOwner()))) {
            frequencies.remove(key);
            freq.setValid(false);
            freq.setRemoved(true);
            return true;
        }
        return false;
    }

    public synchronized List<F> getFrequencies() {
        return new ArrayList<>(frequencies.values());
    }

    public synchronized void reset() {
        frequencies.clear();
    }
}
