/*
 * Builds one deduplicated, insertion-ordered catalogue of resource descriptors for the editor. The
 * constructor seeds it with every registered fluid, gas and infuse type at amount 1. Later calls
 * to tick first drain the viewer ingredient iterator, then walk the item registry and expand each
 * item into its subtypes, running each object through the matching codecs and the selection
 * adapters. One shared instance is kept statically and dropped on disconnect, on texture reload or
 * when a new ingredient source is installed, so the next shared() call rebuilds it. Display names
 * and grid entries are cached lazily per descriptor.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import mekanism.api.gas.GasRegistry;
import mekanism.api.gas.GasStack;
import mekanism.api.infuse.InfuseRegistry;
import mekanism.api.qio.client.QIOResourceRenderer;
import mekanism.api.qio.client.QIOResourceRendererRegistry;
import mekanism.api.qio.client.QIOResourceSelectionAdapterRegistry;
import mekanism.api.qio.resource.QIOResourceCodec;
import mekanism.api.qio.resource.QIOResourceCodecRegistry;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.common.service.CloudworksEditorData;
import mekanism.common.InfuseStorage;
import mekanism.common.Mekanism;

import net.minecraft.client.Minecraft;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Client QIO-resource catalogue for the Cloudworks item editor. Fluids, gases and infuse types are
 * added up front; viewer ingredients and item subtypes are enumerated gradually in {@link #tick()}
 * and merged through the registered codecs and the QIO selection registry. Further values can be
 * added through {@link #add(QIOResourceDescriptor)}.
 */
@Mod.EventBusSubscriber(modid = "cloudworks", value = Side.CLIENT)
public final class CloudworksResourceCatalog {

    /**
     * The supplier is called only in the constructor, which is why installing a new one also drops
     * the shared instance.
     */
    private static Supplier<Iterator<?>> viewerIngredients = Collections::emptyIterator;
    private static CloudworksResourceCatalog shared;
    /**
     * known rejects duplicates, while resources holds the accepted descriptors as an indexable
     * list in the order they arrived.
     */
    private final Set<QIOResourceDescriptor> known = new LinkedHashSet<>();
    private final List<QIOResourceDescriptor> resources = new ArrayList<>();
    private final Map<QIOResourceDescriptor, String> names = new HashMap<>();
    private final Map<QIOResourceDescriptor, GuiCloudQIOResourceGrid.Entry> entries = new HashMap<>();
    /**
     * The registry iterator is created once per instance and advanced across ticks, so enumeration
     * resumes where the last tick stopped.
     */
    private final Iterator<Item> items = Item.field_150901_e.iterator();
    private final Iterator<?> ingredients;
    private boolean complete;

    /** Installs the optional viewer ingredient source. */
    public static void setViewerIngredients(Supplier<Iterator<?>> supplier) {
        viewerIngredients = supplier;
        shared = null;
    }

    public static CloudworksResourceCatalog shared() {
        if (shared == null) {
            shared = new CloudworksResourceCatalog();
        }
        return shared;
    }

    @SubscribeEvent
    public static void disconnected(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // The reset is handed to the client as a task rather than done directly in the network
        // event, so a later connection starts with a fresh catalogue.
        Minecraft.func_71410_x().func_152343_a(() -> {
            shared = null;
            return null;
        });
    }

    @SubscribeEvent
    public static void texturesReloaded(TextureStitchEvent.Post event) {
        shared = null;
    }

    private CloudworksResourceCatalog() {
        ingredients = viewerIngredients.get();
        FluidRegistry.getRegisteredFluids().values()
            .forEach(fluid -> add(QIOResourceCodecs.fluid(new FluidStack(fluid, 1))));
        GasRegistry.getRegisteredGasses()
            .forEach(gas -> add(QIOResourceCodecs.gas(new GasStack(gas, 1))));
        InfuseRegistry.getInfuseMap().values()
            .forEach(type -> add(CloudworksInfuseResourceCodec.descriptor(new InfuseStorage(type, 1))));
    }

