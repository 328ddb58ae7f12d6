/*
 * Carries the team-join screen's actions between client and server. The client sends a Request
 * with its window id, session, sequence and action. The server Handler drops malformed requests
 * and then checks that the player's open ContainerCloudTeamJoin accepts them. LIST gets back the
 * joinable team list. CREATE, JOIN and REQUEST_JOIN are submitted to CloudworksTeamManager, and
 * its status comes back in a State holding the status key and team entries. StateHandler passes
 * each valid State to the join container the client has open.
 */
package mekanism.cloudworks.common.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.cloudworks.common.Cloudworks;
import mekanism.cloudworks.common.inventory.ContainerCloudTeamJoin;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.team.CloudworksTeam;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.cloudworks.common.team.CloudworksTeamManager;
import mekanism.cloudworks.common.team.CloudworksTeamMember;
import mekanism.cloudworks.common.team.CloudworksTeamSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Team list, join, join-request and create packets. */
public final class PacketCloudTeamJoin {

    /**
     * Action codes travel as one unsigned byte, and fromBytes marks any value outside LIST..CREATE
     * as invalid.
     */
    public static final int LIST = 0, JOIN = 1, REQUEST_JOIN = 2, CREATE = 3;

    private PacketCloudTeamJoin() {}

    public static final class Request implements IMessage {
        public int window, action, color;
        public UUID session, team;
        public long sequence;
        /**
         * These defaults, which the constructor also uses in place of null, keep name and mode
         * from ever holding null.
         */
        public String name = "", mode = "APPROVAL";
        public boolean valid;
        public Request() {}
        public Request(int window, UUID session, long sequence, int action, UUID team, String name, int color, String mode) {
            // A locally built request counts as valid without further checks.
            this.window=window; this.session=session; this.sequence=sequence; this.action=action; this.team=team; this.name=name==null ? "" : name; this.color=color; this.mode=mode==null ? "APPROVAL" : mode; valid=true;
        }
        @Override public void fromBytes(ByteBuf raw) {
            try {
                // Fields are read in the same order toBytes writes them, and team is preceded by a
                // presence flag. Name is capped at 128 characters and mode at 32. The request is
                // valid only if every byte was consumed, the action is in range and the sequence
                // is positive. Any decode exception leaves valid false, so Handler ignores the
                // packet. Mode is not checked against JoinMode here.
                PacketBuffer b = new PacketBuffer(raw); window=b.readInt(); session=new UUID(b.readLong(), b.readLong()); sequence=b.readLong(); action=b.readUnsignedByte(); team=b.readBoolean() ? new UUID(b.readLong(), b.readLong()) : null; name=b.func_150789_c(128); color=b.readInt(); mode=b.func_150789_c(32); valid=!b.isReadable() && action >= LIST && action <= CREATE && sequence > 0;
            } catch (RuntimeException ignored) { valid=false; }
        }
        @Override public void toBytes(ByteBuf raw) {
            // Session must be non-null. A name over 128 characters or a mode over 32 makes the
            // receiver's reader throw, which rejects the packet.
            PacketBuffer b = new PacketBuffer(raw); b.writeInt(window); b.writeLong(session.getMostSignificantBits()); b.writeLong(session.getLeastSignificantBits()); b.writeLong(sequence); b.writeByte(action); b.writeBoolean(team!=null); if(team!=null){b.writeLong(team.getMostSignificantBits());b.writeLong(team.getLeastSignificantBits());} b.func_180714_a(name); b.writeInt(color); b.func_180714_a(mode);
        }
    }

