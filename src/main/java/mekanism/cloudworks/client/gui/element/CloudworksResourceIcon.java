/*
 * Maps a QIO resource's family string to an enum and draws the resource as a 16 by 16 icon. Items,
 * fluids and gases are drawn directly. Any family that did not draw, including infuse and unknown
 * families, falls through to the renderer registered for the resource's codec id. Runtime and
 * linkage errors are caught, logged at debug level and reported as false. The GUI render state is
 * reset before and after every attempt.
 */
package mekanism.cloudworks.client.gui.element;

import javax.annotation.Nullable;

import mekanism.api.gas.GasStack;
import mekanism.api.qio.client.QIOResourceRenderer;
import mekanism.api.qio.client.QIOResourceRendererRegistry;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.GuiUtils;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.render.MekanismRenderer;
import mekanism.cloudworks.client.gui.line.CloudworksInfuseRenderer;
import mekanism.common.Mekanism;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * Client-only QIO resource icon renderer for Cloudworks rows. Items, fluids and gases are drawn directly; other
 * families fall back to the renderer registered for the resource codec.
 */
public final class CloudworksResourceIcon {

    public static enum Family {
        ITEM, FLUID, GAS, INFUSE, OTHER, UNKNOWN
    }

    private CloudworksResourceIcon() {
    }

    public static Family family(@Nullable QIOResourceDescriptor resource) {
        // Null and unresolved descriptors count as UNKNOWN without reading their family.
        return resource != null && resource.isResolved() ? family(resource.getFamily()) : Family.UNKNOWN;
    }

    public static Family family(@Nullable String family) {
        if ("item".equals(family)) {
            return Family.ITEM;
        }
        if ("fluid".equals(family)) {
            return Family.FLUID;
        }
        if ("gas".equals(family)) {
            return Family.GAS;
        }
        if ("infuse".equals(family)) {
            return Family.INFUSE;
        }
        // A null or empty family is UNKNOWN; any other unrecognized string is OTHER.
        return family == null || family.isEmpty() ? Family.UNKNOWN : Family.OTHER;
    }

    /**
     * Renders a resource in the 16 by 16 icon slot at the given position. The GUI render state is reset before and
     * after drawing. Returns whether an icon was drawn.
     */
    public static boolean render(IGuiWrapper gui, @Nullable QIOResourceDescriptor resource, int x, int y) {
        if (gui == null || resource == null || !resource.isResolved()) {
            return false;
        }
        MekanismRenderer.resetGuiRenderState();
        try {
            switch (family(resource)) {
            case ITEM:
                ItemStack item = resource.resolveItemStackTemplate();
                // An empty or null item stack breaks out of the switch and still tries the
                // registered renderer.
                if (item != null && !item.func_190926_b()) {
                    gui.renderItemWithOverlay(item, x, y, 1, "");
                    return true;
                }
                break;
            case FLUID:
                FluidStack fluid = resource.resolveFluidStackTemplate();
                if (fluid != null) {
                    // The bar sprite covers the 18 by 18 slot area, starting one pixel up and left
                    // of the icon position.
                    GuiUtils.drawFluidBarSprite(x - 1, y - 1, 18, 18, 16, fluid, true);
                    return true;
                }
                break;
            case GAS:
                GasStack gas = resource.resolveGasStackTemplate();
                if (gas != null && gas.getGas() != null) {
                    GuiUtils.drawGasBarSprite(x - 1, y - 1, 18, 18, 16, gas, true);
                    return true;
                }
                break;
            case INFUSE:
                // Infuse has no direct drawing branch: after `CloudworksInfuseRenderer.register()`
                // it goes through the same registry lookup as OTHER.
                CloudworksInfuseRenderer.register();
                break;
            default:
                break;
            }
            return renderRegistered(resource, x, y);
        } catch (RuntimeException | LinkageError unsupported) {
            if (Mekanism.logger != null) {
                Mekanism.logger.debug("Could not render Cloudworks resource icon {}", resource.getCodecId(), unsupported);
            }
            return false;
        } finally {
            MekanismRenderer.resetGuiRenderState();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> boolean renderRegistered(QIOResourceDescriptor resource, int x, int y) {
        QIOResourceRenderer<T> renderer = (QIOResourceRenderer<T>) QIOResourceRendererRegistry.INSTANCE
              .get(resource.getCodecId());
        Object value = resource.resolve();
        if (renderer == null || value == null || !renderer.getValueClass().isInstance(value)) {
            return false;
        }
        // The matrix push and pop, plus the color reset, keep a renderer's transforms and tint
        // from leaking into later GUI drawing.
        GlStateManager.func_179094_E();
        try {
            renderer.render((T) value, x, y);
            return true;
        } finally {
            GlStateManager.func_179121_F();
            MekanismRenderer.resetColor();
        }
    }
}
