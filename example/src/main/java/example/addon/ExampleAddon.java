/*
 * Registers the add-on's five items at the item registry event, then declares its cloud content in
 * two phases. preInit adds a sink special node, a string extension, a forest water pump rule, the
 * overclock card type, an infuse type with its warehouse cap, and then hands off to the sided
 * proxy. init builds the overclock module from items made at the registry event and wires that one
 * module instance into an auxiliary node, a paper-pressing machine upgrade and a rain loot
 * injection. Each server start adds the /example command.
 */
package example.addon;

import java.util.Collections;
import java.util.List;

import mekanism.api.infuse.InfuseRegistry;
import mekanism.api.infuse.InfuseType;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksExtensionType;
import mekanism.cloudworks.api.card.CloudworksCardItem;
import mekanism.cloudworks.api.card.CloudworksCardType;
import mekanism.cloudworks.api.environment.BiomeAxes;
import mekanism.cloudworks.api.environment.CloudworksLootInjection;
import mekanism.cloudworks.api.environment.WeatherAxes;
import mekanism.cloudworks.api.machine.CloudworksMachineAdapter;
import mekanism.cloudworks.api.machine.MachineExecutionProfile;
import mekanism.cloudworks.api.machine.MachineIdentityPolicy;
import mekanism.cloudworks.api.machine.MachineSlotLayout;
import mekanism.cloudworks.api.module.ICustomMachineModule;
import mekanism.cloudworks.api.module.MachineModuleSource;
import mekanism.cloudworks.api.module.MachineModuleType;
import mekanism.cloudworks.api.module.ModuleArea;
import mekanism.cloudworks.api.node.CloudworksAuxiliaryNodeType;
import mekanism.cloudworks.api.node.CloudworksSpecialNodeType;
import mekanism.cloudworks.api.recipe.CloudworksPumpRule;
import mekanism.cloudworks.api.recipe.CloudworksRecipeSpec;
import mekanism.cloudworks.api.transfer.CloudworksWarehouseCaps;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * An example add-on using the public CloudWorks API as another mod would: it declares its content at preInit/init
 * (CloudWorks drains and freezes it at loadComplete) and calls the cloud at run time through its /example command.
 */
@Mod(modid = ExampleAddon.MODID, dependencies = "required-after:cloudworks")
@Mod.EventBusSubscriber(modid = ExampleAddon.MODID)
public class ExampleAddon {

    /**
     * MODID is the domain of every id() and the prefix of each item's translation key and registry
     * name, so changing it renames all content.
     */
    public static final String MODID = "cloudworks_example_addon";
    /**
     * The same id names the module type built in init and is what the client panel button sends
     * and the area overlay is keyed by.
     */
    public static final ResourceLocation OVERCLOCK = id("overclock");
    /**
     * The card item made in registerItems and the card type registered in preInit are tied
     * together only by sharing this id.
     */
    public static final ResourceLocation CARD = id("overclock_card");
    /**
     * Used both for the infuse type registered in preInit and for the infuse upload in
     * ExampleCommand, so both must read this one constant.
     */
    public static final String INFUSE = "EXAMPLE_DUST";

    /**
     * These stay null until registerItems runs; init, the client panel and ExampleCommand read
     * them later and rely on that event having fired first.
     */
    public static Item widgetPress;
    public static Item widget;
    public static Item card;
    public static Item overclockModule;
    public static Item overclockBeacon;

    /**
     * Forge fills this per side, so on a client preInit reaches ExampleClientProxy and on a
     * dedicated server the empty ExampleProxy.
     */
    @SidedProxy(clientSide = "example.addon.ExampleClientProxy", serverSide = "example.addon.ExampleProxy")
    public static ExampleProxy proxy;

