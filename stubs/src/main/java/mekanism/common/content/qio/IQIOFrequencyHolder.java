// Stand-in for Mekanism 1.12.2's mekanism.common.content.qio.IQIOFrequencyHolder (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.qio;

public interface IQIOFrequencyHolder {
    QIOFrequency getQIOFrequency();
}
