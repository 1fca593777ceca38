package su.selralia.forestplaces.db;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stored place. Its fields are plain values, because Gson writes and reads them as place.json
 * when a place is shared and imported. Id 0 is not stored yet: Room assigns an id on insert.
 */
@Entity(tableName = "places")
public class PlaceEntity implements Parcelable {

    @PrimaryKey(autoGenerate = true)
    long id;
    @ColumnInfo(name = "user_id")
    String userId;
    @ColumnInfo(name = "place_name")
    String placeName;
    String description;
    @ColumnInfo(name = "time_of_change")
    long timeOfChange;
    // 1 for a new place, 2 for an edited one
    @ColumnInfo(name = "new_or_edit")
    int newOrEdit;
    // File name relative to the app's external Pictures directory
    @ColumnInfo(name = "preferred_photo_uri")
    String preferredPhotoUri;
    @Embedded
    PlaceLocation placeLocation;
    String author;
    @ColumnInfo(name = "time_of_visit")
    long timeOfVisit;

    public PlaceEntity(String userId, String placeName, String description, long timeOfChange,
                       int newOrEdit, String preferredPhotoUri, PlaceLocation placeLocation,
                       String author, long timeOfVisit) {
        this.userId = userId;
        this.placeName = placeName;
        this.description = description;
        this.timeOfChange = timeOfChange;
        this.newOrEdit = newOrEdit;
        this.preferredPhotoUri = preferredPhotoUri;
        this.placeLocation = placeLocation;
        this.author = author;
        this.timeOfVisit = timeOfVisit;
    }

    /**
     * A place that is only a point on the map, such as a target or an unsaved mark.
     */
    @Ignore
    public PlaceEntity(long id, String placeName, LatLng latLng, int sigma) {
        this.id = id;
        this.placeName = placeName;
        this.placeLocation = new PlaceLocation(latLng.latitude, latLng.longitude, sigma);
    }

    // Fields are read in the order writeToParcel writes them.
    @Ignore
    protected PlaceEntity(Parcel in) {
        id = in.readLong();
        userId = in.readString();
        placeName = in.readString();
        description = in.readString();
        timeOfChange = in.readLong();
        newOrEdit = in.readInt();
        preferredPhotoUri = in.readString();
        placeLocation = new PlaceLocation(in.readDouble(), in.readDouble(), in.readInt());
        author = in.readString();
        timeOfVisit = in.readLong();
    }

    public static final Creator<PlaceEntity> CREATOR = new Creator<PlaceEntity>() {
        @Override
        public PlaceEntity createFromParcel(Parcel in) {
            return new PlaceEntity(in);
        }

        @Override
        public PlaceEntity[] newArray(int size) {
            return new PlaceEntity[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimeOfVisit() {
        return timeOfVisit;
    }

    public void setTimeOfVisit(long timeOfVisit) {
        this.timeOfVisit = timeOfVisit;
    }

    public String getPreferredPhotoUri() {
        return preferredPhotoUri;
    }

    public PlaceLocation getPlaceLocation() {
        return placeLocation;
    }

    public void setPlaceLocation(PlaceLocation placeLocation) {
        this.placeLocation = placeLocation;
    }

    public LatLng getLatLng() {
        return new LatLng(placeLocation.getLatitude(), placeLocation.getLongitude());
    }

    /**
     * @return the place's coordinates, with its sigma as the accuracy
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(placeLocation.getLatitude());
        location.setLongitude(placeLocation.getLongitude());
        location.setAccuracy(placeLocation.getSigma());
        return location;
    }

    /**
     * @return whole metres from the place to the location
     */
    public int getDistanceTo(Location location) {
        return (int) getLocation().distanceTo(location);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(userId);
        parcel.writeString(placeName);
        parcel.writeString(description);
        parcel.writeLong(timeOfChange);
        parcel.writeInt(newOrEdit);
        parcel.writeString(preferredPhotoUri);
        parcel.writeDouble(placeLocation.getLatitude());
        parcel.writeDouble(placeLocation.getLongitude());
        parcel.writeInt(placeLocation.getSigma());
        parcel.writeString(author);
        parcel.writeLong(timeOfVisit);
    }
}
