// Stand-in for Minecraft 1.12.2's net.minecraft.init.Biomes (outside code, served by no registry): only what the mod calls.
package net.minecraft.init;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.registries.ForgeRegistry;

/** The vanilla biomes the mod names, under their 1.12 registry names. */
public class Biomes {
    /** OCEAN */
    public static final Biome field_76771_b = register("ocean", new Biome.BiomeProperties("Ocean"));
    /** PLAINS */
    public static final Biome field_76772_c = register("plains", new Biome.BiomeProperties("Plains").func_185410_a(0.8F).func_185395_b(0.4F));
    /** DESERT */
    public static final Biome field_76769_d = register("desert", new Biome.BiomeProperties("Desert").func_185410_a(2.0F).func_185395_b(0.0F));
    /** FOREST */
    public static final Biome field_76767_f = register("forest", new Biome.BiomeProperties("Forest").func_185410_a(0.7F).func_185395_b(0.8F));
    /** SWAMPLAND */
    public static final Biome field_76780_h = register("swampland", new Biome.BiomeProperties("Swampland").func_185410_a(0.8F).func_185395_b(0.9F));
    /** HELL */
    public static final Biome field_76778_j = register("hell", new Biome.BiomeProperties("Hell").func_185410_a(2.0F).func_185395_b(0.0F));
    /** SKY (the end) */
    public static final Biome field_76779_k = register("sky", new Biome.BiomeProperties("The End"));
    /** ICE_PLAINS */
    public static final Biome field_76774_n = register("ice_flats", new Biome.BiomeProperties("Ice Plains").func_185410_a(0.0F).func_185411_b());
    /** DESERT_HILLS */
    public static final Biome field_76786_s = register("desert_hills", new Biome.BiomeProperties("DesertHills").func_185410_a(2.0F).func_185395_b(0.0F));
    /** JUNGLE */
    public static final Biome field_76782_w = register("jungle", new Biome.BiomeProperties("Jungle").func_185410_a(0.95F).func_185395_b(0.9F));
    /** JUNGLE_HILLS */
    public static final Biome field_76792_x = register("jungle_hills", new Biome.BiomeProperties("JungleHills").func_185410_a(0.95F).func_185395_b(0.9F));
    /** COLD_TAIGA */
    public static final Biome field_150584_S = register("taiga_cold", new Biome.BiomeProperties("Cold Taiga").func_185410_a(-0.5F).func_185395_b(0.4F).func_185411_b());

    /**
     * Each biome is built and registered here on class load as a plain Biome with only the name,
     * temperature, rainfall and snow settings above; Minecraft's Biomes instead fetches already
     * registered biomes and throws if one is missing.
     */
    private static Biome register(String name, Biome.BiomeProperties properties) {
        Biome biome = new Biome(properties);
        biome.setRegistryName(new ResourceLocation("minecraft", name));
        ForgeRegistry.of(Biome.class).register(biome);
        return biome;
    }
}