    public void add(QIOResourceDescriptor resource) {
        // Null and unresolved descriptors are dropped, and known.add returns false for a
        // duplicate, so each descriptor enters the list at most once.
        if (resource != null && resource.isResolved() && known.add(resource)) {
            resources.add(resource);
        }
    }

    public void tick() {
        if (complete) {
            return;
        }
        // Enumerate a bounded slice per tick, limited by both count and time
        long deadline = System.nanoTime() + 3_000_000L;
        int budget = 256;
        while (budget-- > 0 && System.nanoTime() < deadline) {
            if (ingredients.hasNext()) {
                ingredient(ingredients.next());
                continue;
            }
            // complete is set only once both iterators are exhausted; after that, tick returns at
            // once.
            if (!items.hasNext()) {
                complete = true;
                return;
            }
            Item item = items.next();
            // An item whose subtype listing throws is logged by registry name and skipped, and the
            // loop goes on with the next item.
            try {
                NonNullList<ItemStack> variants = NonNullList.func_191196_a();
                item.func_150895_a(CreativeTabs.field_78027_g, variants);
                // An item that lists no subtypes still contributes its default stack.
                if (variants.isEmpty()) {
                    variants.add(new ItemStack(item));
                }
                for (ItemStack stack : variants) {
                    ingredient(stack);
                }
            } catch (RuntimeException | LinkageError brokenSubtype) {
                Mekanism.logger.warn("Cannot enumerate Cloudworks resource subtypes for {}", item.getRegistryName());
            }
        }
    }

    private void ingredient(Object ingredient) {
        if (ingredient == null) {
            return;
        }
        try {
            // Every codec whose value class accepts the object adds a descriptor, so one
            // ingredient can produce several entries before the adapter candidates are added.
            for (QIOResourceCodec codec : QIOResourceCodecRegistry.INSTANCE.getCodecs().values()) {
                if (codec.getValueClass().isInstance(ingredient)) {
                    try {
                        add(QIOResourceDescriptor.of(codec, ingredient));
                    } catch (RuntimeException ignored) {
                        // A value one codec rejects must not block the selection candidates below.
                    }
                }
            }
            QIOResourceSelectionAdapterRegistry.INSTANCE.getIngredientCandidates(ingredient).forEach(this::add);
        } catch (RuntimeException | LinkageError unsupported) {
            Mekanism.logger.debug("Unsupported Cloudworks catalog ingredient", unsupported);
        }
    }

    /**
     * The returned list is the live one and keeps growing while tick runs.
     */
    public List<QIOResourceDescriptor> resources() {
        return this.resources;
    }

    public boolean complete() {
        return this.complete;
    }

    public String displayName(QIOResourceDescriptor descriptor) {
        return this.names.computeIfAbsent(descriptor, CloudworksResourceCatalog::name);
    }

    public GuiCloudQIOResourceGrid.Entry entry(QIOResourceDescriptor descriptor) {
        // Entries are created with amount 1 and cached, so repeated calls for one descriptor
        // return the same entry.
        return this.entries.computeIfAbsent(descriptor, value -> new GuiCloudQIOResourceGrid.Entry(value, 1L));
    }

    /**
     * Infuse values use their type's localized name. Otherwise a renderer registered for the codec
     * id is asked for the name if it accepts the value type. In every other case, including a
     * renderer that throws, the editor data fallback name is used.
     */
    public static String name(QIOResourceDescriptor descriptor) {
        Object value = descriptor.resolve();
        if (value instanceof InfuseStorage) {
            InfuseStorage infuse = (InfuseStorage) value;
            return infuse.getType().getLocalizedName();
        }
        QIOResourceRenderer<?> renderer = QIOResourceRendererRegistry.INSTANCE.get(descriptor.getCodecId());
        if (renderer != null && value != null && renderer.getValueClass().isInstance(value)) {
            try {
                return ((QIOResourceRenderer) renderer).getDisplayName(value);
            } catch (RuntimeException | LinkageError ignored) {
                // third-party renderer failure should not prevent the editor from opening
            }
        }
        return CloudworksEditorData.resourceName(descriptor);
    }
}
