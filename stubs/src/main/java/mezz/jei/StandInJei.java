// Stand-in only (no JEI counterpart by this name): the stand-in host's JEI. It holds one ingredient registry (filled
// as JEI fills it at start, plugins may add more at run time), instantiates the @JEIPlugin classes it is given and
// calls their register and onRuntimeAvailable, drops ingredients dragged from its list onto a screen, and asks a
// screen for the ingredient under the mouse.
package mezz.jei;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.jei.interfaces.IJEIIngredientHelper;
import mekanism.client.recipe_viewer.interfaces.IRecipeViewerGhostTarget;
import mekanism.client.recipe_viewer.interfaces.IRecipeViewerGhostTarget.IGhostIngredientConsumer;

import mezz.jei.api.IJeiRuntime;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.JEIPlugin;
import mezz.jei.api.ingredients.IIngredientRegistry;
import mezz.jei.api.recipe.IIngredientType;
import mezz.jei.api.recipe.VanillaTypes;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public final class StandInJei {

    public static final IngredientRegistry INGREDIENTS = new IngredientRegistry();

    private static final List<IModPlugin> PLUGINS = new ArrayList<>();

    private StandInJei() {
    }

    /**
     * Lists every registered item's sub-items (its creative search list) and every registered fluid (a bucket); then
     * instantiates each class annotated with @JEIPlugin, registers it and tells it the runtime is available.
     */
    public static synchronized List<IModPlugin> loadPlugins(Iterable<Class<?>> candidates) throws ReflectiveOperationException {
        NonNullList<ItemStack> items = NonNullList.func_191196_a();
        for (Item item : Item.field_150901_e) {
            item.func_150895_a(CreativeTabs.field_78027_g, items);
        }
        INGREDIENTS.addIngredientsAtRuntime(VanillaTypes.ITEM, items);
        INGREDIENTS.addIngredientsAtRuntime(VanillaTypes.FLUID, FluidRegistry.getRegisteredFluids().values().stream()
              .map(fluid -> new FluidStack(fluid, Fluid.BUCKET_VOLUME)).collect(Collectors.toList()));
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

    /**
     * A ghost drag: the ingredient taken from the list is dropped at X Y of the screen, onto the front-most ghost target
     * there that takes it (Mekanism's screens offer their elements that are ghost targets); false when none takes it.
     */
    public static boolean drag(GuiScreen screen, Object ingredient, int x, int y) {
        return first(elements(screen), element -> {
            IGhostIngredientConsumer handler = element instanceof IRecipeViewerGhostTarget target && element.isMouseOverCheckWindows(x, y)
                  ? target.getGhostHandler() : null;
            Object supported = handler == null ? null : handler.supportedTarget(ingredient);
            if (supported != null) {
                handler.accept(supported);
            }
            return supported;
        }) != null;
    }

    /**
     * JEI's recipe or usage key over a Mekanism screen: the ingredient that the first element under X Y implementing
     * IJEIIngredientHelper answers; null when none does.
     */
    @Nullable
    public static Object lookup(GuiScreen screen, int x, int y) {
        return first(elements(screen), element -> element instanceof IJEIIngredientHelper helper && element.isMouseOverCheckWindows(x, y)
              ? helper.getIngredient(x, y) : null);
    }

    /** The screen's windows, front-most first, then its other elements. */
    private static List<GuiElement> elements(GuiScreen screen) {
        List<GuiElement> elements = new ArrayList<>();
        if (screen instanceof GuiMekanism<?> gui) {
            elements.addAll(gui.getWindows());
            elements.addAll(gui.getElements());
        }
        return elements;
    }

    /** The first answer of ASK that is not null, asking each element's children before the element itself. */
    @Nullable
    private static <T> T first(List<GuiElement> elements, Function<GuiElement, T> ask) {
        for (GuiElement element : elements) {
            T found = first(element.children(), ask);
            if (found == null) {
                found = ask.apply(element);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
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
