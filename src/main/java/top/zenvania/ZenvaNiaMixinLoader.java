package top.zenvania;

import java.util.Arrays;
import java.util.List;

import zone.rong.mixinbooter.ILateMixinLoader;

/** Late registration of the main and the attachment mixin configs. */
public final class ZenvaNiaMixinLoader implements ILateMixinLoader {
    @Override
    public List<String> getMixinConfigs() {
        // Late registration lets both configs target classes of other mods, such as the NPC
        // entity, which are loaded by then.
        return Arrays.asList("mixins.zenvania.json", "mixins.zenvania.attachment.json");
    }
}
