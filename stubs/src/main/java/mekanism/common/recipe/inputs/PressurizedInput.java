// Stand-in for Mekanism 1.12.2's mekanism.common.recipe.inputs.PressurizedInput (outside code, served by no registry): only what the mod calls.
package mekanism.common.recipe.inputs;

import mekanism.api.gas.GasStack;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

/**
 * load is inherited as the empty stub method, so loading from NBT leaves the item, fluid and gas
 * fields unchanged here, unlike Mekanism, whose PressurizedInput reads all three from the tag.
 */
public class PressurizedInput extends MachineInput<PressurizedInput> {
    public ItemStack theSolid;
    public FluidStack theFluid;
    public GasStack theGas;

    public PressurizedInput() {
    }

    public PressurizedInput(ItemStack theSolid, FluidStack theFluid, GasStack theGas) {
        this.theSolid = theSolid;
        this.theFluid = theFluid;
        this.theGas = theGas;
    }

    @Override
    public boolean isValid() {
        return theSolid != null && !theSolid.func_190926_b() && theFluid != null && theGas != null;
    }

    @Override
    public PressurizedInput copy() {
        return new PressurizedInput(theSolid == null ? null : theSolid.func_77946_l(), theFluid == null ? null : theFluid.copy(), theGas == null ? null : theGas.copy());
    }

    @Override
    public int hashIngredients() {
        return (itemHash(theSolid) * 31 + (theFluid == null || theFluid.getFluid() == null ? 0 : theFluid.getFluid().getName().hashCode())) * 31 + (theGas == null || theGas.getGas() == null ? 0 : theGas.getGas().getName().hashCode());
    }

    @Override
    public boolean testEquality(PressurizedInput other) {
        return inputItemMatches(theSolid, other.theSolid) && theFluid != null && other.theFluid != null && theFluid.isFluidEqual(other.theFluid) && theGas != null && other.theGas != null && theGas.isGasEqual(other.theGas);
    }

    @Override
    public boolean contains(PressurizedInput required) {
        return inputContains(theSolid, required.theSolid) && theFluid != null && required.theFluid != null && theFluid.isFluidEqual(required.theFluid) && theFluid.amount >= required.theFluid.amount && theGas != null && required.theGas != null && theGas.isGasEqual(required.theGas) && theGas.amount >= required.theGas.amount;
    }

    @Override
    public boolean isInstance(Object other) {
        return other instanceof PressurizedInput;
    }

    public ItemStack getSolid() {
        return theSolid;
    }

    public FluidStack getFluid() {
        return theFluid;
    }

    public GasStack getGas() {
        return theGas;
    }
}
