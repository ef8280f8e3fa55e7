/*
 * Lets the user pick an NPC's tactic: two fixed buttons choose assault or none, and two tabs list
 * group and individual maneuver tactics from TacticType. The AI data is cast to both a tactics and
 * a pathfinding interface, the latter only for comfort distance. Clicking a tactic stores it at
 * once and rebuilds the screen through init. Switching tabs changes only the preview, which drives
 * the description and which number fields appear. Number fields write back when they lose focus.
 */
package top.zenvania.client.gui;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import noppes.npcs.entity.data.DataAI;
import noppes.npcs.shared.client.gui.components.GuiButtonNop;
import noppes.npcs.shared.client.gui.components.GuiCustomScrollNop;
import noppes.npcs.shared.client.gui.components.GuiTextFieldNop;
import noppes.npcs.shared.client.gui.listeners.ICustomScrollListener;
import noppes.npcs.shared.client.gui.listeners.ITextfieldListener;

import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.tactics.ITacticsData;
import top.zenvania.tactics.TacticType;

/**
 * Subscreen for: tactical maneuver
 */
public final class SubGuiNpcTactics extends SettingsPanel implements ITextfieldListener, ICustomScrollListener {
    private final ITacticsData data;
    private final IDataAIPathfinding pathfinding;
    /**
     * selected is the stored tactic; preview is what the description and fields show. They differ
     * only after a tab switch to a tab that lacks the stored tactic.
     */
    private TacticType selected, preview;
    /** 1 = group maneuvers, 2 = individual maneuvers */
    private int tab;
    private GuiCustomScrollNop tactics;

    public SubGuiNpcTactics(DataAI ai) {
        data = (ITacticsData) ai;
        pathfinding = (IDataAIPathfinding) ai;
        selected = TacticType.byId(data.zenvania$getTactic());
        preview = selected;
        // 个人机动打开个人 tab，其余打开团体 tab
        tab = !selected.group() && selected.maneuvers() ? 2 : 1;
    }

    /**
     * Keeps only maneuver tactics, group ones for tab 1 and the rest for tab 2, in enum order. The
     * list index a click reports maps back through this same order.
     */
    private List<TacticType> choices() {
        return Arrays.stream(TacticType.values())
                .filter(tactic -> tactic.maneuvers() && (tab == 1 ? tactic.group() : !tactic.group()))
                .toList();
    }

    @Override
    public void init() {
        super.init();
        // Splits the row into two buttons. For example, split() of 200 gives two 90 px halves, the
        // first narrowed by one pixel.
        int optionWidth = (split() - 20) / 2;
        button(0, guiLeft + 12, guiTop + 36, optionWidth - 1, "zenvania.tactics.default", selected == TacticType.ASSAULT);
        button(20, guiLeft + 12 + optionWidth, guiTop + 36, split() - 20 - optionWidth, "zenvania.tactics.none", selected == TacticType.NONE);
        for (int index = 1; index <= 2; index++) {
            button(10 + index, guiLeft + 12 + (index - 1) * optionWidth, guiTop + 62, optionWidth - 2, "zenvania.tactics.tab." + index, index == tab);
        }
        tactics = list(tactics, guiTop + 88, choices().stream()
                .map(TacticType::key).toList(), selected.key());
        // Radius, 3 to 24, appears for any maneuver preview; squad, 0 to 9999, only for group
        // ones.
        if (preview.maneuvers()) {
            number(2, guiLeft + imageWidth - 66, guiTop + imageHeight - 88, data.zenvania$getTacticRadius(), 3, 24);
            if (preview.group()) {
                number(1, guiLeft + imageWidth - 66, guiTop + imageHeight - 111, data.zenvania$getSquad(), 0, 9999);
            }
        }
        comfortDistance(3, guiTop + imageHeight - 58, pathfinding.zenvania$getComfortDistance());
        button(66, guiLeft + imageWidth - 76, guiTop + imageHeight - 25, 64, "zenvania.gui.done", false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        panel(graphics, "ai.tacticalvariant");
        int textX = right();
        int textY = guiTop + 40;
        text(graphics, preview.key(), textX, textY, SELECTED);
        // 描述区底边：让出下方控件所占的高度
        int controlsTop = guiTop + imageHeight - (!preview.maneuvers() ? 66 : preview.group() ? 119 : 96);
        if (preview == TacticType.FORMATION) {
            description(graphics, textY + 19, controlsTop, preview.key() + ".hint", "zenvania.tactics.weapon_hint",
                    "zenvania.tactics.formation_hint", "zenvania.gui.traffic_hint");
        } else {
            description(graphics, textY + 19, controlsTop, preview.key() + ".hint", "zenvania.tactics.weapon_hint", "zenvania.gui.traffic_hint");
        }
        if (preview.maneuvers()) {
            text(graphics, "zenvania.tactics.radius", textX, guiTop + imageHeight - 84, TEXT);
            if (preview.group()) {
                text(graphics, "zenvania.tactics.squad", textX, guiTop + imageHeight - 107, TEXT);
            }
        }
        text(graphics, "zenvania.gui.comfortDistance", textX, guiTop + imageHeight - 54, TEXT);
        // The bottom line always names the stored tactic, even while another tab's preview is
        // shown.
        graphics.drawString(font, Component.translatable("zenvania.tactics.current", Component.translatable(selected.key())), guiLeft + 12, guiTop + imageHeight - 19, MUTED, false);
        super.render(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Used by all selection paths: it stores the tactic id at once and rebuilds so the fields
     * match the new tactic.
     */
    private void select(TacticType tactic) {
        GuiTextFieldNop.unfocus();
        preview = tactic;
        selected = tactic;
        descriptionScroll = 0;
        data.zenvania$setTactic(tactic.id());
        init();
    }

    @Override
    public void buttonEvent(GuiButtonNop button) {
        if (button.id == 0) {
            select(TacticType.ASSAULT);
        } else if (button.id == 20) {
            select(TacticType.NONE);
        } else if (button.id == 11 || button.id == 12) {
            GuiTextFieldNop.unfocus();
            // Button ids 11 and 12 give tabs 1 and 2.
            tab = button.id - 10;
            // 当前选择不在此 tab 时，预览该 tab 的第一项
            preview = choices().contains(selected) ? selected : choices().get(0);
            descriptionScroll = 0;
            init();
        } else if (button.id == 66) {
            GuiTextFieldNop.unfocus();
            close();
        }
    }

    @Override
    public void scrollClicked(double mouseX, double mouseY, int button, GuiCustomScrollNop scroll) {
        int index = scroll.getSelectedIndex();
        List<TacticType> visible = choices();
        // Ignores clicks that select no row of the current tab.
        if (index < 0 || index >= visible.size()) {
            return;
        }
        select(visible.get(index));
    }

    @Override
    public void scrollDoubleClicked(String selected, GuiCustomScrollNop scroll) {
    }

    @Override
    public void unFocused(GuiTextFieldNop field) {
        // Ids match init: 1 squad, 2 radius, 3 comfort distance, which goes to the pathfinding
        // data.
        if (field.id == 1) {
            data.zenvania$setSquad(field.getInteger());
        }
        if (field.id == 2) {
            data.zenvania$setTacticRadius(field.getInteger());
        }
        if (field.id == 3) {
            pathfinding.zenvania$setComfortDistance(field.getFloat());
        }
    }
}
