package mekanism.cloudworks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import standin.Host;

/**
 * Boots the mod on the stand-in host as the README's start does (once per JVM: Surefire gives each test
 * class its own), and runs typed lines through it.
 */
public final class StandInGame {

    private static StandInGame game;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final Host host;
    public final File dir;

    private StandInGame(File dir, List<String> optionalMods, List<String> modClasses, List<String> initLines) throws Exception {
        this.dir = dir;
        host = new Host(dir, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        host.boot(new LinkedHashSet<>(optionalMods), modClasses, initLines);
        host.startServer();
    }

    /** The game of this JVM, booted on first use with the optional mods reported loaded. */
    public static synchronized StandInGame boot(String... optionalMods) throws Exception {
        return boot(Arrays.asList(optionalMods), List.of());
    }

    public static synchronized StandInGame boot(List<String> optionalMods, List<String> modClasses) throws Exception {
        return boot(optionalMods, modClasses, List.of());
    }

    /** As the start's --init: the init lines (e.g. other mods' recipes) run at the mods' init, before load completes. */
    public static synchronized StandInGame boot(List<String> optionalMods, List<String> modClasses, List<String> initLines) throws Exception {
        if (game == null) {
            game = new StandInGame(Files.createTempDirectory("cloudworks-run").toFile(), optionalMods, modClasses, initLines);
        }
        return game;
    }

    /** Runs the lines and returns what the host printed; a line that fails makes the test fail. */
    public String run(String... lines) {
        String output = attempt(lines);
        if (output.contains("\nerror: ") || output.startsWith("error: ")) {
            throw new AssertionError("a line failed:\n" + output);
        }
        return output;
    }

    /** Runs the lines and returns what the host printed, failures included. */
    public String attempt(String... lines) {
        buffer.reset();
        for (String line : lines) {
            host.run(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
