// Stand-in for Forge 1.12.2's net.minecraftforge.event.entity.player.PlayerEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.event.entity.player;

import java.io.File;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.EntityEvent;

public class PlayerEvent extends EntityEvent {
    private final EntityPlayer entityPlayer;

    public PlayerEvent(EntityPlayer player) {
        super(player);
        this.entityPlayer = player;
    }

    public EntityPlayer getEntityPlayer() {
        return entityPlayer;
    }

    /** Posted when a new player object replaces an old one (respawn, return from the End). */
    public static class Clone extends PlayerEvent {
        private final EntityPlayer original;
        private final boolean wasDeath;

        public Clone(EntityPlayer newPlayer, EntityPlayer oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public EntityPlayer getOriginal() {
            return original;
        }

        public boolean isWasDeath() {
            return wasDeath;
        }
    }

    /** Posted when the player's data is saved to the world's player folder. */
    public static class SaveToFile extends PlayerEvent {
        private final File playerDirectory;
        private final String playerUUID;

        public SaveToFile(EntityPlayer player, File directory, String uuidString) {
            super(player);
            this.playerDirectory = directory;
            this.playerUUID = uuidString;
        }

        public File getPlayerFile(String suffix) {
            if ("dat".equals(suffix)) {
                throw new IllegalArgumentException("The suffix 'dat' is reserved");
            }
            return new File(playerDirectory, playerUUID + "." + suffix);
        }

        public File getPlayerDirectory() {
            return playerDirectory;
        }

        public String getPlayerUUID() {
            return playerUUID;
        }
    }

    /** Posted when the player's data is loaded from the world's player folder. */
    public static class LoadFromFile extends PlayerEvent {
        private final File playerDirectory;
        private final String playerUUID;

        public LoadFromFile(EntityPlayer player, File directory, String uuidString) {
            super(player);
            this.playerDirectory = directory;
            this.playerUUID = uuidString;
        }

        public File getPlayerFile(String suffix) {
            if ("dat".equals(suffix)) {
                throw new IllegalArgumentException("The suffix 'dat' is reserved");
            }
            return new File(playerDirectory, playerUUID + "." + suffix);
        }

        public File getPlayerDirectory() {
            return playerDirectory;
        }

        public String getPlayerUUID() {
            return playerUUID;
        }
    }
}
