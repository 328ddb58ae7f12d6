// Stand-in for Forge 1.12.2's net.minecraftforge.common.config.ConfigCategory (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A named group of properties; a child's qualified name is {@code parent.child}. */
public class ConfigCategory {
    private final String name;
    private final ConfigCategory parent;
    private final Map<String, Property> properties = new LinkedHashMap<>();
    private final List<ConfigCategory> children = new ArrayList<>();
    private String comment;
    private String langKey;
    private boolean requiresWorldRestart;
    private boolean requiresMcRestart;
    private boolean changed;

    public ConfigCategory(String name) {
        this(name, null);
    }

    public ConfigCategory(String name, ConfigCategory parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return parent == null ? name : parent.getQualifiedName() + Configuration.CATEGORY_SPLITTER + name;
    }

    public ConfigCategory parent() {
        return parent;
    }

    public boolean isChild() {
        return parent != null;
    }

    public List<ConfigCategory> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public Property get(String key) {
        return properties.get(key);
    }

    public boolean containsKey(String key) {
        return properties.containsKey(key);
    }

    public Property put(String key, Property value) {
        changed = true;
        return properties.put(key, value);
    }

    public Property remove(String key) {
        changed = true;
        return properties.remove(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(properties.keySet());
    }

    public Collection<Property> values() {
        return Collections.unmodifiableCollection(properties.values());
    }

    public Map<String, Property> getValues() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * Gives a mutable copy in insertion order; Forge's gives an immutable list, and follows the
     * order set by setPropertyOrder when one is set.
     */
    public List<Property> getOrderedValues() {
        return new ArrayList<>(properties.values());
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public String getComment() {
        return comment;
    }

    public ConfigCategory setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public ConfigCategory setLanguageKey(String key) {
        this.langKey = key;
        return this;
    }

    public String getLanguagekey() {
        return langKey == null ? getQualifiedName() : langKey;
    }

    public ConfigCategory setRequiresWorldRestart(boolean requires) {
        requiresWorldRestart = requires;
        return this;
    }

    public boolean requiresWorldRestart() {
        return requiresWorldRestart;
    }

    public ConfigCategory setRequiresMcRestart(boolean requires) {
        requiresMcRestart = requires;
        requiresWorldRestart |= requires;
        return this;
    }

    public boolean requiresMcRestart() {
        return requiresMcRestart;
    }

    public boolean hasChanged() {
        if (changed) {
            return true;
        }
        for (Property property : properties.values()) {
            if (property.hasChanged()) {
                return true;
            }
        }
        for (ConfigCategory child : children) {
            if (child.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    void resetChangedState() {
        changed = false;
        for (Property property : properties.values()) {
            property.resetChangedState();
        }
        for (ConfigCategory child : children) {
            child.resetChangedState();
        }
    }

    void removeChild(ConfigCategory child) {
        children.remove(child);
        changed = true;
    }
}
