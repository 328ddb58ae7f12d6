// Stand-in for Minecraft 1.12.2's net.minecraft.entity.player.PlayerCapabilities (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity.player;

public class PlayerCapabilities {
    public boolean field_75102_a;
    public boolean field_75100_b;
    public boolean field_75101_c;
    /** isCreativeMode */
    public boolean field_75098_d;
    public boolean field_75099_e = true;
}
