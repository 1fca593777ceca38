/*
 * Holds one place as LiveData, loaded once in the constructor from the DataRepository singleton,
 * and forwards insert, update, delete and count calls to that same repository. The place id
 * reaches the constructor through PlaceDetailViewModelFactory.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

public class PlaceDetailViewModel extends ViewModel {

    private final LiveData<PlaceEntity> place;
    private final DataRepository mRepository;

    public PlaceDetailViewModel(Application application, long placeId) {
        mRepository = DataRepository.getInstance(application);
        // The id is fixed for the whole life of this view model. Showing another place needs a new
        // instance.
        place = mRepository.loadPlaceById(placeId);
    }

    public LiveData<PlaceEntity> getPlace() {
        return place;
    }

    public void insert(PlaceEntity place) {
        mRepository.insertPlace(place);
    }

    public void update(PlaceEntity place) {
        mRepository.updatePlace(place);
    }

    public void delete(long id) {
        mRepository.deletePlace(id);
    }

    public int getPlacesCount() {
        return mRepository.getPlacesCount();
    }
}
