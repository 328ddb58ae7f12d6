// Stand-in for JEI's mezz.jei.api.recipe.IIngredientType (outside code, served by no registry).
package mezz.jei.api.recipe;

public interface IIngredientType<T> {

    Class<? extends T> getIngredientClass();
}
