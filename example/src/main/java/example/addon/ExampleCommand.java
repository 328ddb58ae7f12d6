/*
 * Serves /example by resolving the acting player and an owner, who defaults to the actor, making
 * one CloudworksAPI call, waiting up to five seconds for its future and sending back a one-line
 * summary. Upload takes items from the main hand and download gives paper, each by the amount the
 * cloud reports accepted. Subscribe adds a listener that appends each event batch to the shared
 * RECEIVED list, which events prints. Command errors reach the sender as such, while any other
 * failure becomes a "refused:" reply.
 */
package example.addon;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.cloudworks.api.CloudworksAPI;
import mekanism.cloudworks.api.CloudworksEvent;
import mekanism.cloudworks.api.CloudworksInfuseResourceCodec;
import mekanism.cloudworks.api.CloudworksQuery;
import mekanism.cloudworks.api.CloudworksSnapshot;
import mekanism.cloudworks.api.transfer.CloudworksDepositRequest;
import mekanism.cloudworks.api.transfer.CloudworksDepositResult;
import mekanism.cloudworks.api.transfer.CloudworksTransferRequest;
import mekanism.cloudworks.api.transfer.CloudworksTransferResult;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.text.TextComponentString;

/**
 * /example deposit|upload|download|infuse N [owner], /example query receiving|lines [owner], /example subscribe [owner],
 * /example events: the run-time calls an add-on makes into a player's cloud (the acting player is the actor).
 */
public class ExampleCommand extends CommandBase {

