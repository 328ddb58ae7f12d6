// Stand-in for Mekanism 1.12.2's mekanism.api.IConfigCardAccess (outside code, served by no registry): only what the mod calls.
package mekanism.api;

/** Marker for tiles whose settings a configuration card may copy. */
public interface IConfigCardAccess {
}
