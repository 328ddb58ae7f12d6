/*
 * Hands the resource catalog a supplier that builds a fresh iterator each time it is called,
 * chaining the ingredient collections of every JEI ingredient type end to end.
 */
package mekanism.cloudworks.client.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import mekanism.cloudworks.client.gui.line.CloudworksResourceCatalog;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.JEIPlugin;
import mezz.jei.api.ingredients.IIngredientRegistry;
import mezz.jei.api.recipe.IIngredientType;

@JEIPlugin
public final class CloudworksResourceJEIPlugin implements IModPlugin {
    @Override
    public void register(IModRegistry registry) {
        IIngredientRegistry ingredients = registry.getIngredientRegistry();
        // A supplier rather than a finished list lets each call walk the registry anew.
        CloudworksResourceCatalog.setViewerIngredients(() -> iterator(ingredients));
    }

    // Lazily walks every ingredient of every registered type, one type at a time.
    private static Iterator<?> iterator(IIngredientRegistry registry) {
        // Copying into an ArrayList fixes the set and order of types at the moment the iterator is
        // created.
        Iterator<IIngredientType> types = new ArrayList<>(registry.getRegisteredIngredientTypes()).iterator();
        return new Iterator<Object>() {
            private Iterator<?> current = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                // Empty types are skipped. With type A empty and type B holding two items, the
                // first call passes over A and lands on B's iterator.
                while (!current.hasNext() && types.hasNext()) {
                    current = registry.getAllIngredients(types.next()).iterator();
                }
                return current.hasNext();
            }

            @Override
            public Object next() {
                // Calling hasNext here first moves across types before reading.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return current.next();
            }
        };
    }
}