    public static final class State implements IMessage {
        /**
         * When unchanged is set, the reply carries only a status key and no team list.
         */
        public int window; public UUID session; public long sequence; public String status=""; public boolean unchanged, valid; public List<TeamEntry> teams = Collections.emptyList();
        public State() {}
        State(int window, UUID session, long sequence, String status, List<TeamEntry> teams){this.window=window;this.session=session;this.sequence=sequence;this.status=status;this.teams=teams;valid=true;}
        /**
         * Used for busy replies. Setting unchanged forces an empty list, which fromBytes enforces
         * on the client.
         */
        static State statusOnly(int window, UUID session, long sequence, String status){State s=new State(window,session,sequence,status,Collections.emptyList());s.unchanged=true;return s;}
        /**
         * Valid is cleared first so that every early return rejects the packet. The team count
         * must be 0..128 and must be zero when unchanged is set; for example, unchanged with three
         * entries returns invalid. Each entry is read in toBytes order: id, optional leader,
         * leader name (64), name (128), mode (32), color and the requested flag. The packet must
         * also be fully consumed, with a non-negative window and a positive sequence.
         */
        @Override public void fromBytes(ByteBuf raw) { valid=false; try { PacketBuffer b=new PacketBuffer(raw); window=b.readInt(); session=new UUID(b.readLong(), b.readLong()); sequence=b.readLong(); status=b.func_150789_c(128); unchanged=b.readBoolean(); int n=b.func_150792_a(); if(n<0||n>128||unchanged&&n!=0)return; List<TeamEntry> out=new ArrayList<>(); for(int i=0;i<n;i++) out.add(new TeamEntry(new UUID(b.readLong(),b.readLong()), b.readBoolean()?new UUID(b.readLong(),b.readLong()):null, b.func_150789_c(64), b.func_150789_c(128), b.func_150789_c(32), b.readInt(), b.readBoolean())); teams=out; valid=!b.isReadable()&&window>=0&&sequence>0; } catch(RuntimeException ignored){valid=false;} }
        /**
         * Strings longer than the reader's caps (64, 128, 32) make the client reject the whole
         * state.
         */
        @Override public void toBytes(ByteBuf raw) { PacketBuffer b=new PacketBuffer(raw); b.writeInt(window); b.writeLong(session.getMostSignificantBits()); b.writeLong(session.getLeastSignificantBits()); b.writeLong(sequence); b.func_180714_a(status); b.writeBoolean(unchanged); b.func_150787_b(teams.size()); for(TeamEntry t:teams){b.writeLong(t.id.getMostSignificantBits());b.writeLong(t.id.getLeastSignificantBits());b.writeBoolean(t.leader != null);if(t.leader!=null){b.writeLong(t.leader.getMostSignificantBits());b.writeLong(t.leader.getLeastSignificantBits());}b.func_180714_a(t.leaderName);b.func_180714_a(t.name);b.func_180714_a(t.mode);b.writeInt(t.color);b.writeBoolean(t.requested);} }
    }

    /**
     * One joinable team row. Requested is true when the receiving player already has a pending
     * join request for that team.
     */
    public static final class TeamEntry {
        public final UUID id, leader; public final String leaderName, name, mode; public final int color; public final boolean requested;
        public TeamEntry(UUID id,String name,String mode,int color,boolean requested){this(id,null,"",name,mode,color,requested);}
        /**
         * A null leader name is stored as an empty string.
         */
        public TeamEntry(UUID id,UUID leader,String leaderName,String name,String mode,int color,boolean requested){this.id=id;this.leader=leader;this.leaderName=leaderName==null?"":leaderName;this.name=name;this.mode=mode;this.color=color;this.requested=requested;}
    }

