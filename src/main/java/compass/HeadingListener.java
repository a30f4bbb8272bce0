package compass;

/**
 * Receives the compass heading in degrees clockwise from north.
 */
public interface HeadingListener {

    /**
     * Called for each new heading, with bearing in degrees clockwise from north.
     */
    void onBearingChanged(float bearing);
}
