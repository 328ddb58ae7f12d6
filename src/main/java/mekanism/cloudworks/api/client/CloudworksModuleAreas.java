/*
 * Turns a module's area into overlays drawn on the client. describe uses the provider registered
 * for the module id if there is one; otherwise it builds a one-box descriptor from the context's
 * bounds and the module's own area. draw compiles that descriptor into one or more overlays, draws
 * each one and returns the ids of the targets they cover. All registrations sit in one static map
 * that every caller shares.
 */
package mekanism.cloudworks.api.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.module.ModuleArea;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Registry and drawing entry point for sided module area overlays.
 *
 * <p>Providers are registered per module id and return prepared data; Cloudworks performs the
 * drawing itself.</p>
 */
@SideOnly(Side.CLIENT)
public final class CloudworksModuleAreas {

    /**
     * Insertion-ordered map from module id to provider; each id can hold only one provider.
     */
    private static final Map<ResourceLocation, IAreaRenderModule> PROVIDERS = new LinkedHashMap<>();

    private CloudworksModuleAreas() {
    }

    public static void register(ResourceLocation module, IAreaRenderModule provider) {
        // putIfAbsent returns the existing provider when the id is already taken, so a second
        // registration throws and the first one stays in place. A null id or provider fails before
        // the map is touched.
        if (PROVIDERS.putIfAbsent(Objects.requireNonNull(module), Objects.requireNonNull(provider)) != null) {
            throw new IllegalArgumentException("Duplicate module area renderer " + module);
        }
    }

    public static AreaRenderDescriptor describe(AreaRenderContext context) {
        IAreaRenderModule provider = PROVIDERS.get(context.module().id());
        if (provider != null) {
            // A registered provider takes priority over the default and must not return null.
            return Objects.requireNonNull(provider.getAreaRender(context));
        }
        ModuleArea area = context.module().area();
        if (area == null) {
            throw new IllegalArgumentException("Module has no area");
        }
        // The default is a single box, the context's bounds, paired with the module's area.
        return new AreaRenderDescriptor(Collections.singletonList(context.bounds()), area);
    }

    /**
     * Draw the descriptor's overlays and return the targets covered by any of them.
     */
    public static Set<UUID> draw(
            AreaRenderDescriptor descriptor,
            Collection<CloudworksAreaGeometry.Target> candidates,
            double borderWidth
    ) {
        // UNION merges every area into one overlay; any other merge mode produces one overlay per
        // area through compileIndependent.
        List<CloudworksAreaRenderer.Overlay> overlays = descriptor.mergeMode() == ModuleArea.MergeMode.UNION
                ? Collections.singletonList(CloudworksAreaRenderer.compile(
                        descriptor.areas(), candidates, descriptor.targetThreshold()))
                : CloudworksAreaRenderer.compileIndependent(
                        descriptor.areas(), candidates, descriptor.targetThreshold());
        // A linked set, so a target covered by several overlays is returned once, in the order it
        // was first seen.
        Set<UUID> targets = new LinkedHashSet<>();
        for (CloudworksAreaRenderer.Overlay overlay : overlays) {
            CloudworksAreaRenderer.draw(overlay, descriptor.fillArgb(), descriptor.borderArgb(), borderWidth);
            targets.addAll(overlay.targets());
        }
        return targets;
    }
}
