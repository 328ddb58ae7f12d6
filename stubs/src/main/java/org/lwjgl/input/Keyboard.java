// Stand-in for LWJGL 2's org.lwjgl.input.Keyboard (native input device, unusable here): key state and key events
// are what the stand-in host sets.
package org.lwjgl.input;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Key names and the name-to-code index are built by reflection over the public KEY_ constants
 * except KEY_NONE; held keys and queued events are static synchronized state that the host fills,
 * not readings from a device.
 */
public final class Keyboard {

    public static final int KEYBOARD_SIZE = 256;
    public static final int CHAR_NONE = 0;
    public static final int KEY_NONE = 0;
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 3;
    public static final int KEY_3 = 4;
    public static final int KEY_4 = 5;
    public static final int KEY_5 = 6;
    public static final int KEY_6 = 7;
    public static final int KEY_7 = 8;
    public static final int KEY_8 = 9;
    public static final int KEY_9 = 10;
    public static final int KEY_0 = 11;
    public static final int KEY_MINUS = 12;
    public static final int KEY_EQUALS = 13;
    public static final int KEY_BACK = 14;
    public static final int KEY_TAB = 15;
    public static final int KEY_Q = 16;
    public static final int KEY_W = 17;
    public static final int KEY_E = 18;
    public static final int KEY_R = 19;
    public static final int KEY_T = 20;
    public static final int KEY_Y = 21;
    public static final int KEY_U = 22;
    public static final int KEY_I = 23;
    public static final int KEY_O = 24;
    public static final int KEY_P = 25;
    public static final int KEY_LBRACKET = 26;
    public static final int KEY_RBRACKET = 27;
    public static final int KEY_RETURN = 28;
    public static final int KEY_LCONTROL = 29;
    public static final int KEY_A = 30;
    public static final int KEY_S = 31;
    public static final int KEY_D = 32;
    public static final int KEY_F = 33;
    public static final int KEY_G = 34;
    public static final int KEY_H = 35;
    public static final int KEY_J = 36;
    public static final int KEY_K = 37;
    public static final int KEY_L = 38;
    public static final int KEY_SEMICOLON = 39;
    public static final int KEY_APOSTROPHE = 40;
    public static final int KEY_GRAVE = 41;
    public static final int KEY_LSHIFT = 42;
    public static final int KEY_BACKSLASH = 43;
    public static final int KEY_Z = 44;
    public static final int KEY_X = 45;
    public static final int KEY_C = 46;
    public static final int KEY_V = 47;
    public static final int KEY_B = 48;
    public static final int KEY_N = 49;
    public static final int KEY_M = 50;
    public static final int KEY_COMMA = 51;
    public static final int KEY_PERIOD = 52;
    public static final int KEY_SLASH = 53;
    public static final int KEY_RSHIFT = 54;
    public static final int KEY_MULTIPLY = 55;
    public static final int KEY_LMENU = 56;
    public static final int KEY_SPACE = 57;
    public static final int KEY_CAPITAL = 58;
    public static final int KEY_F1 = 59;
    public static final int KEY_F2 = 60;
    public static final int KEY_F3 = 61;
    public static final int KEY_F4 = 62;
    public static final int KEY_F5 = 63;
    public static final int KEY_F6 = 64;
    public static final int KEY_F7 = 65;
    public static final int KEY_F8 = 66;
    public static final int KEY_F9 = 67;
    public static final int KEY_F10 = 68;
    public static final int KEY_NUMLOCK = 69;
    public static final int KEY_SCROLL = 70;
    public static final int KEY_NUMPAD7 = 71;
    public static final int KEY_NUMPAD8 = 72;
    public static final int KEY_NUMPAD9 = 73;
    public static final int KEY_SUBTRACT = 74;
    public static final int KEY_NUMPAD4 = 75;
    public static final int KEY_NUMPAD5 = 76;
    public static final int KEY_NUMPAD6 = 77;
    public static final int KEY_ADD = 78;
    public static final int KEY_NUMPAD1 = 79;
    public static final int KEY_NUMPAD2 = 80;
    public static final int KEY_NUMPAD3 = 81;
    public static final int KEY_NUMPAD0 = 82;
    public static final int KEY_DECIMAL = 83;
    public static final int KEY_F11 = 87;
    public static final int KEY_F12 = 88;
    public static final int KEY_NUMPADENTER = 156;
    public static final int KEY_RCONTROL = 157;
    public static final int KEY_DIVIDE = 181;
    public static final int KEY_RMENU = 184;
    public static final int KEY_HOME = 199;
    public static final int KEY_UP = 200;
    public static final int KEY_PRIOR = 201;
    public static final int KEY_LEFT = 203;
    public static final int KEY_RIGHT = 205;
    public static final int KEY_END = 207;
    public static final int KEY_DOWN = 208;
    public static final int KEY_NEXT = 209;
    public static final int KEY_INSERT = 210;
    public static final int KEY_DELETE = 211;
    public static final int KEY_LMETA = 219;
    public static final int KEY_RMETA = 220;

