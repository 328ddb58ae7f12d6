/*
 * Loads loot-table JSON from the classpath, parses it into immutable pools of weighted entries,
 * caches one table per id, and rolls those tables with a caller-supplied Random. table and
 * entityTable go through the cache to load, which reads the resource, hands the text to parse, and
 * falls back to an empty table on any failure. parse builds pools through parsePool and
 * parseEntry, which skip single entries they cannot use but reject a whole pool on an unsupported
 * condition or function. roll draws from the Random in a fixed order, so the same seed and table
 * give the same drops.
 */
package mekanism.cloudworks.common.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemSword;
import net.minecraft.util.ResourceLocation;

/**
 * The loot-table engine for environment loot and passthrough mob drops.
 *
 * <p>It reads vanilla 1.12 loot-table JSON directly instead of delegating to
 * Forge's {@code LootTableManager}. Supported vocabulary:
 *
 * <ul>
 *   <li>pools: {@code rolls} (int or uniform range), {@code conditions}
 *       ({@code random_chance}, {@code random_chance_with_looting},
 *       {@code killed_by_player}) — all pool chances multiply;</li>
 *   <li>entries: {@code item}, {@code empty}; functions {@code set_count},
 *       {@code set_data}, {@code looting_enchant};</li>
 *   <li>unknown {@code condition}/{@code function} types reject their
 *       containing pool; malformed json yields an empty table; item entries
 *       whose item is missing from the registry are skipped, as are vanilla
 *       equipment items.</li>
 * </ul>
 *
 * <p>Fingerprints are SHA-256 over the raw json text.
 */
public final class CloudworksLootTables {
    /** A single rolled item. */
    public static final class LootDrop {
        public final ResourceLocation item;
        public final int meta;
        public final int count;

        /**
         * Instances come only from rollOne and drop, and both create drops only with a count above
         * zero.
         */
        private LootDrop(ResourceLocation item, int meta, int count) {
            this.item = item;
            this.meta = meta;
            this.count = count;
        }

        @Override
        public String toString() {
            return count + "x " + item + "@" + meta;
        }
    }

    /** Package-private factory used by CloudworksLootInjections. */
    static LootDrop drop(ResourceLocation item, int meta, int count) {
        return new LootDrop(item, meta, count);
    }

    /**
     * A null item marks a minecraft:empty entry. parseEntry guarantees weight >= 0, and for item
     * entries 0 <= minCount <= maxCount.
     */
    private static final class Entry {
        final ResourceLocation item;
        final int meta;
        final int minCount;
        final int maxCount;
        final int weight;

        Entry(ResourceLocation item, int meta, int minCount, int maxCount, int weight) {
            this.item = item;
            this.meta = meta;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.weight = weight;
        }
    }

    /**
     * chance is the product of all clamped pool conditions, so it lies in [0, 1]. entries is never
     * empty, because parsePool rejects such pools.
     */
    private static final class Pool {
        final float chance;
        final int minRolls;
        final int maxRolls;
        final List<Entry> entries;

        Pool(float chance, int minRolls, int maxRolls, List<Entry> entries) {
            this.chance = chance;
            this.minRolls = minRolls;
            this.maxRolls = maxRolls;
            this.entries = entries;
        }
    }

    /** A parsed loot table, frozen independent of Forge's global tables. */
    public static final class FrozenLootTable {
        private final ResourceLocation id;
        private final List<Pool> pools;
        private final String fingerprint;

        private FrozenLootTable(ResourceLocation id, List<Pool> pools, String fingerprint) {
            this.id = id;
            this.pools = Collections.unmodifiableList(new ArrayList<>(pools));
            this.fingerprint = fingerprint;
        }

        public ResourceLocation id() {
            return id;
        }

        public String fingerprint() {
            return fingerprint;
        }

        public int poolCount() {
            return pools.size();
        }

        /** Rolls every pool with the caller's seeded {@link Random}. */
        public List<LootDrop> roll(Random random) {
            List<LootDrop> drops = new ArrayList<>();
            for (Pool pool : pools) {
                if (pool.chance < 1.0F && random.nextFloat() >= pool.chance) {
                    continue;
                }
                int rolls = pool.minRolls >= pool.maxRolls ? pool.minRolls
                        : pool.minRolls + random.nextInt(pool.maxRolls - pool.minRolls + 1);
                for (int roll = 0; roll < rolls; roll++) {
                    rollOne(pool, random, drops);
                }
            }
            return drops;
        }