    /** Batches the subscribed listeners received (they arrive on the CloudWorks-API pool). */
    static final List<CloudworksEvent> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public String func_71517_b() {
        // The name players type after the slash.
        return "example";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // Also the text thrown as a usage error for no arguments or an unknown subcommand.
        return "/example deposit|upload|download|infuse N [owner] | query receiving|lines [owner] | subscribe [owner] | events";
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        // Checked first so that args[0] below always exists.
        if (args.length == 0) {
            throw new WrongUsageException(func_71518_a(sender));
        }
        EntityPlayerMP player = func_71521_c(sender);
        UUID actor = player.func_110124_au();
        // The owner's position depends on the subcommand: subscribe has no amount, so its owner is
        // args[1]; for the rest args[1] is the amount or query scope and the owner is args[2].
        int ownerArg = "subscribe".equals(args[0]) ? 1 : 2;
        // For example "/example deposit 5 <name>" has three arguments, more than 2, so that
        // player's UUID is the owner; with only "deposit 5" the actor owns the deposit.
        UUID owner = args.length > ownerArg ? func_184888_a(server, sender, args[ownerArg]).func_110124_au() : actor;
        String reply;
        // Resolving the player and owner above happens outside the try, so their command errors
        // reach the sender directly.
        try {
            switch (args[0]) {
                case "deposit" -> {
                    CloudworksDepositResult result = CloudworksAPI.deposit(actor, owner,
                          CloudworksDepositRequest.machines(new ItemStack(ExampleAddon.widgetPress), amount(args))).toCompletableFuture().get(5, TimeUnit.SECONDS);
                    // The error is appended only when the deposit was not accepted.
                    reply = "deposit " + result.status() + " " + result.amount() + (result.accepted() ? "" : " " + result.error());
                }
                case "upload" -> {
                    ItemStack held = player.func_184586_b(EnumHand.MAIN_HAND);
                    // The request is the smaller of the argument and the held stack's count, so it
                    // never asks for more than is held.
                    long amount = Math.min(amount(args), held.func_190916_E());
                    // This throws a CommandException, which the catch below rethrows unchanged
                    // rather than turning into a refusal.
                    if (held.func_190926_b() || amount <= 0) {
                        throw new CommandException("nothing held to upload");
                    }
                    CloudworksTransferResult result = CloudworksAPI.transfer(actor, owner,
                          CloudworksTransferRequest.uploadResource(QIOResourceCodecs.item(held), amount)).toCompletableFuture().get(5, TimeUnit.SECONDS);
                    if (result.accepted()) {
                        // The stack shrinks only by the amount the cloud reports, which may be
                        // less than was requested.
                        held.func_190918_g((int) result.amount());
                    }
                    reply = transferReply("upload", result);
                }
                case "download" -> {
                    // Paper is always what is downloaded, taken from the RECEIVING warehouse.
                    CloudworksTransferResult result = CloudworksAPI.transfer(actor, owner, CloudworksTransferRequest.downloadResource(
                          QIOResourceCodecs.item(new ItemStack(Items.field_151121_aF)), amount(args), CloudworksTransferRequest.Warehouse.RECEIVING))
                          .toCompletableFuture().get(5, TimeUnit.SECONDS);
                    if (result.accepted()) {
                        ItemStack paper = new ItemStack(Items.field_151121_aF, (int) result.amount());
                        // If the first player call returns false and the stack is still non-empty,
                        // the rest goes to the second player call instead of being lost.
                        if (!player.func_191521_c(paper) && !paper.func_190926_b()) {
                            player.func_71019_a(paper, false);
                        }
                    }
                    reply = transferReply("download", result);
                }
                // Infuse uploads the EXAMPLE_DUST descriptor without taking anything from the
                // player.
                case "infuse" -> reply = transferReply("infuse", CloudworksAPI.transfer(actor, owner, CloudworksTransferRequest.uploadResource(
                      CloudworksInfuseResourceCodec.descriptor(ExampleAddon.INFUSE), amount(args))).toCompletableFuture().get(5, TimeUnit.SECONDS));
                case "query" -> {
                    // Any second argument other than "lines", or none, queries the receiving
                    // scope.
                    boolean lines = args.length > 1 && "lines".equals(args[1]);
                    CloudworksSnapshot snapshot = CloudworksAPI.query(actor, owner, new CloudworksQuery(lines ? CloudworksQuery.Scope.LINES
                          : CloudworksQuery.Scope.RECEIVING, null, null, 0, CloudworksQuery.MAX_PAGE)).toCompletableFuture().get(5, TimeUnit.SECONDS);
                    StringBuilder text = new StringBuilder("cloud " + (snapshot.enabled ? "enabled" : "disabled") + ", " + snapshot.total
                          + (lines ? " lines" : " resources"));
                    // Both loops run; each appends "; " and one entry, so the reply lists lines
                    // and resources one after the other.
                    for (CloudworksSnapshot.Line line : snapshot.lines) {
                        text.append("; ").append(line.name).append(" (").append(line.machines).append(" machines)");
                    }
                    for (CloudworksSnapshot.Resource resource : snapshot.resources) {
                        text.append("; ").append(describe(resource.descriptor)).append(" x").append(resource.amount);
                    }
                    reply = text.toString();
                }
                case "subscribe" -> {
                    // Each batch is added to RECEIVED as a whole on the API pool, which is why
                    // RECEIVED is a copy-on-write list that the server thread can read while it
                    // grows.
                    CloudworksAPI.subscribe(actor, owner, RECEIVED::addAll);
                    reply = "subscribed";
                }
                case "events" -> {
                    StringBuilder text = new StringBuilder("events:");
                    // Nothing in the code clears RECEIVED, so each "events" call lists every batch
                    // received since the server started.
                    for (CloudworksEvent received : RECEIVED) {
                        text.append(' ').append(received.kind).append(' ').append(received.detail);
                    }
                    reply = text.toString();
                }
                default -> throw new WrongUsageException(func_71518_a(sender));
            }
        } catch (CommandException e) {
            // Rethrown so that usage errors and "nothing held to upload" are shown as command
            // errors.
            throw e;
        } catch (Exception e) {
            // A failed future reports its cause wrapped, so the cause is shown when present and
            // the exception itself otherwise.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            reply = "refused: " + cause.getClass().getSimpleName() + " " + cause.getMessage();
        }
        sender.func_145747_a(new TextComponentString(reply));
    }

    /**
     * The amount is always args[1]; a missing one gives a usage message naming the subcommand.
     */
    private static long amount(String[] args) throws CommandException {
        if (args.length < 2) {
            throw new WrongUsageException("/example " + args[0] + " N [owner]");
        }
        return func_175766_b(args[1]);
    }

    /**
     * Same layout as the deposit reply: name, status, amount, and the error only when refused.
     */
    private static String transferReply(String what, CloudworksTransferResult result) {
        return what + " " + result.status() + " " + result.amount() + (result.accepted() ? "" : " " + result.error());
    }

    private static String describe(QIOResourceDescriptor descriptor) {
        // Items print their item's registry name; every other family prints its codec id and raw
        // payload.
        return "item".equals(descriptor.getFamily()) ? descriptor.resolveItemStackTemplate().func_77973_b().getRegistryName().toString()
              : descriptor.getCodecId() + " " + descriptor.getPayload();
    }
}
