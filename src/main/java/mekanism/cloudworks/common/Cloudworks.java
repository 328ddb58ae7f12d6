/*
 * Forge entry point for the mod. It registers blocks, items, tile entities, the GUI handler,
 * networking and capabilities, and connects player sessions and server lifecycle events to the
 * Cloudworks services. Static @SubscribeEvent methods run on the Forge event bus through
 * @Mod.EventBusSubscriber, while @Mod.EventHandler methods receive FML lifecycle events: preInit,
 * init and loadComplete once, then serverStarting, serverStarted and serverStopping for each
 * server run. Each player carries an attached enabled flag that is copied on clone and reconciled
 * with the stored player record at login. The class also implements Mekanism's module interface,
 * so its server config and upgrade-item bindings travel on Mekanism's config sync stream.
 */
package mekanism.cloudworks.common;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.util.UUID;

import mekanism.cloudworks.api.CloudworksEnabled;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.module.CloudworksUpgradeItems;
import mekanism.cloudworks.common.blueprint.CloudworksBlueprintLibrary;
import mekanism.cloudworks.common.capability.CloudworksCapabilities;
import mekanism.cloudworks.common.capability.DefaultCloudworksEnabled;
import mekanism.cloudworks.common.command.CommandCloudworks;
import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.config.CloudworksInfiniteResourceConfig;
import mekanism.cloudworks.common.content.CloudworksTerminalPersistence;
import mekanism.cloudworks.common.network.CloudworksNetwork;
import mekanism.cloudworks.common.registries.CloudworksBlocks;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.registry.CloudworksRegistries;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksServerTickService;
import mekanism.cloudworks.common.team.CloudworksTeamBridges;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.team.CloudworksTeamManager;
import mekanism.cloudworks.common.tile.TileEntityCloudDashboard;
import mekanism.cloudworks.common.tile.TileEntityCloudInput;
import mekanism.cloudworks.common.tile.TileEntityCloudOutput;
import mekanism.cloudworks.common.tile.TileEntityCloudworksTeamRecovery;
import mekanism.common.Mekanism;
import mekanism.common.Version;
import mekanism.common.base.IModule;
import mekanism.common.config.MekanismConfig;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.SidedProxy;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLLoadCompleteEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.event.FMLServerStartedEvent;
import net.minecraftforge.fml.common.event.FMLServerStartingEvent;
import net.minecraftforge.fml.common.event.FMLServerStoppingEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.registry.GameRegistry;

/**
 * Mekanism is a hard requirement and must load first; the other listed mods are optional and only
 * force this mod to load after them when they are present.
 */
@Mod(
    modid = Cloudworks.MODID,
    useMetadata = true,
    acceptedMinecraftVersions = "[1.12,1.13)",
    dependencies =
        "required-after:mekanism;" +
            "after:mekanismgenerators;" +
            "after:mekanismmultiblockmachine;" +
            "after:mekceumoremachine;" +
            "after:crafttweaker;" +
            "after:ftblib"
)
@Mod.EventBusSubscriber(modid = Cloudworks.MODID)
public final class Cloudworks implements IModule {

    /**
     * Serves as the namespace for the capability key and the tile entity registry names, and as
     * the filter for config change events.
     */
    public static final String MODID = "cloudworks";

    public static final String NAME = "Cloudworks";

    public static final Version VERSION = Version.get("10.0.5.023");

    public static final CreativeTabCloudworks tabCloudworks = new CreativeTabCloudworks();

    @Mod.Instance(MODID)
    public static Cloudworks instance;

    /**
     * FML injects the client proxy on the physical client and the common proxy on a dedicated
     * server; init also registers this same proxy object as the GUI handler.
     */
    @SidedProxy(
        clientSide = "mekanism.cloudworks.client.CloudworksClientProxy",
        serverSide = "mekanism.cloudworks.common.CloudworksCommonProxy"
    )
    public static CloudworksCommonProxy proxy;

    @SubscribeEvent
    public static void registerBlocks(RegistryEvent.Register<Block> event) {
        CloudworksBlocks.registerBlocks(event.getRegistry());
    }

    /**
     * Item blocks are registered here because Forge fires the item registry event after the block
     * one, so the blocks they wrap already exist.
     */
    @SubscribeEvent
    public static void registerItems(RegistryEvent.Register<Item> event) {
        CloudworksItems.registerItems(event.getRegistry());
        CloudworksBlocks.registerItemBlocks(event.getRegistry());
    }

