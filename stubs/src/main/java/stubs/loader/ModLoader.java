// Stand-in for NeoForge's mod loading: reads META-INF/neoforge.mods.toml, builds each @Mod class with its
// mod bus and ModContainer, loads its config files and posts the config and common-setup events.
package stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.bus.api.IEventBus;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final Path configDir;
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<Object> mods = new ArrayList<>();

    public ModLoader(Path gameDir) {
        this.configDir = gameDir.resolve("config");
    }

    /** Finds, constructs and sets up every mod listed in a neoforge.mods.toml on the class path. */
    public ModLoader load() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> tomls = loader.getResources(MODS_TOML);
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Config toml;
            try (InputStream in = url.openStream()) {
                toml = new TomlParser().parse(in);
            }
            List<Config> entries = toml.get("mods");
            for (Config entry : entries) {
                String modId = entry.get("modId");
                String className = findModClass(url, modId);
                if (className == null) {
                    throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + url);
                }
                ModContainer container = new ModContainer(modId);
                IEventBus modBus = container.getEventBus();
                // Only a constructor taking exactly (IEventBus, ModContainer) is accepted.
                // NeoForge also lets the @Mod constructor take these, and the Dist, in any order,
                // or take no arguments.
                mods.add(Class.forName(className, true, loader).getConstructor(IEventBus.class, ModContainer.class)
                        .newInstance(modBus, container));
                containers.add(container);
            }
        }
        Files.createDirectories(configDir);
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
                container.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        for (ModContainer container : containers) {
            container.getEventBus().post(new FMLCommonSetupEvent());
        }
        return this;
    }

    /** Reads every config file again and posts the reloading event, as NeoForge does when a file changes. */
    public void reloadConfigs() {
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
                container.getEventBus().post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    public Path configFile(String fileName) {
        return configDir.resolve(fileName);
    }

    public List<Object> mods() {
        return mods;
    }

    /** Scans the class files beside the toml (a folder or a jar) for the class annotated @Mod(modId). */
    private static String findModClass(URL toml, String modId) throws IOException {
        List<byte[]> classes = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                for (var entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        classes.add(in.readAllBytes());
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    classes.add(Files.readAllBytes(file));
                }
            }
        }
        for (byte[] bytes : classes) {
            String[] found = new String[1];
            new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!MOD_ANNOTATION.equals(descriptor)) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name) && modId.equals(value)) {
                                found[0] = new ClassReader(bytes).getClassName().replace('/', '.');
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] != null) {
                return found[0];
            }
        }
        return null;
    }
}
