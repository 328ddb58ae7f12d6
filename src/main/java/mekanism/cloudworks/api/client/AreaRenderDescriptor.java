/*
 * Client-only description of what to draw for an area display: a list of rectangles plus a
 * ModuleArea style whose threshold, merge mode, fill colour and border colour are forwarded
 * through the accessors. The rectangles are copied into an unmodifiable list, so later changes to
 * the caller's collection do not show through.
 */
package mekanism.cloudworks.api.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.cloudworks.api.CloudworksAreaGeometry;
import mekanism.cloudworks.api.module.ModuleArea;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Defensive descriptor for an area display. */
@SideOnly(Side.CLIENT)
public final class AreaRenderDescriptor {

    private final List<CloudworksAreaGeometry.Rect> areas;
    private final ModuleArea style;

    public AreaRenderDescriptor(Collection<CloudworksAreaGeometry.Rect> areas, ModuleArea style) {
        // A null collection fails here with NullPointerException from the ArrayList copy; null
        // elements are kept.
        this.areas = Collections.unmodifiableList(new ArrayList<>(areas));
        this.style = Objects.requireNonNull(style);
    }

    public List<CloudworksAreaGeometry.Rect> areas() {
        return areas;
    }

    public double targetThreshold() {
        return style.threshold();
    }

    public ModuleArea.MergeMode mergeMode() {
        return style.mergeMode();
    }

    public int fillArgb() {
        return style.fillArgb();
    }

    public int borderArgb() {
        return style.borderArgb();
    }
}
