// Stand-in for JEI's mezz.jei.api.IJeiRuntime (outside code, served by no registry): what the stand-in runtime offers.
package mezz.jei.api;

import mezz.jei.api.ingredients.IIngredientRegistry;

public interface IJeiRuntime {

    /** Stand-in shortcut to the ingredient registry (JEI reaches it through its helpers). */
    IIngredientRegistry getIngredientRegistry();
}
