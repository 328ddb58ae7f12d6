// Stand-in for Minecraft 1.12.2's net.minecraft.client.Minecraft (outside code, served by no registry): only what the
// mod calls. The one client of the stand-in host (single player, same JVM as the server). The host sets the player,
// world and display size; the screen, toasts, font, textures and settings are plain objects held here. Tasks
// scheduled from the client thread run at once; from other threads they wait in a queue that runScheduledTasks()
// (stand-in) drains.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.toasts.GuiToast;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.ClasspathResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.world.World;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {

    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static final Minecraft INSTANCE = new Minecraft();

    /** Stand-in only: the thread whose tasks run at once; the host may change it. */
    public static volatile Thread clientThread = Thread.currentThread();

    private final Queue<ListenableFutureTask<?>> scheduledTasks = new ConcurrentLinkedQueue<>();

    /** player */
    public EntityPlayerSP field_71439_g;
    /** world */
    public World field_71441_e;
    /** currentScreen */
    public GuiScreen field_71462_r;
    /** playerController */
    public PlayerControllerMP field_71442_b = new PlayerControllerMP(this);
    /** displayWidth */
    public int field_71443_c = 854;
    /** displayHeight */
    public int field_71440_d = 480;
    /** gameSettings */
    public GameSettings field_71474_y = new GameSettings();
    /** fontRenderer */
    public FontRenderer field_71466_p = new FontRenderer();
    /** renderEngine */
    public TextureManager field_71446_o = new TextureManager();
    /** inGameHasFocus */
    public boolean field_71415_G;

    private final RenderItem renderItem = new RenderItem();
    private final GuiToast toastGui = new GuiToast(this);
    private final SoundHandler soundHandler = new SoundHandler();
    private final TextureMap textureMapBlocks = new TextureMap();
    private IResourceManager resourceManager = new ClasspathResourceManager();

    protected Minecraft() {
    }

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    /** getSystemTime (ms) */
    public static long func_71386_F() {
        return System.nanoTime() / 1_000_000L;
    }

    /** displayGuiScreen: closes the old screen, then sizes and initialises the new one. */
    public void func_147108_a(GuiScreen screen) {
        GuiScreen old = field_71462_r;
        if (old != null && old != screen) {
            old.func_146281_b();
        }
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution resolution = new ScaledResolution(this);
            screen.func_146280_a(this, resolution.func_78326_a(), resolution.func_78328_b());
            field_71415_G = false;
        } else {
            field_71415_G = true;
        }
    }

    /** setIngameFocus */
    public void func_71381_h() {
        field_71415_G = true;
    }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() {
        return Thread.currentThread() == clientThread;
    }

    /** addScheduledTask */
    public ListenableFuture<Object> func_152344_a(Runnable task) {
        return func_152343_a(Executors.callable(task));
    }

    /** addScheduledTask */
    public <V> ListenableFuture<V> func_152343_a(Callable<V> task) {
        if (func_152345_ab()) {
            try {
                return Futures.immediateFuture(task.call());
            } catch (Exception e) {
                LOGGER.fatal("Error executing task", e);
                return Futures.immediateFailedFuture(e);
            }
        }
        ListenableFutureTask<V> future = ListenableFutureTask.create(task);
        scheduledTasks.add(future);
        return future;
    }

    /** Stand-in only: runs the tasks queued from other threads, in order; returns how many ran. */
    public int runScheduledTasks() {
        int ran = 0;
        ListenableFutureTask<?> task;
        while ((task = scheduledTasks.poll()) != null) {
            task.run();
            try {
                task.get();
            } catch (Exception e) {
                LOGGER.fatal("Error executing task", e);
            }
            ran++;
        }
        return ran;
    }

    /** getConnection */
    public NetHandlerPlayClient func_147114_u() {
        return field_71439_g == null ? null : field_71439_g.field_71174_a;
    }

    /** getRenderItem */
    public RenderItem func_175599_af() {
        return renderItem;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return field_71446_o;
    }

    /** getTextureMapBlocks */
    public TextureMap func_147117_R() {
        return textureMapBlocks;
    }

    /** getResourceManager */
    public IResourceManager func_110442_L() {
        return resourceManager;
    }

    /** Stand-in only: replaces the resource manager. */
    public void setResourceManager(IResourceManager manager) {
        this.resourceManager = manager;
    }

    /** getToastGui */
    public GuiToast func_193033_an() {
        return toastGui;
    }

    /** getSoundHandler */
    public SoundHandler func_147118_V() {
        return soundHandler;
    }

    /** isSingleplayer */
    public boolean func_71356_B() {
        return true;
    }
}
