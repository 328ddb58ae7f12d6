// Stand-in for Minecraft 1.12.2's net.minecraft.entity.EnumCreatureType (outside code, served by no registry): only what the mod calls.
package net.minecraft.entity;

public enum EnumCreatureType {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE
}
