// Stand-in for CustomNPCs' GuiNpcAI (noppes.npcs.client.gui.mainmenu), written from the mod's callers.
package noppes.npcs.client.gui.mainmenu;

import net.minecraft.nbt.CompoundTag;

import noppes.npcs.constants.EnumMenuType;
import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataAI;
import noppes.npcs.packets.Packets;
import noppes.npcs.packets.server.SPacketMenuGet;
import noppes.npcs.packets.server.SPacketMenuSave;
import noppes.npcs.shared.client.gui.components.GuiBasic;
import noppes.npcs.shared.client.gui.components.GuiButtonNop;
import noppes.npcs.shared.client.gui.components.GuiLabel;
import noppes.npcs.shared.client.gui.listeners.IGuiData;

/** The NPC's AI menu: edits a client copy of its DataAI, fetched on open and sent back on close. */
public class GuiNpcAI extends GuiBasic implements IGuiData {
    private static final String[] RESPONSES = {"gui.retaliate", "ai.panic", "ai.retreat", "ai.nothing"};
    private static final String[] MOVEMENTS = {"movement.ground", "movement.flying", "movement.swimming"};
    public final EntityNPCInterface npc;
    private DataAI ai = new DataAI(null);
    private boolean requested;

    public GuiNpcAI(EntityNPCInterface npc) {
        this.npc = npc;
        imageWidth = 300;
        imageHeight = 200;
    }

    public DataAI getAi() { return ai; }

    /**
     * This stub's menu edits only the attack response and the movement type; the CustomNPCs AI
     * menu also edits many other settings of DataAI.
     */
    @Override
    public void init() {
        super.init();
        if (!requested) {
            requested = true;
            Packets.sendServer(new SPacketMenuGet(EnumMenuType.AI));
        }
        addLabel(new GuiLabel(0, "ai.enemyresponse", guiLeft + 10, guiTop + 16));
        addButton(new GuiButtonNop(this, 0, guiLeft + 150, guiTop + 10, 80, 20, RESPONSES[Math.floorMod(ai.onAttack, RESPONSES.length)]));
        addLabel(new GuiLabel(1, "ai.movement", guiLeft + 10, guiTop + 41));
        addButton(new GuiButtonNop(this, 1, guiLeft + 150, guiTop + 35, 80, 20, MOVEMENTS[Math.floorMod(ai.movementType, MOVEMENTS.length)]));
        addButton(new GuiButtonNop(this, 66, guiLeft + 10, guiTop + imageHeight - 26, 60, 20, "gui.done"));
    }

    @Override
    public void setGuiData(CompoundTag compound) {
        ai.readToNBT(compound);
        init();
    }

    /** 0 cycles the response to an attack (0..3), 1 the movement type (0..2), 66 closes. */
    @Override
    public void buttonEvent(GuiButtonNop button) {
        if (button.id == 0) ai.onAttack = (ai.onAttack + 1) % RESPONSES.length;
        else if (button.id == 1) ai.movementType = (ai.movementType + 1) % MOVEMENTS.length;
        else if (button.id == 66) { close(); return; }
        else return;
        init();
    }

    @Override
    public void onClose() {
        Packets.sendServer(new SPacketMenuSave(EnumMenuType.AI, ai.save(new CompoundTag())));
        super.onClose();
    }
}
