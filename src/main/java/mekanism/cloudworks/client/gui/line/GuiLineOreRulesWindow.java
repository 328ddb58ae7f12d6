/*
 * Edits the ore rules stored on one draft machine. A paged list of five rows shows each rule with
 * an enabled toggle and a delete button. Below it, a text field and a stepper choose an ore
 * dictionary name and one of its item stacks to save as a rule. Toggle, delete and apply each copy
 * the current rule list, change the copy and pass it to model.setOreRules. tick runs refresh,
 * which recomputes candidates only when the trimmed text changes, and then updates row visibility,
 * toggle labels and the apply button.
 */
package mekanism.cloudworks.client.gui.line;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.render.IFancyFontRenderer;
import mekanism.cloudworks.common.data.CloudworksOreRule;
import mekanism.cloudworks.common.network.data.CloudworksLineDraft;
import mekanism.cloudworks.common.recipe.CloudworksOredictionificator;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.oredict.OreDictionary;

/** Editor for the ore rules of a line node. */
public final class GuiLineOreRulesWindow extends GuiLineWindow {

    private final CloudworksLineEditorModel model;
    private final UUID node;
    private final GuiTextField name;
    /**
     * Five fixed row slots. Each row's buttons act on the rule at offset + row, so the same
     * buttons serve every page.
     */
    private final MekanismButton[] rows = new MekanismButton[5];
    private final MekanismButton[] toggles = new MekanismButton[5];
    private final MekanismButton[] deletes = new MekanismButton[5];
    private final MekanismButton apply;
    /**
     * Item stacks for the current ore name. selected indexes into this list and is reset to 0
     * whenever the name changes.
     */
    private List<ItemStack> candidates = Collections.emptyList();
    /**
     * Trimmed text that refresh last processed. While the text matches it, refresh leaves
     * candidates and selected unchanged.
     */
    private String seenName = "";
    private int offset;
    private int selected;

