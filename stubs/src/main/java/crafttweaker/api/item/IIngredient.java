// Stand-in for CraftTweaker's crafttweaker.api.item.IIngredient (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.item;

import java.util.List;

/** Something a script can put where an item is expected: a stack, an ore dictionary entry, ... */
public interface IIngredient {

    /** How many items the ingredient asks for. */
    int getAmount();

    /** The concrete stacks this ingredient stands for. */
    List<IItemStack> getItems();

    boolean matches(IItemStack item);

    /** Script transformers (callbacks run on craft); the stand-in wrappers never carry any. */
    boolean hasTransformers();

    boolean hasNewTransformers();

    Object getInternal();
}
