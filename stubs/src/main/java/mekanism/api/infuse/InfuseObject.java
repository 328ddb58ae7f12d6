// Stand-in for Mekanism 1.12.2's mekanism.api.infuse.InfuseObject (outside code, served by no registry): only what the mod calls.
package mekanism.api.infuse;

/** How much of which infuse type one item gives. */
public class InfuseObject {
    public InfuseType type;
    public int stored;

    public InfuseObject(InfuseType type, int stored) {
        this.type = type;
        this.stored = stored;
    }
}
