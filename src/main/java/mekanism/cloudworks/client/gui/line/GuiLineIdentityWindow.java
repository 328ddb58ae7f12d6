/*
 * Shows and edits a production line's identity: its marker resources and its name, all read from
 * and written to the shared editor model. The resource grid rebuilds its entries from the model's
 * draft on each call of its supplier, so its contents follow the model. Markers added from the
 * grid or from the picker window both go through model.addMarker. The checkmark button commits the
 * name field. Closing this window also closes any open picker.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import mekanism.api.qio.resource.QIOResourceCodecs;
import mekanism.api.qio.resource.QIOResourceDescriptor;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.button.MekanismImageButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.cloudworks.client.gui.element.GuiCloudQIOResourceGrid;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentString;

public final class GuiLineIdentityWindow extends GuiLineWindow {
  private static final SelectedWindowData.WindowType TYPE = type("identity");
  private GuiLineResourcePickerWindow picker;

  public GuiLineIdentityWindow(IGuiWrapper gui, CloudworksLineEditorModel model) {
    super(gui, 30, 30, 180, 140, "identity", TYPE);
    // One consumer is shared by the grid and the picker, so markers added either way go through
    // model.addMarker.
    Consumer<QIOResourceDescriptor> mark = model::addMarker;
    addChild(
        new GuiLineResourceGrid(
            gui,
            relativeX + 8,
            relativeY + 20,
            5,
            5,
            () -> {
              List<GuiCloudQIOResourceGrid.Entry> result = new ArrayList<>();
              for (QIOResourceDescriptor marker : model.draft.markers) {
                // Each marker is shown once with a fixed count of 1.
                result.add(new GuiCloudQIOResourceGrid.Entry(marker, 1L));
              }
              // Without markers, the first machine stands in as the line's icon
              if (result.isEmpty() && !model.draft.machines.isEmpty()) {
                result.add(
                    new GuiCloudQIOResourceGrid.Entry(
                        QIOResourceCodecs.item(model.draft.machines.get(0).type), 1L));
              }
              return result;
            },
            descriptor -> {},
            model::removeMarker,
            mark));
    addChild(
        new MekanismButton(
            gui,
            relativeX + 120,
            relativeY + 20,
            50,
            18,
            new TextComponentString(tr("select_resources")),
            () -> {
              // Only one picker exists at a time, so further clicks do nothing while it is open.
              if (picker != null) return;
              picker =
                  new GuiLineResourcePickerWindow(gui(), model.draft.markers, mark);
              // Clearing the field from the picker's tab listener lets the button open a fresh
              // picker once that listener has run.
              picker.setTabListeners(window -> picker = null, null);
              gui().addWindow(picker);
            },
            null));
    // Names are capped at 64 characters.
    GuiTextField name =
        addChild(
            new GuiTextField(gui, relativeX + 8, relativeY + 114, 141, 18).setMaxLength(64));
    name.setText(model.draft.name);
    addChild(
        new MekanismImageButton(
                gui,
                relativeX + 152,
                relativeY + 114,
                18,
                new ResourceLocation("mekanism", "gui/button/checkmark.png"),
                () -> {
                  // The text is trimmed before saving, so "  Ore Line " is stored as "Ore Line".
                  // Empty or all-space input leaves the name unchanged.
                  if (!name.getText().trim().isEmpty()) model.setName(name.getText().trim());
                })
            .setTooltip(tr("rename")));
  }

  @Override
  public void close() {
    // An open picker is closed together with this window.
    if (picker != null) picker.close();
    super.close();
  }
}
