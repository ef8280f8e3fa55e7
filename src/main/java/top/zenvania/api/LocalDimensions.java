package top.zenvania.api;

/** An NPC's unrotated body size in its attached frame: width is local X, height runs along the support normal, depth is local Z. */
public record LocalDimensions(double width, double height, double depth) {
}
