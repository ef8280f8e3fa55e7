// Stand-in for FML's ModConfig (net.neoforged.fml.config), written from the mod's callers.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    /**
     * Only COMMON here; NeoForge also has CLIENT, SERVER and STARTUP.
     */
    public enum Type { COMMON }

    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
    }

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }
}
