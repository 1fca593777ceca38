/*
 * Helpers for places and tracks: sharing a place as an archive, sorting lists, formatting
 * distances, coordinates and times, and computing map bounds. Sharing writes the place as JSON
 * into the external cache and zips it, together with the photo when that file exists. It then
 * turns the files into URIs and offers them through a share chooser. The sorting methods reorder
 * the caller's list in place and return that same list.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;

public class PlaceTools {
	
	public static void sharePlace(Context context, PlaceEntity place) {
		if (place == null) {
			return;
		}
		String fileName = context.getExternalCacheDir() + "/" + Constants.JSON_FILE_NAME;
		String sourcePhotoFile = null;
		String pathToPhoto = null;
		boolean shareWithPhoto = false;
		String zipFileName;
		if (!TextUtils.isEmpty(place.getPreferredPhotoUri())) {
			// The archive is named after the photo, so "abc.jpg" gives "abc.fpc" in the cache. A
			// place without a photo uses the fixed default name.
			zipFileName = context.getExternalCacheDir() + "/" + FileTools.stripExtension(place.getPreferredPhotoUri()) + ".fpc";
			File photoDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			sourcePhotoFile = new File(photoDir, place.getPreferredPhotoUri()).getAbsolutePath();
			File file = new File(sourcePhotoFile);
			// If the stored photo name has no file behind it, only the JSON is shared, but the
			// archive keeps the photo-based name.
			shareWithPhoto = file.exists();
		} else {
			zipFileName = context.getExternalCacheDir() + "/" + Constants.DEF_SHARE_FILE_NAME;
		}

		Gson gson = new Gson();
        // Try-with-resources closes the writer again, so the explicit close only ends it early. On
        // failure the error is shown and nothing is shared.
        try (Writer writer = new FileWriter(fileName)) {
            gson.toJson(place, writer);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
			ErrorTrap.showErrorMsg(context.getApplicationContext(), ex);
			return;
        }
		if (!shareWithPhoto) {
			String[] filePathArray = {fileName};
			ZipManager.zip(filePathArray, zipFileName);
		} else {
			String[] filePathArray = {sourcePhotoFile, fileName};
			ZipManager.zip(filePathArray, zipFileName);
		}

		Uri imageUri = null;
		Uri archiveUri;
		// From Android 7.1 on, content URIs come from FileProvider. getUriForFile throws
		// IllegalArgumentException when a file lies outside the paths configured for that
		// authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			if (shareWithPhoto) {
				imageUri = FileProvider.getUriForFile(context, "su.selralia.forestplaces.free.fileprovider", new File(sourcePhotoFile));
			}
			archiveUri = FileProvider.getUriForFile(context, "su.selralia.forestplaces.free.fileprovider", new File(zipFileName));
		} else {
			if (shareWithPhoto) {
				imageUri = Uri.fromFile(new File(sourcePhotoFile));
			}
			archiveUri = Uri.fromFile(new File(zipFileName));
		}
		// The photo comes first when present, then the archive.
		ArrayList<Uri> photos = new ArrayList<>();
		if (imageUri != null) {
			photos.add(imageUri);
		}
		photos.add(archiveUri);

		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos);

		sharingIntent.setType("application/vnd.forestplaces");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, place.getPlaceName());
		sharingIntent.putExtra(Intent.EXTRA_TITLE, place.getPlaceName());

		// With %s, each double is printed through Double.toString, so the map link always uses a
		// dot as the decimal mark whatever the locale.
		String str = place.getPlaceName() + "\n\n"
				+ place.getDescription() + "\n\n"
				+ String.format("https://maps.google.com/?q=%s,%s", place.getLocation().getLatitude(), place.getLocation().getLongitude())
				+ "\n";
		sharingIntent.putExtra(Intent.EXTRA_TEXT, str);

		Intent chooserIntent = Intent.createChooser(sharingIntent, context.getString(R.string.title_share_place_by));
		// If no app can handle the share intent, the method ends silently.
		if(sharingIntent.resolveActivity(context.getPackageManager()) != null){
			context.startActivity(chooserIntent);
		}		
	}

	public static List<PlaceEntity> getSortedByDistanceToThePoint(List<PlaceEntity> placeList, final Location location) {
		// Sorts by ascending distance as an int from getDistanceTo, nearest first.
		Collections.sort(placeList, (lhs, rhs) -> Integer.compare(lhs.getDistanceTo(location), rhs.getDistanceTo(location)));
		return placeList;
	}

	public static List<PlaceEntity> getSortedByVisitTime(List<PlaceEntity> placeList) {
		Collections.sort(placeList,
				(lhs, rhs) -> {
					// The operands are swapped on purpose so that later visits come first. Times 5
					// and 9 order as 9, then 5.
					long firstTime = rhs.getTimeOfVisit();
					long secondTime = lhs.getTimeOfVisit();
					return (firstTime < secondTime) ? -1 : ((firstTime == secondTime) ? 0 : 1);
		        }
			);
		return placeList;
	}

	public static List<TrackHeader> getSortedByMinDistanceToThePoint(List<TrackHeader> trackList, final Location location) {
		// Ascending by the track's minimum distance to the location, so the closest track comes
		// first.
		Collections.sort(trackList, (lhs, rhs) -> Integer.compare(lhs.getMinDistanceToArea(location), rhs.getMinDistanceToArea(location)));
		return trackList;
	}

	public static List<TrackHeader> getSortedByFinishTime(List<TrackHeader> trackList) {
		Collections.sort(trackList,
				(lhs, rhs) -> {
					// Swapped like the visit sort, so the most recent finish comes first.
					long firstTime = rhs.getFinishTime();
					long secondTime = lhs.getFinishTime();
					return (firstTime < secondTime) ? -1 : ((firstTime == secondTime) ? 0 : 1);
				}
		);
		return trackList;
	}

	public static String getDistanceString (Context context, long distanceInMeters) {
		// 57 m passes 57 unchanged, and 456 m passes 450, because integer division truncates to
		// tens. 4567 m passes the double 4.567, and 23456 m passes 23, truncated to whole
		// kilometres.
		if (distanceInMeters < 100) {
			return String.format(context.getString(R.string.format_distance_m), distanceInMeters);
		} else if (distanceInMeters < 1000) {
			return String.format(context.getString(R.string.format_distance_m), (distanceInMeters/10)*10);
		} else if (distanceInMeters < 10000) {
			return String.format(context.getString(R.string.format_distance_10km), (double)distanceInMeters/1000f);
		} else {
			return String.format(context.getString(R.string.format_distance_km), distanceInMeters/1000);
		}
	}
	
	public static boolean hasGPSDevice(Context context) {
	    final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	    if ( mgr == null )
	        return false;
	    final List<String> providers = mgr.getAllProviders();
	    // True when a GPS provider exists on the device, whether or not it is enabled.
	    return providers.contains( LocationManager.GPS_PROVIDER );
    }

	public static String getLocationTitle(Context context) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.format_date_and_time), Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		return dateFormat.format(date);
	}

	public static String getPointCoordinates(LatLng point) {
		if (point == null) {
			return "";
		} else {
			// %f prints six decimals with the default locale's decimal mark, which may be a comma.
			return String.format(Locale.getDefault(), "%f : %f", point.latitude, point.longitude);
		}
	}

	public static LatLngBounds getTrackBounds(List<TrackPoint> points) {
		if (points == null || points.size() == 0) {
			return null;
		} else {
			// Every bound starts from the first point so that comparisons need no sentinel values.
			// The box then widens over each point, and its four corners are passed to the builder.
			long minT = points.get(0).getPointTime();
			long maxT = points.get(0).getPointTime();
			double minLat = points.get(0).getLatitude();
			double maxLat = points.get(0).getLatitude();
			double minLng = points.get(0).getLongitude();
			double maxLng = points.get(0).getLongitude();
			for (TrackPoint point : points) {
				if (point.getPointTime() < minT) {
					minT = point.getPointTime();
				}
				if (point.getPointTime() > maxT) {
					maxT = point.getPointTime();
				}
				if (minLat > point.getLatitude()) {
					minLat = point.getLatitude();
				}
				if (maxLat < point.getLatitude()) {
					maxLat = point.getLatitude();
				}
				if (minLng > point.getLongitude()) {
					minLng = point.getLongitude();
				}
				if (maxLng < point.getLongitude()) {
					maxLng = point.getLongitude();
				}
			}
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(minLat, minLng));
			builder.include(new LatLng(minLat, maxLng));
			builder.include(new LatLng(maxLat, minLng));
			builder.include(new LatLng(maxLat, maxLng));
			return builder.build();
		}
	}

	public static LatLngBounds getBoundOfTracks(List<Track> tracks) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Tracks whose bounds are null are skipped. If none contributes a point, build() throws
		// IllegalStateException.
		for (Track track : tracks) {
			LatLngBounds bounds = track.getBounds();
			if (bounds != null) {
				builder.include(bounds.northeast);
				builder.include(bounds.southwest);
			}
		}
		return builder.build();
	}

	public static boolean areDatesTheSame (long timeMilliseconds1, long timeMilliseconds2) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		// Compares the formatted day in the default time zone, so 23:59 and 00:01 on the next day
		// count as different dates.
		return dateFormat.format(new Date(timeMilliseconds1)).equals(dateFormat.format(new Date(timeMilliseconds2)));
	}
}
