/*
 * Static registries of client node-panel and link-panel providers, guarded by making every public
 * method synchronized on the class. Each register call rejects a null provider or id, the
 * cloudworks and mekanism namespaces, and an id already present. The listing methods return a new
 * list sorted by priority and then by id string, and resetForTests empties both maps.
 */
package mekanism.cloudworks.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.util.ResourceLocation;

/** Thread-safe registry for client-only panel providers. */
public final class CloudworksClientPanels {

    /**
     * Keys are compared by their string form, so two ids with equal toString count as one key for
     * the duplicate check.
     */
    private static final Map<ResourceLocation, CloudworksClientPanelProvider> PROVIDERS = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
    private static final Map<ResourceLocation, CloudworksClientLinkPanelProvider> LINK_PROVIDERS = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));

    private CloudworksClientPanels() {}

    public static synchronized void register(CloudworksClientPanelProvider provider) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(provider.id(), "provider id");
        String namespace = provider.id().func_110624_b();
        if ("cloudworks".equals(namespace) || "mekanism".equals(namespace)) {
            throw new IllegalArgumentException("Reserved panel namespace: " + namespace);
        }
        if (PROVIDERS.containsKey(provider.id())) {
            throw new IllegalArgumentException("Duplicate client panel: " + provider.id());
        }
        PROVIDERS.put(provider.id(), provider);
    }

    public static synchronized List<CloudworksClientPanelProvider> providers() {
        List<CloudworksClientPanelProvider> ordered = new ArrayList<>(PROVIDERS.values());
        // Values come out in id-string order; the sort puts lower priority first and breaks ties
        // by id string, so priority 5 for a:x and 0 for b:y yields b:y then a:x.
        ordered.sort(Comparator.comparingInt(CloudworksClientPanelProvider::priority).thenComparing(provider -> provider.id().toString()));
        // A fresh list is returned, so callers may reorder or modify it without touching the
        // registry.
        return ordered;
    }

    public static synchronized void registerLink(CloudworksClientLinkPanelProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // The id is read once here and reused for the namespace check, the duplicate check and the
        // map key.
        ResourceLocation id = Objects.requireNonNull(provider.id(), "provider id");
        String namespace = id.func_110624_b();
        if ("cloudworks".equals(namespace) || "mekanism".equals(namespace)) {
            throw new IllegalArgumentException("Reserved panel namespace: " + namespace);
        }
        if (LINK_PROVIDERS.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate client link panel: " + id);
        }
        LINK_PROVIDERS.put(id, provider);
    }

    public static synchronized List<CloudworksClientLinkPanelProvider> linkProviders() {
        List<CloudworksClientLinkPanelProvider> ordered = new ArrayList<>(LINK_PROVIDERS.values());
        ordered.sort(Comparator.comparingInt(CloudworksClientLinkPanelProvider::priority).thenComparing(provider -> provider.id().toString()));
        return ordered;
    }

    public static synchronized void resetForTests() {
        PROVIDERS.clear();
        LINK_PROVIDERS.clear();
    }
}
