// Stand-in for Mekanism 1.12.2's mekanism.api.IContentsListener (outside code, served by no registry): only what the mod calls.
package mekanism.api;

@FunctionalInterface
public interface IContentsListener {
    void onContentsChanged();
}
