// Stand-in for Minecraft 1.12.2's net.minecraft.world.biome.Biome (outside code, served by no registry): only what the mod calls.
package net.minecraft.world.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.registry.RegistryNamespaced;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** A biome: registry name, display name, climate and its (host-filled) spawn lists. */
public class Biome extends IForgeRegistryEntry.Impl<Biome> {
    /** REGISTRY, filled from Forge's Biome registry. */
    public static final RegistryNamespaced<ResourceLocation, Biome> field_185377_q = new RegistryNamespaced<>();

    static {
        ForgeRegistry.of(Biome.class).addListener(biome -> field_185377_q.func_82595_a(biome.getRegistryName(), biome));
    }

    private final String biomeName;
    private final float temperature;
    private final float rainfall;
    private final boolean snow;
    private final Map<EnumCreatureType, List<SpawnListEntry>> spawns = new EnumMap<>(EnumCreatureType.class);

    public Biome(BiomeProperties properties) {
        this.biomeName = properties.name;
        this.temperature = properties.temperature;
        this.rainfall = properties.rainfall;
        this.snow = properties.snow;
        // Each creature type starts with an empty spawn list in this stub, whereas vanilla's
        // constructor fills the creature and monster lists with default entries.
        for (EnumCreatureType type : EnumCreatureType.values()) {
            spawns.put(type, new ArrayList<>());
        }
    }

    /** getBiomeName */
    public String func_185359_l() {
        return biomeName;
    }

    /** getDefaultTemperature */
    public float func_185353_n() {
        return temperature;
    }

    /** getRainfall */
    public float func_76727_i() {
        return rainfall;
    }

    /** isSnowyBiome */
    public boolean func_150559_j() {
        return snow;
    }

    /** getSpawnableList: the mutable list for a creature type. */
    public List<SpawnListEntry> func_76747_a(EnumCreatureType type) {
        return spawns.get(type);
    }

    /** getIdForBiome */
    public static int func_185362_a(Biome biome) {
        return field_185377_q.func_148757_b(biome);
    }

    @Override
    public String toString() {
        return String.valueOf(getRegistryName());
    }

    public static class BiomeProperties {
        private final String name;
        private float temperature = 0.5F;
        private float rainfall = 0.5F;
        private boolean snow;

        public BiomeProperties(String name) {
            this.name = name;
        }

        public BiomeProperties func_185410_a(float value) {
            temperature = value;
            return this;
        }

        public BiomeProperties func_185395_b(float value) {
            rainfall = value;
            return this;
        }

        public BiomeProperties func_185411_b() {
            snow = true;
            return this;
        }
    }

    public static class SpawnListEntry {
        public int field_76292_a;
        public Class<? extends EntityLiving> field_76300_b;
        public int field_76301_c;
        public int field_76299_d;

        public SpawnListEntry(Class<? extends EntityLiving> type, int weight, int min, int max) {
            this.field_76300_b = type;
            this.field_76292_a = weight;
            this.field_76301_c = min;
            this.field_76299_d = max;
        }
    }
}