    /**
     * For example, id("void") gives the resource location "cloudworks_example_addon:void".
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MODID, path);
    }

    /**
     * Static because the class-level EventBusSubscriber registers the class's static handlers, not
     * an instance.
     */
    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> event) {
        // Each item gets MODID + "." + path through the first call and a registry name with the
        // same path, so the translation key and the id stay in step.
        widgetPress = new Item().func_77655_b(MODID + ".widget_press").setRegistryName(MODID, "widget_press");
        widget = new Item().func_77655_b(MODID + ".widget").setRegistryName(MODID, "widget");
        // Unlike the plain items, the card is a CloudworksCardItem bound to CARD.
        card = new CloudworksCardItem(CARD).func_77655_b(MODID + ".overclock_card").setRegistryName(MODID, "overclock_card");
        overclockModule = new Item().func_77655_b(MODID + ".overclock_module").setRegistryName(MODID, "overclock_module");
        overclockBeacon = new Item().func_77655_b(MODID + ".overclock_beacon").setRegistryName(MODID, "overclock_beacon");
        // All five are registered in one call; the fields keep the same instances for later use.
        event.getRegistry().registerAll(widgetPress, widget, card, overclockModule, overclockBeacon);
    }

    /** A module with no behaviour of its own: every hook of ICustomMachineModule has a default. */
    public static final class Overclock implements ICustomMachineModule<Overclock> {
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // A sink special node whose display text comes from the given translation key.
        CloudworksAPI.registerSpecialNodeType(CloudworksSpecialNodeType.sink(id("void"), "special.cloudworks_example_addon.void"));
        // The reader takes the string under "note" and the writer stores it back under "note";
        // both lambdas must use the same key for a value to survive a round trip.
        CloudworksAPI.registerExtension(new CloudworksExtensionType<String>(id("notes"), 1, tag -> tag.func_74779_i("note"),
              (note, tag) -> tag.func_74778_a("note", note)));
        // Bound to the forest biome axis, yielding 250 mB water stacks, with fixed scaling and no
        // filter.
        CloudworksAPI.registerPumpRule(new CloudworksPumpRule(id("forest_spring"), BiomeAxes.FOREST.id(),
              new FluidStack(FluidRegistry.WATER, 250), 10, 50, CloudworksPumpRule.Scaling.FIXED, CloudworksPumpRule.Filter.ANY));
        // The card acts on the cloud state; the two chat keys are the messages this card type
        // carries.
        CloudworksAPI.registerCardType(new CloudworksCardType(CARD, CloudworksCardType.Target.CLOUD_STATE, 1, 3, false,
              "chat.cloudworks_example_addon.overclocked", "chat.cloudworks_example_addon.overclock_full"));
        // The add-on's own infusion type, and a per-type warehouse cap for the infuse family.
        InfuseRegistry.registerInfuseType(new InfuseType(INFUSE, id("infuse/example_dust")));
        // The cap is set for the "infuse" family, which the new EXAMPLE_DUST type belongs to.
        CloudworksWarehouseCaps.registerFamilyTypeCap("infuse", 10_000);
        // Runs after the common registrations above, so client hooks are added last.
        proxy.preInit();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // The module and the support node carry the add-on's own items (made at the item registry event).
        MachineModuleType<Overclock> overclock = MachineModuleType.custom(OVERCLOCK, 4, "module.cloudworks_example_addon.overclock",
              new Overclock()).allowedSources(MachineModuleSource.UPGRADE, MachineModuleSource.AUXILIARY_NODE)
              .withItem(new ItemStack(overclockModule)).withArea(new ModuleArea(48, 0.5, ModuleArea.MergeMode.UNION, 0x3300FF00, 0xFF00FF00));
        // The same overclock instance is passed on to the auxiliary node and to the machine
        // upgrade below.
        CloudworksAPI.registerMachineModule(overclock);
        // The predicate returns true for every machine, so the beacon is not limited to any
        // machine.
        CloudworksAPI.registerAuxiliaryNodeType(CloudworksAuxiliaryNodeType.area(id("overclock_beacon"),
              "auxiliary.cloudworks_example_addon.overclock_beacon", new ItemStack(overclockBeacon), 48, machine -> true, overclock));
        // Paper is the only recipe input; the descriptor is built once and reused in the recipe.
        QIOResourceDescriptor paper = QIOResourceCodecs.item(new ItemStack(Items.field_151121_aF));
        // The port names declared here must match the ones the recipe names, "item_input" and
        // "item_output", which validateMachineAdapter checks.
        MachineSlotLayout slots = new MachineSlotLayout()
              .add("item_input", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.INPUT, 64)
              .add("item_output", QIOResourceCodecs.ITEM_STACK_ID, MachineSlotLayout.PortRole.OUTPUT, 64);
        // One recipe of duration 20 that turns 2 paper into 1 widget.
        List<CloudworksRecipeSpec> recipes = Collections.singletonList(CloudworksRecipeSpec.builder(MODID + ":press_paper")
              .duration(20).input(paper, 2, "item_input").output(QIOResourceCodecs.item(new ItemStack(widget)), 1, "item_output").build());
        ItemStack press = new ItemStack(widgetPress);
        // The adapter ignores the registration it receives and always returns the same one-element
        // list.
        CloudworksMachineAdapter adapter = registration -> recipes;
        // Checks that the recipes fit the ports (throws IllegalArgumentException otherwise) before declaring the machine.
        CloudworksAPI.validateMachineAdapter(slots, adapter);
        // The machine is keyed by the press stack and declared with no identity policy.
        CloudworksAPI.registerMachine(press, new MachineExecutionProfile(1, 20, 100), slots, adapter, MachineIdentityPolicy.none());
        // Lets the overclock module be installed on the widget press as an upgrade.
        CloudworksAPI.acceptMachineUpgrade(press, overclock, 2);
        // The loot is named by the widget's registry name, so the item must already be registered,
        // which registerItems ensures.
        CloudworksAPI.registerLootInjection(CloudworksLootInjection.axis(WeatherAxes.RAIN.id(), widget.getRegistryName(), 1, 2, 0.5));
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Registered on each server start, so every world load gets a fresh ExampleCommand.
        event.registerServerCommand(new ExampleCommand());
    }
}
