// Stand-in for IndustrialCraft 2's ic2.core.init.MainConfig (outside code, served by no registry): only what the mod uses, with IndustrialCraft's default values for the keys the mod reads.
package ic2.core.init;

import ic2.core.util.Config;

public final class MainConfig {

    private static final Config CONFIG = new Config();

    static {
        CONFIG.set("balance/energy/generator/generator", "1.0");
        CONFIG.set("balance/energy/generator/geothermal", "1.0");
        CONFIG.set("balance/energy/generator/radioisotope", "1.0");
        CONFIG.set("balance/energy/generator/solar", "1.0");
        CONFIG.set("balance/energy/generator/wind", "1.0");
        CONFIG.set("balance/uuEnergyFactor", "1.0");
    }

    private MainConfig() {
    }

    public static Config get() {
        return CONFIG;
    }
}