    public GuiLineOreRulesWindow(IGuiWrapper gui, CloudworksLineEditorModel model, UUID node) {
        super(gui, 35, 25, 252, 226, "ore_rules", type("machine"));
        this.model = model;
        this.node = node;
        for (int i = 0; i < 5; i++) {
            int row = i;
            rows[row] = addChild(new MekanismButton(gui, relativeX + 8, relativeY + 24 + row * 20, 174, 18,
                  new TextComponentString(""), () -> select(offset + row), null));
            toggles[row] = addChild(new MekanismButton(gui, relativeX + 185, relativeY + 24 + row * 20, 28, 18,
                  new TextComponentString(""), () -> toggle(offset + row), null));
            deletes[row] = addChild(new MekanismButton(gui, relativeX + 216, relativeY + 24 + row * 20, 27, 18,
                  new TextComponentString("×"), () -> delete(offset + row), null));
        }
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + 127, 32, 18, new TextComponentString("↑"),
              () -> offset = Math.max(0, offset - 5), null));
        addChild(new MekanismButton(gui, relativeX + 44, relativeY + 127, 32, 18, new TextComponentString("↓"),
              () -> offset = Math.min(Math.max(0, rules().size() - 5), offset + 5), null));
        name = addChild(new GuiTextField(gui, relativeX + 8, relativeY + 150, 235, 18).setMaxLength(128));
        addChild(new MekanismButton(gui, relativeX + 8, relativeY + 173, 32, 18, new TextComponentString("<"),
              () -> step(-1), null));
        addChild(new MekanismButton(gui, relativeX + 44, relativeY + 173, 32, 18, new TextComponentString(">"),
              () -> step(1), null));
        apply = addChild(new MekanismButton(gui, relativeX + 83, relativeY + 173, 160, 18,
              new TextComponentString(tr("ore_rule_apply")), this::apply, null));
    }

    private List<CloudworksOreRule> rules() {
        if (model.draft != null) {
            for (CloudworksLineDraft.Machine machine : model.draft.machines) {
                if (node.equals(machine.id)) {
                    return machine.oreRules;
                }
            }
        }
        return Collections.emptyList();
    }

    private void select(int index) {
        // An index past the end of the list is ignored.
        if (index >= rules().size()) {
            return;
        }
        CloudworksOreRule rule = rules().get(index);
        name.setText(rule.ore);
        // refresh runs after the text is set, so candidates belong to the rule's ore name before
        // its target is matched. If several candidates match, the last one is chosen.
        refresh();
        for (int i = 0; i < candidates.size(); i++) {
            if (ItemStack.func_179545_c(candidates.get(i), rule.target())) {
                selected = i;
            }
        }
    }

    private void toggle(int index) {
        List<CloudworksOreRule> copy = new ArrayList<>(rules());
        if (index < copy.size()) {
            // The rule at the index is replaced by a copy with its enabled flag flipped.
            copy.set(index, copy.get(index).enabled(!copy.get(index).enabled));
            model.setOreRules(node, copy);
        }
    }

    private void delete(int index) {
        List<CloudworksOreRule> copy = new ArrayList<>(rules());
        if (index < copy.size()) {
            copy.remove(index);
            model.setOreRules(node, copy);
        }
    }

    private void refresh() {
        String value = name.getText().trim();
        if (seenName.equals(value)) {
            return;
        }
        seenName = value;
        selected = 0;
        candidates = new ArrayList<>();
        // A name the oredictionificator does not allow leaves the candidate list empty, which
        // disables apply.
        if (!CloudworksOredictionificator.allowed(value)) {
            return;
        }
        for (ItemStack stack : OreDictionary.getOres(value, false)) {
            // Keeps only ore dictionary stacks that pass these stack checks and whose value is not
            // OreDictionary.WILDCARD_VALUE.
            if (!stack.func_190926_b() && !stack.func_77942_o() && stack.func_77960_j() != OreDictionary.WILDCARD_VALUE) {
                candidates.add(stack.func_77946_l());
            }
        }
    }

    private void step(int delta) {
        refresh();
        if (!candidates.isEmpty()) {
            // floorMod wraps in both directions, so with 4 candidates, stepping -1 from 0 gives 3.
            selected = Math.floorMod(selected + delta, candidates.size());
        }
    }

    private void apply() {
        refresh();
        if (candidates.isEmpty()) {
            return;
        }
        // Uses seenName, the trimmed text refresh just processed. A new rule always starts
        // enabled.
        CloudworksOreRule rule = new CloudworksOreRule(seenName, candidates.get(selected), true);
        List<CloudworksOreRule> copy = new ArrayList<>(rules());
        // Drops any earlier rule for the same ore, so after apply each ore name has at most one
        // rule.
        copy.removeIf(previous -> previous.ore.equals(rule.ore));
        copy.add(rule);
        model.setOreRules(node, copy);
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
        List<CloudworksOreRule> rules = rules();
        // Clamps offset after rules are removed so it points at an existing rule; offset 5 with 3
        // rules becomes 2, and an empty list gives 0.
        offset = Math.min(offset, Math.max(0, rules.size() - 1));
        for (int i = 0; i < 5; i++) {
            boolean present = offset + i < rules.size();
            rows[i].visible = toggles[i].visible = deletes[i].visible = present;
            if (present) {
                CloudworksOreRule rule = rules.get(offset + i);
                // The row button has no label of its own; renderForeground draws the rule text
                // over it.
                rows[i].setMessage(new TextComponentString(""));
                toggles[i].setMessage(new TextComponentString(rule.enabled ? "✓" : "−"));
            }
        }
        apply.active = !candidates.isEmpty();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY) {
        super.renderForeground(mouseX, mouseY);
        List<CloudworksOreRule> rules = rules();
        for (int i = 0; i < rows.length; i++) {
            if (offset + i < rules.size()) {
                CloudworksOreRule rule = rules.get(offset + i);
                // Each visible rule is drawn as its ore name, an arrow, and the target's display
                // name. The ore_target_missing text is used instead on the func_190926_b branch.
                drawScrollingString(new TextComponentString(rule.ore + " → " + (rule.target().func_190926_b()
                      ? tr("ore_target_missing") : rule.target().func_82833_r())), 11, 29 + i * 20,
                      IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 168, 2, false);
            }
        }
        // The bottom line shows the hint when there are no candidates; otherwise it shows the name
        // of the candidate the stepper points at.
        drawScrollingString(new TextComponentString(candidates.isEmpty() ? tr("ore_rule_hint")
              : candidates.get(selected).func_82833_r()), 8, 203, IFancyFontRenderer.TextAlignment.LEFT, 0x404040, 235, 2, false);
    }
}
