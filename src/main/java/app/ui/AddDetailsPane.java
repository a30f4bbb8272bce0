package app.ui;

/**
 * A details pane shown by AddDetailsActivity; it stores its edits when the user goes back.
 */
public interface AddDetailsPane {
    /**
     * Returns nothing, so a pane cannot tell its caller whether the edits were stored.
     */
    void save();
}
