/*
 * Represents one point of interest in an augmented-reality camera view, from its geographic
 * position to the marker, category icon and distance callout drawn on screen. On each location
 * update onLocationChanged() turns latitude, longitude and altitude into a metre offset from the
 * user. projectToScreen() then moves worldPos and upVector by that offset, transforms them with
 * the camera, and sets projectedPos, projectedPosAlt and inView. draw() reads those results, so
 * within a frame it should run after projection. setDistance() and draw() share labelDirty so the
 * label is rebuilt only when needed, while the static offsets, icons and label style are shared by
 * every instance.
 */
package com.evmerex.tabaccomapp.augmentedreality;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import java.text.DecimalFormat;

import sources.DataSourceEntry;

import geo.GeoPosition;

import geometry.camera.VirtualCamera;
import geometry.camera.Matrix3;
import geometry.camera.Vector3;

import poi.PointOfInterest;

import placemark.ArConfig;
import render.CalloutBox;
import render.TextLabel;

public class ArPointOfInterest implements PointOfInterest {
    /**
     * Shared pixel shifts used in draw(): the Y shift moves both the marker and the callout, the X
     * shift moves only the callout.
     */
    public static int markerOffsetY = 0;
    public static int markerOffsetX = 0;

    /**
     * Sine and cosine factors computed once in the static block and used only to place the callout
     * in draw().
     */
    public static final float tiltCos;
    public static final float tiltSin;
    public static final DecimalFormat distanceFormat;
    /**
     * Icons for category ordinals 0 to 3, chosen in draw() by category.ordinal(); the same four
     * bitmaps serve every instance.
     */
    public static Bitmap categoryIcon0;
    public static Bitmap categoryIcon1;
    public static Bitmap categoryIcon2;
    public static Bitmap categoryIcon3;

    public static Bitmap markerIcon;

    public ARState.Listener listener;

    public static int labelStyle;

    public final DataSourceEntry.FilterType category;

    public final String title;
    public final GeoPosition geoPosition;

    public boolean inView; //questo indica se è visibile a schermo
    /**
     * Primary sort key in compareTo(); a lower rank sorts first whatever the distance.
     */
    public int rank;
    public String name;

    // screen position of the point; z keeps the depth in camera space
    public final Vector3 projectedPos = new Vector3(0, 0, 0);
    // screen position of the end of the up vector
    public final Vector3 projectedPosAlt = new Vector3(0, 0, 0);
    // offset of the point from the user's location in metres, set in onLocationChanged()
    public final Vector3 offsetVec = new Vector3(0, 0, 0);
    // local world position the offset is added to
    public final Vector3 worldPos = new Vector3(0, 0, 0);
    /**
     * Unit up vector; projectToScreen() moves it by offsetVec only, not by worldPos, and projects
     * it into projectedPosAlt.
     */
    public final Vector3 upVector = new Vector3(0, 1f, 0);

    public CalloutBox calloutBox = new CalloutBox();
    public TextLabel label;
    /**
     * Starts true so the first draw() always builds label; the callout block in draw() reads
     * label.height and relies on that.
     */
    public boolean labelDirty = true;

    public double distance;
    /**
     * Starting at -1 makes the first setDistance() with any other value count as a change and mark
     * the label dirty.
     */
    public double prevDistance = -1;
    public String labelString = "";
    public boolean selected = false;

    static {
        tiltCos = (float) StrictMath.cos(40.0);
        tiltSin = (float) StrictMath.sin(40.0);
        distanceFormat = new DecimalFormat("@#");
    }

