// Stand-in for Mekanism's mekanism.client.gui.element.custom.GuiFrequencySelector (outside code, served by no registry): only what the mod calls.
package mekanism.client.gui.element.custom;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.scroll.GuiTextScrollList;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.common.frequency.Frequency;
import mekanism.common.security.ISecurityTile.SecurityMode;

import net.minecraft.util.text.TextComponentString;

/**
 * Lists the public, trusted or private frequencies a selector offers, lets the player pick one (set) or
 * remove it, and type a new name to create/set a frequency of the shown kind.
 */
public class GuiFrequencySelector<FREQ extends Frequency> extends GuiTextScrollList {

    private final IFrequencySelector<FREQ> selector;
    private final GuiTextField name;
    private SecurityMode shown = SecurityMode.PUBLIC;
    private List<FREQ> listed = new ArrayList<>();

    public GuiFrequencySelector(IGuiWrapper gui, int x, int y, int width, IFrequencySelector<FREQ> selector,
          java.util.function.Consumer<mekanism.client.gui.element.GuiElement> addChild) {
        super(gui, x, y + 14, width, 62);
        this.selector = selector;
        addChild.accept(new MekanismButton(gui, x, y, width / 3, 12, new TextComponentString("Public"), () -> show(SecurityMode.PUBLIC), null));
        addChild.accept(new MekanismButton(gui, x + width / 3, y, width / 3, 12, new TextComponentString("Trusted"),
              () -> show(SecurityMode.TRUSTED), null));
        addChild.accept(new MekanismButton(gui, x + 2 * (width / 3), y, width / 3, 12, new TextComponentString("Private"),
              () -> show(SecurityMode.PRIVATE), null));
        name = new GuiTextField(gui, x, y + 80, width - 40, 14).setMaxLength(16);
        addChild.accept(name);
        addChild.accept(new MekanismButton(gui, x + width - 38, y + 80, 38, 14, new TextComponentString("Set"), this::setFromName, null));
        addChild.accept(new MekanismButton(gui, x, y + 98, width / 2, 14, new TextComponentString("Select"), this::setSelected, null));
        addChild.accept(new MekanismButton(gui, x + width / 2, y + 98, width / 2, 14, new TextComponentString("Delete"), this::removeSelected, null));
        refresh();
    }

    public SecurityMode getShown() {
        return shown;
    }

    public void show(SecurityMode mode) {
        shown = mode;
        clearSelection();
        resetScroll();
        refresh();
    }

    private List<FREQ> source() {
        List<FREQ> list = shown == SecurityMode.PUBLIC ? selector.getPublicFrequencies()
              : shown == SecurityMode.TRUSTED ? selector.getTrustedFrequencies() : selector.getPrivateFrequencies();
        return list == null ? new ArrayList<>() : list;
    }

    private void refresh() {
        listed = new ArrayList<>(source());
        List<String> names = new ArrayList<>();
        for (FREQ frequency : listed) {
            names.add(frequency.getName());
        }
        setText(names);
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    @Nullable
    private FREQ selectedFrequency() {
        int index = getSelection();
        return index >= 0 && index < listed.size() ? listed.get(index) : null;
    }

    private void setSelected() {
        FREQ frequency = selectedFrequency();
        if (frequency != null) {
            selector.sendSetFrequency(frequency.getIdentity());
        }
    }

    private void removeSelected() {
        FREQ frequency = selectedFrequency();
        if (frequency != null) {
            selector.sendRemoveFrequency(frequency.getIdentity());
            clearSelection();
        }
    }

    private void setFromName() {
        String text = name.getText().trim();
        if (!text.isEmpty()) {
            selector.sendSetFrequency(new Frequency.FrequencyIdentity(text, shown));
            name.setText("");
        }
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        FREQ current = selector.getFrequency();
        drawString(new TextComponentString("Frequency: " + (current == null ? "-" : current.getName())), 0, height + 2, titleTextColor());
    }

    /** What a frequency selector needs from the tile or item it configures. */
    public interface IFrequencySelector<FREQ extends Frequency> {

        void sendSetFrequency(Frequency.FrequencyIdentity identity);

        void sendRemoveFrequency(Frequency.FrequencyIdentity identity);

        @Nullable
        FREQ getFrequency();

        List<FREQ> getPublicFrequencies();

        List<FREQ> getTrustedFrequencies();

        List<FREQ> getPrivateFrequencies();
    }

    /** A selector whose frequencies also carry an owner (for colour and trust display). */
    public interface IGuiColorFrequencySelector<FREQ extends Frequency> extends IFrequencySelector<FREQ> {

        @Nullable
        UUID getOwnerUUID();

        String getSelfOwnerName();
    }
}
