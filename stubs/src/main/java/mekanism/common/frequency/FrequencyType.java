// Stand-in for Mekanism 1.12.2's mekanism.common.frequency.FrequencyType (outside code, served by no registry): only what the mod calls.
package mekanism.common.frequency;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import mekanism.common.content.qio.QIOFrequency;
import mekanism.common.security.ISecurityTile.SecurityMode;

/** A kind of frequency, with the managers that hold its frequencies. */
public final class FrequencyType<F extends Frequency> {
    public static final FrequencyType<QIOFrequency> QIO = new FrequencyType<>("QIO", QIOFrequency::new);

    private final String name;
    private final BiFunction<String, UUID, F> creator;
    private final FrequencyManager<F> publicManager;
    private final FrequencyManager<F> trustedManager;
    private final Map<UUID, FrequencyManager<F>> privateManagers = new HashMap<>();

    private FrequencyType(String name, BiFunction<String, UUID, F> creator) {
        this.name = name;
        this.creator = creator;
        this.publicManager = new FrequencyManager<>(this, null);
        this.trustedManager = new FrequencyManager<>(this, null);
    }

    public String getName() {
        return name;
    }

    public F create(String name, UUID owner) {
        return creator.apply(name, owner);
    }

    public FrequencyManager<F> getManagerWrapper() {
        return publicManager;
    }

    /** The manager that holds frequencies of that identity for that owner. */
    public synchronized FrequencyManager<F> getManager(Frequency.FrequencyIdentity identity, UUID owner) {
        if (identity.getSecurityMode() == SecurityMode.PUBLIC) {
            return publicManager;
        }
        if (identity.getSecurityMode() == SecurityMode.TRUSTED) {
            return trustedManager;
        }
        return getPrivateManager(owner);
    }

    public FrequencyManager<F> getPublicManager() {
        return publicManager;
    }

    public FrequencyManager<F> getTrustedManager() {
        return trustedManager;
    }

    public synchronized FrequencyManager<F> getPrivateManager(UUID owner) {
        return privateManagers.computeIfAbsent(owner, o -> new FrequencyManager<>(this, o));
    }

    /** Forgets every frequency of this type (a new world). */
    public synchronized void reset() {
        publicManager.reset();
        trustedManager.reset();
        privateManagers.clear();
    }

    @Override
    public String toString() {
        return name;
    }
}
