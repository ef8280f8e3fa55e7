/*
 * Edits an NPC's pathfinding settings by casting its AI data to a pathfinding interface and
 * writing every change straight back into it. A list offers eight modes, and each mode shows its
 * own detail controls above a comfort-distance field. Toggles and the wall slider write
 * immediately, while number fields write when they lose focus. Picking a mode or toggling sprint
 * stores the value and calls init again to rebuild the widgets. The first init asks the server for
 * AI menu data; setGuiData takes the default mode from the reply and unlocks the set-default
 * button, which sends the current mode and stays locked until another valid reply arrives.
 */
package top.zenvania.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.packets.Packets;
import noppes.npcs.packets.server.SPacketMenuGet;
import noppes.npcs.packets.server.SPacketMenuSave;
import noppes.npcs.shared.client.gui.components.GuiButtonNop;
import noppes.npcs.shared.client.gui.components.GuiCustomScrollNop;
import noppes.npcs.shared.client.gui.components.GuiSliderNop;
import noppes.npcs.shared.client.gui.components.GuiTextFieldNop;
import noppes.npcs.shared.client.gui.listeners.ICustomScrollListener;
import noppes.npcs.shared.client.gui.listeners.IGuiData;
import noppes.npcs.shared.client.gui.listeners.ISliderListener;
import noppes.npcs.shared.client.gui.listeners.ITextfieldListener;

import org.lwjgl.glfw.GLFW;

import top.zenvania.pathfinding.IDataAIPathfinding;

/**
 * Subscreen for: pathfinding mode and its settings
 */
public final class SubGuiNpcPathfinding extends SettingsPanel implements ITextfieldListener, ICustomScrollListener, IGuiData, ISliderListener {
    /**
     * Array index and mode number are the same thing: init, render and controlsTop test raw
     * numbers (1 enhanced, 2 wall, 3 optimal, 4 combat, 5 and up the rest), setGuiData accepts 0
     * to 7, and the names also build the translation keys.
     */
    public static final String[] MODES = {"vanilla", "enhanced", "wall", "optimal", "combat", "theta", "jps", "segmented"};

    /**
     * This is the DataAI passed in, cast to the pathfinding interface, so every setter here
     * changes the NPC's data directly.
     */
    private final IDataAIPathfinding settings;
    private int mode;
    private GuiCustomScrollNop modes;

    /**
     * init runs again on each mode change and sprint toggle, so this flag limits the
     * scroll-to-selection and the server request to the first build.
     */
    private boolean firstInit = true;
    /**
     * Holds 0 until a reply arrives. defaultKnown stays false until then, and savingDefault is
     * true from a save request until the next reply; both lock the button.
     */
    private int defaultMode;
    private boolean defaultKnown, savingDefault;

    /**
     * Start time of the wall-preference hint fade. It restarts on hover entry, drag, press,
     * release and arrow keys.
     */
    private long preferenceTipAt;
    private boolean preferenceHovered;

    public SubGuiNpcPathfinding(DataAI ai) {
        settings = (IDataAIPathfinding) ai;
        mode = settings.zenvania$getMode();
    }

