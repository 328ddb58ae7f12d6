// Stand-in for CraftTweaker's crafttweaker.api.player.IPlayer (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.player;

/** A script player; the Minecraft player it wraps is getInternal(). */
public interface IPlayer {

    Object getInternal();
}
