/*
 * Callback that receives the left, top, right and bottom edges of a view.
 */
package app.map;

public interface OnBoundsChangedListener {

    void onBoundsChanged(int viewLeft, int viewTop, int viewRight, int viewBottom);
}
