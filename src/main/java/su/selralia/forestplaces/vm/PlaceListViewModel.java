package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

/**
 * Exposes the list of all places, asked of the repository at each call.
 */
public class PlaceListViewModel extends AndroidViewModel {

    private final DataRepository mRepository;

    public PlaceListViewModel(Application application) {
        super(application);
        mRepository = DataRepository.getInstance(application);
    }

    public LiveData<List<PlaceEntity>> getAllPlaces() {
        return mRepository.getAllPlaces();
    }

    public int getPlacesCount() {
        return mRepository.getPlacesCount();
    }

    /**
     * Resets the repository instance; getAllPlaces then gives the list of the new database.
     */
    public void resetData(Application app) {
        mRepository.resetInstance(app);
    }
}
