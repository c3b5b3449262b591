package app.map;

import app.map.coords.Coordinate;
import app.map.point.TrackPoint;
import app.map.rx.Flow;

import java.util.ArrayList;
import java.util.Collections;

public final class MarkerData {
    public final int markerIndex;
    public final boolean needsLocation;
    public final double latitude;
    public final double longitude;
    public final TrackImporter track;
    public final int type;

    /**
     * Point marker: no track, index 0, and no location sample requested.
     */
    public MarkerData(int type, double latitude, double longitude) {
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.track = null;
        this.markerIndex = 0;
        this.needsLocation = false;
    }

    /**
     * Path types anchor at the last track point, other types at the centroid, falling back to the
     * first point. The track must hold at least one point or get() throws.
     */
    public MarkerData(int type, TrackImporter track, int num, boolean needLocation) {
        Coordinate centroid;

        boolean pathType = MapObject.isPathType(type);
        ArrayList points = track.points;
        if (pathType) {
            int point = Collections.unmodifiableList(points).size() - 1;
            centroid = (Coordinate) Collections.unmodifiableList(points).get(point);
        } else {
            centroid = Flow.centroid(track);
        }

        this.type = type;
        double currentLatitude;
        if (centroid != null) {
            // The anchor must be a TrackPoint; any other Coordinate throws ClassCastException.
            currentLatitude = ((TrackPoint) centroid).latitude;
        } else {
            currentLatitude = ((TrackPoint) Collections.unmodifiableList(points).get(0)).latitude;
        }
        this.latitude = currentLatitude;
        this.longitude = centroid != null ? ((TrackPoint) centroid).longitude : ((TrackPoint) Collections.unmodifiableList(points).get(0)).longitude;
        this.track = track;
        this.markerIndex = num;
        this.needsLocation = needLocation;
    }

    /**
     * Always type 4, anchored at the centroid or, when that is null, at the first point.
     */
    public MarkerData(TrackImporter track) {
        TrackPoint centroid = Flow.centroid(track);
        this.type = 4;
        ArrayList points = track.points;
        this.latitude = centroid != null ? centroid.latitude : ((TrackPoint) Collections.unmodifiableList(points).get(0)).latitude;
        double longitude = centroid != null ? centroid.longitude : ((TrackPoint) Collections.unmodifiableList(points).get(0)).longitude;
        this.longitude = longitude;
        this.track = track;
        this.markerIndex = 0;
        this.needsLocation = false;
    }
}
