// Stand-in for Mekanism 1.12.2's mekanism.common.frequency.Frequency (outside code, served by no registry): only what the mod calls.
package mekanism.common.frequency;

import java.util.Objects;
import java.util.UUID;

import mekanism.common.security.ISecurityTile.SecurityMode;

import net.minecraft.nbt.NBTTagCompound;

/** A named channel owned by a player, shared by the tiles tuned to it. */
public class Frequency {
    private final FrequencyType<?> type;
    private String name;
    private UUID owner;
    private SecurityMode securityMode = SecurityMode.PUBLIC;
    private boolean valid = true;
    private boolean removed;
    private boolean dirty;

    public Frequency(FrequencyType<?> type, String name, UUID owner) {
        this.type = type;
        this.name = name;
        this.owner = owner;
    }

    public FrequencyType<?> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public UUID getOwner() {
        return owner;
    }

    public SecurityMode getSecurity() {
        return securityMode;
    }

    public void setSecurity(SecurityMode mode) {
        this.securityMode = mode;
        setDirty();
    }

    public boolean isPublic() {
        return securityMode == SecurityMode.PUBLIC;
    }

    public boolean isPrivate() {
        return securityMode == SecurityMode.PRIVATE;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    public FrequencyIdentity getIdentity() {
        return new FrequencyIdentity(name, securityMode);
    }

    public void write(NBTTagCompound nbtTags) {
        nbtTags.func_74778_a("name", name);
        if (owner != null) {
            nbtTags.func_74778_a("owner", owner.toString());
        }
        nbtTags.func_74768_a("security", securityMode.ordinal());
    }

    public void read(NBTTagCompound nbtTags) {
        name = nbtTags.func_74779_i("name");
        owner = nbtTags.func_150297_b("owner", 8) ? UUID.fromString(nbtTags.func_74779_i("owner")) : null;
        int mode = nbtTags.func_74762_e("security");
        securityMode = mode >= 0 && mode < SecurityMode.values().length ? SecurityMode.values()[mode] : SecurityMode.PUBLIC;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Frequency f && f.type == type && Objects.equals(f.name, name) && Objects.equals(f.owner, owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, owner);
    }

    /** Which frequency a tile asks for: a name and whether it is public, trusted or private. */
    public static final class FrequencyIdentity {
        private final Object key;
        private final SecurityMode securityMode;

        public FrequencyIdentity(Object key, SecurityMode securityMode) {
            this.key = key;
            this.securityMode = securityMode;
        }

        public FrequencyIdentity(Object key, boolean isPublic) {
            this(key, isPublic ? SecurityMode.PUBLIC : SecurityMode.PRIVATE);
        }

        public Object getKey() {
            return key;
        }

        public SecurityMode getSecurityMode() {
            return securityMode;
        }

        public boolean isPublic() {
            return securityMode == SecurityMode.PUBLIC;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FrequencyIdentity i && Objects.equals(i.key, key) && i.securityMode == securityMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, securityMode);
        }
    }
}
