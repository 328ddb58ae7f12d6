// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.outputs.MachineOutput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.outputs;

/** What a recipe gives out. */
public abstract class MachineOutput<OUTPUT extends MachineOutput<OUTPUT>> {
    public abstract OUTPUT copy();
}
