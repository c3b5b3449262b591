package app.anim;

/**
 * Listener for the start and cancel of an animation (the role GeoUtils implements).
 */
public interface AnimationListener {
    void onAnimationStart();

    void onAnimationCancel();
}