        /**
         * The weights are summed as a long, so many large weights cannot overflow. Example:
         * weights 3 and 1 give a total of 4; a nextDouble of 0.8 makes the cursor 3, which stays
         * at 0 after the first entry and reaches -1 at the second, so the second entry is chosen.
         */
        private void rollOne(Pool pool, Random random, List<LootDrop> drops) {
            long total = 0L;
            for (Entry entry : pool.entries) {
                total += entry.weight;
            }
            if (total <= 0L) {
                return;
            }
            long cursor = (long) (random.nextDouble() * total);
            // Default choice. Because nextDouble is below 1, the cursor is at most total - 1 and
            // the loop always breaks on some entry with positive weight; a zero-weight entry is
            // therefore never picked.
            Entry chosen = pool.entries.get(pool.entries.size() - 1);
            for (Entry entry : pool.entries) {
                cursor -= entry.weight;
                if (cursor < 0L) {
                    chosen = entry;
                    break;
                }
            }
            // An empty entry still consumes its roll and dilutes the odds of the other entries by
            // its weight.
            if (chosen.item == null) {
                return; // minecraft:empty entry
            }
            int count = chosen.minCount >= chosen.maxCount ? chosen.minCount
                    : chosen.minCount + random.nextInt(chosen.maxCount - chosen.minCount + 1);
            if (count <= 0) {
                return;
            }
            drops.add(new LootDrop(chosen.item, chosen.meta, count));
        }
    }

    /**
     * computeIfAbsent stores every result, including empty tables for missing or malformed
     * resources, so a missing file is not looked up again until resetForTests.
     */
    private static final Map<ResourceLocation, FrozenLootTable> CACHE = new ConcurrentHashMap<>();

    private CloudworksLootTables() {
    }

    /** The table with this resource id, parsed once and cached; never null. */
    public static FrozenLootTable table(ResourceLocation id) {
        return CACHE.computeIfAbsent(id, CloudworksLootTables::load);
    }

    /** {@code minecraft:zombie} -> {@code minecraft:entities/zombie}. */
    public static ResourceLocation entityIdTable(String entityName) {
        // Keeps the namespace of the parsed name and prefixes its path with "entities/".
        ResourceLocation entity = new ResourceLocation(entityName);
        return new ResourceLocation(entity.func_110624_b(), "entities/" + entity.func_110623_a());
    }

    /** The mob's default death drop table. */
    public static FrozenLootTable entityTable(String entityName) {
        return table(entityIdTable(entityName));
    }

