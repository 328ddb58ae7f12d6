/*
 * Mirrors FTB Library team events into the Cloudworks team registry. Each handler copies what it
 * needs from the FTB objects at event time and hands a registry mutation to dispatch. By default
 * dispatch queues the mutation, and drain sends the whole queue as one batch through
 * CloudworksTeamManager.submit. Only one batch is in flight at a time: the submitted flag blocks
 * further drains until the status callback clears it and drains again. The server tick also
 * retries drains. close stops queueing, drops pending work and unregisters the handlers.
 */
package mekanism.cloudworks.common.integration.ftb;

import com.feed_the_beast.ftblib.events.team.ForgeTeamCreatedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamDeletedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamOwnerChangedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerJoinedEvent;
import com.feed_the_beast.ftblib.events.team.ForgeTeamPlayerLeftEvent;
import com.feed_the_beast.ftblib.lib.data.ForgePlayer;
import com.feed_the_beast.ftblib.lib.data.ForgeTeam;
import com.feed_the_beast.ftblib.lib.data.Universe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import mekanism.cloudworks.common.config.CloudworksConfig;
import mekanism.cloudworks.common.team.CloudworksExternalTeam;
import mekanism.cloudworks.common.team.CloudworksTeamBridge;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.team.CloudworksTeamManager;
import mekanism.cloudworks.common.team.CloudworksTeamMember;
import mekanism.common.Mekanism;

import net.minecraft.util.StringUtils;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

public final class CloudworksTeamBridgeFtb implements CloudworksTeamBridge
{
    /**
     * Mutations waiting for the next batch, in event order; emptied only when submit accepts a
     * batch, or on close.
     */
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    /**
     * Receives each mutation; the package-private constructor lets a different consumer replace
     * the queue.
     */
    private final Consumer<Runnable> dispatch;
    /**
     * True while a batch is with the team manager; cleared in that batch's status callback.
     */
    private boolean submitted;
    /**
     * Once set, queue drops new mutations and drain does nothing, including when a late status
     * callback calls it.
     */
    private boolean closed;

    public CloudworksTeamBridgeFtb()
    {
        dispatch = this::queue;
    }

    CloudworksTeamBridgeFtb(Consumer<Runnable> dispatch)
    {
        this.dispatch = dispatch;
    }

