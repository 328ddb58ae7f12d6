// Stand-in for Mekanism 1.12.2's mekanism.common.base.IRedstoneControl (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

/** A tile whose work depends on the redstone signal it gets. */
public interface IRedstoneControl {
    enum RedstoneControl {
        DISABLED,
        HIGH,
        LOW,
        PULSE
    }

    RedstoneControl getControlType();

    void setControlType(RedstoneControl type);

    boolean canPulse();
}
