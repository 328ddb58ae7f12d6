// Stand-in for CraftTweaker's crafttweaker.api.data.IData (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.data;

/** A script data value (the script form of an NBT tag). */
public interface IData {

    String asString();

    Object getInternal();
}
