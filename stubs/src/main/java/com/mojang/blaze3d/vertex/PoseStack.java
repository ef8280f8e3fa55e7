// Stand-in for Minecraft 1.21's PoseStack (com.mojang.blaze3d.vertex), written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transformation matrices. */
public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Matrix4f()); }

    public void pushPose() { stack.push(new Matrix4f(last())); }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    /** The current (top) matrix. */
    public Matrix4f last() { return stack.peek(); }

    public void translate(float x, float y, float z) { last().translate(x, y, z); }
    public void mulPose(Quaternionf rotation) { last().rotate(rotation); }
}
