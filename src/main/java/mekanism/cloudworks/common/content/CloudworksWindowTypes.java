/*
 * Registers the window types for the port, cloud terminal and assembly line screens when the class
 * loads. Each type gets a resource location in the cloudworks namespace, a matching underscore
 * string id and a boolean flag; several also get one shared SelectedWindowData, which
 * isTerminalInventoryWindow compares against. The two static blocks run in the order they appear,
 * so registration follows the textual order of the lines, and moving a line changes that order.
 */
package mekanism.cloudworks.common.content;

import javax.annotation.Nullable;

import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.ResourceLocation;

/**
 * Window identifiers for Cloudworks GUIs.
 */
public final class CloudworksWindowTypes {

    /**
     * Never instantiated; the class only holds constants.
     */
    private CloudworksWindowTypes() {
    }

    /**
     * Blank finals: each must be assigned exactly once in a static block below or the class does
     * not compile.
     */
    public static final SelectedWindowData.WindowType PORT_ITEMS;
    public static final SelectedWindowData.WindowType PORT_TANKS;
    public static final SelectedWindowData PORT_ITEMS_DATA;
    public static final SelectedWindowData PORT_TANKS_DATA;
    public static final SelectedWindowData.WindowType PORT_OUT_ITEMS;
    public static final SelectedWindowData.WindowType PORT_OUT_TANKS;
    public static final SelectedWindowData PORT_OUT_ITEMS_DATA;
    public static final SelectedWindowData PORT_OUT_TANKS_DATA;
    public static final SelectedWindowData.WindowType PORT_QIO_FILTERS;

    public static final SelectedWindowData.WindowType CLOUD_CACHE;
    public static final SelectedWindowData.WindowType CLOUD_MACHINE_TYPES;
    public static final SelectedWindowData.WindowType CLOUD_WAREHOUSES;
    public static final SelectedWindowData.WindowType CLOUD_ENERGY;
    public static final SelectedWindowData.WindowType CLOUD_RECYCLE;
    public static final SelectedWindowData.WindowType CLOUD_UPGRADE;
    public static final SelectedWindowData.WindowType CLOUD_STATUS;
    public static final SelectedWindowData.WindowType CLOUD_TEAM;
    public static final SelectedWindowData.WindowType CLOUD_TEAM_REQUESTS;
    public static final SelectedWindowData.WindowType CLOUD_TEAM_OPERATIONS;
    public static final SelectedWindowData.WindowType CLOUD_TEAM_TRANSFER;
    /**
     * Shared instances; the cache, energy and upgrade ones are the three that
     * isTerminalInventoryWindow matches.
     */
    public static final SelectedWindowData CLOUD_CACHE_DATA;
    public static final SelectedWindowData CLOUD_ENERGY_DATA;
    public static final SelectedWindowData CLOUD_UPGRADE_DATA;
    public static final SelectedWindowData.WindowType CLOUD_INVENTORY;
    public static final SelectedWindowData CLOUD_INVENTORY_DATA;

    /** One window type per assembly line panel. */
    public static final SelectedWindowData.WindowType LINE_IDENTITY;
    public static final SelectedWindowData.WindowType LINE_STATE;
    public static final SelectedWindowData.WindowType LINE_UPGRADES;
    public static final SelectedWindowData.WindowType LINE_ENERGY;
    public static final SelectedWindowData.WindowType LINE_CHANNEL;
    public static final SelectedWindowData.WindowType LINE_MACHINE;
    public static final SelectedWindowData.WindowType LINE_LINK;
    public static final SelectedWindowData.WindowType LINE_RESOURCES;
    public static final SelectedWindowData.WindowType LINE_MACHINE_USAGE;
    public static final SelectedWindowData.WindowType LINE_BLUEPRINTS;
    public static final SelectedWindowData.WindowType LINE_BLUEPRINT_NEEDS;
    public static final SelectedWindowData.WindowType LINE_PALETTE;

    /**
     * Calling equals on the constants, each of them non-null, means a null selection simply gives
     * false; the inventory window's data is not among the three matched.
     */
    public static boolean isTerminalInventoryWindow(@Nullable SelectedWindowData windowData) {
        return CLOUD_CACHE_DATA.equals(windowData) || CLOUD_ENERGY_DATA.equals(windowData)
              || CLOUD_UPGRADE_DATA.equals(windowData);
    }

