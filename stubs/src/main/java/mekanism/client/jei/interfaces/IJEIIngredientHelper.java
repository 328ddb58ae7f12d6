// Stand-in for Mekanism's mekanism.client.jei.interfaces.IJEIIngredientHelper (outside code, served by no registry): only what the mod calls.
package mekanism.client.jei.interfaces;

import javax.annotation.Nullable;

/** An element that can tell a recipe viewer which ingredient is under the mouse. */
public interface IJEIIngredientHelper {

    @Nullable
    Object getIngredient(double mouseX, double mouseY);
}
