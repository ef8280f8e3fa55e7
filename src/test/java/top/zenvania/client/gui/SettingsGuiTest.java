/*
 * Drives the AI menu and its two settings sub-screens with mouse clicks and key events, then
 * checks what reaches the server NPC and the per-world default mode. open builds a fresh world, a
 * player with the given permission level and the menu. The tests then press buttons by id, pick
 * list rows by entry string and type into fields, and close with done, which closes the sub-screen
 * and the menu and then syncs. sync ticks the server once and runs queued client tasks, so it must
 * follow any step whose effect crosses between the two sides.
 */
package top.zenvania.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import noppes.npcs.client.gui.mainmenu.GuiNpcAI;
import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.packets.Packets;
import noppes.npcs.packets.server.SPacketMenuSave;
import noppes.npcs.shared.client.gui.components.GuiBasic;
import noppes.npcs.shared.client.gui.components.GuiCustomScrollNop;

import top.zenvania.Harness;
import top.zenvania.pathfinding.DefaultPathfinding;
import top.zenvania.pathfinding.IDataAIPathfinding;
import top.zenvania.tactics.ITacticsData;

/** The AI menu's buttons, both settings screens and the world default mode, driven by clicks and keys. */
class SettingsGuiTest {
    /**
     * The client object is shared across tests, and close clears its screen so no test starts with
     * the previous menu open.
     */
    private final Minecraft mc = Minecraft.getInstance();
    private Harness game;
    private EntityCustomNpc npc;
    private ServerPlayer admin;

    @AfterEach
    void close() {
        mc.setScreen(null);
        game.stop();
    }

    /** An NPC in a new world and its AI menu opened by a player of the given permission level. */
    private GuiBasic open(int permission) {
        // open must be the first call in each test because it sets game, npc and admin, which
        // every helper and close use; close would throw on a null game otherwise.
        game = Harness.start();
        game.floor(8);
        npc = game.spawn(3.5, 1, 3.5, 0);
        admin = player("Admin", permission);
        mc.setScreen(new GuiNpcAI(npc));
        sync();
        return (GuiBasic) mc.screen;
    }

    private ServerPlayer player(String name, int permission) {
        ServerPlayer player = game.call(() -> new ServerPlayer(game.level, name, permission));
        // Packets.clientPlayer makes this player the sender of client packets, and Packets.editing
        // ties it to npc, so each call to player switches who the next packets come from.
        Packets.clientPlayer = player;
        Packets.editing(player, npc);
        return player;
    }

    /** The server handles what the client sent, then the client what came back. */
    private void sync() {
        game.ticks(1);
        mc.runTasks();
    }

    /**
     * The sub-screen is null when none is open, which the tests check with assertNull(sub()).
     */
    private GuiBasic sub() { return ((GuiBasic) mc.screen).getSubGui(); }

