// Stand-in for JEI's mezz.jei.api.IModRegistry (outside code, served by no registry): only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.ingredients.IIngredientRegistry;

public interface IModRegistry {

    IIngredientRegistry getIngredientRegistry();
}
