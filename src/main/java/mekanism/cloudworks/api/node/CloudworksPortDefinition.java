/*
 * Describes a channel port by id, codec and direction flags, and decides whether two ports connect
 * and in which direction. Ports come either from a machine slot or from a codec id alone. The
 * connection rules live only in orientation, and compatible just tests its result for null.
 */
package mekanism.cloudworks.api.node;

import java.util.Objects;

import mekanism.cloudworks.api.machine.MachineSlotLayout;

import net.minecraft.util.ResourceLocation;

/**
 * One wireless-channel attachment point on a Machine or Control Node.
 */
public final class CloudworksPortDefinition {

    private final String id;
    private final ResourceLocation codec;
    private final boolean canOutput;
    private final boolean canInput;
    private final boolean outputAnchor;

    private CloudworksPortDefinition(String id, ResourceLocation codec, boolean canOutput, boolean canInput,
            boolean outputAnchor) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Empty Cloudworks port id");
        }
        this.id = id;
        this.codec = Objects.requireNonNull(codec);
        this.canOutput = canOutput;
        this.canInput = canInput;
        this.outputAnchor = outputAnchor;
    }

    /** Derives a port from an existing machine slot; the slot's role decides its direction. */
    public static CloudworksPortDefinition machine(MachineSlotLayout.Slot slot) {
        Objects.requireNonNull(slot);
        // Only an OUTPUT slot can output, and such a slot also becomes the output anchor. Input
        // ability comes from the role's isInput.
        boolean output = slot.role() == MachineSlotLayout.PortRole.OUTPUT;
        return new CloudworksPortDefinition(slot.id(), slot.codecId(), output, slot.role().isInput(), output);
    }

    /** Declares an auxiliary or control-node port. */
    public static CloudworksPortDefinition channel(String codecId, boolean canOutput, boolean canInput,
            boolean outputAnchor) {
        ResourceLocation codec = new ResourceLocation(codecId);
        // The codec's string form also serves as the port id, so two channel ports with the same
        // codec share an id.
        return new CloudworksPortDefinition(codec.toString(), codec, canOutput, canInput, outputAnchor);
    }

    public String id() {
        return id;
    }
    public ResourceLocation codec() {
        return codec;
    }
    public boolean canOutput() {
        return canOutput;
    }
    public boolean canInput() {
        return canInput;
    }
    public boolean outputAnchor() {
        return outputAnchor;
    }

    public static boolean compatible(CloudworksPortDefinition first, CloudworksPortDefinition second) {
        return orientation(first, second) != null;
    }

    /** Returns {source, target}, or {@code null} when the two ports cannot be connected. */
    public static CloudworksPortDefinition[] orientation(CloudworksPortDefinition first,
            CloudworksPortDefinition second) {
        // A missing port, or ports with different codecs, never connect.
        if (first == null || second == null || !first.codec().equals(second.codec())) {
            return null;
        }
        boolean aToB = first.canOutput() && second.canInput();
        boolean bToA = second.canOutput() && first.canInput();
        if (!aToB && !bToA) {
            return null;
        }
        // In the one-way cases the only working direction is chosen. For example, an output-only
        // first port and an input-only second port give {first, second}.
        if (aToB && !bToA) {
            return new CloudworksPortDefinition[] {first, second};
        }
        if (bToA && !aToB) {
            return new CloudworksPortDefinition[] {second, first};
        }
        // When both directions work, the anchored port becomes the source. If both or neither are
        // anchored, first is the source, so the result then depends on argument order.
        if (first.outputAnchor() != second.outputAnchor()) {
            return first.outputAnchor() ? new CloudworksPortDefinition[] {first, second}
                                        : new CloudworksPortDefinition[] {second, first};
        }
        return new CloudworksPortDefinition[] {first, second};
    }
}
