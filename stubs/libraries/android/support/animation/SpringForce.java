/* Stand-in for SpringForce of the support dynamic-animation library (android.support.animation), which no registry
 * serves: the spring's rest position, damping ratio and stiffness (mass 1). */
package android.support.animation;

/**
 * A spring for {@link SpringAnimation}.
 */
public final class SpringForce {
    public static final float DAMPING_RATIO_HIGH_BOUNCY = 0.2f;
    public static final float STIFFNESS_VERY_LOW = 50f;

    final float finalPosition;
    float dampingRatio = 0.5f;
    float stiffness = 1500f;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }
}
