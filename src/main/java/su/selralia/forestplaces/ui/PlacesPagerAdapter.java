/*
 * Supplies a two-page tab pager whose pages are a tracks list and a points list, each built with
 * the location and sort order given to the constructor. Titles are the two strings read once at
 * construction; on Lollipop and later each title gets a leading icon drawn at its intrinsic size.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import su.selralia.forestplaces.R;

public class PlacesPagerAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    private String[] mTabTitles;
    /**
     * Set only in the constructor, so any page the pager rebuilds after its state was dropped gets
     * these first values.
     */
    private Location mCurrentLocation;
    private final int PAGE_COUNT = 2; // Total pages
    private int mSortOrderId;

    PlacesPagerAdapter(FragmentManager fragmentManager, Context context, Location currentLocation,  int sortOrderId) {
        // Only the visible page is moved to the resumed state; the other stays at most started.
        super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mTabTitles = new String[] { mContext.getString(R.string.points), mContext.getString(R.string.tracks) };
        mCurrentLocation =  currentLocation;
        mSortOrderId = sortOrderId;
    }

    @NonNull
    @Override
    public Fragment getItem(int pos) {
        // Only the tracks tab gets tracks; every other position falls back to points. The page
        // number passed on is one-based, so position 0 becomes page 1.
        if (pos == PlacesActivity.TAB_TRACKS) {
            return TracksFragment.newInstance(pos + 1, mCurrentLocation, mSortOrderId);
        } else {
            return PointsFragment.newInstance(pos + 1, mCurrentLocation, mSortOrderId);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Indexed by the same position as mTabTitles, so a position outside 0 to 1 throws;
            // PAGE_COUNT keeps positions within that range.
            int[] imageResId = { R.drawable.ic_location_on_gray, R.drawable.ic_walk_gray };
            Drawable drawable = mContext.getResources().getDrawable(imageResId[position]);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            SpannableString sb = new SpannableString("   " + mTabTitles[position]); // space added before text for convenient spacing from left edge
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            // The icon replaces only the first of the three spaces, so for "   Points" two spaces
            // remain between the icon and the text.
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } else  {
            // avoid icon in tabs at legacy systems
            return new SpannableString(mTabTitles[position]);
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
