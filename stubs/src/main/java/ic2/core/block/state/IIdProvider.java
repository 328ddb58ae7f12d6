// Stand-in for IndustrialCraft 2's ic2.core.block.state.IIdProvider (outside code, served by no registry): the variant id contract of the item enums.
package ic2.core.block.state;

public interface IIdProvider {

    String getName();

    int getId();
}
