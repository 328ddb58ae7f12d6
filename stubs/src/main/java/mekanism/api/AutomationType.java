// Stand-in for Mekanism 1.12.2's mekanism.api.AutomationType (outside code, served by no registry): only what the mod calls.
package mekanism.api;

public enum AutomationType {
    EXTERNAL,
    INTERNAL,
    MANUAL;

    public static AutomationType handler(Object side) {
        return side == null ? INTERNAL : EXTERNAL;
    }
}
