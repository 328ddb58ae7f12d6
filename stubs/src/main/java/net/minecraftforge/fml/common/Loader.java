// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.Loader (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers which mods are present. The host fills the set ({@link #setLoadedMods}, {@link #addLoadedMod},
 * {@link #addModContainer}) before the mod's classes run; {@link #setConfigDir} and
 * {@link #setActiveModContainer} likewise.
 */
public class Loader {
    private static final Loader INSTANCE = new Loader();
    private static final Set<String> LOADED = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private ModContainer active;
    private File configDir = new File("config");

    public static Loader instance() {
        return INSTANCE;
    }

    public static boolean isModLoaded(String modid) {
        return LOADED.contains(modid);
    }

    /** Host hook: replaces the set of mod ids {@link #isModLoaded} reports. */
    public static void setLoadedMods(Collection<String> modids) {
        synchronized (LOADED) {
            LOADED.clear();
            LOADED.addAll(modids);
        }
    }

    /** Host hook: adds one mod id to the loaded set. */
    public static void addLoadedMod(String modid) {
        LOADED.add(modid);
    }

    public static Set<String> loadedMods() {
        synchronized (LOADED) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(LOADED));
        }
    }

    /** Host hook: records a mod's container (and marks its id loaded). */
    public void addModContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        LOADED.add(container.getModId());
    }

    public Map<String, ModContainer> getIndexedModList() {
        return Collections.unmodifiableMap(containers);
    }

    public ModContainer activeModContainer() {
        return active;
    }

    /** Host hook: the mod whose code is running (used to prefix registry names). */
    public void setActiveModContainer(ModContainer container) {
        active = container;
    }

    public File getConfigDir() {
        return configDir;
    }

    /** Host hook: the config folder handed to the mods. */
    public void setConfigDir(File dir) {
        configDir = dir;
    }
}
