// Stand-in for Forge 1.12.2's net.minecraftforge.fml.common.network.internal.FMLNetworkHandler (outside code, served by no registry): only what the mod calls.
package net.minecraftforge.fml.common.network.internal;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.network.IGuiHandler;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Opens a mod GUI the way Forge does for a player: on the server the mod's {@link IGuiHandler} gives
 * the Container, which replaces the player's open container (closing the old one) with a new window id;
 * then, for the one in-JVM client, the handler gives the screen, whose container (if any) gets the same
 * window id, and the client shows it; last the player becomes the container's listener (its contents sent).
 */
public final class FMLNetworkHandler {
    private static final Map<EntityPlayer, Integer> WINDOW_IDS = new WeakHashMap<>();

    private FMLNetworkHandler() {
    }

    public static void openGui(EntityPlayer player, Object mod, int modGuiId, World world, int x, int y, int z) {
        IGuiHandler handler = NetworkRegistry.INSTANCE.getGuiHandler(mod);
        if (handler == null) {
            throw new IllegalArgumentException("No GUI handler registered for " + mod);
        }
        if (player instanceof EntityPlayerMP && !world.field_72995_K) {
            Object element = handler.getServerGuiElement(modGuiId, player, world, x, y, z);
            if (!(element instanceof Container)) {
                return;
            }
            Container container = (Container) element;
            int windowId = nextWindowId(player);
            if (player.field_71070_bA != null && player.field_71070_bA != player.field_71069_bz) {
                player.field_71070_bA.func_75134_a(player);
            }
            container.field_75152_c = windowId;
            player.field_71070_bA = container;
            // Forge sends the open-window packet to this player's client only, then the listener sends the contents.
            EntityPlayerMP client = SimpleNetworkWrapper.getClientPlayer();
            if (client == null || client == player) {
                openClientGui(handler, modGuiId, player, world, x, y, z, windowId);
            }
            container.func_75132_a((EntityPlayerMP) player);
        } else {
            openClientGui(handler, modGuiId, player, world, x, y, z, -1);
        }
    }

    private static synchronized int nextWindowId(EntityPlayer player) {
        int next = WINDOW_IDS.getOrDefault(player, 0) % 100 + 1;
        WINDOW_IDS.put(player, next);
        return next;
    }

    private static void openClientGui(IGuiHandler handler, int id, EntityPlayer serverPlayer, World serverWorld, int x, int y, int z,
          int windowId) {
        FMLCommonHandler.instance().runOnSide(Side.CLIENT, () -> {
            Minecraft minecraft = Minecraft.func_71410_x();
            if (minecraft == null) {
                return;
            }
            EntityPlayer player = minecraft.field_71439_g != null ? minecraft.field_71439_g : serverPlayer;
            World world = minecraft.field_71441_e != null ? minecraft.field_71441_e : serverWorld;
            Object element = handler.getClientGuiElement(id, player, world, x, y, z);
            if (!(element instanceof GuiScreen)) {
                return;
            }
            if (windowId >= 0) {
                setWindowId(element, windowId);
            }
            minecraft.func_147108_a((GuiScreen) element);
        });
    }

    /** Gives the screen's container (any Container field it holds) the server's window id. */
    private static void setWindowId(Object gui, int windowId) {
        for (Class<?> c = gui.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Container.class.isAssignableFrom(field.getType()) || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(gui);
                    if (value != null) {
                        ((Container) value).field_75152_c = windowId;
                        return;
                    }
                } catch (IllegalAccessException | RuntimeException ignored) {
                    // A field the reflection cannot reach is not the screen's container.
                }
            }
        }
    }

    /** The window id last given to the player's container (0 if none yet). */
    public static synchronized int currentWindowId(@Nullable EntityPlayer player) {
        return WINDOW_IDS.getOrDefault(player, 0);
    }
}
