package su.selralia.forestplaces.ui;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.utils.PlaceTools;

public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointViewHolder> {

    private final LayoutInflater mInflater;
    private final ItemClickListener mItemClickListener;
    private final PopUpMenuItemClickListener mPopUpMenuItemClickListener;
    private List<PlaceEntity> mPlaceList;
    private final Context mContext;
    private Location mCurrentLocation;

    /**
     * Constructor of the PointsAdapter class
     *
     * @param context an activity context
     *
     * @param onItemClickListener listener
     *
     * @param onPopUpMenuItemClickListener listener
     *
     */
    public PointsAdapter(Context context, ItemClickListener onItemClickListener, PopUpMenuItemClickListener onPopUpMenuItemClickListener) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mItemClickListener = onItemClickListener;
        this.mPopUpMenuItemClickListener = onPopUpMenuItemClickListener;
    }

    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     *
     *  This new ViewHolder should be constructed with a new View that can represent the items
     *  of the given type. You can either create a new View manually or inflate it from an XML
     *  layout file.
     *
     *  The new ViewHolder will be used to display items of the adapter using onBindViewHolder(ViewHolder,
     *  int, List). Since it will be re-used to display different items in the data set, it is a good
     *  idea to cache references to sub views of the View to avoid unnecessary findViewById(int) calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type
     *
     * @see #getItemViewType(int)
     *
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @NonNull
    @Override
    public PointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_point, parent, false);
        return new PointViewHolder(itemView);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the {@link PointsAdapter.PointViewHolder#itemView} to reflect the item at the
     * given position.
     *
     * Note that unlike ListView, RecyclerView will not call this method again if the position of
     * the item changes in the data set unless the item itself is invalidated or the new position
     * cannot be determined. For this reason, you should only use the position parameter while
     * acquiring the related data item inside this method and should not keep a copy of it. If you
     * need the position of an item later on (e.g. in a click listener), use
     * getAdapterPosition() which will have the updated adapter position.
     *
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     *               item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull PointViewHolder holder, int position) {
        // Nothing is bound until a list has been set; getItemCount reports 0 in that state, so
        // this branch is not normally reached.
        if (mPlaceList != null) {
            PlaceEntity current = mPlaceList.get(position);
            long time = current.getTimeOfVisit();
            // The pattern comes from a resource so each locale can use its own date and time
            // layout.
            SimpleDateFormat formatter = new SimpleDateFormat(mContext.getResources().getString(R.string.format_date_and_time), Locale.getDefault());
            holder.mTimeTextView.setText(formatter.format(new Date(time)));
            holder.mNameTextView.setText(current.getPlaceName());
            // Distance is shown only when a current location is known; otherwise the field is
            // cleared so a recycled holder does not keep an old value.
            if (mCurrentLocation != null) holder.mDistanceTextView.setText(PlaceTools.getDistanceString(mContext, current.getDistanceTo(mCurrentLocation)));
            else holder.mDistanceTextView.setText("");

            String noteText = current.getDescription();
            if (noteText != null && !noteText.isEmpty()) {
                // The note preview is cut to the first 40 characters; a 55-character note shows
                // characters 0 to 39.
                if (noteText.length() > 40) holder.mNoteTextView.setText(noteText.substring(0, 40));
                else holder.mNoteTextView.setText(noteText);
            } else {
                // Cleared explicitly, because holders are reused and would otherwise show the
                // previous item's note.
                holder.mNoteTextView.setText("");
            }

            String preferredPhotoUri = current.getPreferredPhotoUri();
            // The stored URI is a path relative to the app's external Pictures directory and is
            // resolved against it here.
            if (preferredPhotoUri != null && !preferredPhotoUri.isEmpty()) {
                // Set the Preferred photo from preferredPhotoUri path
                File myDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Загружаем текущее превью
                String photoFullPath = new File(myDir, preferredPhotoUri).getAbsolutePath();
                Glide.with(mContext).load(photoFullPath).centerCrop().into(holder.mPhotoImageView);
            } else {
                // A photo load still pending for the place this holder showed before would
                // replace the icon set below.
                Glide.with(mContext).clear(holder.mPhotoImageView);
                // A sigma of 0 marks a plain point; any other value marks a travel point.
                if (current.getPlaceLocation().getSigma() == 0) { // we can understand is it a travel point : it is if there is not a computed sigma value
                    // It's a point - not a travel
                    holder.mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_location_on);
                } else {
                    // It's a travel point, scaled as in a fresh holder even when this one showed
                    // a plain point before
                    holder.mPhotoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_landscape_gray_24dp);
                }
            }
        }
    }

    /**
     * Sets the new list of places
     *
     * @param placeList list's elements
     *
     * @param currentLocation current location used to compute a distance
     *
     * @return false if sorting by distance was requested without a current location
     */
    boolean setPlaceList(List<PlaceEntity> placeList, Location currentLocation, int sortOrderId) {
        // The unsorted list is stored before sorting, so if the method returns false below, the
        // rows show the new data unsorted.
        mPlaceList = placeList;
        mCurrentLocation = currentLocation;

        // ORDER_BY_TIME sorts by visit time. Every other id sorts by distance and therefore
        // needs a current location.
        if (sortOrderId == Constants.ORDER_BY_TIME) {
            // sort the received placeList by the visit time
            mPlaceList = PlaceTools.getSortedByVisitTime(placeList);
        } else if (currentLocation == null) {
            // It is not possible to sort by distance without the current location
            notifyDataSetChanged();
            return false;
        } else {
            // sort the received placeList
            mPlaceList = PlaceTools.getSortedByDistanceToThePoint(placeList, currentLocation);
        }

        notifyDataSetChanged();
        return true;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        if (mPlaceList != null)
            return mPlaceList.size();
        else return 0;
    }

    /**
     * Each holder reports normal clicks to the item listener, and opens a popup menu on long
     * clicks whose choices go to the menu listener.
     */
    class PointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

        private final TextView mTimeTextView;
        private final TextView mNameTextView;
        private final ImageView mPhotoImageView;
        private final TextView mDistanceTextView;
        private final TextView mNoteTextView;

        /**
         *
         *
         * @param itemView The View that you inflated in PointsAdapter.onCreateViewHolder, or
         *                 any View that corresponds to the expected item view type of the RecyclerView.
         *
         */
        private PointViewHolder(View itemView) {
            super(itemView);
            mTimeTextView = itemView.findViewById(R.id.tv_start);
            mNameTextView = itemView.findViewById(R.id.tv_name);
            mPhotoImageView = itemView.findViewById(R.id.iv_thumbnail_photo);
            mDistanceTextView = itemView.findViewById(R.id.tv_len);
            mNoteTextView = itemView.findViewById(R.id.tv_description);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void onClick(View view) {
            // The position is read when the click happens, not stored at bind time, because items
            // can move after binding.
            int position = getAdapterPosition();
            long id = mPlaceList.get(position).getId();
            mItemClickListener.onItemClickListener(view, id);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Read when the menu item is chosen, which may be well after the long click that
            // opened the menu.
            int position = getAdapterPosition();
            PlaceEntity entity = mPlaceList.get(position);

            // forward the event for processing to the listener
            mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(itemView, item.getItemId(), entity);
            return true;
        }

        @Override
        public boolean onLongClick(View view) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.menu_place_item);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
            // Returning true consumes the long press, so no normal click fires as well.
            return true;
        }
    }

    public interface PopUpMenuItemClickListener {
        void onPopUpMenuItemClickListener(View view, int itemId, PlaceEntity entity);
    }

    public interface ItemClickListener {
        void onItemClickListener(View view, long placeId);
    }
}
