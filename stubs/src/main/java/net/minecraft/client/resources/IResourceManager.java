// Stand-in for Minecraft 1.12.2's net.minecraft.client.resources.IResourceManager (outside code, served by no registry):
// only what the mod calls.
package net.minecraft.client.resources;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

public interface IResourceManager {

    /** getResourceDomains */
    Set<String> func_135055_a();

    /** getResource: throws FileNotFoundException when the resource does not exist. */
    IResource func_110536_a(ResourceLocation location) throws IOException;

    /** getAllResources */
    List<IResource> func_135056_b(ResourceLocation location) throws IOException;
}
