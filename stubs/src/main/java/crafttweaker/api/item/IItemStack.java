// Stand-in for CraftTweaker's crafttweaker.api.item.IItemStack (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.item;

/** A script item stack; the Minecraft stack it wraps is getInternal(). */
public interface IItemStack extends IIngredient {

    int getMetadata();

    /** A new stack like this one with another count. */
    IItemStack withAmount(int amount);
}