    @Override
    public void init() {
        super.init();
        // Entries follow MODES order, so the list index a click reports is the mode number that
        // scrollClicked stores.
        modes = list(modes, guiTop + 36, Arrays.stream(MODES)
                .map(m -> "zenvania.gui.mode." + m).toList(), "zenvania.gui.mode." + MODES[mode]);
        if (firstInit) {
            modes.scrollTo(modes.getSelected());
            firstInit = false;
            Packets.sendServer(new SPacketMenuGet(EnumMenuType.AI));
        }
        int detailTop = controlsTop();
        // Wall mode gets a sprint toggle plus a four-step preference slider.
        if (mode == 2) {
            button(5, guiLeft + imageWidth - 76, detailTop, 58, settings.zenvania$getAllowSprint() ? "gui.yes" : "gui.no", false);
            // Preference 1 to 4 maps to 0, 1/3, 2/3 and 1; for example preference 3 starts the
            // slider at 0.667.
            addSlider(new GuiSliderNop(this, 7, right(), detailTop + 48, detailWidth(), 22, (settings.zenvania$getWallPreference() - 1) / 3.0F) {
                @Override
                protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
                    // The track is drawn by hand, inset 4 px, and filled up to sliderValue. Four
                    // marks sit at thirds, and the mark for the stored preference is drawn larger
                    // and in gold.
                    int trackX = getX() + 4;
                    int trackWidth = getWidth() - 8;
                    int trackY = getY() + 16;
                    graphics.fill(trackX, trackY, trackX + trackWidth, trackY + 2, 0xff111111);
                    graphics.fill(trackX, trackY, trackX + Math.round(sliderValue * trackWidth), trackY + 2, 0xffb29a45);
                    for (int i = 0; i < 4; i++) {
                        int markX = trackX + Math.round(i * trackWidth / 3.0F);
                        boolean current = i + 1 == settings.zenvania$getWallPreference();
                        graphics.drawCenteredString(SubGuiNpcPathfinding.this.font, Integer.toString(i + 1), markX, getY(), current ? SELECTED : MUTED);
                        graphics.fill(markX - (current ? 3 : 1), trackY - (current ? 3 : 1), markX + (current ? 4 : 2), trackY + (current ? 5 : 3), current ? 0xffe0c66a : 0xff777777);
                    }
                    boolean hovered = isHovered();
                    // The timer restarts only on the frame the hover begins, so the hint fades out
                    // while the pointer rests on the slider.
                    if (hovered && !preferenceHovered) {
                        preferenceTipAt = Util.getMillis();
                    }
                    preferenceHovered = hovered;
                }

                @Override
                public boolean keyPressed(int key, int scanCode, int modifiers) {
                    if (key != GLFW.GLFW_KEY_RIGHT && key != GLFW.GLFW_KEY_LEFT && key != GLFW.GLFW_KEY_HOME && key != GLFW.GLFW_KEY_END) {
                        return super.keyPressed(key, scanCode, modifiers);
                    }
                    int current = settings.zenvania$getWallPreference();
                    // Home jumps to 1 and End to 4; the arrows step by one and the clamp stops at
                    // the ends. For example, Right at 4 gives 5, which clamps back to 4.
                    int next = key == GLFW.GLFW_KEY_HOME ? 1 : key == GLFW.GLFW_KEY_END ? 4 : current + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
                    sliderValue = (Mth.clamp(next, 1, 4) - 1) / 3.0F;
                    // Routed through the screen's drag handler so a key press snaps, stores the
                    // preference and restarts the hint exactly like a drag.
                    SubGuiNpcPathfinding.this.mouseDragged(this);
                    return true;
                }
            });
        }
        if (mode == 1) {
            // Field ids 1 to 4 match the cases in unFocused, and the last two numbers are each
            // field's range.
            number(1, guiLeft + imageWidth - 66, detailTop, settings.zenvania$getWalkTendency(), 0, 100);
            number(2, guiLeft + imageWidth - 66, detailTop + 23, settings.zenvania$getJumpTendency(), 0, 100);
            number(3, guiLeft + imageWidth - 66, detailTop + 46, settings.zenvania$getParkourMaxDist(), 0, 5);
            number(4, guiLeft + imageWidth - 66, detailTop + 69, settings.zenvania$getChaseJumpInterval(), 0, 200);
        } else if (mode == 4) {
            number(3, guiLeft + imageWidth - 66, detailTop, settings.zenvania$getParkourMaxDist(), 0, 5);
        } else if (mode == 3 || mode >= 5) {
            button(5, guiLeft + imageWidth - 76, detailTop, 58, settings.zenvania$getAllowSprint() ? "gui.yes" : "gui.no", false);
        }
        // Every mode shows comfort distance as field 6.
        comfortDistance(6, guiTop + imageHeight - 58, settings.zenvania$getComfortDistance());
        addButton(new GuiButtonNop(this, 67, guiLeft + 12, guiTop + imageHeight - 25, split() - 20, 20, "zenvania.gui.set_default") {
            @Override
            public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
                // While enabled, the button draws normally; disabled, it is redrawn as flat muted
                // text.
                if (active) {
                    super.renderWidget(graphics, mouseX, mouseY, partialTicks);
                } else {
                    // 禁用时：灰字静态标签
                    graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xff080808);
                    graphics.drawCenteredString(SubGuiNpcPathfinding.this.font, getMessage(), getX() + getWidth() / 2, getY() + 6, MUTED);
                }
            }
        });
        // The button is recreated on each init, so its label and enabled state have to be set
        // again here.
        updateDefaultButton();
        button(66, guiLeft + imageWidth - 76, guiTop + imageHeight - 25, 64, "zenvania.gui.done", false);
    }

    /**
     * The label reads is_default when the chosen mode matches the default. The button is enabled
     * only when the default is known, no save is pending and the mode differs. Before any reply,
     * defaultMode is 0, so vanilla shows as default while the button stays locked.
     */
    private void updateDefaultButton() {
        GuiButtonNop button = getButton(67);
        // Server replies can arrive before init has created the button.
        if (button == null) {
            return;
        }
        boolean current = mode == defaultMode;
        button.setMessage(Component.translatable(current ? "zenvania.gui.is_default" : "zenvania.gui.set_default"));
        button.setEnabled(defaultKnown && !savingDefault && !current);
    }

    @Override
    public void setGuiData(CompoundTag data) {
        // Replies without that int tag, or outside the mode range, are ignored,
        // so defaultMode is always a valid index once known.
        if (!data.contains("NPC_DefaultPathfindingMode", Tag.TAG_INT)) {
            return;
        }
        int value = data.getInt("NPC_DefaultPathfindingMode");
        if (value < 0 || value > 7) {
            return;
        }
        defaultMode = value;
        defaultKnown = true;
        // A valid reply ends a pending save, which unlocks the button again for other modes.
        savingDefault = false;
        updateDefaultButton();
    }

    /**
     * For example, enhanced mode puts detail controls at 153 px above the bottom, room for four
     * fields 23 px apart; vanilla gives 61, just above the comfort row at 58.
     */
    private int controlsTop() {
        // Height reserved above the comfort distance row for the current mode's detail controls
        return guiTop + imageHeight - 61 - (mode == 1 ? 92 : mode == 2 ? 74 : (mode == 4 || mode == 3 || mode >= 5) ? 23 : 0);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        panel(graphics, "zenvania.gui.title");
        int textX = right();
        int textY = guiTop + 40;
        text(graphics, "zenvania.gui.mode." + MODES[mode], textX, textY, SELECTED);
        // The description fills from under the mode title down to 6 px above the detail controls.
        description(graphics, textY + 19, controlsTop() - 6, "zenvania.gui.scene." + MODES[mode], "zenvania.gui.limit." + MODES[mode], "zenvania.gui.traffic_hint", "zenvania.gui.default_hint");
        // Labels for the number fields and the lone sprint toggle sit 5 px lower to line up with
        // their widgets; wall mode places its labels from controlsTop directly.
        textY = controlsTop() + 5;
        if (mode == 2) {
            text(graphics, "zenvania.gui.allowSprint", textX, controlsTop(), TEXT);
            text(graphics, "zenvania.gui.wall.preference", textX, controlsTop() + 24, TEXT);
            // Shows the name of the current preference, cut to the detail column width.
            graphics.drawString(font, font.plainSubstrByWidth(Component.translatable("zenvania.gui.wall.preference." + settings.zenvania$getWallPreference()).getString(), detailWidth()), textX, controlsTop() + 36, SELECTED, false);
        }
        if (mode == 1) {
            text(graphics, "zenvania.gui.walkTendency", textX, textY, TEXT);
            text(graphics, "zenvania.gui.jumpTendency", textX, textY + 23, TEXT);
            text(graphics, "zenvania.gui.parkourMaxDist", textX, textY + 46, TEXT);
            text(graphics, "zenvania.gui.chaseJumpInterval", textX, textY + 69, TEXT);
        } else if (mode == 4) {
            text(graphics, "zenvania.gui.parkourMaxDist", textX, textY, TEXT);
        } else if (mode == 3 || mode >= 5) {
            text(graphics, "zenvania.gui.allowSprint", textX, textY, TEXT);
        }
        text(graphics, "zenvania.gui.comfortDistance", textX, guiTop + imageHeight - 54, TEXT);
        // Labels are drawn before the widgets and the hint after them, so the hint overlays
        // everything.
        super.render(graphics, mouseX, mouseY, partialTicks);
        if (mode == 2) {
            // The hint stays fully opaque for 700 ms, then fades over 500 ms. For example, at age
            // 950 opacity is 0.5 and alpha is 127; alpha never drops below 5.
            long age = Util.getMillis() - preferenceTipAt;
            if (age < 1200L) {
                float opacity = age < 700L ? 1.0F : (1200L - age) / 500.0F;
                int alpha = Math.max(5, (int) (opacity * 255.0F));
                int tipWidth = Math.min(300, imageWidth - 24);
                int tipLeft = guiLeft + imageWidth - 12 - tipWidth;
                List<FormattedCharSequence> tipLines = font.split(Component.translatable("zenvania.gui.wall.preference." + settings.zenvania$getWallPreference() + ".hint"), tipWidth - 12);
                int tipHeight = tipLines.size() * 11 + 9;
                // 放在拖动条下方，并钳到可视区内
                int tipTop = Math.max(4, Math.min(controlsTop() + 72, height - tipHeight - 4));
                // Raising z by 400 puts the hint above other widgets, and blending lets its alpha
                // take effect.
                graphics.pose().pushPose();
                graphics.pose().translate(0, 0, 400);
                RenderSystem.enableBlend();
                // The outer fill is one pixel larger on three sides, which leaves a gold border
                // around the dark body.
                graphics.fill(tipLeft - 1, tipTop - 1, tipLeft + tipWidth + 1, tipTop + tipHeight, (alpha << 24) | 0xb29a45);
                graphics.fill(tipLeft, tipTop, tipLeft + tipWidth, tipTop + tipHeight - 1, (alpha << 24) | 0x171717);
                int tipY = tipTop + 4;
                for (FormattedCharSequence tipLine : tipLines) {
                    graphics.drawString(font, tipLine, tipLeft + 6, tipY, (alpha << 24) | TEXT, false);
                    tipY += 11;
                }
                graphics.pose().popPose();
                RenderSystem.disableBlend();
            }
        }
    }

    @Override
    public void mouseDragged(GuiSliderNop slider) {
        // Snaps to the nearest step. For example, sliderValue 0.45 rounds 1.35 to 1, giving rank 2
        // and a slider value reset to 0.333.
        int rank = Mth.clamp(1 + Math.round(slider.sliderValue * 3.0F), 1, 4);
        slider.sliderValue = (rank - 1) / 3.0F;
        settings.zenvania$setWallPreference(rank);
        slider.setMessage(Component.translatable("zenvania.gui.wall.preference." + rank));
        preferenceTipAt = Util.getMillis();
    }

    @Override
    public void mousePressed(GuiSliderNop slider) {
        preferenceTipAt = Util.getMillis();
    }

    @Override
    public void mouseReleased(GuiSliderNop slider) {
        preferenceTipAt = Util.getMillis();
    }

    @Override
    public void buttonEvent(GuiButtonNop button) {
        if (button.id == 5) {
            // The sprint flag flips at once, and init rebuilds the button with its new yes/no
            // label.
            settings.zenvania$setAllowSprint(!settings.zenvania$getAllowSprint());
            init();
        } else if (button.id == 67) {
            // Same rule as the button's enabled state, checked again before sending.
            if (!defaultKnown || savingDefault || mode == defaultMode) {
                return;
            }
            GuiTextFieldNop.unfocus();
            savingDefault = true;
            updateDefaultButton();
            CompoundTag data = new CompoundTag();
            // Only the mode number goes out. The button stays locked because savingDefault is
            // cleared only by the next reply in setGuiData.
            data.putInt("NPC_SetDefaultPathfinding", mode);
            Packets.sendServer(new SPacketMenuSave(EnumMenuType.AI, data));
        } else if (button.id == 66) {
            GuiTextFieldNop.unfocus();
            close();
        }
    }

    @Override
    public void scrollClicked(double mouseX, double mouseY, int button, GuiCustomScrollNop scroll) {
        int index = scroll.getSelectedIndex();
        // Ignores a click that selects nothing, such as index -1.
        if (index < 0 || index >= MODES.length) {
            return;
        }
        GuiTextFieldNop.unfocus();
        mode = index;
        // Resets the description scroll for the new mode's text. Clearing the hover flag makes the
        // first hover on the rebuilt slider restart the hint.
        descriptionScroll = 0;
        settings.zenvania$setMode(mode);
        preferenceHovered = false;
        init();
    }

    @Override
    public void scrollDoubleClicked(String selected, GuiCustomScrollNop scroll) {
    }

    @Override
    public void unFocused(GuiTextFieldNop field) {
        // Field 3 serves both enhanced and combat modes; ids 5 and 7 are the toggle and slider,
        // which write elsewhere.
        switch (field.id) {
            case 1:
                settings.zenvania$setWalkTendency(field.getInteger());
                break;
            case 2:
                settings.zenvania$setJumpTendency(field.getInteger());
                break;
            case 3:
                settings.zenvania$setParkourMaxDist(field.getInteger());
                break;
            case 4:
                settings.zenvania$setChaseJumpInterval(field.getInteger());
                break;
            case 6:
                settings.zenvania$setComfortDistance(field.getFloat());
                break;
            default:
                break;
        }
    }
}