    public static final class Handler implements IMessageHandler<Request, IMessage> {
        @Override public IMessage onMessage(Request request, MessageContext ctx) {
            // Invalid requests are dropped here, before any work is scheduled. The rest runs in a
            // task handed to the player's server world, so the container and registry are touched
            // there and not on the network thread.
            if(!request.valid){return null;} EntityPlayerMP player=ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(()->{
                // Requests arriving after the join screen was closed or replaced are ignored
                // silently.
                Container open=player.field_71070_bA; if(!(open instanceof ContainerCloudTeamJoin)) return;
                ContainerCloudTeamJoin container=(ContainerCloudTeamJoin)open;
                // The container checks window, session and sequence, and stale or mismatched
                // requests get no reply.
                if(!container.accepts(player,request.window,request.session,request.sequence)) return;
                if(request.action==LIST){
                    // List refreshes are throttled using the world's total time. A refused refresh
                    // gets a status-only reply, so the client keeps the list it already shows.
                    if(!container.acceptsListRefresh(player.field_70170_p.func_82737_E())){CloudworksNetwork.CHANNEL.sendTo(State.statusOnly(container.field_75152_c,container.session(),request.sequence,"cloudworks.error.busy"),player);return;}
                    sendState(player,container,request.sequence,"cloudworks.editor.saved");return;
                }
                // JOIN and REQUEST_JOIN need a team id. CREATE ignores it.
                if(request.team==null&&request.action!=CREATE) return;
                UUID actor=player.func_110124_au(); String actorName=player.func_70005_c_();
                // Fields are copied to effectively final locals that the submitted task and its
                // callback capture.
                int action=request.action; UUID team=request.team; String name=request.name; int color=request.color; String mode=request.mode;
                // The task dispatches on the action. After a create, it also records the actor's
                // display name. An unrecognised action throws with a status key. Once the action
                // is done, the data manager is enabled for the actor's team owner if one now
                // exists.
                boolean accepted=CloudworksTeamManager.submit(()->{ if(action==CREATE){CloudworksTeamContext.registry().create(actor,name,color,CloudworksTeam.JoinMode.valueOf(mode));CloudworksTeamContext.registry().updateMemberName(actor,actorName);} else if(action==JOIN)CloudworksTeamContext.registry().join(actor,actorName,team);else if(action==REQUEST_JOIN)CloudworksTeamContext.registry().requestJoin(actor,actorName,team);else throw new IllegalArgumentException("cloudworks.error.not_found");
                    UUID teamOwner=CloudworksTeamContext.owner(actor); if(teamOwner!=null) CloudworksPlayerDataManager.INSTANCE.enable(teamOwner); }, status->{
                    // The callback replies only if the same container is still open.
                    if(player.field_71070_bA!=container)return;sendState(player,container,request.sequence,status);
                    // On success, if the actor now belongs to a team and holds a Team Terminal in
                    // the main hand, GUI 4 is opened. If opening fails, the player gets a storage
                    // error message instead.
                    if("cloudworks.editor.saved".equals(status)&&CloudworksTeamContext.owner(actor)!=null&&player.func_184614_ca().func_77973_b()==CloudworksItems.TeamTerminal)try{player.openGui(Cloudworks.instance,4,player.field_70170_p,0,0,0);}catch(RuntimeException ignored){player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));} });
                // A refused submission still sends the full team list, with the busy status.
                if(!accepted)sendState(player,container,request.sequence,"cloudworks.error.busy");
            });
            return null;
        }
        /**
         * Builds one entry per team from joinableTeams for this player. The leader name starts as
         * the owner UUID's string form and is replaced by the matching member's name when the
         * owner is listed among the members. It is empty when the team has no owner. The state is
         * sent only if the container is still open.
         */
        private static void sendState(EntityPlayerMP player,ContainerCloudTeamJoin container,long sequence,String status){List<TeamEntry> out=new ArrayList<>();UUID actor=player.func_110124_au();for(CloudworksTeamSnapshot team:CloudworksTeamContext.registry().joinableTeams(actor)){String leaderName=team.owner()==null?"":team.owner().toString();for(CloudworksTeamMember member:team.members())if(team.owner()!=null&&team.owner().equals(member.id())){leaderName=member.name();break;}out.add(new TeamEntry(team.id(),team.owner(),leaderName,team.name(),team.joinMode.name(),team.color,team.requests().containsKey(actor)));}if(player.field_71070_bA==container)CloudworksNetwork.CHANNEL.sendTo(new State(container.field_75152_c,container.session(),sequence,status,out),player);}
    }
    /**
     * Invalid states are dropped. Valid ones are applied in a task handed to the client instance,
     * and only when the local player exists and has a join container open; otherwise they are
     * discarded.
     */
    public static final class StateHandler implements IMessageHandler<State, IMessage> { @Override public IMessage onMessage(State message,MessageContext ctx){if(!message.valid)return null;Minecraft.func_71410_x().func_152344_a(()->{if(Minecraft.func_71410_x().field_71439_g!=null){Container open=Minecraft.func_71410_x().field_71439_g.field_71070_bA;if(open instanceof ContainerCloudTeamJoin)((ContainerCloudTeamJoin)open).apply(message);}});return null;} }
}
