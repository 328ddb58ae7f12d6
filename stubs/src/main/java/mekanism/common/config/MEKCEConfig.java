// Stand-in for Mekanism 1.12.2's mekanism.common.config.MEKCEConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import mekanism.common.config.options.BooleanOption;

/** Settings of the Mekanism CE fork. */
public class MEKCEConfig extends BaseConfig {
    public final BooleanOption EnableUpgradeConfigure = new BooleanOption(this, "EnableUpgradeConfigure", false, "Allow configuring how many upgrades machines take.");

    @Override
    public String getCategory() {
        return "mekce";
    }
}
