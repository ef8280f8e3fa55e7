// Stand-in for FML's FMLCommonSetupEvent (net.neoforged.fml.event.lifecycle), written from the mod's callers.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
