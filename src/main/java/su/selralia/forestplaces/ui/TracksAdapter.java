/*
 * Shows a list of TrackHeader rows in a RecyclerView, each with start and finish times, duration
 * in minutes, distance, an optional name, lock and delete icons and a pick checkbox. setTrackList
 * stores the list, sorts it by finish time or by distance to a location, and then refreshes every
 * row. Each TrackViewHolder resolves its current adapter position in mTrackHeaders and passes that
 * header to the listeners given to the constructor. A long press opens a popup menu, and the
 * chosen item is forwarded the same way. The ids of checked rows are kept in mPickedItems, which
 * the holders change and getPickedItems exposes.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.utils.PlaceTools;

public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.TrackViewHolder> {

    private final Context mContext;

    private final LayoutInflater mInflater;
    /**
     * Stays null until setTrackList is first called, so binding does nothing and getItemCount
     * reports 0 until then.
     */
    private List<TrackHeader> mTrackHeaders; //Кэш объекта
    private final ItemClickListener mItemClickListener;
    private final PopUpMenuItemClickListener mPopUpMenuItemClickListener;
    /**
     * Holds track ids, not positions, so a picked row stays picked after the list is sorted again;
     * the list given to the constructor is used as is, so the caller and this adapter share it.
     */
    private List<Long> mPickedItems = null;

    //Обработчики событий нажатий на View
    public interface ItemClickListener {
        void onItemClickListener(View view, TrackHeader trackHeader);
        void onLockItemClickListener(View view, TrackHeader trackHeader);
        void onDelItemClickListener(View view, TrackHeader trackHeader);
    }

    public interface PopUpMenuItemClickListener {
        void onPopUpMenuItemClickListener(View view, int menuItemId, TrackHeader trackHeader);
    }

    /**
     * Returns the same list the checkboxes change, not a copy.
     */
    public List<Long> getPickedItems() {
        return mPickedItems;
    }

    //Конструктор
    public TracksAdapter(Context context, ItemClickListener itemClickListener, PopUpMenuItemClickListener popUpMenuItemClickListener,
                         List<Long> pickedItems) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemClickListener = itemClickListener;
        mPopUpMenuItemClickListener = popUpMenuItemClickListener;
        // A null argument starts an empty selection so contains, add and remove never run on null.
        if (pickedItems == null) {
            mPickedItems = new ArrayList<>();
        }
        else {
            mPickedItems = pickedItems;
        }
    }

    //Создает View для одной из позиций в RecyclerView
    @Override
    public TracksAdapter.TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_track, parent, false);
        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TracksAdapter.TrackViewHolder holder, int position) {
        if (mTrackHeaders != null) {
            TrackHeader current = mTrackHeaders.get(position);

            // setChecked fires the checkbox listener, but the value comes from mPickedItems
            // itself, so that listener neither adds nor removes anything here.
            holder.mPickCheckBox.setChecked(mPickedItems.contains(current.getTrackId()));

            //Если трек заблокирован, то текст выделен черным, а рядом изображение заблокированного замка
            if (current.getLocked() > 0) {
                holder.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryText));
                holder.mLockImageView.setImageResource(R.drawable.ic_lock_black);
                holder.mDelImageView.setImageResource(R.drawable.ic_clear_gray);
            }
            else {
                holder.setTextColor(mContext.getResources().getColor(R.color.colorSecondaryText));
                holder.mLockImageView.setImageResource(R.drawable.ic_lock_open_gray);
                holder.mDelImageView.setImageResource(R.drawable.ic_clear_black);
            }

            //Время и дата
            SimpleDateFormat dms = new SimpleDateFormat(mContext.getResources()
                    .getString(R.string.format_date_and_time), Locale.getDefault());
            SimpleDateFormat ds;

            //Если даты начала и окончания совпадают, то формат будет только времени
            if (PlaceTools.areDatesTheSame(current.getStartTime(), current.getFinishTime())) {
                ds = new SimpleDateFormat(mContext.getResources()
                        .getString(R.string.format_only_time), Locale.getDefault());
            }
            else {
                ds = new SimpleDateFormat(mContext.getResources()
                        .getString(R.string.format_date_and_time), Locale.getDefault());
            }
            holder.mStartTextView.setText(dms.format(new Date(current.getStartTime())));
            holder.mFinishTextView.setText(ds.format(new Date(current.getFinishTime())));

            // The difference in milliseconds is turned into whole minutes. For example, a start of
            // 0 and a finish of 150000 ms give 2.5, which Math.round makes 3, stored again as the
            // double 3.0 for the format string.
            double duration = ((double)(current.getFinishTime() - current.getStartTime()) /
                    DateUtils.MINUTE_IN_MILLIS);
            duration = Math.round(duration);
            holder.mDurationTextView.setText(String.format(Locale.getDefault(),
                    mContext.getString(R.string.format_time_min), duration));

            // Formatting the length into text is left to PlaceTools, using the context for
            // resources.
            holder.mDistanceTextView.setText(PlaceTools.getDistanceString(mContext, current.getLength()));

            String trackName = current.getName();
            // A null or empty name hides the view instead of leaving a blank line, and VISIBLE is
            // set again because holders are reused.
            if (TextUtils.isEmpty(trackName)) {
                holder.mNameTextView.setVisibility(View.GONE);
            }
            else {
                holder.mNameTextView.setVisibility(View.VISIBLE);
                holder.mNameTextView.setText(trackName);
            }

        }
    }

    //Метод для обновления данных
    boolean setTrackList(List<TrackHeader> trackHeaders, Location currentLocation, int sortId) {

        // The list is stored before sorting so that the no-location branch still shows the new
        // data.
        mTrackHeaders = trackHeaders;
        // ORDER_BY_TIME sorts by finish time. Any other value sorts by distance to
        // currentLocation, which needs a location.
        if (sortId == Constants.ORDER_BY_TIME) {
            mTrackHeaders = PlaceTools.getSortedByFinishTime(mTrackHeaders);
        }
        else {
            // Without a location the new list is stored and shown unsorted, and false is returned.
            if (currentLocation == null) {

                // The list keeps the order it arrived in, and the false result lets the caller
                // know the distance sort did not happen.
                Toast.makeText(mContext, mContext.getString(R.string.no_location_data), Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
                return false;
            }
            else {
                mTrackHeaders = PlaceTools.getSortedByMinDistanceToThePoint(mTrackHeaders, currentLocation);
            }
        }
        notifyDataSetChanged();
        return true;
    }

    //Возвращает количество хранимых данных. Если кэш пуст, то возвращает 0
    @Override
    public int getItemCount() {
        if (mTrackHeaders != null) {

            return mTrackHeaders.size();
        }
        else {
            return 0;
        }
    }

    //Внутренний класс для хранения ссылок на View внутри RecyclerView
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

        private final CheckBox mPickCheckBox;
        private final TextView mStartTextView;
        private final TextView mFinishTextView;
        private final TextView mDurationTextView;
        private final TextView mDistanceTextView;
        private final TextView mNameTextView;
        private final ImageView mLockImageView;
        private final ImageView mDelImageView;

        private TrackViewHolder(View itemView) {
            super(itemView);

            mPickCheckBox = itemView.findViewById(R.id.cb_pick);
            // Picking a row only records its track id; no listener is told.
            mPickCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The position is unknown until the list is laid out again after a full refresh
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                TrackHeader trackHeader = mTrackHeaders.get(getAdapterPosition());
                Long id = trackHeader.getTrackId();
                // The contains check stops the same id from being added twice, so one remove
                // clears it.
                if (isChecked && !mPickedItems.contains(id)) {
                    mPickedItems.add(id);
                }
                else if (!isChecked) {
                    mPickedItems.remove(id);
                }
            });
            mStartTextView = itemView.findViewById(R.id.tv_start);
            mFinishTextView = itemView.findViewById(R.id.tv_finish);
            mDurationTextView = itemView.findViewById(R.id.tv_duration);
            mDistanceTextView = itemView.findViewById(R.id.tv_len);
            mNameTextView = itemView.findViewById(R.id.tv_name);
            mLockImageView = itemView.findViewById(R.id.iv_lock);
            // The lock and delete icons have their own handlers, so tapping them does not also run
            // the row's onClick.
            mLockImageView.setOnClickListener(this::onIvLockClick);
            mDelImageView = itemView.findViewById(R.id.iv_delete);
            mDelImageView.setOnClickListener(this::onIvDelClick);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is unknown until the list is laid out again after a full refresh
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // The header is looked up at click time, not when the row was bound, so it matches the
            // current order of mTrackHeaders.
            mItemClickListener.onItemClickListener(v, mTrackHeaders.get(getAdapterPosition()));
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The position is unknown until the list is laid out again after a full refresh
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                // True is returned even when no position is known, so the menu click is taken as
                // handled and dropped.
                return true;
            }
            TrackHeader trackHeader = mTrackHeaders.get(getAdapterPosition());
            // itemView is passed, not the menu item, so the listener gets the row the menu was
            // opened from.
            mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(itemView, item.getItemId(), trackHeader);
            return true;
        }

        @Override
        public boolean onLongClick(View v) {
            // A new popup is built on each long press, and this holder receives its item clicks
            // through onMenuItemClick.
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.menu_track_item);
            popup.setOnMenuItemClickListener(this);
            popup.show();
            // Returning true ends the long press here, so onClick does not also run for it.
            return true;
        }

        private void onIvLockClick(View v) {
            // The position is unknown until the list is laid out again after a full refresh
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            mItemClickListener.onLockItemClickListener(v, mTrackHeaders.get(getAdapterPosition()));
            // Every row is rebound after the listener runs, so icons and text colors match
            // whatever lock state it changed.
            notifyDataSetChanged();
        }

        private void onIvDelClick(View v) {
            // The position is unknown until the list is laid out again after a full refresh
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            mItemClickListener.onDelItemClickListener(v, mTrackHeaders.get(getAdapterPosition()));
            // A full refresh follows the delete callback so the rows are redrawn from
            // mTrackHeaders as it stands afterward.
            notifyDataSetChanged();
        }

        /**
         * Colors the five text views together; the icons are set separately in onBindViewHolder.
         */
        private void setTextColor(int color) {

            mStartTextView.setTextColor(color);
            mFinishTextView.setTextColor(color);
            mDurationTextView.setTextColor(color);
            mDistanceTextView.setTextColor(color);
            mNameTextView.setTextColor(color);
        }
    }
}
