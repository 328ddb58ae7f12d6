package mekanism.cloudworks.common.runtime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import mekanism.api.Action;
import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.common.data.CloudworksChannelNode;
import mekanism.cloudworks.common.data.CloudworksData;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.service.CloudworksPlayerInventorySource;
import mekanism.common.capabilities.Capabilities;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;
import standin.Host;

/** The production-line steps the runtime tests share: a line built as the editor builds it, resources and energy in, stock read back. */
public final class TestLines {

    public static final CloudworksPlayerDataManager MANAGER = CloudworksPlayerDataManager.INSTANCE;

    private TestLines() {
    }

    /** Amount of ITEM in the receiving or sending warehouse, read back through the data manager. */
    public static long stock(UUID owner, boolean sending, String item) {
        CloudworksData cloud = MANAGER.loadIfExists(owner);
        return (sending ? cloud.sending() : cloud.receiving()).amount(QIOResourceCodecs.item(Host.item(item)));
    }

    /** Uploads resources into the receiving warehouse through the public API. */
    public static void upload(UUID owner, String item, long amount) throws Exception {
        assertTrue(CloudworksAPI.transfer(owner, owner, CloudworksTransferRequest.uploadResource(
              QIOResourceCodecs.item(Host.item(item)), amount)).toCompletableFuture().get().accepted());
    }

    /** Charges an energy tablet and uploads it through the open terminal's energy slot. */
    public static void uploadEnergy(StandInGame game, double joules) {
        EntityPlayerMP player = game.host.actor();
        game.run("tick 5", "select 8", "give portable_cloudworks_terminal", "use", "tick 2");
        ItemStack tablet = new ItemStack(Host.item("energytablet"));
        tablet.getCapability(Capabilities.STRICT_ENERGY_CAPABILITY, null).insertEnergy(joules, Action.EXECUTE);
        ContainerCloudworks terminal = (ContainerCloudworks) player.field_71070_bA;
        terminal.getTerminalSlot(ContainerCloudworks.SLOT_ENERGY_IN).func_75215_d(tablet);
        terminal.uploadEnergy();
        game.run("gui close", "select 0");
    }

    /** A Mekanism machine block (machineblock META) fed INPUT on item_input, its item_output sent to the sending warehouse. */
    public static UUID line(StandInGame game, String meta, String input) {
        return line(game, new ItemStack(Host.item("machineblock"), 1, Integer.parseInt(meta)), input, "item_input", "item_output");
    }

    /**
     * Builds a line from MACHINE, put in the acting player's empty hand, as the editor does: the machine goes into a
     * node (ADD_NODE's upload), then an edit wires a receiving channel holding INPUT to the port IN_PORT and the port
     * OUT_PORT to a sending channel, and the line starts. A null INPUT or OUT_PORT leaves that channel out (generators).
     */
    public static UUID line(StandInGame game, ItemStack machine, String input, String inPort, String outPort) {
        game.run("select 0");
        EntityPlayerMP player = game.host.actor();
        player.func_184611_a(EnumHand.MAIN_HAND, machine.func_77946_l());
        UUID owner = player.func_110124_au();
        UUID line = MANAGER.createLine(owner).lineId();
        ItemStack held = player.func_184614_ca();
        assertTrue(MANAGER.uploadMachines(new CloudworksPlayerInventorySource(player.field_71071_by.field_70462_a, owner, owner,
              () -> { }), line, held, held.func_190916_E(), 0, 0).success());
        var edit = MANAGER.beginLineEdit(owner, line);
        CloudworksLineDraft draft = MANAGER.lineEditSnapshot(edit);
        CloudworksLineDraft.Machine node = draft.machines.get(0);
        node.active = true;
        draft.explicitRouting = true;
        if (input != null) {
            var in = new CloudworksLineDraft.Channel(UUID.randomUUID(), CloudworksChannelNode.Mode.RECEIVE_INPUT, -100, 0);
            in.resources.add(new CloudworksLineDraft.Resource(QIOResourceCodecs.item(Host.item(input)), 64));
            draft.channels.add(in);
            draft.links.add(new CloudworksLineDraft.Wire(UUID.randomUUID(), in.id, "mekanism:item_stack", node.id, inPort));
        }
        if (outPort != null) {
            var out = new CloudworksLineDraft.Channel(UUID.randomUUID(), CloudworksChannelNode.Mode.SEND_OUTPUT, 100, 0);
            draft.channels.add(out);
            draft.links.add(new CloudworksLineDraft.Wire(UUID.randomUUID(), node.id, outPort, out.id, "mekanism:item_stack"));
        }
        MANAGER.commitLineEdit(edit, draft);
        assertTrue(MANAGER.toggleLine(owner, line, true));
        return line;
    }

    /** State of the line's first machine node as the runtime last committed it. */
    public static String state(UUID owner, UUID line) {
        return MANAGER.ownedLine(owner, line).machines().get(0).write().func_74779_i("state");
    }
}
