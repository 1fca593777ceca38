/*
 * Room maps each field to a column of track_header. The track id is a primary key that is not
 * generated, so the caller supplies it. The constructor takes the six scalar fields, the box is
 * set through its setters, and getMinDistanceToArea uses that box to measure how far a location
 * lies from the track.
 */
package su.selralia.forestplaces.db;

import android.location.Location;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Summary of one track: times, length in metres, name, lock flag (non-zero keeps the track from
 * deletion) and the latitude-longitude box around its points.
 */
@Entity(tableName = "track_header")
public class TrackHeader {

    @PrimaryKey
    @ColumnInfo(name = "track_id")
    private long trackId;
    @ColumnInfo(name = "start_time")
    private long startTime;
    @ColumnInfo(name = "finish_time")
    private long finishTime;
    private long length;
    private String name;
    private int locked;
    @ColumnInfo(name = "min_lat")
    private double minLat;
    @ColumnInfo(name = "max_lat")
    private double maxLat;
    @ColumnInfo(name = "min_lng")
    private double minLng;
    @ColumnInfo(name = "max_lng")
    private double maxLng;

    /**
     * The box fields stay at 0.0 until their setters are called.
     */
    public TrackHeader(long trackId, long startTime, long finishTime, long length, String name, int locked) {
        this.trackId = trackId;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.length = length;
        this.name = name;
        this.locked = locked;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public double getMinLat() {
        return minLat;
    }

    public void setMinLat(double minLat) {
        this.minLat = minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public void setMaxLat(double maxLat) {
        this.maxLat = maxLat;
    }

    public double getMinLng() {
        return minLng;
    }

    public void setMinLng(double minLng) {
        this.minLng = minLng;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public void setMaxLng(double maxLng) {
        this.maxLng = maxLng;
    }

    /**
     * Whole metres from the location to the nearest point of the track's box; 0 inside the box.
     */
    public int getMinDistanceToArea(Location location) {
        // Clamping each coordinate into the box gives the nearest point on the box, or the
        // location itself when it lies inside, so the distance is 0. Example: box latitude 55.0 to
        // 55.1 and location latitude 55.2, so lat becomes 55.1; with the longitude inside the box
        // the result is about 11 km along the meridian.
        double lat = Math.max(minLat, Math.min(maxLat, location.getLatitude()));
        double lng = Math.max(minLng, Math.min(maxLng, location.getLongitude()));
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), lat, lng, distance);
        // Truncated to whole metres, e.g. 11119.5 becomes 11119.
        return (int) distance[0];
    }
}