    private void press(AbstractWidget widget) {
        // Clicks the widget's centre with mouse button 0; assertTrue fails the test when the
        // screen reports the click unhandled, so a disabled button has to be clicked directly with
        // mouseClicked instead.
        assertTrue(mc.screen.mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0));
    }

    private void row(String key) {
        GuiCustomScrollNop list = sub().getScroll(30);
        // Scroll list 30 is the mode or tactic list; the click lands at guiTop + 9 + index * ROW,
        // so the entry at index 2 is clicked at guiTop + 9 + 2 * ROW.
        assertTrue(mc.screen.mouseClicked(list.guiLeft + 10, list.guiTop + 9 + list.getList().indexOf(key) * GuiCustomScrollNop.ROW, 0));
    }

    private void type(int field, String text) {
        // The field is clicked first to take focus, and characters then go through charTyped one
        // at a time, as typed keys would.
        press(sub().getTextField(field));
        for (int i = 0; i < 12; i++) mc.screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
        mc.screen.keyPressed(257, 0, 0);
    }

    private void done() {
        press(sub().getButton(66));
        // Button 66 closes the sub-screen and then the menu; only after the menu closes and sync
        // runs does the server NPC hold the edits, as the mode check before done shows.
        press(((GuiBasic) mc.screen).getButton(66));
        assertNull(mc.screen);
        sync();
    }

    private void png(String name) throws Exception {
        // Renders the current screen at GUI size into an image written as name.png in the working
        // directory; nothing is asserted about the image.
        BufferedImage image = new BufferedImage(mc.guiWidth, mc.guiHeight, BufferedImage.TYPE_INT_ARGB);
        mc.screen.render(new GuiGraphics(image), 0, 0, 0);
        ImageIO.write(image, "png", new File(name + ".png"));
    }

    private IDataAIPathfinding settings(EntityNPCInterface npc) { return settings(npc.ais); }

    /**
     * Also used on the menu's own copy of the data from getAi, which differs from the server NPC
     * until done.
     */
    private IDataAIPathfinding settings(DataAI ai) { return (IDataAIPathfinding) ai; }

    @Test
    void aiMenuButtonsOpenTheScreensAndTacticsNeedAnNpcThatFightsBack() throws Exception {
        GuiBasic menu = open(2);
        png("ai-menu");
        // Button 17 opens the tactics screen, 990 opens the pathfinding screen, and 66 closes
        // either one.
        press(menu.getButton(17));
        assertInstanceOf(SubGuiNpcTactics.class, sub());
        press(sub().getButton(66));
        assertNull(sub());
        press(menu.getButton(990));
        assertInstanceOf(SubGuiNpcPathfinding.class, sub());
        press(sub().getButton(66));
        // After button 0 the tactics button is inactive, a click on it is unhandled and opens
        // nothing, while 990 stays active.
        press(menu.getButton(0));
        assertFalse(menu.getButton(17).active);
        assertFalse(mc.screen.mouseClicked(menu.getButton(17).getX() + 5, menu.getButton(17).getY() + 5, 0));
        assertNull(sub());
        assertTrue(menu.getButton(990).active);
    }

    @Test
    void pathfindingScreenSettingsReachTheServerNpcOnClose() throws Exception {
        press(open(2).getButton(990));
        sync();
        row("zenvania.gui.mode.enhanced");
        type(1, "250");
        type(2, "30");
        type(3, "9");
        type(4, "60");
        type(6, "12");
        // The field shows 100 right after 250 is typed, so the screen clamps the value before
        // anything is sent.
        assertEquals("100", sub().getTextField(1).getValue());
        // The wall row is picked after the enhanced row and the NPC ends in mode 2, so the last
        // pick wins.
        row("zenvania.gui.mode.wall");
        press(sub().getButton(5));
        // Slider 7 is clicked to focus it and then gets four key presses; after this sequence the
        // wall preference ends at 2.
        press(sub().getSlider(7));
        for (int key : new int[] {269, 263, 268, 262}) mc.screen.keyPressed(key, 0, 0);
        png("pathfinding-screen");
        assertEquals(0, settings(npc).zenvania$getMode());
        done();
        IDataAIPathfinding held = settings(npc);
        assertEquals(2, held.zenvania$getMode());
        assertEquals(100, held.zenvania$getWalkTendency());
        assertEquals(30, held.zenvania$getJumpTendency());
        // The 9 typed into field 3 arrives as 5, and the 12 typed into field 6 arrives as comfort
        // distance 8.0.
        assertEquals(5, held.zenvania$getParkourMaxDist());
        assertEquals(60, held.zenvania$getChaseJumpInterval());
        assertEquals(8.0, held.zenvania$getComfortDistance());
        assertTrue(held.zenvania$getAllowSprint());
        assertEquals(2, held.zenvania$getWallPreference());
    }

    @Test
    void tacticsScreenSettingsReachTheServerNpcOnClose() throws Exception {
        press(open(2).getButton(17));
        press(sub().getButton(12));
        row("zenvania.tactics.kiting");
        // Field 2 gets 2, below the minimum, and the NPC ends with tactic radius 3.
        type(2, "2");
        ITacticsData edited = (ITacticsData) ((GuiNpcAI) mc.screen).getAi();
        press(sub().getButton(20));
        // Buttons 20 and 0 change the tactic on the menu's copy at once; the saved value 2 comes
        // from the later button 11 and row pick.
        assertEquals(20, edited.zenvania$getTactic());
        press(sub().getButton(0));
        assertEquals(0, edited.zenvania$getTactic());
        press(sub().getButton(11));
        row("zenvania.tactics.pincer");
        type(1, "42");
        type(3, "2.5");
        png("tactics-screen");
        done();
        ITacticsData held = (ITacticsData) npc.ais;
        assertEquals(2, held.zenvania$getTactic());
        assertEquals(42, held.zenvania$getSquad());
        assertEquals(3, held.zenvania$getTacticRadius());
        assertEquals(2.5, settings(npc).zenvania$getComfortDistance());
    }

    @Test
    void defaultModeIsSetWithPermissionOnlyInRangeAndGivenToNewNpcsAfterRestart() {
        press(open(2).getButton(990));
        sync();
        // Button 67 starts inactive; press would fail unless picking a row made it clickable.
        assertFalse(sub().getButton(67).active);
        row("zenvania.gui.mode.theta");
        press(sub().getButton(5));
        press(sub().getButton(67));
        press(sub().getButton(66));
        sync();
        // The world default is stored per level through DefaultPathfinding, and the theta row
        // gives mode 5 here.
        assertEquals(5, game.call(() -> DefaultPathfinding.get(game.level).mode()));
        assertEquals("Default pathfinding mode saved for this world.", admin.messages().get(0).getString());
        // The reply reached the menu after its sub-screen closed; the menu's unsaved edits stay.
        assertTrue(settings(((GuiNpcAI) mc.screen).getAi()).zenvania$getAllowSprint());
        press(((GuiBasic) mc.screen).getButton(990));
        sync();
        // When the screen is reopened, the default button is inactive again.
        assertFalse(sub().getButton(67).active);

        ServerPlayer guest = player("Guest", 0);
        row("zenvania.gui.mode.jps");
        // The guest's click is accepted by the screen, but with permission 0 the server keeps mode
        // 5 and sends no message, and the button stays active.
        press(sub().getButton(67));
        sync();
        assertEquals(5, game.call(() -> DefaultPathfinding.get(game.level).mode()));
        assertTrue(guest.messages().isEmpty());
        assertTrue(sub().getButton(67).active);

        ServerPlayer again = player("Admin", 2);
        CompoundTag bad = new CompoundTag();
        bad.putInt("NPC_SetDefaultPathfinding", 8);
        // A hand-built save with mode 8 is ignored even from a level-2 player: the default stays 5
        // and no message comes back.
        Packets.sendServer(new SPacketMenuSave(EnumMenuType.AI, bad));
        sync();
        assertEquals(5, game.call(() -> DefaultPathfinding.get(game.level).mode()));
        assertTrue(again.messages().isEmpty());

        mc.setScreen(null);
        game.stop();
        // restart returns a new Harness, which is assigned to game so that close stops the running
        // one.
        game = game.restart();
        assertEquals(5, game.call(() -> DefaultPathfinding.get(game.level).mode()));
        EntityNPCInterface saved = game.call(() -> (EntityNPCInterface) game.level.getEntity(npc.getUUID()));
        assertEquals(0, settings(saved).zenvania$getMode());
        // The saved NPC keeps mode 0 while a newly built NPC gets the world default 5, so the
        // default applies only when an NPC is created.
        assertEquals(5, game.call(() -> settings(new EntityCustomNpc(EntityCustomNpc.TYPE, game.level)).zenvania$getMode()));
    }
}
