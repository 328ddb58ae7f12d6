// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.event.HoverEvent (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text.event;

import java.util.Objects;
import net.minecraft.util.text.ITextComponent;

/**
 * Holds an action and a component and compares by both. With no toString it prints as Object does,
 * unlike Minecraft's event, which lists its action and value.
 */
public class HoverEvent {
    private final Action action;
    private final ITextComponent value;

    public HoverEvent(Action action, ITextComponent value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150701_a() {
        return action;
    }

    public ITextComponent func_150702_b() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent && action == ((HoverEvent) o).action && Objects.equals(value, ((HoverEvent) o).value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + Objects.hashCode(value);
    }

    public enum Action {
        SHOW_TEXT,
        SHOW_ITEM,
        SHOW_ENTITY
    }
}
