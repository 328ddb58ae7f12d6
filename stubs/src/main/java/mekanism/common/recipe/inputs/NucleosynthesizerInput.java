// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.NucleosynthesizerInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;
import net.minecraft.item.ItemStack;

public class NucleosynthesizerInput extends MachineInput<NucleosynthesizerInput> {
    public ItemStack theSolid;
    public GasStack theGas;

    public NucleosynthesizerInput() {
    }

    public NucleosynthesizerInput(ItemStack theSolid, GasStack theGas) {
        this.theSolid = theSolid;
        this.theGas = theGas;
    }

    @Override
    public boolean isValid() {
        return theSolid != null && !theSolid.func_190926_b() && theGas != null;
    }

    @Override
    public NucleosynthesizerInput copy() {
        return new NucleosynthesizerInput(theSolid == null ? null : theSolid.func_77946_l(), theGas == null ? null : theGas.copy());
    }

    @Override
    public int hashIngredients() {
        return itemHash(theSolid) * 31 + (theGas == null || theGas.getGas() == null ? 0 : theGas.getGas().getName().hashCode());
    }

    @Override
    public boolean testEquality(NucleosynthesizerInput other) {
        return inputItemMatches(theSolid, other.theSolid) && theGas != null && other.theGas != null && theGas.isGasEqual(other.theGas);
    }

    @Override
    public boolean contains(NucleosynthesizerInput required) {
        return inputContains(theSolid, required.theSolid) && theGas != null && required.theGas != null && theGas.isGasEqual(required.theGas) && theGas.amount >= required.theGas.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof NucleosynthesizerInput;
    }

    public ItemStack getSolid() {
        return theSolid;
    }

    public GasStack getGas() {
        return theGas;
    }
}