    private static final String[] NAMES = new String[KEYBOARD_SIZE];
    private static final Map<String, Integer> INDEX = new HashMap<>();

    static {
        for (Field field : Keyboard.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getName().startsWith("KEY_")
                  && !field.getName().equals("KEY_NONE")) {
                try {
                    int code = field.getInt(null);
                    String name = field.getName().substring(4);
                    NAMES[code] = name;
                    INDEX.put(name, code);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Keys currently held (stand-in state the host sets). */
    private static final boolean[] DOWN = new boolean[KEYBOARD_SIZE];
    private static final Deque<int[]> EVENTS = new ArrayDeque<>();
    private static int eventKey;
    private static char eventCharacter;
    private static boolean eventState;
    private static boolean repeatEvents;

    private Keyboard() {
    }

    /**
     * Always true, so nothing has to be created before querying; LWJGL reports false until the
     * keyboard is created, and its queries throw until then.
     */
    public static boolean isCreated() {
        return true;
    }

    public static synchronized boolean isKeyDown(int key) {
        return key >= 0 && key < KEYBOARD_SIZE && DOWN[key];
    }

    /** Stand-in only: the host presses or releases a key. */
    public static synchronized void setKeyDown(int key, boolean down) {
        if (key >= 0 && key < KEYBOARD_SIZE) {
            DOWN[key] = down;
        }
    }

    /** Stand-in only: releases every key. */
    public static synchronized void releaseAll() {
        java.util.Arrays.fill(DOWN, false);
    }

    /** Stand-in only: queues a key event; next() makes it current and updates the held state. */
    public static synchronized void addEvent(int key, char character, boolean pressed) {
        EVENTS.addLast(new int[]{key, character, pressed ? 1 : 0});
    }

    public static synchronized boolean next() {
        int[] event = EVENTS.pollFirst();
        if (event == null) {
            return false;
        }
        eventKey = event[0];
        eventCharacter = (char) event[1];
        eventState = event[2] != 0;
        setKeyDown(eventKey, eventState);
        return true;
    }

    public static synchronized int getNumKeyboardEvents() {
        return EVENTS.size();
    }

    public static synchronized int getEventKey() {
        return eventKey;
    }

    public static synchronized char getEventCharacter() {
        return eventCharacter;
    }

    public static synchronized boolean getEventKeyState() {
        return eventState;
    }

    /**
     * Gives the time of this call rather than the time the event happened, which is what LWJGL
     * stamps on each event.
     */
    public static long getEventNanoseconds() {
        return System.nanoTime();
    }

    /**
     * Always false: no repeat events are ever queued, even after enableRepeatEvents(true), which
     * here only stores a flag for areRepeatEventsEnabled.
     */
    public static boolean isRepeatEvent() {
        return false;
    }

    public static synchronized void enableRepeatEvents(boolean enable) {
        repeatEvents = enable;
    }

    public static synchronized boolean areRepeatEventsEnabled() {
        return repeatEvents;
    }

    public static String getKeyName(int key) {
        return key >= 0 && key < KEYBOARD_SIZE ? NAMES[key] : null;
    }

    public static int getKeyIndex(String name) {
        Integer code = INDEX.get(name);
        return code == null ? KEY_NONE : code;
    }

    public static int getKeyCount() {
        return INDEX.size();
    }

    /**
     * Does nothing; key state changes only through setKeyDown, releaseAll and next(), never by
     * reading a device as LWJGL does.
     */
    public static void poll() {
    }
}
