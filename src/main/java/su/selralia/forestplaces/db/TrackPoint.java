/*
 * A Room entity for one recorded location in a track, stored in `track_points` and also Parcelable
 * so it can be passed inside a Parcel. The Parcel constructor and writeToParcel must keep the same
 * field order. The class also converts the point to a map LatLng and measures the distance to
 * another point.
 */
package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;

import com.google.android.gms.maps.model.LatLng;

/**
 * The composite key allows one point per (track_id, point_time) pair; the separate indexes let
 * lookups by either column alone avoid a full scan.
 */
@Entity (tableName = "track_points",
        primaryKeys = { "track_id", "point_time" },
        indices = { @Index("track_id"), @Index("point_time") })
public class TrackPoint implements Parcelable {

    @ColumnInfo(name = "track_id")
    private long trackId;
    @ColumnInfo(name = "point_time")
    private long pointTime;
    @ColumnInfo
    private double latitude;
    @ColumnInfo
    private double longitude;
    @ColumnInfo
    private int sigma;

    public TrackPoint(long trackId, long pointTime, double latitude, double longitude, int sigma) {
        this.trackId = trackId;
        this.pointTime = pointTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sigma = sigma;
    }

    // Reads fields in exactly the order writeToParcel writes them; changing one order without the
    // other mixes up values, for example swapping latitude and longitude.
    protected TrackPoint(Parcel in) {
        trackId = in.readLong();
        pointTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        sigma = in.readInt();
    }

    public static final Creator<TrackPoint> CREATOR = new Creator<TrackPoint>() {
        @Override
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        @Override
        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getPointTime() {
        return pointTime;
    }

    public void setPointTime(long pointTime) {
        this.pointTime = pointTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getSigma() {
        return sigma;
    }

    public void setSigma(int sigma) {
        this.sigma = sigma;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    // distanceBetween writes the distance in meters to element 0 and bearings to the other
    // elements, so the array needs room for three. The cast drops the fraction, so 12.9 m returns
    // 12.
    public long distanceTo(TrackPoint other) {
        float[] distance = new float[3];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude,
                distance);
        return (long) distance[0];
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is trackId, pointTime, latitude, longitude, sigma, matching the Parcel
        // constructor.
        parcel.writeLong(trackId);
        parcel.writeLong(pointTime);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeInt(sigma);
    }
}
