// Stand-in for Minecraft 1.12.2's net.minecraft.client.audio.SoundHandler (outside code, served by no registry):
// sounds are not played in the stand-in host.
package net.minecraft.client.audio;

public class SoundHandler {
}