    @Override
    public void start()
    {
        // Registers the @SubscribeEvent handlers below, including the tick handler that retries
        // drains.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @Override
    public void close()
    {
        closed = true;
        pending.clear();
        MinecraftForge.EVENT_BUS.unregister(this);
    }

    @Override
    public CloudworksExternalTeam team(UUID player)
    {
        if (!Universe.loaded())
        {
            return null;
        }
        ForgePlayer runtime = Universe.get().getPlayer(player);
        // A player without an FTB record, or whose team capture rejects (a non-player team or one
        // without an owner), yields null.
        return runtime == null ? null : capture(runtime.team);
    }

    @SubscribeEvent
    public void joined(ForgeTeamPlayerJoinedEvent event)
    {
        ForgePlayer player = event.getPlayer();
        ForgeTeam team = event.getTeam();
        if (team == null)
        {
            return;
        }
        // The join is addressed by the team owner's UUID, so a team without an owner is ignored.
        UUID owner = team.getOwner() == null ? null : team.getOwner().getId();
        if (owner == null)
        {
            return;
        }
        // Id and name are read now, so the queued closure holds plain values and not the FTB
        // player.
        UUID id = player.getId();
        String name = player.getName();
        dispatch.accept(() -> CloudworksTeamContext.registry().ftbJoin(owner, id, name));
    }

    @SubscribeEvent
    public void left(ForgeTeamPlayerLeftEvent event)
    {
        ForgePlayer player = event.getPlayer();
        ForgeTeam team = event.getTeam();
        if (team == null || team.getOwner() == null)
        {
            return;
        }
        UUID owner = team.getOwner().getId();
        UUID id = player.getId();
        dispatch.accept(() -> CloudworksTeamContext.registry().ftbLeave(owner, id));
    }

    @SubscribeEvent
    public void ownerChanged(ForgeTeamOwnerChangedEvent event)
    {
        ForgePlayer oldOwner = event.getOldOwner();
        ForgePlayer newOwner = event.getTeam().getOwner();
        // An owner change is mirrored only when ftbOwnerFollows is on and both the old and the new
        // owner are known.
        if (oldOwner == null || newOwner == null || !CloudworksConfig.settings().ftbOwnerFollows)
        {
            return;
        }
        String binding = binding(event.getTeam());
        UUID oldId = oldOwner.getId();
        UUID newId = newOwner.getId();
        dispatch.accept(() -> CloudworksTeamContext.registry().ftbOwnerChanged(binding, oldId, newId));
    }

    @SubscribeEvent
    public void deleted(ForgeTeamDeletedEvent event)
    {
        String binding = binding(event.getTeam());
        // The setting is read at event time, so a later config change does not alter how this
        // deletion is applied.
        boolean dissolve = CloudworksConfig.settings().ftbDissolveFollows;
        dispatch.accept(() ->
        {
            if (dissolve)
            {
                CloudworksTeamContext.registry().dissolveBinding(binding);
            }
            else
            {
                CloudworksTeamContext.registry().unbindBinding(binding);
            }
        });
    }

    @SubscribeEvent
    public void created(ForgeTeamCreatedEvent event)
    {
        // The team is captured before the config check; non-player and ownerless teams give null
        // and are skipped.
        CloudworksExternalTeam team = capture(event.getTeam());
        if (team == null || !CloudworksConfig.settings().ftbAutoCreateTeam)
        {
            return;
        }
        dispatch.accept(() -> CloudworksTeamContext.registry().createFromExternal(team));
    }

    private static CloudworksExternalTeam capture(ForgeTeam source)
    {
        if (source == null || !source.type.isPlayer || source.getOwner() == null)
        {
            return null;
        }
        List<CloudworksTeamMember> members = new ArrayList<>();
        for (ForgePlayer player : source.getMembers())
        {
            members.add(new CloudworksTeamMember(player.getId(), player.getName(), player.isOnline()));
        }
        ForgePlayer owner = source.getOwner();
        // Adds the owner when the member list lacks it, so a captured team always lists its owner
        // as a member.
        if (members.stream().noneMatch(member -> owner.getId().equals(member.id())))
        {
            members.add(new CloudworksTeamMember(owner.getId(), owner.getName(), owner.isOnline()));
        }
        String title = StringUtils.func_76338_a(source.getTitle().func_150260_c());
        // A blank title falls back to the team id, and the result is cut to 64 characters; a
        // 70-character title keeps its first 64.
        if (title.trim().isEmpty())
        {
            title = source.getId();
        }
        if (title.length() > 64)
        {
            title = title.substring(0, 64);
        }
        return new CloudworksExternalTeam(binding(source), title, owner.getId(), members);
    }

    private static String binding(ForgeTeam team)
    {
        // Joins the team id and UID as id#uid, so two teams that share an id but have different
        // UIDs get distinct bindings.
        return team.getId() + '#' + team.getUID();
    }

    private void queue(Runnable mutation)
    {
        if (closed)
        {
            return;
        }
        pending.addLast(mutation);
        // Tries to send at once; if a batch is already in flight, drain returns and the mutation
        // waits for the next batch.
        drain();
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event)
    {
        // Retries once per server tick in the END phase, picking up batches that submit refused
        // earlier.
        if (event.phase == TickEvent.Phase.END)
        {
            drain();
        }
    }

    private void drain()
    {
        if (closed || submitted || pending.isEmpty())
        {
            return;
        }
        // Copies the queue so the batch does not change when more mutations arrive; pending is
        // cleared only when submit accepts, so after a refusal everything stays queued for the
        // next tick.
        List<Runnable> batch = new ArrayList<>(pending);
        boolean accepted = CloudworksTeamManager.submit(() -> applyBatch(batch), status ->
        {
            // Releases the in-flight flag and chains the next drain, so mutations queued meanwhile
            // go out next; any status other than cloudworks.editor.saved is logged, and that batch
            // is not retried.
            submitted = false;
            if (closed)
            {
                return;
            }
            if (!"cloudworks.editor.saved".equals(status))
            {
                Mekanism.logger.error("FTB membership synchronization failed: {}", status);
            }
            drain();
        });
        if (accepted)
        {
            pending.clear();
            submitted = true;
        }
    }

    static void applyBatch(List<Runnable> batch)
    {
        // Runs every mutation even after one fails, so one bad event does not block the rest; the
        // first exception is rethrown at the end with later ones attached.
        RuntimeException failure = null;
        for (Runnable mutation : batch)
        {
            try
            {
                mutation.run();
            }
            catch (RuntimeException exception)
            {
                if (failure == null)
                {
                    failure = exception;
                }
                else if (failure != exception)
                {
                    failure.addSuppressed(exception);
                }
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }
}
