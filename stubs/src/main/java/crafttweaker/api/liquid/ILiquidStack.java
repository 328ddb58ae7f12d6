// Stand-in for CraftTweaker's crafttweaker.api.liquid.ILiquidStack (outside code, served by no registry): only what the mod uses.
package crafttweaker.api.liquid;

/** A script fluid stack; the Forge FluidStack it wraps is getInternal(). */
public interface ILiquidStack {

    String getName();

    int getAmount();

    ILiquidStack withAmount(int amount);

    Object getInternal();
}
