// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientRegistry (outside code, served by no registry): only what
// the mod calls, plus the runtime add/remove JEI offers.
package mezz.jei.api.ingredients;

import java.util.Collection;

import mezz.jei.api.recipe.IIngredientType;

public interface IIngredientRegistry {

    /** Every ingredient of that type, in registration order. */
    <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType);

    /** Every registered ingredient type (raw, as JEI declares it). */
    @SuppressWarnings("rawtypes")
    Collection<IIngredientType> getRegisteredIngredientTypes();

    <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);

    <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients);
}
