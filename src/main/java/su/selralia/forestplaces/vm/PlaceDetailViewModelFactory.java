/*
 * Builds PlaceDetailViewModel from a stored application and place id, which a plain
 * NewInstanceFactory could not supply.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class PlaceDetailViewModelFactory extends ViewModelProvider.NewInstanceFactory {

    private final Application mApp;
    private final long mPlaceId;

    public PlaceDetailViewModelFactory(Application app, long placeId) {
        mApp = app;
        mPlaceId = placeId;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        //noinspection unchecked
        return (T) new PlaceDetailViewModel(mApp, mPlaceId);
    }
}
