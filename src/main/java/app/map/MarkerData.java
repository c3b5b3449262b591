/*
 * Immutable description of a marker to create: a type, an anchor latitude and longitude, and
 * optionally the source track, a style value and whether a location sample should go with it. The
 * point constructor takes coordinates directly; the track constructors derive the anchor from the
 * points.
 */
package app.map;

import app.geo.GeoUtils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;

public final class MarkerData {
    public final int style;
    /**
     * When true, SaveMarkerListener posts a location sample with the current fix after saving.
     */
    public final boolean needsLocation;
    public final double latitude;
    public final double longitude;
    public final TrackImporter track;
    public final int type;

    /**
     * Point marker: no track, style 0, and no location sample requested.
     */
    public MarkerData(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.track = null;
        this.style = 0;
        this.needsLocation = false;
    }

    /**
     * Path types anchor on the last track point; other types anchor on GeoUtils.computeCenter,
     * falling back to the first point when that returns null. An empty point list throws on either
     * lookup.
     */
    public MarkerData(int type, TrackImporter track, int style, boolean needLocation) {
        GeoPoint centroid;

        boolean pathType = Marker.isPathType(type);
        ArrayList<GeoPoint> points = track.points;
        if (pathType) {
            int last = Collections.unmodifiableList(points).size() - 1;
            centroid = Collections.unmodifiableList(points).get(last);
        } else {
            centroid = GeoUtils.computeCenter(track);
        }

        this.type = type;
        double currentLatitude;
        if (centroid != null) {
            currentLatitude = centroid.getLatitude();
        } else {
            currentLatitude = Collections.unmodifiableList(points).get(0).getLatitude();
        }
        this.latitude = currentLatitude;
        this.longitude = centroid != null ? centroid.getLongitude() : Collections.unmodifiableList(points).get(0).getLongitude();
        this.track = track;
        this.style = style;
        this.needsLocation = needLocation;
    }

    /**
     * Always type 4, anchored at the computed center or, if that is null, at the first point.
     */
    public MarkerData(TrackImporter track) {
        GeoPoint centroid = GeoUtils.computeCenter(track);
        this.type = 4;
        ArrayList<GeoPoint> points = track.points;
        this.latitude = centroid != null ? centroid.getLatitude() : Collections.unmodifiableList(points).get(0).getLatitude();
        double longitude = centroid != null ? centroid.getLongitude() : Collections.unmodifiableList(points).get(0).getLongitude();
        this.longitude = longitude;
        this.track = track;
        this.style = 0;
        this.needsLocation = false;
    }
}
