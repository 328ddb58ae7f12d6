// Stand-in for Minecraft 1.12.2's net.minecraft.util.text.event.ClickEvent (outside code, served by no registry): only what the mod calls.
package net.minecraft.util.text.event;

import java.util.Objects;

/**
 * Holds an action and a value and compares by both. With no toString it prints as Object does,
 * unlike Minecraft's event, which lists its action and value.
 */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action func_150669_a() {
        return action;
    }

    /** getValue */
    public String func_150668_b() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent && action == ((ClickEvent) o).action && Objects.equals(value, ((ClickEvent) o).value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + Objects.hashCode(value);
    }

    public enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE
    }
}
