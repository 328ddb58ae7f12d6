// Stand-in for CraftTweaker's crafttweaker.api.oredict.IOreDictEntry (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.oredict;

import crafttweaker.api.item.IIngredient;

/** A script ore dictionary entry, e.g. <ore:ingotIron>, matching every stack registered under the name. */
public interface IOreDictEntry extends IIngredient {

    String getName();
}
