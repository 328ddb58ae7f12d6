// Stand-in for Mekanism 1.12.2's mekanism.common.config.UsageConfig (outside code, served by no registry): only what the mod calls.
package mekanism.common.config;

import mekanism.common.config.options.BooleanOption;

/** Machine energy usage settings. */
public class UsageConfig extends BaseConfig {
    public final BooleanOption randomizedConsumption = new BooleanOption(this, "randomizedConsumption", false, "randomizedConsumption");

    @Override
    public String getCategory() {
        return "usage";
    }
}
