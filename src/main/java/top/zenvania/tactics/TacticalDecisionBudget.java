/*
 * Rations tactical decisions to at most 16 per tick, granting them in order of first request, so
 * an NPC denied this tick keeps its place if it asks again. Entries not refreshed for more than 2
 * ticks are dropped.
 */
package top.zenvania.tactics;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class TacticalDecisionBudget {
  private final LinkedHashMap<UUID, Long> waiting = new LinkedHashMap<>();
  private WeakReference<Object> owner = new WeakReference<>(null);
  private long tick = Long.MIN_VALUE;
  private int used;

  public boolean acquire(Object server, long now, UUID npc) {
    // A different server object or time going backwards clears the queue.
    if (owner.get() != server || now < tick) {
      waiting.clear();
      owner = new WeakReference<>(server);
      tick = Long.MIN_VALUE;
    }
    if (tick != now) {
      tick = now;
      used = 0;
      waiting.entrySet().removeIf(e -> now - e.getValue() > 2);
    }
    // Re-putting an existing key keeps its insertion position, which preserves queue order.
    waiting.put(npc, now);
    // Only the longest-waiting NPC may take one of the per-tick slots
    if (used >= 16 || !waiting.keySet().iterator().next().equals(npc)) {
      return false;
    }
    waiting.remove(npc);
    used++;
    return true;
  }
}
