/*
 * Computes one avoidance velocity on the x/z plane. Each neighbor adds a soft repulsion while it
 * is inside the comfort clearance, and it also adds one hard ORCA half-plane. An incremental
 * linear program then moves the desired velocity into those half-planes within the allowed-speed
 * circle. When the half-planes leave no velocity, solve returns Velocity.ZERO.
 */
package top.zenvania.traffic;

import java.util.ArrayList;
import java.util.List;

/** Small linear-programming ORCA solver used as a continuous local motion finisher. */
public final class OrcaSolver {
    public record Velocity(double x, double z) {
        public static final Velocity ZERO = new Velocity(0, 0);
        public Velocity add(Velocity v) { return new Velocity(x + v.x, z + v.z); }
        public Velocity subtract(Velocity v) { return new Velocity(x - v.x, z - v.z); }
        public Velocity scale(double s) { return new Velocity(x * s, z * s); }
        public double dot(Velocity v) { return x * v.x + z * v.z; }
        public double length() { return Math.hypot(x, z); }
        /**
         * Only longer vectors are rescaled: (3,4) limited to 2.5 becomes (1.5,2.0), and shorter
         * ones come back as this.
         */
        public Velocity limit(double max) { double l = length(); return l > max ? scale(max / l) : this; }
    }
    /**
     * When a neighbor is reciprocal, self shifts by only half of the ORCA correction against it.
     */
    public record Agent(long id, double x, double z, double vx, double vz, double radius, double comfort, boolean reciprocal) {}
    /**
     * Constraint normal·v >= point, where point is the boundary's offset from the origin along the
     * normal.
     */
    private record Plane(Velocity normal, double point) {}

    private OrcaSolver() {}
    public static Velocity solve(Agent self, List<Agent> neighbors, Velocity preferred, double maxSpeed, boolean passage) {
        Velocity base = new Velocity(self.vx, self.vz), repulsion = Velocity.ZERO;
        List<Plane> planes = new ArrayList<>(neighbors.size());
        double allowedSpeed = maxSpeed;
        for (Agent other : neighbors) {
            Velocity p = new Velocity(other.x - self.x, other.z - self.z);
            // Radii 0.3 and 0.3 give radius 0.63; comforts of 1.0 each then give clearance 1.63,
            // or 0.83 in a passage.
            double distance = p.length(), radius = self.radius + other.radius + 0.03;
            double clearance = radius + (self.comfort + other.comfort) * (passage ? 0.1 : 0.5);
            if (distance < clearance) {
                Velocity escape = distance > 1.0e-6 ? p.scale(-1.0 / distance) : new Velocity(self.id < other.id ? -1 : 1, 0);
                // urgency runs from 0 at the clearance edge to 1 at distance radius, and the 0.1
                // floor guards a near-zero comfort band; squaring it keeps the push weak near the
                // edge.
                double urgency = Math.min(1.0, (clearance - distance) / Math.max(0.1, clearance - radius));
                repulsion = repulsion.add(escape.scale(urgency * urgency * maxSpeed * 0.65));
                // Heading toward a neighbor inside the inner 30% of its comfort band caps speed
                // linearly, down to zero at contact; radius 0.63, clearance 1.63 and distance 0.78
                // give half of maxSpeed.
                if (preferred.dot(p) > 0 && distance < radius + (clearance - radius) * 0.3) {
                    allowedSpeed = Math.min(allowedSpeed, maxSpeed * Math.max(0.0,
                        (distance - radius) / Math.max(0.1, (clearance - radius) * 0.3)));
                }
            }
            Velocity relative = base.subtract(new Velocity(other.vx, other.vz));
            Velocity normal, displacement;
            if (distance > radius) {
                double horizon = 12.0;
                Velocity m = relative.subtract(p.scale(1.0 / horizon));
                double d = m.dot(p), l2 = m.dot(m);
                // A negative dot with p and this test put relative nearest the cutoff arc of
                // radius radius/horizon, so the correction is radial from the cutoff center.
                if (d < 0 && d * d > radius * radius * l2) {
                    double l = m.length();
                    normal = m.scale(1.0 / Math.max(1.0e-9, l));
                    displacement = normal.scale(radius / horizon - l);
                } else {
                    double leg = Math.sqrt(Math.max(0.0, distance * distance - radius * radius));
                    double cross = p.x * m.z - p.z * m.x;
                    Velocity dir = cross > 0
                        ? new Velocity(p.x * leg - p.z * radius, p.x * radius + p.z * leg)
                        : new Velocity(-p.x * leg - p.z * radius, p.x * radius - p.z * leg);
                    // The unnormalized leg vector has length distance squared, so this makes dir a
                    // unit vector along the tangent leg that the cross-product sign picked.
                    dir = dir.scale(1.0 / (distance * distance));
                    normal = new Velocity(-dir.z, dir.x);
                    displacement = dir.scale(relative.dot(dir)).subtract(relative);
                }
            } else {
                Velocity m = relative.subtract(p);
                double l = m.length();
                normal = l > 1.0e-9 ? m.scale(1.0 / l) : new Velocity(self.id < other.id ? -1 : 1, 0);
                displacement = normal.scale(radius - l);
            }
            Velocity point = base.add(displacement.scale(other.reciprocal ? 0.5 : 1.0));
            planes.add(new Plane(normal, normal.dot(point)));
        }
        // Repulsion is added before the limit, so it shares allowedSpeed with the preferred
        // heading.
        Velocity desired = preferred.add(repulsion).limit(allowedSpeed);
        // A small side-step component turns ORCA's central singularity into stream
        // behavior, preventing perfectly opposed agents from selecting one midpoint.
        if (!neighbors.isEmpty() && !passage)
            desired = desired.add(new Velocity(preferred.z, -preferred.x).scale(0.06)).limit(allowedSpeed);
        // Planes are visited in order, and current moves only when it violates one. It then moves
        // to the boundary point nearest desired that keeps every earlier plane and the speed
        // circle.
        Velocity current = desired;
        final double epsilon = 1.0e-8;
        for (int i = 0; i < planes.size(); i++) {
            Plane plane = planes.get(i);
            if (plane.normal.dot(current) >= plane.point - epsilon) continue;
            // With a unit normal, plane.point is the least speed this plane allows, so an offset
            // above allowedSpeed leaves nothing that fits.
            if (plane.point > allowedSpeed) return Velocity.ZERO;
            Velocity line = plane.normal.scale(plane.point);
            Velocity direction = new Velocity(-plane.normal.z, plane.normal.x);
            // This is the half-chord of the speed circle on this boundary; allowedSpeed 1.0 and
            // offset 0.6 give t in [-0.8, 0.8].
            double radius = Math.sqrt(Math.max(0.0, allowedSpeed * allowedSpeed - plane.point * plane.point));
            double minimum = -radius, maximum = radius;
            for (int j = 0; j < i; j++) {
                Plane before = planes.get(j);
                // Plane j needs t·denominator >= numerator. A positive denominator raises minimum
                // and a negative one lowers maximum, while a parallel plane can only fail
                // outright.
                double denominator = before.normal.dot(direction);
                double numerator = before.point - before.normal.dot(line);
                if (Math.abs(denominator) < epsilon) {
                    if (numerator > epsilon) return Velocity.ZERO;
                } else if (denominator > 0) minimum = Math.max(minimum, numerator / denominator);
                else maximum = Math.min(maximum, numerator / denominator);
                if (minimum > maximum + epsilon) return Velocity.ZERO;
            }
            double t = Math.max(minimum, Math.min(maximum, desired.subtract(line).dot(direction)));
            current = line.add(direction.scale(t));
        }
        return current;
    }
}
