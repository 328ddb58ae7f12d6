package mekanism.cloudworks.common.integration;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import mekanism.cloudworks.StandInGame;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.machine.CloudworksMachineInfo;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.common.data.CloudworksMachineCache;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import net.minecraft.item.ItemStack;

/** What the integration tests share: the catalogue as text, and a machine deposited into a fresh player's cloud. */
final class Integrations {

    private Integrations() {
    }

    /** One line per catalogue entry: "ns:name@meta modes gen" (tier in the tag shown when present). */
    static String catalogue() {
        return CloudworksAPI.machineInfos().stream().map(Integrations::describe).collect(Collectors.joining("\n"));
    }

    static String describe(CloudworksMachineInfo info) {
        ItemStack machine = info.machine();
        return machine.func_77973_b().getRegistryName() + "@" + machine.func_77960_j() + (machine.func_77942_o() ? machine.func_77978_p().toString() : "")
              + " " + info.recipeTypes() + (info.hasEnergyGenerator() ? " generator" : "");
    }

    /** Logs NAME in with an enabled cloud, deposits one machine through the API and answers how many of its type the cloud holds. */
    static long deposit(StandInGame game, String name, ItemStack machine) throws Exception {
        game.run("login " + name, "op " + name, "/cloudworks enable " + name + " true");
        UUID owner = game.host.actor().func_110124_au();
        String status = CloudworksAPI.deposit(owner, owner, CloudworksDepositRequest.machines(machine, 1)).toCompletableFuture().get().toString();
        CloudworksMachineCache.Entry entry = CloudworksPlayerDataManager.INSTANCE.guiSource(owner).machines().findType(machine);
        if (entry == null) {
            throw new AssertionError("not in the cloud: " + status);
        }
        return entry.count();
    }

    /** Energy the line gains over TICKS ticks, after a first tick that lets a just-started or just-changed line settle. */
    static double generated(StandInGame game, UUID owner, UUID line, int ticks) {
        game.run("tick 1");
        double before = CloudworksPlayerDataManager.INSTANCE.ownedLine(owner, line).energy();
        game.run("tick " + ticks);
        return CloudworksPlayerDataManager.INSTANCE.ownedLine(owner, line).energy() - before;
    }

    static List<String> modules() {
        return CloudworksAPI.machineModuleTypes().stream().map(type -> type.id().toString()).collect(Collectors.toList());
    }
}
