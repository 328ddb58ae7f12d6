// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.IResource (outside code, served by no registry).
package net.minecraft.client.resources;

import java.io.Closeable;
import java.io.InputStream;

import net.minecraft.util.ResourceLocation;

public interface IResource extends Closeable {

    /** getResourceLocation */
    ResourceLocation func_177241_a();

    /** getInputStream */
    InputStream func_110527_b();

    /** hasMetadata */
    boolean func_110528_c();

    /** getResourcePackName */
    String func_177240_d();
}
