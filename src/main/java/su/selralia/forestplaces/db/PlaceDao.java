/*
 * Room queries for the places table: a live list, a live single place, insert, update and delete
 * by id.
 */
package su.selralia.forestplaces.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface PlaceDao {
    /** Latest visit first. */
    @Query("SELECT * FROM places ORDER BY time_of_visit DESC")
    LiveData<List<PlaceEntity>> loadAllPlaces();

    /**
     * The LiveData holds null while no row has this id.
     */
    @Query("SELECT * FROM places WHERE id = :placeId")
    LiveData<PlaceEntity> loadPlaceById(long placeId);

    @Insert
    void insertPlace(PlaceEntity placeEntity);

    @Update
    void updatePlace(PlaceEntity placeEntity);

    @Query("DELETE FROM places WHERE id = :placeId")
    void deletePlaceById(long placeId);
}
