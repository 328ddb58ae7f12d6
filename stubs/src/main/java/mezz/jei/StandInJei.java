// Stand-in only (no JEI counterpart by this name): the stand-in host's JEI. It holds one ingredient registry (filled
// by the host or by plugins at run time), instantiates the @JEIPlugin classes it is given and calls their register
// and onRuntimeAvailable.
package mezz.jei;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.JEIPlugin;
import mezz.jei.api.ingredients.IIngredientRegistry;
import mezz.jei.api.recipe.IIngredientType;
import mezz.jei.api.recipe.VanillaTypes;

public final class StandInJei {

    public static final IngredientRegistry INGREDIENTS = new IngredientRegistry();

    private static final List<IModPlugin> PLUGINS = new ArrayList<>();

    private StandInJei() {
    }

    /** Instantiates each class annotated with @JEIPlugin, registers it and tells it the runtime is available. */
    public static synchronized List<IModPlugin> loadPlugins(Iterable<Class<?>> candidates) throws ReflectiveOperationException {
        List<IModPlugin> loaded = new ArrayList<>();
        for (Class<?> type : candidates) {
            if (type.isAnnotationPresent(JEIPlugin.class) && IModPlugin.class.isAssignableFrom(type)) {
                loaded.add((IModPlugin) type.getDeclaredConstructor().newInstance());
            }
        }
        IModRegistry registry = () -> INGREDIENTS;
        for (IModPlugin plugin : loaded) {
            plugin.register(registry);
        }
        IJeiRuntime runtime = () -> INGREDIENTS;
        for (IModPlugin plugin : loaded) {
            plugin.onRuntimeAvailable(runtime);
        }
        PLUGINS.addAll(loaded);
        return loaded;
    }

    public static synchronized List<IModPlugin> getPlugins() {
        return Collections.unmodifiableList(new ArrayList<>(PLUGINS));
    }

    /** Ingredients per type, in insertion order; the item and fluid types are always registered. */
    public static final class IngredientRegistry implements IIngredientRegistry {

        private final Map<IIngredientType<?>, List<Object>> byType = new LinkedHashMap<>();

        IngredientRegistry() {
            byType.put(VanillaTypes.ITEM, new ArrayList<>());
            byType.put(VanillaTypes.FLUID, new ArrayList<>());
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <V> Collection<V> getAllIngredients(IIngredientType<V> ingredientType) {
            List<Object> list = byType.get(ingredientType);
            return list == null ? Collections.emptyList() : (Collection<V>) Collections.unmodifiableList(new ArrayList<>(list));
        }

        @Override
        @SuppressWarnings("rawtypes")
        public synchronized Collection<IIngredientType> getRegisteredIngredientTypes() {
            return Collections.unmodifiableList(new ArrayList<IIngredientType>(byType.keySet()));
        }

        @Override
        public synchronized <V> void addIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
            byType.computeIfAbsent(ingredientType, t -> new ArrayList<>()).addAll(ingredients);
        }

        @Override
        public synchronized <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
            List<Object> list = byType.get(ingredientType);
            if (list != null) {
                list.removeAll(ingredients);
            }
        }
    }
}
