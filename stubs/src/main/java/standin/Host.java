// Stand-in for Forge's mod loader and the game's single-player loop (outside code, served by no registry):
// it loads the @Mod classes, fires the loading events, runs one server and its one client in this JVM, and
// reads typed lines, each one thing a player or an operator does in the game.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.MekanismBlocks;
import mekanism.common.MekanismItems;
import mekanism.common.PacketHandler;
import mekanism.common.tile.prefab.TileEntityBasicBlock;
import mekanism.api.TileNetworkList;
import mezz.jei.StandInJei;
import mezz.jei.api.JEIPlugin;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityInject;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPostInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppedEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import org.lwjgl.input.Keyboard;

/**
 * Usage: {@code Host RUN_DIR [--mods id,id] [--mod CLASS]... [--script FILE]}. The world is RUN_DIR/world, the
 * config folder RUN_DIR/config. Without --script the lines come from standard input. See the README for the lines.
 */
public final class Host {

    public static final String DEFAULT_MOD = "mekanism.cloudworks.common.Cloudworks";

    private final File runDir;
    private final PrintStream out;
    private final List<Object> mods = new ArrayList<>();
    private final Set<Class<?>> scanned = new LinkedHashSet<>();
    private MinecraftServer server;
    private World clientWorld;
    private EntityPlayerMP actor;
    private final Map<EntityPlayer, Integer> chatSeen = new LinkedHashMap<>();
    private final Map<String, Integer> ops = new LinkedHashMap<>();
    private int consoleSeen;
    private List<?> toastsShown = List.of();
    private int mouseX = -1;
    private int mouseY = -1;