    /**
     * Parses loot-table json text; null when the text is malformed
     * (a malformed table maps to the empty drop set).
     */
    static FrozenLootTable parse(ResourceLocation id, String json) {
        try {
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            List<Pool> pools = new ArrayList<>();
            if (root.has("pools") && root.get("pools").isJsonArray()) {
                for (JsonElement poolElement : root.getAsJsonArray("pools")) {
                    Pool pool = parsePool(poolElement);
                    if (pool != null) {
                        pools.add(pool);
                    }
                }
            }
            return new FrozenLootTable(id, pools, sha256(json));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Null rejects the pool (unknown condition or function, or no usable entries). */
    private static Pool parsePool(JsonElement poolElement) {
        JsonObject poolJson = poolElement.getAsJsonObject();
        float chance = 1.0F;
        if (poolJson.has("conditions") && !poolJson.get("conditions").isJsonArray()) {
            return null;
        }
        if (poolJson.has("conditions")) {
            for (JsonElement conditionElement : poolJson.getAsJsonArray("conditions")) {
                JsonObject condition = conditionElement.getAsJsonObject();
                String type = qualified(condition, "condition");
                if (type == null) {
                    return null; // missing condition type is malformed, not "unknown"
                }
                if (!"minecraft".equals(namespace(type))) {
                    // A named third-party condition reads entity/RNG state vanilla
                    // cannot supply (e.g. eidolon:has_curio) — keeping the pool would
                    // roll its gated loot unconditionally. Reject with the table's
                    // other unknown types.
                    return null;
                }
                switch (type) {
                    case "minecraft:random_chance":
                        // Several chance conditions multiply: 0.5 and 0.5 leave the pool a 0.25
                        // chance to roll at all.
                        chance *= clampChance(condition, "chance");
                        break;
                    case "minecraft:random_chance_with_looting":
                        // The looting bonus is not simulated.
                        chance *= clampChance(condition, "chance");
                        break;
                    case "minecraft:killed_by_player":
                        break; // assume true
                    default:
                        return null;
                }
            }
        }
        // A missing rolls field means exactly one roll. A present but odd value goes through
        // range, so -3 becomes [0, 0] and the pool never rolls.
        int[] rolls = poolJson.has("rolls") ? range(poolJson, "rolls", 0) : null;
        if (rolls == null) {
            rolls = new int[]{1, 1};
        }
        List<Entry> entries = new ArrayList<>();
        if (poolJson.has("entries") && !poolJson.get("entries").isJsonArray()) {
            return null;
        }
        if (poolJson.has("entries")) {
            for (JsonElement entryElement : poolJson.getAsJsonArray("entries")) {
                ParsedEntry parsed = parseEntry(entryElement);
                if (parsed.rejectPool) {
                    return null;
                }
                if (parsed.entry != null) {
                    entries.add(parsed.entry);
                }
            }
        }
        // A pool whose entries were all skipped is rejected, while a pool holding only
        // minecraft:empty entries is kept and rolls nothing.
        if (entries.isEmpty()) {
            return null;
        }
        return new Pool(chance, rolls[0], rolls[1], entries);
    }

    private static final class ParsedEntry {
        final Entry entry; // null = skipped
        final boolean rejectPool; // unknown function rejects the whole pool

        ParsedEntry(Entry entry, boolean rejectPool) {
            this.entry = entry;
            this.rejectPool = rejectPool;
        }

        static ParsedEntry keep(Entry entry) {
            return new ParsedEntry(entry, false);
        }

        static ParsedEntry skip() {
            return new ParsedEntry(null, false);
        }

        static ParsedEntry reject() {
            return new ParsedEntry(null, true);
        }
    }

    /**
     * Three outcomes: keep adds the entry, skip drops only this entry, and reject drops the whole
     * pool. A missing, foreign or non-item type, an invalid or unregistered name, or an equipment
     * item skips; only a bad functions list rejects.
     */
    private static ParsedEntry parseEntry(JsonElement entryElement) {
        JsonObject entryJson = entryElement.getAsJsonObject();
        String type = qualified(entryJson, "type");
        if (type == null) {
            return ParsedEntry.skip();
        }
        if (!"minecraft".equals(namespace(type))) {
            return ParsedEntry.skip(); // named third-party entry type: skip, like a missing item
        }
        if (type.equals("minecraft:empty")) {
            // The weight defaults to 1 and negatives clamp to 0.
            int emptyWeight = entryJson.has("weight") ? Math.max(0, entryJson.get("weight").getAsInt()) : 1;
            return ParsedEntry.keep(new Entry(null, 0, 0, 0, emptyWeight));
        }
        if (!type.equals("minecraft:item")) {
            return ParsedEntry.skip(); // tag / loot_table / dynamic / alternatives entries skip
        }
        if (!entryJson.has("name")) {
            return ParsedEntry.skip();
        }
        ResourceLocation item;
        try {
            item = new ResourceLocation(entryJson.get("name").getAsString());
        } catch (RuntimeException invalid) {
            return ParsedEntry.skip();
        }
        Item registered = Item.field_150901_e.func_82594_a(item);
        if (registered == null) {
            return ParsedEntry.skip(); // absent mod: skip, never crash
        }
        if (isEquipment(item, registered)) {
            return ParsedEntry.skip(); // equipment is never rolled from tables
        }
        // Same weight rule as empty entries; a weight of 0 keeps the entry but it is never chosen
        // in rollOne.
        int weight = entryJson.has("weight") ? Math.max(0, entryJson.get("weight").getAsInt()) : 1;
        int meta = 0;
        int min = 1;
        int max = 1;
        if (entryJson.has("functions") && !entryJson.get("functions").isJsonArray()) {
            return ParsedEntry.reject();
        }
        if (entryJson.has("functions")) {
            for (JsonElement functionElement : entryJson.getAsJsonArray("functions")) {
                JsonObject function = functionElement.getAsJsonObject();
                String functionType = qualified(function, "function");
                if (functionType == null || !"minecraft".equals(namespace(functionType))) {
                    return ParsedEntry.reject(); // missing/named function type is unknown
                }
                switch (functionType) {
                    // With no count field, range returns the fallback, so the count stays 1 to 1.
                    // {"min":2,"max":4} gives 2 to 4.
                    case "minecraft:set_count": {
                        int[] count = range(function, "count", 1);
                        if (count != null) {
                            min = count[0];
                            max = count[1];
                        }
                        break;
                    }
                    case "minecraft:set_data": {
                        // Only the lower bound is kept, so {"min":2,"max":5} sets meta 2.
                        int[] data = range(function, "data", 0);
                        if (data != null) {
                            meta = data[0];
                        }
                        break;
                    }
                    case "minecraft:looting_enchant":
                        break; // no player; the count range stays as authored
                    default:
                        return ParsedEntry.reject();
                }
            }
        }
        // Ensures 0 <= min <= max before the entry is built, which rollOne's nextInt bound relies
        // on.
        if (min < 0) {
            min = 0;
        }
        if (max < min) {
            max = min;
        }
        return ParsedEntry.keep(new Entry(item, meta, min, max, weight));
    }

    /**
     * Matches by item class, or by path for horse armor, saddle and elytra, whatever the namespace
     * of id.
     */
    private static boolean isEquipment(ResourceLocation id, Item item) {
        String path = id.func_110623_a();
        return item instanceof ItemArmor
                || item instanceof ItemSword
                || item instanceof ItemBow
                || path.endsWith("_horse_armor")
                || "saddle".equals(path)
                || "elytra".equals(path);
    }

    /** Field value with the vanilla default namespace applied; missing = null. */
    private static String qualified(JsonObject object, String field) {
        if (!object.has(field) || !object.get(field).isJsonPrimitive()) {
            return null;
        }
        String raw = object.get(field).getAsString();
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return raw.indexOf(':') >= 0 ? raw : "minecraft:" + raw;
    }

    /**
     * Callers pass results of qualified, which always contain a colon.
     */
    private static String namespace(String qualified) {
        int separator = qualified.indexOf(':');
        return separator < 0 ? qualified : qualified.substring(0, separator);
    }

    /**
     * A missing or non-numeric chance gives 0, so the pool never rolls; 1.5 clamps to 1 and -0.2
     * to 0.
     */
    private static float clampChance(JsonObject condition, String field) {
        if (!condition.has(field)) {
            return 0.0F;
        }
        try {
            return Math.max(0.0F, Math.min(1.0F, condition.get(field).getAsFloat()));
        } catch (RuntimeException invalid) {
            return 0.0F;
        }
    }

    /**
     * {@code [min, max]} from an int or {@code {min, max}} literal, else the
     * fallback; negative values clamp to zero.
     */
    private static int[] range(JsonObject object, String field, int fallback) {
        if (!object.has(field)) {
            return new int[]{fallback, fallback};
        }
        JsonElement element = object.get(field);
        if (element.isJsonPrimitive()) {
            int value = Math.max(0, element.getAsInt());
            return new int[]{value, value};
        }
        if (element.isJsonObject()) {
            JsonObject rangeJson = element.getAsJsonObject();
            int min = rangeJson.has("min") ? rangeJson.get("min").getAsInt() : fallback;
            int max = rangeJson.has("max") ? rangeJson.get("max").getAsInt() : min;
            return new int[]{Math.max(0, min), Math.max(Math.max(0, min), max)};
        }
        return new int[]{fallback, fallback};
    }

    private static FrozenLootTable load(ResourceLocation id) {
        // Builds /assets/<func_110624_b>/loot_tables/<func_110623_a>.json and resolves it on the
        // classpath. A missing stream, an IOException or a null from parse all yield an empty
        // table, so this never returns null.
        String path = "/assets/" + id.func_110624_b() + "/loot_tables/" + id.func_110623_a() + ".json";
        try (InputStream stream = CloudworksLootTables.class.getResourceAsStream(path)) {
            if (stream == null) {
                return empty(id);
            }
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with '\n' after each, so the fingerprint covers this
                    // rebuilt text rather than the file's exact bytes: a missing final newline or
                    // CRLF line endings hash the same as LF.
                    json.append(line).append('\n');
                }
            }
            FrozenLootTable table = parse(id, json.toString());
            return table != null ? table : empty(id);
        } catch (IOException unreadable) {
            return empty(id);
        }
    }

    /**
     * Every missing or malformed table shares the same fingerprint, the hash of "{}".
     */
    private static FrozenLootTable empty(ResourceLocation id) {
        return new FrozenLootTable(id, Collections.emptyList(), sha256("{}"));
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, high nibble first,
     * giving 64 characters.
     */
    static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Empties the cache so the next table call loads and parses again.
     */
    public static void resetForTests() {
        CACHE.clear();
    }
}