    static {
        // Port windows: input and output item and tank views each get a type plus a data instance,
        // while the QIO filter window has only a type.
        PORT_ITEMS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "port_items"),
              "cloudworks_port_items", true);
        PORT_TANKS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "port_tanks"),
              "cloudworks_port_tanks", true);
        PORT_ITEMS_DATA = new SelectedWindowData(PORT_ITEMS);
        PORT_TANKS_DATA = new SelectedWindowData(PORT_TANKS);
        PORT_OUT_ITEMS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "port_out_items"),
              "cloudworks_port_out_items", true);
        PORT_OUT_TANKS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "port_out_tanks"),
              "cloudworks_port_out_tanks", true);
        PORT_OUT_ITEMS_DATA = new SelectedWindowData(PORT_OUT_ITEMS);
        PORT_OUT_TANKS_DATA = new SelectedWindowData(PORT_OUT_TANKS);
        PORT_QIO_FILTERS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "port_qio_filters"),
              "cloudworks_port_qio_filters", true);
        // Cloud terminal windows, all registered with true except the three team request,
        // operation and transfer windows.
        CLOUD_CACHE = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_cache"),
              "cloudworks_cloud_cache", true);
        CLOUD_MACHINE_TYPES = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_machine_types"),
              "cloudworks_cloud_machine_types", true);
        CLOUD_WAREHOUSES = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_warehouses"),
              "cloudworks_cloud_warehouses", true);
        CLOUD_ENERGY = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_energy"),
              "cloudworks_cloud_energy", true);
        CLOUD_RECYCLE = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_recycle"),
              "cloudworks_cloud_recycle", true);
        CLOUD_UPGRADE = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_upgrade"),
              "cloudworks_cloud_upgrade", true);
        CLOUD_STATUS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_status"),
              "cloudworks_cloud_status", true);
        CLOUD_TEAM = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_team"),
              "cloudworks_cloud_team", true);
        // These three team windows pass false, like every assembly line window.
        CLOUD_TEAM_REQUESTS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_team_requests"),
              "cloudworks_cloud_team_requests", false);
        CLOUD_TEAM_OPERATIONS = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_team_operations"),
              "cloudworks_cloud_team_operations", false);
        CLOUD_TEAM_TRANSFER = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_team_transfer"),
              "cloudworks_cloud_team_transfer", false);
        // Each data instance is built after its type, since reading a blank final before it is
        // assigned would not compile.
        CLOUD_CACHE_DATA = new SelectedWindowData(CLOUD_CACHE);
        CLOUD_ENERGY_DATA = new SelectedWindowData(CLOUD_ENERGY);
        CLOUD_UPGRADE_DATA = new SelectedWindowData(CLOUD_UPGRADE);
        CLOUD_INVENTORY = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_inventory"),
              "cloudworks_cloud_inventory", true);
        CLOUD_INVENTORY_DATA = new SelectedWindowData(CLOUD_INVENTORY);
        // Each assembly line panel gets its own window type.
        LINE_IDENTITY = lineWindow("identity");
        LINE_STATE = lineWindow("state");
        LINE_UPGRADES = lineWindow("upgrades");
        LINE_ENERGY = lineWindow("energy");
        LINE_CHANNEL = lineWindow("channel");
        LINE_MACHINE = lineWindow("machine");
        LINE_LINK = lineWindow("link");
        LINE_RESOURCES = lineWindow("resources");
        LINE_MACHINE_USAGE = lineWindow("machine_usage");
        LINE_BLUEPRINTS = lineWindow("blueprints");
        LINE_BLUEPRINT_NEEDS = lineWindow("blueprint_needs");
        LINE_PALETTE = lineWindow("palette");
    }

    /**
     * Builds both ids from one name; for example "blueprint_needs" gives the location
     * cloudworks:line_blueprint_needs and the string cloudworks_line_blueprint_needs, always with
     * false.
     */
    private static SelectedWindowData.WindowType lineWindow(String name) {
        return SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "line_" + name),
              "cloudworks_line_" + name, false);
    }

    /**
     * Declared after the first static block and set in the second, so the terminal window is the
     * last type this class registers.
     */
    public static final SelectedWindowData.WindowType CLOUD_TERMINAL;
    public static final SelectedWindowData CLOUD_TERMINAL_DATA;

    static {
        // Registered with true, like most cloud terminal windows, and given its own shared data
        // instance.
        CLOUD_TERMINAL = SelectedWindowData.WindowType.register(new ResourceLocation("cloudworks", "cloud_terminal"),
              "cloudworks_cloud_terminal", true);
        CLOUD_TERMINAL_DATA = new SelectedWindowData(CLOUD_TERMINAL);
    }
}
