// Stand-in for Mekanism 1.12.2's mekanism.common.integration.ic2.IEnergyInIC2OutputWrapper (outside code, served by no registry): only what the mod calls.
package mekanism.common.integration.ic2;

/** Marks a tile whose energy IC2 cables may draw; IC2's energy net is not simulated here. */
public interface IEnergyInIC2OutputWrapper {
}
