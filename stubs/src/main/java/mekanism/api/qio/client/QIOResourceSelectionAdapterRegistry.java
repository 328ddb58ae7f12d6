// Stand-in for Mekanism 1.12.2's mekanism.api.qio.client.QIOResourceSelectionAdapterRegistry (outside code, served by no registry): only what the mod calls.
package mekanism.api.qio.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import mekanism.api.qio.resource.QIOResourceDescriptor;

/**
 * Holds the selection adapters registered into it; each turns a recipe-viewer ingredient into the
 * resources it can stand for.
 */
public final class QIOResourceSelectionAdapterRegistry {
    public static final QIOResourceSelectionAdapterRegistry INSTANCE = new QIOResourceSelectionAdapterRegistry();

    private final List<Function<Object, ? extends Collection<QIOResourceDescriptor>>> adapters = new ArrayList<>();

    private QIOResourceSelectionAdapterRegistry() {
    }

    public synchronized void register(Function<Object, ? extends Collection<QIOResourceDescriptor>> adapter) {
        adapters.add(adapter);
    }

    /** Every candidate each registered adapter offers for the ingredient, in registration order. */
    public synchronized List<QIOResourceDescriptor> getIngredientCandidates(Object ingredient) {
        List<QIOResourceDescriptor> result = new ArrayList<>();
        if (ingredient == null) {
            return result;
        }
        for (Function<Object, ? extends Collection<QIOResourceDescriptor>> adapter : adapters) {
            Collection<QIOResourceDescriptor> found = adapter.apply(ingredient);
            if (found != null) {
                for (QIOResourceDescriptor descriptor : found) {
                    if (descriptor != null && !result.contains(descriptor)) {
                        result.add(descriptor);
                    }
                }
            }
        }
        return result;
    }
}
