// Stand-in for FML's IConfigSpec (net.neoforged.fml.config), written from the mod's callers.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file);
}
