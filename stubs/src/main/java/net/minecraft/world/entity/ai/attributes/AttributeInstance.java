// Stand-in for Minecraft 1.21's AttributeInstance (net.minecraft.world.entity.ai.attributes), written from the mod's callers.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.baseValue = attribute.value().getDefaultValue();
    }

    public void setBaseValue(double value) { this.baseValue = value; }
    public double getValue() { return baseValue; }
}
