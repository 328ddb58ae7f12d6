// Stand-in for Mekanism 1.12.2's mekanism.common.tile.component.TileComponentUpgrade (outside code, served by no registry): only what the mod calls.
package mekanism.common.tile.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import mekanism.common.Upgrade;
import mekanism.common.base.ITileComponent;
import mekanism.common.base.IUpgradeTile;
import mekanism.common.tile.prefab.TileEntityBasicBlock;

import net.minecraft.nbt.NBTTagCompound;

/** The upgrades installed in a tile, with how many of each, and which kinds it supports. */
public class TileComponentUpgrade implements ITileComponent {
    /**
     * This stub has no upgrade slot and no install timer, so upgrades change only through the add
     * and remove calls below; Mekanism's component also installs upgrades from its slot, one at a
     * time over several ticks.
     */
    private final TileEntityBasicBlock tileEntity;
    private final Map<Upgrade, Integer> upgrades = new LinkedHashMap<>();
    private final Set<Upgrade> supported = new LinkedHashSet<>();

    public TileComponentUpgrade(TileEntityBasicBlock tile, Upgrade... supportedUpgrades) {
        this.tileEntity = tile;
        Collections.addAll(supported, supportedUpgrades);
        tile.components.add(this);
    }

    public void setSupported(Upgrade upgrade) {
        setSupported(upgrade, true);
    }

    public void setSupported(Upgrade upgrade, boolean isSupported) {
        if (isSupported) {
            supported.add(upgrade);
        } else {
            supported.remove(upgrade);
        }
    }

    public boolean supports(Upgrade upgrade) {
        return supported.contains(upgrade);
    }

    public Set<Upgrade> getSupportedTypes() {
        return Collections.unmodifiableSet(supported);
    }

    public int getUpgrades(Upgrade upgrade) {
        return upgrades.getOrDefault(upgrade, 0);
    }

    public Set<Upgrade> getInstalledTypes() {
        return Collections.unmodifiableSet(upgrades.keySet());
    }

    public Map<Upgrade, Integer> getUpgradeMap() {
        return Collections.unmodifiableMap(upgrades);
    }

    /** Installs up to amount; returns how many went in. */
    public int addUpgrades(Upgrade upgrade, int amount) {
        if (!supports(upgrade) || amount <= 0) {
            return 0;
        }
        int current = getUpgrades(upgrade);
        int added = Math.min(amount, upgrade.getMaxInstalled() - current);
        if (added > 0) {
            upgrades.put(upgrade, current + added);
            changed(upgrade);
        }
        return Math.max(0, added);
    }

    public void addUpgrade(Upgrade upgrade) {
        addUpgrades(upgrade, 1);
    }

    /** Removes up to amount; returns how many came out. */
    public int removeUpgrades(Upgrade upgrade, int amount) {
        int current = getUpgrades(upgrade);
        int removed = Math.min(current, Math.max(0, amount));
        if (removed > 0) {
            if (current == removed) {
                upgrades.remove(upgrade);
            } else {
                upgrades.put(upgrade, current - removed);
            }
            changed(upgrade);
        }
        return removed;
    }

    public void removeUpgrade(Upgrade upgrade) {
        removeUpgrades(upgrade, 1);
    }

    private void changed(Upgrade upgrade) {
        if (tileEntity instanceof IUpgradeTile upgradeTile) {
            upgradeTile.recalculateUpgradables(upgrade);
        }
        tileEntity.func_70296_d();
    }

    @Override
    public void read(NBTTagCompound nbtTags) {
        upgrades.clear();
        upgrades.putAll(Upgrade.buildMap(nbtTags));
        if (tileEntity instanceof IUpgradeTile upgradeTile) {
            for (Upgrade upgrade : supported) {
                upgradeTile.recalculateUpgradables(upgrade);
            }
        }
    }

    @Override
    public void write(NBTTagCompound nbtTags) {
        Upgrade.saveMap(upgrades, nbtTags);
    }
}
