// Stand-in for Mekanism 1.12.2's mekanism.common.base.IFactory (outside code, served by no registry): only what the mod calls.
package mekanism.common.base;

/** Factories and the kinds of recipes they run. */
public interface IFactory {
    enum RecipeType {
        SMELTING("Smelting", 50, 10000),
        ENRICHING("Enriching", 50, 10000),
        CRUSHING("Crushing", 50, 10000),
        COMPRESSING("Compressing", 100, 10000),
        COMBINING("Combining", 50, 10000),
        PURIFYING("Purifying", 200, 20000),
        INJECTING("Injecting", 400, 40000),
        INFUSING("Infusing", 50, 10000),
        SAWING("Sawing", 50, 10000),
        AllOY("Alloy", 50, 10000),
        EXTRACTOR("Extractor", 50, 10000),
        SEPARATOR("Separator", 50, 10000),
        RECYCLER("Recycler", 50, 10000),
        STAMPING("Stamping", 50, 10000),
        ROLLING("Rolling", 50, 10000),
        BRUSHED("Brushed", 50, 10000),
        TURNING("Turning", 50, 10000),
        PRC("PRC", 100, 40000),
        NUCLEOSYNTHESIZER("Nucleosynthesizer", 10000, 1000000);

        private final String name;
        private final double energyUsage;
        private final double energyStorage;

        RecipeType(String name, double energyUsage, double energyStorage) {
            this.name = name;
            this.energyUsage = energyUsage;
            this.energyStorage = energyStorage;
        }

        /** Energy per tick of the matching standalone machine. */
        public double getEnergyUsage() {
            return energyUsage;
        }

        /** Energy buffer of the matching standalone machine. */
        public double getEnergyStorage() {
            return energyStorage;
        }

        public String getName() {
            return name;
        }
    }
}
