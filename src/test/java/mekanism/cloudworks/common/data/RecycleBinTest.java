/*
 * Checks the per-player recycle bin and its overflow notice. game() boots with a paper-to-biofuel
 * enrichment recipe and a per-type cap of 4, rewriting the config and restarting only when the cap
 * is not already 4. The first test clears a node holding ten paper and checks that four are kept
 * and that only the owner gets the overflow chat and toast, once. The second uses a bare
 * CloudworksRecycleBin: deposit returns the amount refused, there are at most 128 types, and read
 * rejects saved data with more types but keeps saved amounts above the cap.
 */
package mekanism.cloudworks.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.CloudworksNetwork.Operation;
import mekanism.cloudworks.common.runtime.TestLines;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The recycle bin's limits (128 types, the configured per-type cap) and the overflow chat and toast. */
class RecycleBinTest {

    /**
     * Exact chat text; it is searched for in the game output, so any wording change must be made
     * here as well.
     */
    static final String CHAT = "The recycle bin is full; some items were lost.";

    /** The game with recycleCapacityPerType=4 in the config, read at a server restart. */
    static synchronized StandInGame game() throws Exception {
        StandInGame game = StandInGame.boot(List.of(), List.of(), List.of("recipe enrichment_chamber paper biofuel 1 2"));
        if (CloudworksConfig.settings().recycleCapacityPerType != 4) {
            Path file = new File(game.dir, "config/cloudworks.cfg").toPath();
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            Files.write(file, text.replaceAll("recycleCapacityPerType=\\d+", "recycleCapacityPerType=4").getBytes(StandardCharsets.UTF_8));
            game.run("config changed", "restart");
            assertEquals(4, CloudworksConfig.settings().recycleCapacityPerType);
        }
        return game;
    }

    /**
     * Each metadata value makes a separate resource, so paper(0) to paper(127) fill 128 distinct
     * bin types.
     */
    static QIOResourceDescriptor paper(int meta) {
        return QIOResourceCodecs.item(new ItemStack(Host.item("paper"), 1, meta));
    }

    @Test
    void anOverflowTellsTheOwnerOnceInChatAndAToast() throws Exception {
        StandInGame game = game();
        game.run("login Ned", "login Ivy", "op Ivy", "/cloudworks enable Ivy true");
        UUID ivy = game.host.actor().func_110124_au();
        UUID line = TestLines.line(game, "0", "paper");
        game.run("select 1", "give portable_cloudworks_terminal", "use", "tick 5");
        TestLines.upload(ivy, "paper", 10);
        game.run("tick 20");
        ((ContainerCloudworks) Minecraft.func_71410_x().field_71439_g.field_71070_bA).sendNodeAction(Operation.CLEAR_NODE_CACHE,
              line, TestLines.MANAGER.ownedLine(ivy, line).machines().get(0).nodeId());
        String out = game.run("tick 5");
        // four of the ten paper kept, the owner told once; Ned, also online, is not
        assertEquals(4, TestLines.MANAGER.guiSource(ivy).recycle().amount(paper(0)));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of times the message appears.
        assertEquals(1, out.split(CHAT, -1).length - 1, out);
        assertTrue(out.contains("[chat Ivy] " + CHAT) && !out.contains("[chat Ned]"), out);
        assertTrue(out.contains("toast Cloud Recycle Bin | Recycle bin full; items were lost."), out);
        // Later ticks must not repeat the notice for the same overflow.
        assertFalse(game.run("tick 40").contains(CHAT));
    }

    @Test
    void theBinKeepsAtMost128TypesAndTheConfiguredAmountOfEach() throws Exception {
        game();
        CloudworksRecycleBin bin = new CloudworksRecycleBin();
        // deposit returns what it could not take: 3 into an empty type fits under the cap of 4,
        // then the next 3 has room for only 1 and refuses 2.
        assertEquals(0, bin.deposit(paper(0), 3));
        assertEquals(2, bin.deposit(paper(0), 3));
        assertEquals(4, bin.amount(paper(0)));
        // Metas 1 to 127 add one type each, bringing the bin to 128 types with meta 0.
        for (int meta = 1; meta < CloudworksRecycleBin.MAX_TYPES; meta++) {
            assertEquals(0, bin.deposit(paper(meta), 1));
        }
        // the 129th type is refused whole; the types already there still take more
        assertEquals(5, bin.deposit(paper(500), 5));
        assertEquals(0, bin.amount(paper(500)));
        // meta 7 holds 1, so 3 more reach the cap of 4 exactly and nothing is refused.
        assertEquals(0, bin.deposit(paper(7), 3));
        assertEquals(128, bin.typeCount());
        // a saved bin never holds more than 128 types
        NBTTagCompound saved = bin.write();
        NBTTagCompound extra = new NBTTagCompound();
        extra.func_74782_a("descriptor", paper(500).write());
        extra.func_74772_a("amount", 1);
        // Appends a 129th entry to the saved list, which read must reject with
        // IllegalArgumentException.
        saved.func_150295_c("entries", 10).func_74742_a(extra);
        assertThrows(IllegalArgumentException.class, () -> CloudworksRecycleBin.read(saved));
        // an amount saved under a higher cap is kept as it is and takes nothing more
        NBTTagCompound higher = new CloudworksRecycleBin().write();
        NBTTagCompound entry = new NBTTagCompound();
        entry.func_74782_a("descriptor", paper(0).write());
        entry.func_74772_a("amount", 10);
        higher.func_150295_c("entries", 10).func_74742_a(entry);
        CloudworksRecycleBin loaded = CloudworksRecycleBin.read(higher);
        // The loaded amount of 10 is above the cap of 4, so even one more is refused and the 10 is
        // kept unchanged.
        assertEquals(1, loaded.deposit(paper(0), 1));
        assertEquals(10, loaded.amount(paper(0)));
    }
}
