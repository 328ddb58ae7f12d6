package mekanism.cloudworks.common.special;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.node.CloudworksPortDefinition;
import mekanism.cloudworks.api.node.CloudworksSpecialNodeType;
import mekanism.cloudworks.common.data.CloudworksChannelNode;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * Immutable description of a special node type: its id, translation key, kind, ports, config
 * validator, resource-selection requirement and carrying module.
 */
public final class CloudworksSpecialNodeArchetype {
    private final ResourceLocation id;
    private final String translationKey;
    private final Kind kind;
    /**
     * Explicit per-archetype port list, or {@code null} when a single default item port is
     * derived from this archetype's kind.
     */
    private final List<CloudworksPortDefinition> ports;
    /**
     * Validation of a node's config against this archetype, or {@code null} for archetypes whose
     * config carries no invariants.
     */
    private final CloudworksSpecialNodeType.ConfigValidator configValidator;
    /**
     * Whether this archetype requires a resource selection.
     */
    private final boolean resourceSelectionRequired;
    /**
     * The machine module carrying this archetype, or {@code null} when there is none.
     */
    private final MachineModuleType<?> module;

    public enum Kind {
        SOURCE,
        SINK
    }

    /**
     * Defaults to derived ports, no validator, required resource selection and no module.
     */
    CloudworksSpecialNodeArchetype(ResourceLocation id, String translationKey, Kind kind) {
        this(id, translationKey, kind, null, null);
    }

    CloudworksSpecialNodeArchetype(ResourceLocation id, String translationKey, Kind kind, List<CloudworksPortDefinition> ports, CloudworksSpecialNodeType.ConfigValidator configValidator) {
        this(id, translationKey, kind, ports, configValidator, true);
    }

    CloudworksSpecialNodeArchetype(ResourceLocation id, String translationKey, Kind kind, List<CloudworksPortDefinition> ports, CloudworksSpecialNodeType.ConfigValidator configValidator, boolean resourceSelectionRequired) {
        this(id, translationKey, kind, ports, configValidator, resourceSelectionRequired, null);
    }

    CloudworksSpecialNodeArchetype(ResourceLocation id, String translationKey, Kind kind, List<CloudworksPortDefinition> ports, CloudworksSpecialNodeType.ConfigValidator configValidator, boolean resourceSelectionRequired, MachineModuleType<?> module) {
        // Only id, translation key and kind must be non-null.
        this.id = Objects.requireNonNull(id, "id");
        this.translationKey = Objects.requireNonNull(translationKey, "translationKey");
        this.kind = Objects.requireNonNull(kind, "kind");
        // The list is stored as given; ports() returns this same list.
        this.ports = ports;
        this.configValidator = configValidator;
        this.resourceSelectionRequired = resourceSelectionRequired;
        this.module = module;
    }

    public boolean requiresResourceSelection() {
        return resourceSelectionRequired;
    }

    /** The carrying machine module, or {@code null} if none. */
    public MachineModuleType<?> module() {
        return module;
    }

    public ResourceLocation id() {
        return id;
    }

    public String idString() {
        return id.toString();
    }

    public String translationKey() {
        return translationKey;
    }

    public Kind kind() {
        return kind;
    }

    public boolean source() {
        return kind == Kind.SOURCE;
    }

    public boolean sink() {
        return kind == Kind.SINK;
    }

    /**
     * The ports this archetype presents. Explicit ports are returned as declared; otherwise a
     * single default item port for this archetype's kind.
     */
    public List<CloudworksPortDefinition> ports() {
        if (ports != null) {
            return ports;
        }
        // Anything that is not a source maps to the API sink kind.
        CloudworksSpecialNodeType.Kind apiKind = source() ? CloudworksSpecialNodeType.Kind.SOURCE : CloudworksSpecialNodeType.Kind.SINK;
        return Collections.singletonList(CloudworksSpecialNodeType.defaultPort(QIOResourceCodecs.ITEM_STACK_ID.toString(), apiKind));
    }

    public boolean explicitPorts() {
        return ports != null;
    }

    /** Runs this archetype's config invariants; a no-op when none are declared. */
    public void validateConfig(NBTTagCompound config) {
        if (configValidator != null) {
            configValidator.validate(config);
        }
    }

    /**
     * Derives a node's ports: the archetype's explicit ports when it declares them, otherwise one
     * mode-derived port per codec.
     */
    public static List<CloudworksPortDefinition> channelPorts(String archetypeId, CloudworksChannelNode.Mode mode, List<String> codecs) {
        // A null or empty id skips the lookup. If the lookup returns null, ports are derived from
        // mode.
        CloudworksSpecialNodeArchetype archetype = archetypeId == null || archetypeId.isEmpty() ? null : CloudworksSpecialNodeArchetypes.get(archetypeId);
        if (archetype != null && archetype.explicitPorts()) {
            return archetype.ports();
        }
        // One port per codec, in the given order; duplicate codecs are not removed.
        List<CloudworksPortDefinition> derived = new ArrayList<>(codecs.size());
        for (String codec : codecs) {
            derived.add(mode.port(codec));
        }
        return derived;
    }
}
