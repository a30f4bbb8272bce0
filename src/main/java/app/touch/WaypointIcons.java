package app.touch;

import com.evmerex.tabaccomapp.R;

/**
 * The waypoint icon set, by icon index (Waypoint.image, 0 ... 21; index 0 is the plain default
 * and is not offered for picking): the icon drawables, their highlighted (picked) form, and the
 * ids of the views that show them in the waypoint details screen and in the waypoint type grid.
 */
public final class WaypointIcons {

    /**
     * The four arrays are parallel: entry i of each belongs to icon index i, so all must keep 22
     * entries in the same order. Index 0 sits in every array even though it is not offered for
     * picking, so array indexes stay equal to Waypoint.image. INACTIVE_ICONS is the same array
     * object as icons, so writing an element through one name changes the other. The private
     * constructor keeps this a holder of constants with no instances.
     */
    private WaypointIcons() {
    }

    /** Icon of each type, in the lists and on the map. */
    public static final int[] icons = {
            R.drawable.waypoint_icon_0, R.drawable.waypoint_icon_1, R.drawable.waypoint_icon_2,
            R.drawable.waypoint_icon_3, R.drawable.waypoint_icon_4, R.drawable.waypoint_icon_5,
            R.drawable.waypoint_icon_6, R.drawable.waypoint_icon_7, R.drawable.waypoint_icon_8,
            R.drawable.waypoint_icon_9, R.drawable.waypoint_icon_10, R.drawable.waypoint_icon_11,
            R.drawable.waypoint_icon_12, R.drawable.waypoint_icon_13, R.drawable.waypoint_icon_14,
            R.drawable.waypoint_icon_15, R.drawable.waypoint_icon_16, R.drawable.waypoint_icon_17,
            R.drawable.waypoint_icon_18, R.drawable.waypoint_icon_19, R.drawable.waypoint_icon_20,
            R.drawable.waypoint_icon_21};

    /** The picked type in the details screen. */
    public static final int[] ACTIVE_ICONS = {
            R.drawable.waypoint_icon_0_selected, R.drawable.waypoint_icon_1_selected,
            R.drawable.waypoint_icon_2_selected, R.drawable.waypoint_icon_3_selected,
            R.drawable.waypoint_icon_4_selected, R.drawable.waypoint_icon_5_selected,
            R.drawable.waypoint_icon_6_selected, R.drawable.waypoint_icon_7_selected,
            R.drawable.waypoint_icon_8_selected, R.drawable.waypoint_icon_9_selected,
            R.drawable.waypoint_icon_10_selected, R.drawable.waypoint_icon_11_selected,
            R.drawable.waypoint_icon_12_selected, R.drawable.waypoint_icon_13_selected,
            R.drawable.waypoint_icon_14_selected, R.drawable.waypoint_icon_15_selected,
            R.drawable.waypoint_icon_16_selected, R.drawable.waypoint_icon_17_selected,
            R.drawable.waypoint_icon_18_selected, R.drawable.waypoint_icon_19_selected,
            R.drawable.waypoint_icon_20_selected, R.drawable.waypoint_icon_21_selected};

    /** The types not picked: the plain icons. */
    public static final int[] INACTIVE_ICONS = icons;

    /** ImageViews of the types in the waypoint details screen. */
    public static final int[] ICON_VIEW_IDS = {
            R.id.imageViewWaypointIcon0, R.id.imageViewWaypointIcon1, R.id.imageViewWaypointIcon2,
            R.id.imageViewWaypointIcon3, R.id.imageViewWaypointIcon4, R.id.imageViewWaypointIcon5,
            R.id.imageViewWaypointIcon6, R.id.imageViewWaypointIcon7, R.id.imageViewWaypointIcon8,
            R.id.imageViewWaypointIcon9, R.id.imageViewWaypointIcon10, R.id.imageViewWaypointIcon11,
            R.id.imageViewWaypointIcon12, R.id.imageViewWaypointIcon13, R.id.imageViewWaypointIcon14,
            R.id.imageViewWaypointIcon15, R.id.imageViewWaypointIcon16, R.id.imageViewWaypointIcon17,
            R.id.imageViewWaypointIcon18, R.id.imageViewWaypointIcon19, R.id.imageViewWaypointIcon20,
            R.id.imageViewWaypointIcon21};

    /** Views of the types in the waypoint type grid (layout waypoints_grid). */
    public static final int[] gridIds = {
            R.id.waypointGridIcon0, R.id.waypointGridIcon1, R.id.waypointGridIcon2,
            R.id.waypointGridIcon3, R.id.waypointGridIcon4, R.id.waypointGridIcon5,
            R.id.waypointGridIcon6, R.id.waypointGridIcon7, R.id.waypointGridIcon8,
            R.id.waypointGridIcon9, R.id.waypointGridIcon10, R.id.waypointGridIcon11,
            R.id.waypointGridIcon12, R.id.waypointGridIcon13, R.id.waypointGridIcon14,
            R.id.waypointGridIcon15, R.id.waypointGridIcon16, R.id.waypointGridIcon17,
            R.id.waypointGridIcon18, R.id.waypointGridIcon19, R.id.waypointGridIcon20,
            R.id.waypointGridIcon21};
}
