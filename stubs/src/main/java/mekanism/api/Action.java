// Stand-in for Mekanism 1.12.2's mekanism.api.Action (outside code, served by no registry): only what the mod calls.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }

    public boolean simulate() {
        return this == SIMULATE;
    }

    public static Action get(boolean execute) {
        return execute ? EXECUTE : SIMULATE;
    }
}