    public Host(File runDir, PrintStream out) throws IOException {
        this.runDir = runDir;
        this.out = out;
        // The server's op list (NAME=LEVEL lines), kept in the run folder as a server keeps its ops file
        File opsFile = new File(runDir, "ops.txt");
        if (opsFile.isFile()) {
            for (String entry : Files.readAllLines(opsFile.toPath(), StandardCharsets.UTF_8)) {
                ops.put(entry.split("=")[0], Integer.parseInt(entry.split("=")[1]));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Host RUN_DIR [--mods id,id] [--mod CLASS]... [--script FILE]");
            System.exit(2);
        }
        List<String> modClasses = new ArrayList<>();
        Set<String> optional = new LinkedHashSet<>();
        File script = null;
        List<String> initLines = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--mods" -> optional.addAll(Arrays.asList(args[++i].split(",")));
                case "--mod" -> modClasses.add(args[++i]);
                case "--script" -> script = new File(args[++i]);
                case "--init" -> initLines.addAll(Files.readAllLines(Paths.get(args[++i]), StandardCharsets.UTF_8));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Host host = new Host(new File(args[0]), System.out);
        host.boot(optional, modClasses, initLines);
        host.startServer();
        try (BufferedReader reader = script == null ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
              : Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!host.run(line)) {
                    return;
                }
            }
            host.run("stop");
        }
    }

    // ---------------------------------------------------------------- loading

    /** Loads the mods: the cloudworks mod first, then any other @Mod class; fires the loading events. */
    public void boot(Set<String> optionalMods, List<String> extraModClasses) throws Exception {
        boot(optionalMods, extraModClasses, List.of());
    }

    /**
     * As {@link #boot(Set, List)}; the init lines (e.g. {@code recipe ...}) run right after the mods' init, where
     * the other mods fill their recipe managers, so they are in place when the mod freezes its contracts.
     */
    public void boot(Set<String> optionalMods, List<String> extraModClasses, List<String> initLines) throws Exception {
        Set<String> loaded = new LinkedHashSet<>(Arrays.asList("minecraft", "forge", "mekanism"));
        loaded.addAll(optionalMods);
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : Stream.concat(Stream.of(DEFAULT_MOD), extraModClasses.stream()).collect(Collectors.toList())) {
            Class<?> modClass = Class.forName(name);
            loaded.add(modClass.getAnnotation(Mod.class).modid());
            modClasses.add(modClass);
            // the game reads every mod's lang file (assets/MODID/lang/en_us.lang)
            net.minecraft.util.text.translation.LanguageMap.func_74808_a().loadNamespace(modClass.getClassLoader(), modClass.getAnnotation(Mod.class).modid());
        }
        Loader.setLoadedMods(loaded);
        File configDir = new File(runDir, "config");
        configDir.mkdirs();
        Loader.instance().setConfigDir(configDir);
        FMLCommonHandler.instance().setSide(Side.CLIENT);
        for (Class<?> modClass : modClasses) {
            scan(modClass);
        }
        for (Class<?> type : scanned) {
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
            if (Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.isAnnotationPresent(CapabilityInject.class))) {
                CapabilityManager.INSTANCE.registerInjectionTarget(type);
            }
        }
        for (Class<?> modClass : modClasses) {
            Object mod = modClass.getDeclaredConstructor().newInstance();
            String modid = modClass.getAnnotation(Mod.class).modid();
            for (Field field : modClass.getDeclaredFields()) {
                if (field.isAnnotationPresent(Mod.Instance.class)) {
                    field.setAccessible(true);
                    field.set(null, mod);
                }
                if (field.isAnnotationPresent(SidedProxy.class)) {
                    field.setAccessible(true);
                    field.set(null, Class.forName(field.getAnnotation(SidedProxy.class).clientSide()).getDeclaredConstructor().newInstance());
                }
            }
            mods.add(mod);
        }
        MinecraftForge.EVENT_BUS.register(mekanism.common.Mekanism.class);
        ForgeRegistries.BLOCKS.registerAll(MekanismBlocks.all().toArray(new Block[0]));
        ForgeRegistries.ITEMS.registerAll(MekanismItems.all().toArray(new Item[0]));
        Class.forName("mekanism.common.MekanismFluids"); // Mekanism registers its gases and fluids at its preInit
        OptionalMods.register(loaded);
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(new ResourceLocation("minecraft", "blocks"), ForgeRegistries.BLOCKS));
        MinecraftForge.EVENT_BUS.post(new RegistryEvent.Register<>(new ResourceLocation("minecraft", "items"), ForgeRegistries.ITEMS));
        MinecraftForge.EVENT_BUS.post(new ModelRegistryEvent());
        for (Object mod : mods) {
            fire(mod, new FMLPreInitializationEvent(configDir, mod.getClass().getAnnotation(Mod.class).modid()));
        }
        fireAll(new FMLInitializationEvent());
        for (String line : initLines) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                out.println("> " + line.trim());
                exec(line.trim());
            }
        }
        fireAll(new FMLPostInitializationEvent());
        fireAll(new FMLLoadCompleteEvent());
        StandInJei.loadPlugins(scanned.stream().filter(c -> c.isAnnotationPresent(JEIPlugin.class)).collect(Collectors.toList()));
        PlayerControllerMP.serverSide = (windowId, slotId, button, type) -> {
            Container open = actor.field_71070_bA;
            if (open != null && open.field_75152_c == windowId) {
                open.func_184996_a(slotId, button, type, actor);
                open.func_75142_b();
                // The client guessed the click's outcome; as the game does, the server's contents replace that guess.
                for (int i = 0; i < open.field_75151_b.size(); i++) {
                    deliver(new SPacketSetSlot(windowId, i, open.func_75139_a(i).func_75211_c()));
                }
                deliver(new SPacketSetSlot(-1, -1, actor.field_71071_by.func_70445_o()));
            }
        };
        EntityPlayerSP.closeWindowListener = windowId -> {
            if (actor != null && actor.field_71070_bA != null && actor.field_71070_bA.field_75152_c == windowId) {
                actor.func_71128_l();
            }
        };
    }

    /**
     * Finds the classes of a mod class's file, as FML's scan of a mod file does: here the classes under its first two
     * package names (the mod's jar holds mekanism/cloudworks; each example is a file of its own).
     */
    private void scan(Class<?> modClass) throws IOException, URISyntaxException {
        Path root = Paths.get(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        String prefix = modClass.getPackage().getName().replaceAll("^(\\w+\\.\\w+).*", "$1").replace('.', '/');
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(root.relativize(p).toString()));
            }
        } else {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(root))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().startsWith(prefix + "/") && entry.getName().endsWith(".class")) {
                        names.add(entry.getName());
                    }
                }
            }
        }
        for (String name : names) {
            String className = name.substring(0, name.length() - 6).replace(File.separatorChar, '.').replace('/', '.');
            try {
                scanned.add(Class.forName(className, false, modClass.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that needs a mod which is not there, as FML skips it
            }
        }
    }

    private void fireAll(Object event) throws Exception {
        for (Object mod : mods) {
            fire(mod, event);
        }
    }

    private static void fire(Object mod, Object event) throws Exception {
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                  && method.getParameterTypes()[0].isInstance(event)) {
                method.setAccessible(true);
                method.invoke(Modifier.isStatic(method.getModifiers()) ? null : mod, event);
            }
        }
    }

    // ---------------------------------------------------------------- server

    public MinecraftServer server() {
        return server;
    }

    public EntityPlayerMP actor() {
        return actor;
    }

    public void startServer() throws Exception {
        File world = new File(runDir, "world");
        world.mkdirs();
        server = new MinecraftServer(world);
        FMLCommonHandler.instance().setMinecraftServerInstance(server);
        server.func_71222_d();
        FMLServerStartingEvent starting = new FMLServerStartingEvent(server);
        fireAll(starting);
        fireAll(new FMLServerStartedEvent());
        clientWorld = new World(null, server.func_130014_f_().field_73011_w, true) {
            {
                Map<Long, net.minecraft.world.chunk.Chunk> chunks = new java.util.HashMap<>();
                World self = this;
                field_73020_y = new net.minecraft.world.chunk.IChunkProvider() {
                    public net.minecraft.world.chunk.Chunk func_186026_b(int x, int z) {
                        return func_186025_d(x, z);
                    }

                    public net.minecraft.world.chunk.Chunk func_186025_d(int x, int z) {
                        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new net.minecraft.world.chunk.Chunk(self, x, z));
                    }
                };
            }
        };
        Minecraft.func_71410_x().field_71441_e = clientWorld;
        consoleSeen = 0;
        out.println("server started on " + world);
    }

    public void stopServer() throws Exception {
        Minecraft.func_71410_x().func_147108_a(null);
        for (EntityPlayerMP player : new ArrayList<>(server.func_184103_al().func_181057_v())) {
            logout(player);
        }
        fireAll(new FMLServerStoppingEvent());
        server.func_71267_a(true);
        fireAll(new FMLServerStoppedEvent());
        server.func_71263_m();
        FMLCommonHandler.instance().setMinecraftServerInstance(null);
        SimpleNetworkWrapper.clearQueue();
        chatSeen.clear();
        actor = null;
        out.println("server stopped");
    }

    private File playerFile(EntityPlayer player) {
        return new File(new File(runDir, "world/playerdata"), player.func_110124_au() + ".dat");
    }

    private EntityPlayerMP login(String name) throws IOException {
        EntityPlayerMP online = server.func_184103_al().func_152612_a(name);
        if (online != null) {
            return online;
        }
        WorldServer world = server.func_71218_a(0);
        EntityPlayerMP player = new EntityPlayerMP(server, world, name);
        player.capabilities = ForgeEventFactory.gatherCapabilities(net.minecraft.entity.Entity.class, player, null);
        player.func_70107_b(0.5, 64, 0.5);
        File file = playerFile(player);
        if (file.exists()) {
            player.func_70020_e(CompressedStreamTools.func_74797_a(file));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.LoadFromFile(player, file.getParentFile(), player.func_110124_au().toString()));
        server.func_184103_al().addPlayer(player);
        player.permissionLevel = ops.getOrDefault(name, 0);
        chatSeen.put(player, 0);
        FMLCommonHandler.instance().firePlayerLoggedIn(player);
        return player;
    }

    private void logout(EntityPlayerMP player) throws IOException {
        if (player.field_71070_bA != player.field_71069_bz) {
            player.func_71053_j();
        }
        save(player);
        FMLCommonHandler.instance().firePlayerLoggedOut(player);
        server.func_184103_al().func_72367_e(player);
        chatSeen.remove(player);
        if (player == actor) {
            actor = null;
            SimpleNetworkWrapper.setClientPlayer(null);
        }
    }

    private void save(EntityPlayerMP player) throws IOException {
        File file = playerFile(player);
        file.getParentFile().mkdirs();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, file.getParentFile(), player.func_110124_au().toString()));
        CompressedStreamTools.func_74795_b(player.func_189511_e(new NBTTagCompound()), file);
    }

    /** Makes the player the one at the keyboard: the client plays this player from now on. */
    private void act(EntityPlayerMP player) {
        if (actor == player) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        mc.func_147108_a(null);
        mc.func_193033_an().func_191788_b(); // the other player's client has its own toasts
        actor = player;
        SimpleNetworkWrapper.setClientPlayer(player);
        EntityPlayerSP client = new EntityPlayerSP(clientWorld, player.func_70005_c_(), new NetHandlerPlayClient());
        client.func_184221_a(player.func_110124_au());
        chatSeen.remove(mc.field_71439_g);
        chatSeen.put(client, 0); // chat the mod posts on the client
        mc.field_71439_g = client;
        player.field_71135_a = new NetHandlerPlayServer(player);
        player.field_71135_a.delivery = packet -> {
            if (actor != player) {
                return; // that player's client is not the one here
            }
            if (packet instanceof SPacketSetSlot slot) {
                deliver(slot);
            } else if (packet instanceof net.minecraft.network.play.server.SPacketCloseWindow) {
                Minecraft.func_71410_x().field_71439_g.func_175159_q();
            }
        };
    }

    private void deliver(SPacketSetSlot packet) {
        EntityPlayerSP client = Minecraft.func_71410_x().field_71439_g;
        if (packet.func_149175_c() == -1) {
            client.field_71071_by.func_70437_b(packet.func_149174_e());
        } else if (client.field_71070_bA != null && client.field_71070_bA.field_75152_c == packet.func_149175_c()
              && packet.func_149173_d() < client.field_71070_bA.field_75151_b.size()) {
            client.field_71070_bA.func_75141_a(packet.func_149173_d(), packet.func_149174_e());
        }
    }

    // ---------------------------------------------------------------- the game loop

    /** One game tick: server, network both ways, client, then what the client sees of the world. */
    public void tick() {
        FMLCommonHandler.instance().onPreServerTick();
        server.func_71217_p();
        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            if (player.field_71070_bA != null) {
                player.field_71070_bA.func_75142_b();
            }
        }
        FMLCommonHandler.instance().onPostServerTick();
        sync();
        Minecraft mc = Minecraft.func_71410_x();
        FMLCommonHandler.instance().onPreClientTick();
        mc.runScheduledTasks();
        if (mc.field_71462_r != null) {
            mc.field_71462_r.func_73876_c();
        }
        FMLCommonHandler.instance().onPostClientTick();
        sync();
    }

    /** Delivers queued packets, mirrors the server's tiles and the actor's inventory into the client, then draws a frame. */
    private void sync() {
        settle();
        World world = server.func_130014_f_();
        for (TileEntity tile : new ArrayList<>(world.field_147482_g)) {
            BlockPos pos = tile.func_174877_v();
            // A tile reaches the client with its chunk (its update tag); after that only its network data follows.
            TileEntity mirror = clientWorld.func_175625_s(pos);
            if (mirror == null || mirror.getClass() != tile.getClass()) {
                clientWorld.func_180501_a(pos, world.func_180495_p(pos), 0);
                mirror = TileEntity.func_190200_a(clientWorld, tile.func_189517_E_());
                clientWorld.func_175690_a(pos, mirror);
            }
            if (tile instanceof TileEntityBasicBlock basic && mirror instanceof TileEntityBasicBlock basicMirror) {
                io.netty.buffer.ByteBuf data = io.netty.buffer.Unpooled.buffer();
                PacketHandler.encode(basic.getNetworkedData(new TileNetworkList()).toArray(), data);
                basicMirror.handlePacketData(data);
            }
        }
        for (TileEntity mirror : new ArrayList<>(clientWorld.field_147482_g)) {
            if (world.func_175625_s(mirror.func_174877_v()) == null) {
                clientWorld.func_175690_a(mirror.func_174877_v(), null);
            }
        }
        EntityPlayerSP client = Minecraft.func_71410_x().field_71439_g;
        if (actor != null && client != null) {
            for (int i = 0; i < actor.field_71071_by.func_70302_i_(); i++) {
                client.field_71071_by.func_70299_a(i, actor.field_71071_by.func_70301_a(i).func_77946_l());
            }
            client.field_71071_by.field_70461_c = actor.field_71071_by.field_70461_c;
            client.field_71071_by.func_70437_b(actor.field_71071_by.func_70445_o().func_77946_l());
        }
        printChat();
        drawFrame();
    }

    /** The client's frame over the world: its toasts; what they draw is printed when other toasts are shown. */
    private void drawFrame() {
        net.minecraft.client.gui.toasts.GuiToast toasts = Minecraft.func_71410_x().func_193033_an();
        FontRenderer.DRAWN.clear();
        toasts.drawToasts(Minecraft.func_71386_F());
        List<?> shown = toasts.getToasts();
        if (!shown.isEmpty() && !shown.equals(toastsShown)) {
            out.println("toast " + String.join(" | ", FontRenderer.DRAWN));
        }
        toastsShown = shown;
        FontRenderer.DRAWN.clear();
    }

    /**
     * Lets the work the mod hands to its own threads finish, as it would between two game ticks: delivers
     * packets and scheduled tasks until no thread of the mod is running (at most 5 s).
     */
    private void settle() {
        long deadline = System.currentTimeMillis() + 5000;
        // A task just handed to a pool is not on a running thread yet: quiet must last a few polls.
        for (int quiet = 0; ; ) {
            boolean moved = SimpleNetworkWrapper.pumpAll() > 0;
            moved |= server.runScheduledTasks() > 0;
            moved |= Minecraft.func_71410_x().runScheduledTasks() > 0;
            quiet = moved || modThreadRunning() ? 0 : quiet + 1;
            if (quiet >= 5 || System.currentTimeMillis() > deadline) {
                return;
            }
            if (!moved) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static boolean modThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE
                  && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("mekanism.cloudworks."))) {
                return true;
            }
        }
        return false;
    }

    private void printChat() {
        for (Map.Entry<EntityPlayer, Integer> seen : chatSeen.entrySet()) {
            List<ITextComponent> messages = seen.getKey().receivedMessages;
            for (int i = seen.getValue(); i < messages.size(); i++) {
                out.println("[chat " + seen.getKey().func_70005_c_() + "] " + messages.get(i).func_150260_c());
            }
            seen.setValue(messages.size());
        }
        for (; consoleSeen < server.consoleMessages.size(); consoleSeen++) {
            out.println("[console] " + server.consoleMessages.get(consoleSeen).func_150260_c());
        }
    }

    // ---------------------------------------------------------------- typed lines

    /** Runs one typed line; false after "stop". Failures are printed and the host goes on. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        out.println("> " + trimmed);
        try {
            boolean more = exec(trimmed);
            if (server != null && more) {
                sync();
            }
            return more;
        } catch (Exception | AssertionError e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.println("error: " + cause);
            cause.printStackTrace();
            return true;
        }
    }

    private boolean exec(String line) throws Exception {
        if (line.startsWith("/")) {
            server.func_71187_D().func_71556_a(requireActor(), line);
            return true;
        }
        String[] args = line.split("\\s+");
        switch (args[0]) {
            case "login" -> act(login(args[1]));
            case "as" -> act(requirePlayer(args[1]));
            case "logout" -> logout(args.length > 1 ? requirePlayer(args[1]) : requireActor());
            case "op" -> {
                ops.put(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 4);
                requirePlayer(args[1]).permissionLevel = ops.get(args[1]);
                runDir.mkdirs();
                Files.write(new File(runDir, "ops.txt").toPath(), ops.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                      .collect(Collectors.toList()), StandardCharsets.UTF_8);
            }
            case "console" -> server.func_71187_D().func_71556_a(server, line.substring("console".length()).trim());
            case "give" -> give(args);
            case "select" -> requireActor().field_71071_by.field_70461_c = Integer.parseInt(args[1]);
            case "sneak" -> requireActor().func_70095_a(Boolean.parseBoolean(args[1]));
            case "use" -> use();
            case "place" -> place(pos(args, 1), args.length > 4 ? EnumFacing.func_176739_a(args[4]) : EnumFacing.UP);
            case "click" -> click(pos(args, 1));
            case "break" -> breakBlock(pos(args, 1));
            case "pickup" -> pickUp(requireActor());
            case "drop" -> { // drop: the actor throws the held stack on the ground, where a player can pick it up
                EntityPlayerMP player = requireActor();
                Block.func_180635_a(player.field_70170_p, player.func_180425_c(), player.field_71071_by.func_70304_b(player.field_71071_by.field_70461_c));
            }
            case "tick" -> {
                for (int i = 0, n = args.length > 1 ? Integer.parseInt(args[1]) : 1; i < n; i++) {
                    tick();
                }
            }
            case "recipe" -> recipe(args);
            // ore NAME ITEM [META]: registers an ore-dictionary entry, as a mod does at its init
            case "ore" -> net.minecraftforge.oredict.OreDictionary.registerOre(args[1], new ItemStack(item(args[2]), 1, args.length > 3 ? Integer.parseInt(args[3]) : 0));
            case "fuel" -> {
                // fuel ITEM TICKS: the item burns TICKS in a furnace, as a mod's fuel handler says at init (IC2 reads the same value)
                net.minecraft.tileentity.TileEntityFurnace.FUELS.put(item(args[1]), Integer.parseInt(args[2]));
                ((ic2.core.ItemInfo) ic2.api.info.Info.itemInfo).setFuelValue(new ItemStack(item(args[1])), Integer.parseInt(args[2]), false);
            }
            case "push" -> push(pos(args, 1), EnumFacing.func_176739_a(args[4]), args[5], args.length > 6 ? Integer.parseInt(args[6]) : 1);
            case "pull" -> pull(pos(args, 1), EnumFacing.func_176739_a(args[4]), args.length > 5 ? Integer.parseInt(args[5]) : 64);
            case "power" -> { // power X Y Z SIDE JOULES: a neighbouring cable on SIDE offers the energy to the block
                TileEntity tile = requireActor().field_70170_p.func_175625_s(pos(args, 1));
                out.println("powered " + (tile instanceof mekanism.common.tile.prefab.TileEntityElectricBlock electric
                      ? electric.acceptEnergy(EnumFacing.func_176739_a(args[4]), Double.parseDouble(args[5]), false) : 0));
            }
            case "creative" -> {
                // creative ITEM INDEX: takes the INDEXth stack the item lists in the creative menu (0 = the first)
                net.minecraft.util.NonNullList<ItemStack> listed = net.minecraft.util.NonNullList.func_191196_a();
                item(args[1]).func_150895_a(net.minecraft.creativetab.CreativeTabs.field_78027_g, listed);
                give(requireActor(), listed.get(Integer.parseInt(args[2])).func_77946_l());
            }
            case "time" -> server.func_71218_a(0).func_72877_b(Long.parseLong(args[1])); // time TICKS, as the game's /time set TICKS
            case "weather" -> {
                // weather clear|rain|thunder, as the game's /weather command sets it
                server.func_71218_a(0).setRaining(!args[1].equals("clear"));
                server.func_71218_a(0).setThundering(args[1].equals("thunder"));
            }
            case "structure" -> ((net.minecraft.world.gen.ChunkGeneratorFlat) server.func_71218_a(0).func_72863_F().field_186029_c)
                  .addStructure(args[1], pos(args, 2), pos(args, 5)); // structure NAME X1 Y1 Z1 X2 Y2 Z2: the world generator made it there
            case "jei" -> jei(args);
            case "ftb" -> ftb(args);
            case "inv" -> inventory();
            case "gui" -> gui(args);
            case "save" -> {
                for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
                    save(player);
                }
                server.func_71267_a(true);
            }
            case "respawn" -> { // respawn: the acting player dies (what it carries drops where it stands) and the server makes it anew
                EntityPlayerMP old = requireActor();
                for (int i = 0; i < old.field_71071_by.func_70302_i_(); i++) {
                    Block.func_180635_a(old.field_70170_p, old.func_180425_c(), old.field_71071_by.func_70304_b(i));
                }
                EntityPlayerMP player = server.func_184103_al().func_72368_a(old, 0, false);
                player.func_70107_b(0.5, 64, 0.5);
                chatSeen.remove(old);
                chatSeen.put(player, 0);
                actor = null;
                act(player);
            }
            case "config" -> { // config changed [MODID]: the mod's config screen is left with Done (the world is running)
                String modid = args.length > 2 ? args[2] : "cloudworks";
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.client.event.ConfigChangedEvent.OnConfigChangedEvent(modid, null, true, false));
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.client.event.ConfigChangedEvent.PostConfigChangedEvent(modid, null, true, false));
            }
            case "restart" -> {
                stopServer();
                startServer();
            }
            case "stop" -> {
                stopServer();
                return false;
            }
            default -> throw new IllegalArgumentException("unknown line: " + line);
        }
        return true;
    }

    private EntityPlayerMP requireActor() {
        if (actor == null) {
            throw new IllegalStateException("nobody is logged in");
        }
        return actor;
    }

    private EntityPlayerMP requirePlayer(String name) {
        EntityPlayerMP player = server.func_184103_al().func_152612_a(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    private static BlockPos pos(String[] args, int from) {
        return new BlockPos(Integer.parseInt(args[from]), Integer.parseInt(args[from + 1]), Integer.parseInt(args[from + 2]));
    }

    /** An item id without a namespace is looked up as cloudworks:, then minecraft:, then mekanism:. */
    public static Item item(String id) {
        for (String name : id.contains(":") ? List.of(id) : List.of("cloudworks:" + id, "minecraft:" + id, "mekanism:" + id)) {
            Item item = Item.field_150901_e.func_82594_a(new ResourceLocation(name));
            if (item != null) {
                return item;
            }
        }
        throw new IllegalArgumentException("no item " + id);
    }

    /**
     * recipe KIND INPUT OUTPUT [IN_COUNT [OUT_COUNT]]: adds an item recipe to Mekanism's map of that machine, as
     * Mekanism does at its init (KIND: enrichment_chamber, crusher, energized_smelter), or to another mod's manager
     * (KIND MOD:MACHINE: te:pulverizer, ic2:macerator, ic2:compressor, ic2:extractor); fusion_cooling takes fluid
     * names and mB. Recipes the mod freezes at load need the start's --init lines.
     */
    private void recipe(String[] args) {
        int inCount = args.length > 4 ? Integer.parseInt(args[4]) : 1;
        int outCount = args.length > 5 ? Integer.parseInt(args[5]) : 1;
        if (args[1].equals("fusion_cooling")) {
            mekanism.common.recipe.RecipeHandler.addFusionCoolingRecipe(fluid(args[2], inCount), fluid(args[3], outCount));
            return;
        }
        ItemStack input = new ItemStack(item(args[2]), inCount);
        ItemStack output = new ItemStack(item(args[3]), outCount);
        switch (args[1]) {
            case "te:pulverizer" -> cofh.thermalexpansion.util.managers.machine.PulverizerManager.addRecipe(4000, input, output);
            case "ic2:macerator" -> ic2.api.recipe.Recipes.macerator.addRecipe(new ic2.core.recipe.RecipeInputItemStack(input), null, false, output);
            case "ic2:compressor" -> ic2.api.recipe.Recipes.compressor.addRecipe(new ic2.core.recipe.RecipeInputItemStack(input), null, false, output);
            case "ic2:extractor" -> ic2.api.recipe.Recipes.extractor.addRecipe(new ic2.core.recipe.RecipeInputItemStack(input), null, false, output);
            case "enrichment_chamber" -> mekanism.common.recipe.RecipeHandler.addEnrichmentChamberRecipe(input, output);
            case "crusher" -> mekanism.common.recipe.RecipeHandler.addCrusherRecipe(input, output);
            case "energized_smelter" -> mekanism.common.recipe.RecipeHandler.addEnergizedSmelterRecipe(input, output);
            default -> throw new IllegalArgumentException("unknown recipe kind " + args[1]);
        }
    }

    private static net.minecraftforge.fluids.FluidStack fluid(String name, int amount) {
        net.minecraftforge.fluids.Fluid fluid = net.minecraftforge.fluids.FluidRegistry.getFluid(name);
        if (fluid == null) {
            throw new IllegalArgumentException("no fluid " + name);
        }
        return new net.minecraftforge.fluids.FluidStack(fluid, amount);
    }

    /**
     * ftb create TEAM | ftb join TEAM | ftb leave | ftb owner NAME | ftb delete: the acting player's FTB Library
     * team command (needs --mods ftblib; the universe is loaded and the online players known on first use).
     */
    private void ftb(String[] args) {
        if (!com.feed_the_beast.ftblib.lib.data.Universe.loaded()) {
            com.feed_the_beast.ftblib.lib.data.Universe.load();
        }
        com.feed_the_beast.ftblib.lib.data.Universe universe = com.feed_the_beast.ftblib.lib.data.Universe.get();
        for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
            universe.addPlayer(player.func_110124_au(), player.func_70005_c_()).setOnline(true);
        }
        com.feed_the_beast.ftblib.lib.data.ForgePlayer me = universe.getPlayer(requireActor().func_110124_au());
        switch (args[1]) {
            case "create" -> universe.createTeam(args[2], me);
            case "join" -> universe.getTeam(args[2]).addMember(me);
            case "leave" -> me.team.removeMember(me);
            case "owner" -> me.team.setOwner(universe.getPlayer(args[2]));
            case "delete" -> universe.deleteTeam(me.team);
            default -> throw new IllegalArgumentException("unknown ftb line " + args[1]);
        }
    }

    /** give ITEM [COUNT] [META]: into the selected hotbar slot when it is empty, else anywhere. */
    private void give(String[] args) {
        EntityPlayerMP player = requireActor();
        give(player, new ItemStack(item(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1, args.length > 3 ? Integer.parseInt(args[3]) : 0));
    }

    private static void give(EntityPlayerMP player, ItemStack stack) {
        if (player.func_184586_b(EnumHand.MAIN_HAND).func_190926_b()) {
            player.func_184611_a(EnumHand.MAIN_HAND, stack);
        } else if (!player.field_71071_by.func_70441_a(stack)) {
            throw new IllegalStateException("inventory full");
        }
    }

    private void use() {
        EntityPlayerMP player = requireActor();
        ItemStack held = player.func_184586_b(EnumHand.MAIN_HAND);
        ActionResult<ItemStack> result = held.func_77973_b().func_77659_a(player.field_70170_p, player, EnumHand.MAIN_HAND);
        player.func_184611_a(EnumHand.MAIN_HAND, result.func_188398_b());
        out.println(result.func_188397_a());
    }

    /** place X Y Z [FACE]: the held block item used on the neighbour of X Y Z, so that it lands on X Y Z. */
    private void place(BlockPos pos, EnumFacing face) {
        EntityPlayerMP player = requireActor();
        ItemStack held = player.func_184586_b(EnumHand.MAIN_HAND);
        // An air neighbour would be replaced itself, so the click then goes to X Y Z (air, replaced in its turn).
        BlockPos against = pos.func_177972_a(face.func_176734_d());
        BlockPos clicked = player.field_70170_p.func_175623_d(against) ? pos : against;
        out.println(held.func_77973_b().func_180614_a(player, player.field_70170_p, clicked, EnumHand.MAIN_HAND, face, 0.5F, 0.5F, 0.5F));
    }

    /** click X Y Z: as the game's right-click on a block, the held item's onItemUseFirst first; when it passes, the block's. */
    private void click(BlockPos pos) {
        EntityPlayerMP player = requireActor();
        IBlockState state = player.field_70170_p.func_180495_p(pos);
        net.minecraft.util.EnumActionResult first = player.func_184586_b(EnumHand.MAIN_HAND).func_77973_b()
              .onItemUseFirst(player, player.field_70170_p, pos, EnumFacing.UP, 0.5F, 0.5F, 0.5F, EnumHand.MAIN_HAND);
        out.println(first != net.minecraft.util.EnumActionResult.PASS ? first
              : state.func_177230_c().func_180639_a(player.field_70170_p, pos, state, player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F));
    }

    /** break X Y Z: the block is dug by the actor; what it drops is picked up. */
    private void breakBlock(BlockPos pos) {
        EntityPlayerMP player = requireActor();
        World world = player.field_70170_p;
        IBlockState state = world.func_180495_p(pos);
        TileEntity tile = world.func_175625_s(pos);
        Block block = state.func_177230_c();
        // A block the player's digging never advances on (relative hardness 0) stays, as in survival.
        if (block.func_180647_a(state, player, world, pos) <= 0) {
            out.println("unbroken " + block.getRegistryName());
            return;
        }
        if (block.removedByPlayer(state, world, pos, player, true)) {
            block.func_180657_a(world, player, pos, state, tile, player.func_184586_b(EnumHand.MAIN_HAND));
        }
        pickUp(player);
        out.println("broken " + block.getRegistryName());
    }

    /** pickup: the actor walks over the items lying in the world and takes what fits. */
    private void pickUp(EntityPlayerMP player) {
        for (Map.Entry<BlockPos, ItemStack> drop : new ArrayList<>(player.field_70170_p.droppedItems)) {
            if (player.field_71071_by.func_70441_a(drop.getValue())) {
                player.field_70170_p.droppedItems.remove(drop);
            }
        }
    }

    /**
     * push X Y Z SIDE ITEM|fluid:NAME|gas:NAME [AMOUNT]: a neighbouring pipe on SIDE of the block offers the resource to
     * its item, fluid or gas handler capability; prints what was taken in.
     */
    private void push(BlockPos pos, EnumFacing side, String what, int amount) {
        TileEntity tile = requireActor().field_70170_p.func_175625_s(pos);
        int taken = 0;
        if (what.startsWith("fluid:")) {
            net.minecraftforge.fluids.capability.IFluidHandler handler = tile == null ? null
                  : tile.getCapability(net.minecraftforge.fluids.capability.CapabilityFluidHandler.FLUID_HANDLER_CAPABILITY, side);
            taken = handler == null ? 0 : handler.fill(net.minecraftforge.fluids.FluidRegistry.getFluidStack(what.substring(6), amount), true);
        } else if (what.startsWith("gas:")) {
            mekanism.api.gas.IGasHandler handler = tile == null ? null : tile.getCapability(mekanism.common.capabilities.Capabilities.GAS_HANDLER_CAPABILITY, side);
            mekanism.api.gas.Gas gas = mekanism.api.gas.GasRegistry.getGas(what.substring(4));
            taken = handler == null || !handler.canReceiveGas(side, gas) ? 0 : handler.receiveGas(side, new mekanism.api.gas.GasStack(gas, amount), true);
        } else {
            net.minecraftforge.items.IItemHandler handler = tile == null ? null
                  : tile.getCapability(net.minecraftforge.items.CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
            ItemStack rest = new ItemStack(item(what), amount);
            for (int i = 0; handler != null && i < handler.getSlots() && !rest.func_190926_b(); i++) {
                rest = handler.insertItem(i, rest, false);
            }
            taken = amount - rest.func_190916_E();
        }
        out.println("pushed " + taken);
    }

    /** pull X Y Z SIDE [COUNT]: a neighbouring pipe on SIDE takes up to COUNT items out of the block's item handler into the actor's inventory. */
    private void pull(BlockPos pos, EnumFacing side, int count) {
        EntityPlayerMP player = requireActor();
        TileEntity tile = player.field_70170_p.func_175625_s(pos);
        net.minecraftforge.items.IItemHandler handler = tile == null ? null
              : tile.getCapability(net.minecraftforge.items.CapabilityItemHandler.ITEM_HANDLER_CAPABILITY, side);
        for (int i = 0; handler != null && i < handler.getSlots() && count > 0; i++) {
            ItemStack taken = handler.extractItem(i, Math.min(count, 64), false);
            if (!taken.func_190926_b()) {
                count -= taken.func_190916_E();
                out.println("pulled " + taken.func_190916_E() + " x " + taken.func_77973_b().getRegistryName());
                player.field_71071_by.func_70441_a(taken);
            }
        }
    }

    /** jei drag ITEM|fluid:NAME X Y | jei lookup X Y: the ingredient under X Y, as JEI asks for it on its recipe and usage keys */
    private void jei(String[] args) {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        switch (args[1]) {
            case "drag" -> out.println(StandInJei.drag(screen, args[2].startsWith("fluid:") ? fluid(args[2].substring(6), 1000)
                  : new ItemStack(item(args[2])), Integer.parseInt(args[3]), Integer.parseInt(args[4])));
            case "lookup" -> {
                Object found = StandInJei.lookup(screen, Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                out.println(found == null ? "no ingredient" : "ingredient " + (found instanceof ItemStack stack ? describe(stack)
                      : found instanceof net.minecraftforge.fluids.FluidStack fluid ? "fluid:" + fluid.getFluid().getName() + " " + fluid.amount : found));
            }
            default -> throw new IllegalArgumentException("unknown jei line " + args[1] + " (drag or lookup)");
        }
    }

    private void inventory() {
        EntityPlayerMP player = requireActor();
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            ItemStack stack = player.field_71071_by.func_70301_a(i);
            if (!stack.func_190926_b()) {
                out.println(describe(i, stack));
            }
        }
    }

    public static String describe(int slot, ItemStack stack) {
        return "slot " + slot + ": " + describe(stack);
    }

    private static String describe(ItemStack stack) {
        return stack.func_190916_E() + " x " + stack.func_77973_b().getRegistryName()
              + (stack.func_77952_i() != 0 ? "@" + stack.func_77952_i() : "") + (stack.func_77942_o() ? " " + stack.func_77978_p() : "");
    }

    // ---------------------------------------------------------------- the open screen

    /** gui | gui click X Y [BUTTON] | gui drag X1 Y1 X2 Y2 [BUTTON] | gui key KEY | gui hold KEY [false] | gui type TEXT | gui scroll X Y DELTA | gui hover X Y | gui close */
    private void gui(String[] args) throws Exception {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen == null) {
            out.println("no screen");
            return;
        }
        String what = args.length > 1 ? args[1] : "show";
        switch (what) {
            case "show" -> show(screen);
            case "click" -> {
                int x = Integer.parseInt(args[2]);
                int y = Integer.parseInt(args[3]);
                int button = args.length > 4 ? Integer.parseInt(args[4]) : 0;
                invoke(screen, "func_73864_a", x, y, button);
                invoke(screen, "func_146286_b", x, y, button);
            }
            case "drag" -> { // gui drag X1 Y1 X2 Y2 [BUTTON]: press at the first point, move to the second, release there
                int button = args.length > 6 ? Integer.parseInt(args[6]) : 0;
                invoke(screen, "func_73864_a", Integer.parseInt(args[2]), Integer.parseInt(args[3]), button);
                invoke(screen, "func_146273_a", Integer.parseInt(args[4]), Integer.parseInt(args[5]), button, 100L);
                invoke(screen, "func_146286_b", Integer.parseInt(args[4]), Integer.parseInt(args[5]), button);
            }
            case "key" -> {
                int code = Keyboard.getKeyIndex(args[2].toUpperCase());
                char typed = args[2].length() == 1 ? args[2].charAt(0) : code == Keyboard.KEY_RETURN ? '\r' : '\0';
                key(screen, typed, code == Keyboard.KEY_NONE && args[2].length() == 1 ? 0 : code);
            }
            case "type" -> {
                for (char c : String.join(" ", Arrays.copyOfRange(args, 2, args.length)).toCharArray()) {
                    key(screen, c, 0);
                }
            }
            case "scroll" -> ((GuiMekanism<?>) screen).mouseScrolled(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Double.parseDouble(args[4]));
            case "close" -> key(screen, '\0', Keyboard.KEY_ESCAPE);
            case "hover" -> { // gui hover X Y: the mouse rests there for the following draws (tooltips)
                mouseX = Integer.parseInt(args[2]);
                mouseY = Integer.parseInt(args[3]);
            }
            case "hold" -> Keyboard.setKeyDown(Keyboard.getKeyIndex(args[2].toUpperCase()), args.length < 4 || Boolean.parseBoolean(args[3])); // gui hold KEY [false]: the key stays down (e.g. lshift for shift-clicks)
            default -> throw new IllegalArgumentException("unknown gui line " + what);
        }
    }

    private static void key(GuiScreen screen, char typed, int code) throws Exception {
        invoke(screen, "func_73869_a", typed, code);
    }

    private static void invoke(GuiScreen screen, String name, Object... args) throws Exception {
        for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(screen, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Prints what the screen draws (its texts) and what can be clicked (buttons and windows, with their bounds). */
    private void show(GuiScreen screen) {
        FontRenderer.DRAWN.clear();
        net.minecraft.client.renderer.RenderItem.DRAWN.clear();
        net.minecraft.client.renderer.Tessellator.DRAWN.clear();
        screen.func_73863_a(mouseX, mouseY, 0);
        out.println("screen " + screen.getClass().getSimpleName());
        for (String text : FontRenderer.DRAWN) {
            if (!text.trim().isEmpty()) {
                out.println("  text " + text);
            }
        }
        for (String item : net.minecraft.client.renderer.RenderItem.DRAWN) {
            out.println("  item " + item);
        }
        for (String quads : net.minecraft.client.renderer.Tessellator.DRAWN) {
            out.println("  quads " + quads);
        }
        net.minecraft.client.renderer.Tessellator.DRAWN.clear();
        FontRenderer.DRAWN.clear();
        net.minecraft.client.renderer.RenderItem.DRAWN.clear();
        if (screen instanceof GuiMekanism<?> gui) {
            for (GuiWindow window : gui.getWindows()) {
                out.println("  window " + window.getClass().getSimpleName() + " at " + window.x + "," + window.y + " " + window.width + "x" + window.height);
                buttons(window);
            }
            for (GuiElement element : gui.getElements()) {
                buttons(element);
            }
        }
    }

    private void buttons(GuiElement element) {
        if (element instanceof MekanismButton button && button.visible) {
            String label = button.getMessage() == null ? "" : button.getMessage().func_150260_c();
            if (label.isEmpty()) {
                label = button.getTooltip() != null ? "[" + button.getTooltip().func_150260_c() + "]" : "[" + button.getClass().getSimpleName() + "]";
            }
            out.println("  button " + label
                  + " at " + button.x + "," + button.y + " " + button.width + "x" + button.height + (button.active ? "" : " (inactive)"));
        } else if (element instanceof mekanism.client.gui.element.GuiInsetElement<?> tab && tab.visible) {
            out.println("  tab " + tab.getClass().getSimpleName() + " at " + tab.x + "," + tab.y + " " + tab.width + "x" + tab.height
                  + (tab.active ? "" : " (inactive)"));
        } else if (element instanceof mekanism.client.gui.element.text.GuiTextField field && field.visible) {
            out.println("  field \"" + field.getText() + "\" at " + field.x + "," + field.y + " " + field.width + "x" + field.height
                  + (field.isFocused() ? " (focused)" : ""));
        }
        for (GuiElement child : element.children()) {
            buttons(child);
        }
    }
}
