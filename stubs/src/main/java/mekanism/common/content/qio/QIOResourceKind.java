// Stand-in for Mekanism 1.12.2's mekanism.common.content.qio.QIOResourceKind (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.qio;

public enum QIOResourceKind {
    ITEM,
    FLUID,
    GAS,
    OTHER;

    /** The kind of a resource family name ("item", "fluid", "gas", anything else). */
    public static QIOResourceKind of(String family) {
        if ("item".equals(family)) return ITEM;
        if ("fluid".equals(family)) return FLUID;
        if ("gas".equals(family)) return GAS;
        return OTHER;
    }
}
