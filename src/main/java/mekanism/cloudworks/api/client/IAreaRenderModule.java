package mekanism.cloudworks.api.client;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-side provider for the overlay of one Cloudworks module type.
 */
@SideOnly(Side.CLIENT)
@FunctionalInterface
public interface IAreaRenderModule {

    /**
     * Must not return null; describe rejects a null result with a NullPointerException.
     */
    AreaRenderDescriptor getAreaRender(AreaRenderContext context);
}
