/*
 * Client-only, immutable bundle handed to an area-display strategy: the module type, the id of the
 * node the area comes from, and that area's bounding rectangle. All three are required non-null at
 * construction and returned exactly as stored, so a strategy can read them without further null
 * checks.
 */
package mekanism.cloudworks.api.client;

import java.util.Objects;
import java.util.UUID;

import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.module.MachineModuleType;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Immutable input passed to a dynamic area-display strategy. */
@SideOnly(Side.CLIENT)
public final class AreaRenderContext {

    private final MachineModuleType<?> module;
    private final UUID source;
    private final CloudworksAreaGeometry.Rect bounds;

    public AreaRenderContext(MachineModuleType<?> module, UUID source, CloudworksAreaGeometry.Rect bounds) {
        this.module = Objects.requireNonNull(module);
        this.source = Objects.requireNonNull(source);
        this.bounds = Objects.requireNonNull(bounds);
    }

    public MachineModuleType<?> module() {
        return module;
    }

    public UUID sourceNodeId() {
        return source;
    }

    public CloudworksAreaGeometry.Rect bounds() {
        return bounds;
    }
}