    public ArPointOfInterest(String name, String title, double latitude, double longitude, double altitude, int rank, DataSourceEntry.FilterType category) {
        this.title = title;
        // An altitude of exactly 0 is treated by onLocationChanged() as unset and replaced with
        // the user's altitude.
        this.geoPosition = new GeoPosition(latitude, longitude, altitude);
        this.rank = rank;
        this.category = category;
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public double getLatitude() {
        return this.geoPosition.latitude;
    }

    @Override
    public double getLongitude() {
        return this.geoPosition.longitude;
    }

    @Override
    public void setDistance(double distance) {
        // The label is rebuilt only when the distance really changes; an unchanged distance leaves
        // labelDirty as it is, so a rebuild still pending is kept and draw() clears it.
        if (prevDistance != distance) {
            this.distance = distance;
            labelDirty = true;
            prevDistance = distance;
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    @Override
    public void draw(ArConfig arConfig) {
        // The marker, callout and category icon are drawn only while projectToScreen() left inView
        // true; the label below is still rebuilt when dirty so it is ready once the point comes
        // into view.
        if(inView){
            // marker icon
            arConfig.drawBitmap(markerIcon, projectedPos.x - 3, projectedPos.y - markerOffsetY);
        }

        // Font size scales with view width: for width 1080 it is round(108.0) + 1 = 109, and the
        // label size is round(109 / 3) + 1 = 37.
        float fontSize = Math.round(arConfig.width / 10f) + 1;

        // draw text label with info box
        if (labelDirty) {
            // common label, use every frame
            if (distance < 1000.0) {
                labelString = title + " (" + distanceFormat.format(distance) + "m)";
            } else {
                labelString = title + " (" + distanceFormat.format(distance / 1000.0) + "km)";
            }
            label = new TextLabel(labelString, Math.round(fontSize / 3f) + 1, 500, arConfig, false);
            label.style = labelStyle;

            label.background = Color.WHITE;
            labelDirty = false;
        }
        if(inView){
            // info box
            calloutBox.content = label;
            float h = label.height;
            float w = label.getWidth();
            calloutBox.padding = h / 2;
            calloutBox.height = h * 2;
            calloutBox.width = w * 2;
            arConfig.paint.setStrokeWidth(1f);

            arConfig.setFill(true);
            // The anchor starts at the marker position, adds markerOffsetX and subtracts
            // markerOffsetY, then subtracts quarter-box terms, with tiltCos and tiltSin mixing the
            // width and height parts.
            arConfig.drawObject(calloutBox,
                    projectedPos.x - 3 + markerOffsetX - calloutBox.height / 4 - calloutBox.height / 4 - calloutBox.height / 4 * tiltCos + calloutBox.width / 4 * tiltSin,
                    projectedPos.y - markerOffsetY - calloutBox.width / 4 - calloutBox.height / 4 * tiltSin - calloutBox.width / 4 * tiltCos,
                    -40f, 1f
            );
        }
        // a category icon
        if(inView){
            // Ordinals 0 to 3 each get their own icon and horizontal shift, all 15 px above the
            // projected point; any other ordinal draws no icon.
            switch (category.ordinal()) {
                case 0:
                    arConfig.drawBitmap(
                            categoryIcon0, projectedPos.x - 25.5f, projectedPos.y - 15
                    );
                    break;
                case 1:
                    arConfig.drawBitmap(
                            categoryIcon1, projectedPos.x - 24f, projectedPos.y - 15
                    );
                    break;
                case 2:
                    arConfig.drawBitmap(
                            categoryIcon2, projectedPos.x - 18.5f, projectedPos.y - 15
                    );
                    break;
                case 3:
                    arConfig.drawBitmap(
                            categoryIcon3, projectedPos.x - 15, projectedPos.y - 15
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int compareTo(PointOfInterest pointOfInterest) {
        // The cast throws ClassCastException for any PointOfInterest that is not an
        // ArPointOfInterest.
        ArPointOfInterest poi = (ArPointOfInterest) pointOfInterest;
        // Sorts by ascending rank, then by ascending distance: rank 1 at 900 m comes before rank 2
        // at 10 m, and with equal ranks 10 m comes before 900 m. Different ranks never compare as
        // 0.
        if(this.rank == poi.rank){
            return Double.compare(this.distance,poi.distance);
        }else{
            return this.rank < poi.rank ? -1 : 1;
        }
    }

    @Override
    public boolean equals(Object object) {
       // Equality is by name alone, against any PointOfInterest; a point whose name is null equals
       // nothing, not even itself.
       if(object instanceof  PointOfInterest && this.name != null){
           return this.name.equals(((PointOfInterest) object).getName());
       }
       return false;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, matching equals(); it dereferences name, so name must be non-null
        // when this is called.
        return this.name.hashCode();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A 0 altitude is replaced by the user's altitude, which makes the vertical offset 0; once
        // replaced by a non-zero value it stays fixed on later updates.
        if (this.geoPosition.altitude == 0d) {
            this.geoPosition.altitude = location.getAltitude(); //altitudine di posizione
        }

        GeoPosition geoPosition = this.geoPosition;

            Vector3 offsetVec = this.offsetVec;

            // calculate offset vector
            float result1[] = new float[1];
            // North-south distance in metres: both ends share the user's longitude, so only the
            // latitude differs.
            Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                geoPosition.latitude,
                location.getLongitude(),
                result1
            );

            float result2[] = new float[1];
            // East-west distance in metres along the user's latitude, with only the longitude
            // differing.
            Location.distanceBetween(
                location.getLatitude(),
                location.getLongitude(),
                location.getLatitude(),
                geoPosition.longitude,
                result2
            );

        double result3 = geoPosition.altitude - (double) location.getAltitude();

        // Signs: a point north of the user gets a negative z, and a point west of the user gets a
        // negative x.
        if (location.getLatitude() < geoPosition.latitude) {
            result1[0] = -result1[0];
        }
        if (location.getLongitude() > geoPosition.longitude) {
            result2[0] = -result2[0];
        }

            // The offset holds east, up and south in metres: a point 100 m north, 50 m east and 10
            // m higher gives (50, 10, -100).
            offsetVec.set(
                result2[0],
                (float) result3,
                result1[0]
            );

    }

    @Override
    public void projectToScreen(VirtualCamera camera, float hdp, float vdp) {
        Vector3 worldPos = this.worldPos;
        float x1 = worldPos.x;
        float y1 = worldPos.y;
        float z = worldPos.z;

        Vector3 upVector = this.upVector;
        float x2 = upVector.x;
        float y2 = upVector.y;
        float z1 = upVector.z;

        Vector3 offsetVec = this.offsetVec;
        float o1 = offsetVec.x;
        float o2 = offsetVec.y;
        float o3 = offsetVec.z;

        // world and up positions moved by the local offset, then into camera space
        Vector3 tempVecWorld = new Vector3(x1 + o1, y1 + o2, z + o3);
        Vector3 tempVecUp = new Vector3(x2 + o1, y2 + o2, z1 + o3);
        Vector3 camPos = camera.position;

        // The camera position is subtracted before rotating by the orientation matrix, so both
        // vectors end up relative to the camera.
        float tempVec3_x = -camPos.x;
        float tempVec3_y = -camPos.y;
        float tempVec3_z = -camPos.z;

        Matrix3 camOr = camera.orientation;

        Vector3 tempVecWorld2 = new Vector3(
                camOr.m00 * (tempVecWorld.x + tempVec3_x) + camOr.m01 * (tempVecWorld.y + tempVec3_y) + camOr.m02 * (tempVecWorld.z + tempVec3_z),
                camOr.m10 * (tempVecWorld.x + tempVec3_x) + camOr.m11 * (tempVecWorld.y + tempVec3_y) + camOr.m12 * (tempVecWorld.z + tempVec3_z),
                camOr.m20 * (tempVecWorld.x + tempVec3_x) + camOr.m21 * (tempVecWorld.y + tempVec3_y) + camOr.m22 * (tempVecWorld.z + tempVec3_z)
        );

        Vector3 tempVecUp2 = new Vector3(
                camOr.m00 * (tempVecUp.x + tempVec3_x) + camOr.m01 * (tempVecUp.y + tempVec3_y) + camOr.m02 * (tempVecUp.z + tempVec3_z),
                camOr.m10 * (tempVecUp.x + tempVec3_x) + camOr.m11 * (tempVecUp.y + tempVec3_y) + camOr.m12 * (tempVecUp.z + tempVec3_z),
                camOr.m20 * (tempVecUp.x + tempVec3_x) + camOr.m21 * (tempVecUp.y + tempVec3_y) + camOr.m22 * (tempVecUp.z + tempVec3_z)
        );

        // This is a perspective divide by -z with camera.focalLength as the scale, centred on the
        // screen plus the hdp and vdp shifts. Screen y is flipped because y points up in camera
        // space.
        projectedPos.set(
                tempVecWorld2.x * camera.focalLength / -tempVecWorld2.z + hdp + camera.width / 2,
                -tempVecWorld2.y * camera.focalLength / -tempVecWorld2.z + vdp + camera.height / 2,
                tempVecWorld2.z
        );

        // Same projection for the up point. Example for either: camera-space (2, 1, -10),
        // focalLength 500, a 1000 x 800 camera and no shifts give screen (2 * 500 / 10 + 500, -1 *
        // 500 / 10 + 400) = (600, 350).
        projectedPosAlt.set(
                tempVecUp2.x * camera.focalLength / -tempVecUp2.z + hdp + camera.width / 2,
                -tempVecUp2.y * camera.focalLength / -tempVecUp2.z + vdp + camera.height / 2,
                tempVecUp2.z
        );
        inView = false;
        // Visible only when more than one unit in front of the camera, which looks along negative
        // z; for points at or behind z = -1, draw() skips the marker, callout and icon.
        if (this.projectedPos.z < -1.0f) {
            inView = true;
        } else {
            inView = false;
        }

    }
}