    /**
     * Only player entities get the flag; each player gets its own provider holding a fresh default
     * value, saved in entity NBT under the cloudworks:enabled key.
     */
    @SubscribeEvent
    public static void attachCapability(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof EntityPlayer)) {
            return;
        }
        event.addCapability(
            new ResourceLocation(MODID, "enabled"),
            new ICapabilitySerializable<NBTTagCompound>() {
                private final CloudworksEnabled value = new DefaultCloudworksEnabled();

                @Override
                public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
                    // The unchecked cast holds because the value is returned only for the ENABLED
                    // capability; any other capability gets null, and the facing is ignored.
                    return capability == CloudworksCapabilities.ENABLED ? (T) value : null;
                }

                @Override
                public boolean hasCapability(Capability<?> capability, EnumFacing facing) {
                    return capability == CloudworksCapabilities.ENABLED;
                }

                @Override
                public NBTTagCompound serializeNBT() {
                    return value.serializeNBT();
                }

                @Override
                public void deserializeNBT(NBTTagCompound nbt) {
                    value.deserializeNBT(nbt);
                }
            }
        );
    }

    /**
     * Clone fires when a new player entity replaces the old one, for example on respawn; without
     * this copy the new entity would start with a default flag. If either entity lacks the
     * capability, nothing is copied.
     */
    @SubscribeEvent
    public static void cloneCapability(PlayerEvent.Clone event) {
        CloudworksEnabled oldValue = event.getOriginal().getCapability(CloudworksCapabilities.ENABLED, null);
        CloudworksEnabled newValue = event.getEntityPlayer().getCapability(CloudworksCapabilities.ENABLED, null);
        if (oldValue != null && newValue != null) {
            newValue.setEnabled(oldValue.isEnabled());
        }
    }

    /**
     * Runs on the server only. The order is significant: team context and terminal persistence
     * learn of the player first, then the enabled flag is reconciled with the stored record and
     * source debts are applied. After that the tick service and team presence are updated, queued
     * notices are delivered, and finally a team member's stored name is refreshed.
     */
    @SubscribeEvent
    public static void playerLoggedIn(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent event) {
        EntityPlayer player = event.player;
        if (player.field_70170_p.field_72995_K) {
            return;
        }
        CloudworksTeamContext.playerLoggedIn(player.func_110124_au(), player.func_70005_c_());
        CloudworksTerminalPersistence.playerLoggedIn(player.func_110124_au());
        CloudworksEnabled capability = player.getCapability(CloudworksCapabilities.ENABLED, null);
        // An enabled capability makes sure a stored record exists; a missing capability is handled
        // like a disabled one by the else branch.
        if (capability != null && capability.isEnabled()) {
            CloudworksPlayerDataManager.INSTANCE.getOrCreate(player.func_110124_au());
        } else if (CloudworksPlayerDataManager.INSTANCE.recordEnabled(player.func_110124_au())) {
            // Stored record says enabled but the player capability does not; bring the record in line.
            CloudworksPlayerDataManager.INSTANCE.setCloudEnabled(player.func_110124_au(), false);
        }
        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
            CloudworksPlayerDataManager.INSTANCE.applySourceDebts(serverPlayer);
        }
        CloudworksServerTickService.INSTANCE.playerLoggedIn(player.func_110124_au());
        CloudworksTeamManager.refreshPresence();
        if (player instanceof EntityPlayerMP) {
            EntityPlayerMP serverPlayer = (EntityPlayerMP) player;
            CloudworksTeamManager.deliverNotices(serverPlayer);
        }
        // Only players with a team owner get the name update, which is queued on the team manager
        // rather than run inline; its boolean result is ignored here.
        if (CloudworksTeamContext.owner(player) != null) {
            // Copying the UUID and name into locals means the queued task keeps no reference to
            // the player entity.
            UUID actor = player.func_110124_au();
            String name = player.func_70005_c_();
            CloudworksTeamManager.submit(
                () -> CloudworksTeamContext.registry().updateMemberName(actor, name),
                null
            );
        }
    }

    @SubscribeEvent
    public static void playerLoggedOut(net.minecraftforge.fml.common.gameevent.PlayerEvent.PlayerLoggedOutEvent event) {
        if (!event.player.field_70170_p.field_72995_K) {
            // The owner is read before the team context is told of the logout, so the tick service
            // receives the team the player had during the session.
            UUID teamOwner = CloudworksTeamContext.owner(event.player.func_110124_au());
            CloudworksTeamContext.playerLoggedOut(event.player.func_110124_au());
            CloudworksTerminalPersistence.flushPlayer(event.player.func_110124_au());
            CloudworksServerTickService.INSTANCE.playerLoggedOut(event.player.func_110124_au(), teamOwner);
            CloudworksTeamManager.refreshPresence();
        }
    }

    /**
     * Terminal data is written alongside the vanilla player save, on the server side only.
     */
    @SubscribeEvent
    public static void playerSaved(PlayerEvent.SaveToFile event) {
        if (!event.getEntityPlayer().field_70170_p.field_72995_K) {
            CloudworksTerminalPersistence.playerSaved(event.getEntityPlayer().func_110124_au());
        }
    }

    /**
     * The nested finally blocks make each stage run even if an earlier one throws. The order is
     * bridges and tick service, then player data, then team manager and context, and the config's
     * server state last. If several stages throw, the exception from the latest one is the one
     * that propagates.
     */
    @Mod.EventHandler
    public static void serverStopping(FMLServerStoppingEvent event) {
        try {
            CloudworksTeamBridges.close();
            CloudworksServerTickService.INSTANCE.onServerStopping();
        } finally {
            try {
                CloudworksPlayerDataManager.INSTANCE.close();
            } finally {
                try {
                    CloudworksTeamManager.close();
                    CloudworksTeamContext.close();
                } finally {
                    CloudworksConfig.serverStopped();
                }
            }
        }
    }

    /**
     * Both config files are loaded before anything else so later steps can read them. The
     * blueprint library is pointed at the mod config directory. Side-specific proxy setup then
     * runs before capabilities, registries and the infuse codec are registered.
     */
    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        CloudworksConfig.load(event.getSuggestedConfigurationFile());
        CloudworksInfiniteResourceConfig.loadFile(
            new File(event.getModConfigurationDirectory(), CloudworksInfiniteResourceConfig.FILE_NAME)
        );
        CloudworksBlueprintLibrary.INSTANCE.configure(event.getModConfigurationDirectory().toPath());
        proxy.preInit();
        CloudworksCapabilities.register();
        CloudworksRegistries.bootstrap();
        CloudworksInfuseResourceCodec.register();
    }

    /**
     * Built-ins are bound before this object is added to Mekanism's module list, which exposes the
     * IModule methods below to Mekanism.
     */
    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        CloudworksBootstrap.initBuiltins();
        Mekanism.modulesLoaded.add(this);
        CloudworksPlayerDataManager.INSTANCE.register();
        CloudworksNetwork.init();
        NetworkRegistry.INSTANCE.registerGuiHandler(this, proxy);
        // The tick service is registered as an instance, unlike this class, whose handlers are
        // static and registered through the class annotation.
        MinecraftForge.EVENT_BUS.register(CloudworksServerTickService.INSTANCE);
        // These registry names are the keys stored in saved worlds, so renaming one breaks loading
        // of existing tiles of that type.
        GameRegistry.registerTileEntity(TileEntityCloudInput.class, new ResourceLocation(MODID, "cloud_input"));
        GameRegistry.registerTileEntity(TileEntityCloudOutput.class, new ResourceLocation(MODID, "cloud_output"));
        GameRegistry.registerTileEntity(TileEntityCloudDashboard.class, new ResourceLocation(MODID, "cloudworks_dashboard"));
        GameRegistry.registerTileEntity(TileEntityCloudworksTeamRecovery.class,
            new ResourceLocation(MODID, "team_cloudworks_recovery"));
    }

    /**
     * The save directory is reached through server, main world and save handler, and a null at any
     * step aborts startup. Player data and team storage both live under that directory; team data
     * goes in its cloudworks subfolder, resolved as an absolute normalized path.
     */
    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        World world = server == null ? null : server.func_130014_f_();
        ISaveHandler saveHandler = world == null ? null : world.func_72860_G();
        File worldDirectory = saveHandler == null ? null : saveHandler.func_75765_b();
        if (worldDirectory == null) {
            throw new IllegalStateException("Cloudworks cannot start without a valid world save directory");
        }
        CloudworksConfig.serverStarting();
        CloudworksPlayerDataManager.INSTANCE.load(worldDirectory);
        CloudworksTeamContext.load(worldDirectory.toPath().toAbsolutePath().normalize().resolve("cloudworks"));
        // A world that is not a WorldServer is passed as null.
        CloudworksServerTickService.INSTANCE.onServerStarting(
            world instanceof WorldServer ? (WorldServer) world : null);
        CommandCloudworks.register(event);
    }

    @Mod.EventHandler
    public void serverStarted(FMLServerStartedEvent event) {
        CloudworksTeamBridges.install();
        // An empty task makes sure the team manager queue is running and can accept work.
        if (!CloudworksTeamManager.submit(() -> {}, null)) {
            // A false result means the team manager refused the task, so the server start is
            // aborted instead of running without team recovery.
            throw new IllegalStateException("Could not queue Cloudworks team recovery");
        }
    }

    @Mod.EventHandler
    public void loadComplete(FMLLoadCompleteEvent event) {
        // Registries are frozen here, after every mod has had its init phases.
        CloudworksBootstrap.loadComplete();
    }

    @Override
    public Version getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The write order must match readConfig: Cloudworks config first, then upgrade item bindings.
     * The MekanismConfig argument is not used; only this mod's own state goes on the stream.
     */
    @Override
    public void writeConfig(ByteBuf dataStream, MekanismConfig config) {
        CloudworksConfig.writeServer(dataStream);
        CloudworksUpgradeItems.writeServer(dataStream);
    }

    @Override
    public void readConfig(ByteBuf dataStream, MekanismConfig destConfig) {
        // Reads in the same order that writeConfig writes.
        CloudworksConfig.readServer(dataStream);
        CloudworksUpgradeItems.readServer(dataStream);
    }

    @Override
    public void resetClient() {
        // Drops the state that readConfig received from a server.
        CloudworksConfig.setSyncedConfig(null);
        CloudworksUpgradeItems.resetClient();
    }

    @SubscribeEvent
    public static void onConfigChanged(ConfigChangedEvent.OnConfigChangedEvent event) {
        // The event fires for every mod's config, so only this mod's id triggers a reload.
        if (MODID.equals(event.getModID())) {
            CloudworksConfig.reload();
        }
    }
}
