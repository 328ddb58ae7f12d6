// Stand-in for Minecraft 1.12.2's net.minecraft.client.gui.toasts.GuiToast (outside code, served by no registry):
// only what the mod calls. Keeps every toast it is given, in order; drawToasts() (stand-in) draws the shown ones with
// their elapsed time and drops those that answer HIDE.
package net.minecraft.client.gui.toasts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class GuiToast extends Gui {

    private final Minecraft mc;
    private final List<IToast> toasts = new ArrayList<>();
    private final List<IToast> everAdded = new ArrayList<>();
    private final Map<IToast, Long> shownAt = new IdentityHashMap<>();

    public GuiToast(Minecraft mc) {
        this.mc = mc;
    }

    /** getMinecraft */
    public Minecraft func_192989_b() {
        return mc;
    }

    /** add */
    public synchronized void func_192988_a(IToast toast) {
        toasts.add(toast);
        everAdded.add(toast);
    }

    /** getToast: the first shown toast of that class and type token. */
    public synchronized <T extends IToast> T func_192990_a(Class<? extends T> toastClass, Object type) {
        for (IToast toast : toasts) {
            if (toastClass.isAssignableFrom(toast.getClass()) && toast.func_193652_b().equals(type)) {
                return toastClass.cast(toast);
            }
        }
        return null;
    }

    /** clear */
    public synchronized void func_191788_b() {
        toasts.clear();
        shownAt.clear();
    }

    /** Stand-in only: the toasts currently shown. */
    public synchronized List<IToast> getToasts() {
        return Collections.unmodifiableList(new ArrayList<>(toasts));
    }

    /** Stand-in only: every toast ever added, in order. */
    public synchronized List<IToast> getAllAdded() {
        return Collections.unmodifiableList(new ArrayList<>(everAdded));
    }

    /** Stand-in only: draws each shown toast at the given time (ms) and removes those that answer HIDE. */
    public synchronized void drawToasts(long now) {
        for (IToast toast : new ArrayList<>(toasts)) {
            long start = shownAt.computeIfAbsent(toast, t -> now);
            if (toast.func_193653_a(this, now - start) == IToast.Visibility.HIDE) {
                toasts.remove(toast);
                shownAt.remove(toast);
            }
        }
    }
}
