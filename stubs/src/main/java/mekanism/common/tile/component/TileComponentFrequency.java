// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.TileComponentFrequency (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mekanism.common.base.ITileComponent;
import mekanism.common.frequency.Frequency;
import mekanism.common.frequency.Frequency.FrequencyIdentity;
import mekanism.common.frequency.FrequencyManager;
import mekanism.common.frequency.FrequencyType;
import mekanism.common.security.ISecurityTile;
import mekanism.common.security.ISecurityTile.SecurityMode;
import mekanism.common.tile.prefab.TileEntityBasicBlock;

import net.minecraft.nbt.NBTTagCompound;

/** The frequencies a tile is tuned to, one per tracked frequency type. */
public class TileComponentFrequency implements ITileComponent {
    private final TileEntityBasicBlock tile;
    private final Map<FrequencyType<?>, Frequency> frequencies = new LinkedHashMap<>();
    private final Map<FrequencyType<?>, FrequencyIdentity> pending = new LinkedHashMap<>();
    private final List<FrequencyType<?>> tracked = new ArrayList<>();

    public TileComponentFrequency(TileEntityBasicBlock tile) {
        this.tile = tile;
        tile.components.add(this);
    }

    /**
     * The three flags are ignored in this stub, which only records the type. In Mekanism they
     * decide whether the frequency is synced to clients, whether the lists of frequencies are
     * cached and whether neighbours are told when it changes.
     */
    public void track(FrequencyType<?> type, boolean needsSync, boolean needsListCache, boolean notifyNeighbors) {
        if (!tracked.contains(type)) {
            tracked.add(type);
        }
    }

    public boolean isTracked(FrequencyType<?> type) {
        return tracked.contains(type);
    }

    public Frequency getFrequency(FrequencyType<?> type) {
        Frequency frequency = frequencies.get(type);
        if (frequency == null && pending.containsKey(type)) {
            frequency = resolve(type, pending.get(type));
        }
        return frequency;
    }

    private UUID owner() {
        return tile instanceof ISecurityTile security ? security.getSecurity().getOwnerUUID() : null;
    }

    private Frequency resolve(FrequencyType<?> type, FrequencyIdentity identity) {
        UUID owner = owner();
        if (identity.getSecurityMode() != SecurityMode.PUBLIC && owner == null) {
            return null;
        }
        Frequency frequency = type.getManager(identity, owner).getFrequency(identity.getKey());
        if (frequency != null) {
            frequencies.put(type, frequency);
            pending.remove(type);
        }
        return frequency;
    }

    /** Tunes to the frequency, creating it (owned by player) when it does not exist yet. */
    public void setFrequencyFromData(FrequencyType<?> type, FrequencyIdentity identity, UUID player) {
        FrequencyManager<?> manager = type.getManager(identity, player);
        Frequency frequency = manager.getOrCreateFrequency(identity, player);
        frequencies.put(type, frequency);
        pending.remove(type);
        tile.func_70296_d();
    }

    public void unsetFrequency(FrequencyType<?> type) {
        frequencies.remove(type);
        pending.remove(type);
        tile.func_70296_d();
    }

    public void removeFrequencyFromData(FrequencyType<?> type, FrequencyIdentity identity, UUID player) {
        FrequencyManager<?> manager = type.getManager(identity, player);
        if (manager.remove(identity.getKey(), player)) {
            Frequency current = frequencies.get(type);
            if (current != null && current.getIdentity().equals(identity)) {
                frequencies.remove(type);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <F extends Frequency> List<F> getPublicCache(FrequencyType<F> type) {
        return type.getPublicManager().getFrequencies();
    }

    public <F extends Frequency> List<F> getTrustedCache(FrequencyType<F> type) {
        return type.getTrustedManager().getFrequencies();
    }

    public <F extends Frequency> List<F> getPrivateCache(FrequencyType<F> type) {
        UUID owner = owner();
        return owner == null ? Collections.emptyList() : type.getPrivateManager(owner).getFrequencies();
    }

    /** Forgets the live links; the identities stay so they resolve again when the tile comes back. */
    @Override
    public void invalidate() {
        for (Map.Entry<FrequencyType<?>, Frequency> entry : frequencies.entrySet()) {
            pending.put(entry.getKey(), entry.getValue().getIdentity());
        }
        frequencies.clear();
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        frequencies.clear();
        pending.clear();
        if (!nbtTags.func_150297_b("frequencies", 10)) {
            return;
        }
        NBTTagCompound root = nbtTags.func_74775_l("frequencies");
        for (FrequencyType<?> type : tracked) {
            if (root.func_150297_b(type.getName(), 10)) {
                NBTTagCompound tag = root.func_74775_l(type.getName());
                int mode = tag.func_74762_e("security");
                SecurityMode security = mode >= 0 && mode < SecurityMode.values().length ? SecurityMode.values()[mode] : SecurityMode.PUBLIC;
                pending.put(type, new FrequencyIdentity(tag.func_74779_i("name"), security));
            }
        }
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        NBTTagCompound root = new NBTTagCompound();
        for (FrequencyType<?> type : tracked) {
            FrequencyIdentity identity = frequencies.containsKey(type) ? frequencies.get(type).getIdentity() : pending.get(type);
            if (identity != null) {
                NBTTagCompound tag = new NBTTagCompound();
                tag.func_74778_a("name", String.valueOf(identity.getKey()));
                tag.func_74768_a("security", identity.getSecurityMode().ordinal());
                root.func_74782_a(type.getName(), tag);
            }
        }
        nbtTags.func_74782_a("frequencies", root);
    }
}
