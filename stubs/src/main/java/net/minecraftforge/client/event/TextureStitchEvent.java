// Stand-in for Forge 1.12.2's net.minecraftforge.client.event.TextureStitchEvent (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

/** Posted around a texture atlas rebuild; the stand-in client draws nothing, so no atlas is carried. */
public class TextureStitchEvent extends Event {

    public static class Pre extends TextureStitchEvent {
    }

    public static class Post extends TextureStitchEvent {
    }
}
