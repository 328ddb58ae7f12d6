// Stand-in for Mekanism's mekanism.client.recipe_viewer.interfaces.IRecipeViewerGhostTarget (outside code, served by no registry): only what the mod calls.
package mekanism.client.recipe_viewer.interfaces;

import javax.annotation.Nullable;

/** An element that accepts ingredients dragged from a recipe viewer. */
public interface IRecipeViewerGhostTarget {

    @Nullable
    IGhostIngredientConsumer getGhostHandler();

    interface IGhostIngredientConsumer {

        /** The ingredient itself (or what it becomes) when it can be dropped here, otherwise null. */
        @Nullable
        Object supportedTarget(Object ingredient);

        void accept(Object ingredient);
    }
}
