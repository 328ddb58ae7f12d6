// Stand-in only (no Minecraft counterpart by this name): the client resource manager of the stand-in host. It serves
// assets/<namespace>/<path> from the classpath, which is where a mod jar's resources live.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * Looks resources up through the thread's context class loader, falling back to this class's
 * loader. The domain set grows only when getResource finds a resource. A resource's stream opens
 * on first request.
 */
public class ClasspathResourceManager implements IResourceManager {

    private final Set<String> domains = new LinkedHashSet<>();

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ClasspathResourceManager.class.getClassLoader();
    }

    private static String pathOf(ResourceLocation location) {
        return "assets/" + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public Set<String> func_135055_a() {
        return Collections.unmodifiableSet(domains);
    }

    @Override
    public IResource func_110536_a(ResourceLocation location) throws IOException {
        URL url = loader().getResource(pathOf(location));
        if (url == null) {
            throw new FileNotFoundException(location.toString());
        }
        domains.add(location.func_110624_b());
        return new UrlResource(location, url);
    }

    @Override
    public List<IResource> func_135056_b(ResourceLocation location) throws IOException {
        List<IResource> result = new ArrayList<>();
        Enumeration<URL> urls = loader().getResources(pathOf(location));
        while (urls.hasMoreElements()) {
            result.add(new UrlResource(location, urls.nextElement()));
        }
        if (result.isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        return result;
    }

    private static final class UrlResource implements IResource {

        private final ResourceLocation location;
        private final URL url;
        private InputStream stream;

        UrlResource(ResourceLocation location, URL url) {
            this.location = location;
            this.url = url;
        }

        @Override
        public ResourceLocation func_177241_a() {
            return location;
        }

        @Override
        public synchronized InputStream func_110527_b() {
            if (stream == null) {
                try {
                    stream = url.openStream();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + location, e);
                }
            }
            return stream;
        }

        @Override
        public boolean func_110528_c() {
            // Always false, unlike Minecraft's resources, which report metadata when a matching
            // .mcmeta file exists.
            return false;
        }

        @Override
        public String func_177240_d() {
            return url.toString();
        }

        @Override
        public synchronized void close() throws IOException {
            if (stream != null) {
                stream.close();
            }
        }
    }
}
