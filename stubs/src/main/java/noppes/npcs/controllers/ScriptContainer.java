// Stand-in for CustomNPCs' ScriptContainer (noppes.npcs.controllers), written from the mod's callers.
package noppes.npcs.controllers;

import java.util.HashMap;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import noppes.npcs.api.entity.ICustomNpc;
import noppes.npcs.api.wrapper.NPCWrapper;
import noppes.npcs.entity.EntityNPCInterface;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/** Runs NPC scripts (JavaScript) with Data's entries as globals and an event whose npc is the NPC's wrapper. */
public class ScriptContainer {
    public static final HashMap<String, Object> Data = new HashMap<>();
    private static ScriptEngine engine;

    /** What a script sees as `event`. */
    public static class NpcEvent {
        public final ICustomNpc<?> npc;

        public NpcEvent(ICustomNpc<?> npc) {
            this.npc = npc;
        }
    }

    /** Runs the script's text and returns its last value; a Java exception thrown inside is rethrown as it is. */
    public static synchronized Object run(String script, EntityNPCInterface npc) {
        if (engine == null) engine = new NashornScriptEngineFactory().getScriptEngine();
        Bindings globals = engine.createBindings();
        globals.putAll(Data);
        globals.put("event", new NpcEvent(npc == null ? null : new NPCWrapper<>(npc)));
        try {
            return engine.eval(script, globals);
        } catch (ScriptException e) {
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof RuntimeException runtime) throw runtime;
            }
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
