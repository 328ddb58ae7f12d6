// Stand-in for Mekanism 1.12.2's mekanism.common.inventory.container.SelectedWindowData (outside code, served by no registry): only what the mod calls.
package mekanism.common.inventory.container;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/** Which pop-up window of a screen is selected; slots of other windows do not take clicks. */
public class SelectedWindowData {
    private static final Set<String> PINNED = new HashSet<>();

    public final WindowType type;
    public final byte extraData;

    public SelectedWindowData(WindowType type) {
        this(type, (byte) 0);
    }

    public SelectedWindowData(WindowType type, byte extraData) {
        this.type = Objects.requireNonNull(type, "type");
        this.extraData = extraData;
    }

    public WindowType getType() {
        return type;
    }

    /** Whether the player left this window pinned open last time (remembered for the session). */
    public boolean wasPinned() {
        return type.canPin && PINNED.contains(type.saveName + extraData);
    }

    public void updatePinned(boolean pinned) {
        if (type.canPin) {
            if (pinned) {
                PINNED.add(type.saveName + extraData);
            } else {
                PINNED.remove(type.saveName + extraData);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectedWindowData other && other.type == type && other.extraData == extraData;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, extraData);
    }

    /** A kind of window, registered once under its id. */
    public static final class WindowType {
        private static final Map<ResourceLocation, WindowType> REGISTRY = new LinkedHashMap<>();

        public static final WindowType UNSPECIFIED = register(new ResourceLocation("mekanism", "unspecified"), null, false);

        public final ResourceLocation id;
        public final String saveName;
        public final boolean canPin;

        private WindowType(ResourceLocation id, String saveName, boolean canPin) {
            this.id = id;
            this.saveName = saveName;
            this.canPin = canPin;
        }

        public static synchronized WindowType register(ResourceLocation id, String saveName, boolean canPin) {
            if (REGISTRY.containsKey(id)) {
                throw new IllegalStateException("Window type already registered: " + id);
            }
            WindowType type = new WindowType(id, saveName, canPin);
            REGISTRY.put(id, type);
            return type;
        }

        public static synchronized WindowType byId(ResourceLocation id) {
            return REGISTRY.get(id);
        }
    }
}
