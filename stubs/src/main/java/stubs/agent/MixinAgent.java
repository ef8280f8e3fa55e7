// Stand-in for the mod loader's Mixin launch: a Java agent that boots the real Mixin library and applies the configs.
package stubs.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "stubs/agent/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
            "org/slf4j/", "org/joml/", "org/lwjgl/", "org/openjdk/nashorn/", "com/electronwill/", "net/jodah/",
            "org/apache/logging/", "net/neoforged/bus/"};

    private MixinAgent() {}

    public static void premain(String args, Instrumentation inst) throws Exception {
        // a @Mixin target class that is missing fails the start (defaultRequire only covers injection points)
        if (System.getProperty("mixin.debug.strict.targets") == null) System.setProperty("mixin.debug.strict.targets", "true");
        MixinBootstrap.init();
        for (String config : (args == null ? "" : args).split(","))
            if (!config.isBlank()) Mixins.addConfiguration(config.trim());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // CLIENT: Mixin then applies both the common "mixins" and the "client" lists of every config.
        MixinEnvironment env = MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        IMixinTransformer transformer = AgentMixinService.factory.createTransformer();
        transformer.couldTransformClass(env, "java.lang.Object");
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null) return null;
                for (String prefix : SKIP) if (name.startsWith(prefix)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("[MixinAgent] failed to transform " + name);
                    t.printStackTrace();
                    return new byte[] {0}; // as under a real loader, the class then fails to load (NoClassDefFoundError)
                }
            }
        });
    }
}
