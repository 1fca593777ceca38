/*
 * Carries a whole track across an intent as one parcel. writeToParcel writes a presence flag, the
 * header fields and the point list, and the Parcel constructor reads them back in the same order,
 * so the two must change together. The bounds are computed from the points, not taken from the
 * header's stored box.
 */
package su.selralia.forestplaces.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import su.selralia.forestplaces.utils.PlaceTools;

/**
 * A track header with its points, handed to MapActivity in an intent. The header may be null.
 */
public class Track implements Parcelable {
    private TrackHeader trackHeader;
    private final List<TrackPoint> listOfPoints;

    public Track(TrackHeader trackHeader, List<TrackPoint> listOfPoints) {
        this.trackHeader = trackHeader;
        this.listOfPoints = listOfPoints;
    }

    // Reads what writeToParcel writes: a header flag, the header's ten fields, then the points.
    protected Track(Parcel in) {
        // A zero flag leaves trackHeader null, as for a track written without a header.
        if (in.readInt() != 0) {
            // The six constructor arguments are read in the order they were written; the box goes
            // through setters because the constructor does not take it.
            trackHeader = new TrackHeader(in.readLong(), in.readLong(), in.readLong(), in.readLong(),
                    in.readString(), in.readInt());
            trackHeader.setMinLat(in.readDouble());
            trackHeader.setMaxLat(in.readDouble());
            trackHeader.setMinLng(in.readDouble());
            trackHeader.setMaxLng(in.readDouble());
        }
        // Points are rebuilt through TrackPoint.CREATOR, matching writeTypedList below.
        listOfPoints = in.createTypedArrayList(TrackPoint.CREATOR);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public List<TrackPoint> getListOfPoints() {
        return listOfPoints;
    }

    /**
     * @return the box around the points, null without points
     */
    public LatLngBounds getBounds() {
        return PlaceTools.getTrackBounds(listOfPoints);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The 1 or 0 tells the reader whether header fields follow.
        parcel.writeInt(trackHeader != null ? 1 : 0);
        if (trackHeader != null) {
            parcel.writeLong(trackHeader.getTrackId());
            parcel.writeLong(trackHeader.getStartTime());
            parcel.writeLong(trackHeader.getFinishTime());
            parcel.writeLong(trackHeader.getLength());
            parcel.writeString(trackHeader.getName());
            parcel.writeInt(trackHeader.getLocked());
            parcel.writeDouble(trackHeader.getMinLat());
            parcel.writeDouble(trackHeader.getMaxLat());
            parcel.writeDouble(trackHeader.getMinLng());
            parcel.writeDouble(trackHeader.getMaxLng());
        }
        parcel.writeTypedList(listOfPoints);
    }
}
