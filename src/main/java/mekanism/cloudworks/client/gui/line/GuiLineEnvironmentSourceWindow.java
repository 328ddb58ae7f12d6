/*
 * Describes an environment-source special node: its area, a no-stacking note and how many area
 * hits it has. The archetype chooses between the nether and general wording. When editable, hits
 * are computed from the model's draft. Otherwise they are read from the container's graph
 * snapshot, but only if that snapshot belongs to this line. An editable window also gets a button
 * that flips the node's active flag in the draft.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.cloudworks.common.inventory.ContainerCloudworks;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.network.data.node.ChannelNode;
import mekanism.cloudworks.common.network.data.node.Node;
import mekanism.cloudworks.common.service.CloudworksNodeEnvironment;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetype;
import mekanism.cloudworks.common.special.CloudworksSpecialNodeArchetypes;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

public final class GuiLineEnvironmentSourceWindow extends GuiLineWindow {

    public GuiLineEnvironmentSourceWindow(IGuiWrapper gui, ContainerCloudworks container,
          CloudworksLineEditorModel model, UUID line, UUID node, String archetypeId, boolean editable) {
        // The extra 22 pixels of height fit the toggle button at y 100, which only exists when
        // editable.
        super(gui, 35, 30, 224, editable ? 124 : 102, title(archetypeId), type("channel"));
        boolean nether = CloudworksNodeEnvironment.netherSource(archetypeId);
        // The lambda reads the draft or snapshot at the time it is called, not at construction, so
        // the text follows later edits.
        addChild(new GuiInnerScreen(gui, relativeX + 8, relativeY + 23, 208, 70, () -> {
            CloudworksLineDraft configuration = editable ? model.draft : container.guiData().graph.configuration;
            List<ITextComponent> text = new ArrayList<>();
            text.add(new TextComponentTranslation(nether ? "cloudworks.editor.nether_area" : "cloudworks.editor.environment_area",
                  780, 780));
            text.add(new TextComponentTranslation(nether ? "cloudworks.editor.nether_no_stack" : "cloudworks.editor.environment_no_stack"));
            // Stays 0 when the draft is null, the snapshot is for another line, or no ChannelNode
            // with this id exists.
            int hits = 0;
            if (editable) {
                if (configuration != null) {
                    hits = CloudworksNodeEnvironment.hits(configuration, node);
                }
            } else if (line.equals(container.guiData().graph.id)) {
                for (Node snapshot : container.guiData().graph.nodes) {
                    if (node.equals(snapshot.id) && snapshot instanceof ChannelNode channel) {
                        hits = channel.areaHits;
                        break;
                    }
                }
            }
            text.add(new TextComponentTranslation(nether ? "cloudworks.editor.nether_hits" : "cloudworks.editor.environment_hits", hits));
            return text;
        }).clearFormat().padding(4).spacing(2).textScale(0.8F));
        if (editable) {
            addChild(new MekanismButton(gui, relativeX + 8, relativeY + 100, 208, 18,
                  new TextComponentString(tr(nether ? "toggle_node" : "toggle_environment_node")),
                  () -> {
                      // Finds the channel by node id and toggles its active flag; nothing happens
                      // if there is no draft or no such channel.
                      if (model.draft != null) {
                          for (CloudworksLineDraft.Channel source : model.draft.channels) {
                              if (source.id.equals(node)) {
                                  model.setChannelActive(node, !source.active);
                                  return;
                              }
                          }
                      }
                  },
                  null));
        }
    }

    /**
     * An unknown archetype id falls back to the invalid-node title key.
     */
    private static String title(String archetypeId) {
        CloudworksSpecialNodeArchetype declaration = CloudworksSpecialNodeArchetypes.get(archetypeId);
        return declaration == null ? "cloudworks.editor.special_node_invalid" : declaration.translationKey();
    }
}
