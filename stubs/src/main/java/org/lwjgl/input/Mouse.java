// Stand-in for LWJGL 2's org.lwjgl.input.Mouse (native input device, unusable here): position, buttons and mouse
// events are what the stand-in host sets. Coordinates are display pixels with y counted from the bottom, as in LWJGL.
package org.lwjgl.input;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Mouse {

    private static final int BUTTONS = 3;
    private static final boolean[] DOWN = new boolean[BUTTONS];
    private static final Deque<int[]> EVENTS = new ArrayDeque<>();

    private static int x;
    private static int y;
    private static int dx;
    private static int dy;
    private static int dWheel;
    private static int eventX;
    private static int eventY;
    private static int eventDX;
    private static int eventDY;
    private static int eventDWheel;
    private static int eventButton = -1;
    private static boolean eventButtonState;
    private static boolean grabbed;

    private Mouse() {
    }

    public static boolean isCreated() {
        return true;
    }

    /** Stand-in only: moves the pointer (display pixels, y from the bottom). */
    public static synchronized void setPosition(int newX, int newY) {
        dx += newX - x;
        dy += newY - y;
        x = newX;
        y = newY;
    }

    /** Stand-in only: presses or releases a button without an event. */
    public static synchronized void setButtonDown(int button, boolean down) {
        if (button >= 0 && button < BUTTONS) {
            DOWN[button] = down;
        }
    }

    /**
     * Stand-in only: queues a mouse event. button -1 means no button change (a move or a wheel turn); next() makes
     * it current and updates position and button state.
     */
    public static synchronized void addEvent(int eventX, int eventY, int button, boolean pressed, int wheel) {
        EVENTS.addLast(new int[]{eventX, eventY, button, pressed ? 1 : 0, wheel});
    }

    public static synchronized boolean next() {
        int[] event = EVENTS.pollFirst();
        if (event == null) {
            return false;
        }
        eventDX = event[0] - x;
        eventDY = event[1] - y;
        setPosition(event[0], event[1]);
        eventX = event[0];
        eventY = event[1];
        eventButton = event[2];
        eventButtonState = event[3] != 0;
        eventDWheel = event[4];
        dWheel += event[4];
        if (eventButton >= 0) {
            setButtonDown(eventButton, eventButtonState);
        }
        return true;
    }

    public static synchronized int getX() {
        return x;
    }

    public static synchronized int getY() {
        return y;
    }

    public static synchronized int getDX() {
        int result = dx;
        dx = 0;
        return result;
    }

    public static synchronized int getDY() {
        int result = dy;
        dy = 0;
        return result;
    }

    public static synchronized int getDWheel() {
        int result = dWheel;
        dWheel = 0;
        return result;
    }

    public static synchronized int getEventX() {
        return eventX;
    }

    public static synchronized int getEventY() {
        return eventY;
    }

    public static synchronized int getEventDX() {
        return eventDX;
    }

    public static synchronized int getEventDY() {
        return eventDY;
    }

    public static synchronized int getEventDWheel() {
        return eventDWheel;
    }

    public static synchronized int getEventButton() {
        return eventButton;
    }

    public static synchronized boolean getEventButtonState() {
        return eventButtonState;
    }

    public static long getEventNanoseconds() {
        return System.nanoTime();
    }

    public static synchronized boolean isButtonDown(int button) {
        return button >= 0 && button < BUTTONS && DOWN[button];
    }

    public static int getButtonCount() {
        return BUTTONS;
    }

    public static boolean hasWheel() {
        return true;
    }

    public static synchronized boolean isGrabbed() {
        return grabbed;
    }

    public static synchronized void setGrabbed(boolean grab) {
        grabbed = grab;
    }

    public static synchronized void setCursorPosition(int newX, int newY) {
        setPosition(newX, newY);
    }

    public static boolean isInsideWindow() {
        return true;
    }

    public static void poll() {
    }
}
