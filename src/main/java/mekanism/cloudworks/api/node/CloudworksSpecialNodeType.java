/*
 * Defines a one-way source or sink node type with optional explicit ports, a config validator, a
 * resource-selection flag and an optional bound module. All constructors lead into the last one,
 * which rejects the cloudworks and mekanism namespaces, empty translation keys, and null or
 * duplicate port ids. The with methods return new instances that carry every other field over, so
 * settings can be chained in any order. The exception is withResourceSelection(true), which is
 * rejected once a module is bound. A null port list means no explicit ports, and ports() then
 * supplies one default item-stack port.
 */
package mekanism.cloudworks.api.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * A one-way Cloudworks entry point, either a source or a sink.
 */
public final class CloudworksSpecialNodeType {

    public enum Kind {
        SOURCE,
        SINK
    }

    @FunctionalInterface
    public interface ConfigValidator {
        void validate(NBTTagCompound config);
    }

    private final ResourceLocation id;
    private final String translationKey;
    private final Kind kind;
    private final List<CloudworksPortDefinition> ports;
    private final ConfigValidator configValidator;
    private final boolean resourceSelectionRequired;
    private final MachineModuleType<?> module;

    /**
     * Defaults to requiring resource selection, with no module bound.
     */
    private CloudworksSpecialNodeType(ResourceLocation id, String translationKey, Kind kind,
            List<CloudworksPortDefinition> ports, ConfigValidator configValidator) {
        this(id, translationKey, kind, ports, configValidator, true);
    }

    private CloudworksSpecialNodeType(ResourceLocation id, String translationKey, Kind kind,
            List<CloudworksPortDefinition> ports, ConfigValidator configValidator,
            boolean resourceSelectionRequired) {
        this(id, translationKey, kind, ports, configValidator, resourceSelectionRequired, null);
    }

    private CloudworksSpecialNodeType(ResourceLocation id, String translationKey, Kind kind,
            List<CloudworksPortDefinition> ports, ConfigValidator configValidator,
            boolean resourceSelectionRequired, MachineModuleType<?> module) {
        this.id = Objects.requireNonNull(id, "id");
        this.translationKey = Objects.requireNonNull(translationKey, "translationKey");
        this.kind = Objects.requireNonNull(kind, "kind");
        // Ids are rejected when the func_110624_b value of id is cloudworks or mekanism.
        if ("cloudworks".equals(id.func_110624_b()) || "mekanism".equals(id.func_110624_b())) {
            throw new IllegalArgumentException("Reserved special-node namespace: " + id.func_110624_b());
        }
        if (translationKey.isEmpty()) {
            throw new IllegalArgumentException("Empty translation key");
        }
        if (ports != null) {
            Set<String> portIds = new LinkedHashSet<>();
            for (CloudworksPortDefinition port : ports) {
                // Ports are keyed by id, and channel ports use their codec string as id, so two
                // channel ports on one codec are rejected as duplicates. A null entry is reported
                // as null.
                if (port == null || !portIds.add(port.id())) {
                    throw new IllegalArgumentException("Duplicate special-node port: "
                            + (port == null ? "null" : port.id()));
                }
            }
            this.ports = Collections.unmodifiableList(new ArrayList<>(ports));
        } else {
            // Null is kept distinct from an empty list, because explicitPorts and ports() rely on
            // it to tell default ports apart from no ports.
            this.ports = null;
        }
        this.configValidator = configValidator;
        this.resourceSelectionRequired = resourceSelectionRequired;
        this.module = module;
    }

    public static CloudworksSpecialNodeType source(ResourceLocation id, String translationKey) {
        return new CloudworksSpecialNodeType(id, translationKey, Kind.SOURCE, null, null);
    }

    public static CloudworksSpecialNodeType sink(ResourceLocation id, String translationKey) {
        return new CloudworksSpecialNodeType(id, translationKey, Kind.SINK, null, null);
    }

    /**
     * Passing null drops back to the default port.
     */
    public CloudworksSpecialNodeType withPorts(List<CloudworksPortDefinition> declared) {
        return new CloudworksSpecialNodeType(id, translationKey, kind, declared, configValidator,
                resourceSelectionRequired, module);
    }

    public CloudworksSpecialNodeType withConfigValidator(ConfigValidator validator) {
        return new CloudworksSpecialNodeType(id, translationKey, kind, ports, validator,
                resourceSelectionRequired, module);
    }
    public CloudworksSpecialNodeType withResourceSelection(boolean required) {
        // A module-bound source stays without resource selection, though passing false is still
        // allowed.
        if (module != null && required) {
            throw new IllegalArgumentException("Environment module sources have no resource selection");
        }
        return new CloudworksSpecialNodeType(id, translationKey, kind, ports, configValidator,
                required, module);
    }
    public boolean requiresResourceSelection() {
        return resourceSelectionRequired;
    }


    /** Returns a copy of this source bound to an environment module, without resource selection. */
    public CloudworksSpecialNodeType withMachineModule(MachineModuleType<?> module) {
        Objects.requireNonNull(module);
        // Binding needs a SOURCE kind and a module that accepts ENVIRONMENT_NODE and has a
        // non-null environment.
        if (kind != Kind.SOURCE || !module.acceptsSource(MachineModuleSource.ENVIRONMENT_NODE)
                || module.environment() == null) {
            throw new IllegalArgumentException("Special environment sources require an environment module");
        }
        // Null ports become an empty list here, so a bound source with no declared ports reports
        // explicitPorts as true and ports() returns an empty list instead of the default port.
        // Resource selection is forced to false.
        return new CloudworksSpecialNodeType(id, translationKey, kind,
                ports == null ? Collections.emptyList() : ports, configValidator, false, module);
    }

    public MachineModuleType<?> module() {
        return module;
    }

    public static CloudworksPortDefinition defaultPort(String codecId, Kind kind) {
        // A source port outputs only and is anchored, while a sink port inputs only. With matching
        // codecs, orientation therefore always yields {source, sink} whichever is passed first.
        return kind == Kind.SOURCE ? CloudworksPortDefinition.channel(codecId, true, false, true)
                                  : CloudworksPortDefinition.channel(codecId, false, true, false);
    }

    public ResourceLocation id() { return id; }
    public String translationKey() { return translationKey; }
    public Kind kind() { return kind; }
    public List<CloudworksPortDefinition> ports() {
        if (ports != null) {
            return ports;
        }
        // The default list is built on each call, so every call returns a new list.
        return Collections.singletonList(defaultPort(QIOResourceCodecs.ITEM_STACK_ID.toString(), kind));
    }
    public boolean explicitPorts() { return ports != null; }
    public ConfigValidator configValidator() { return configValidator; }
}
