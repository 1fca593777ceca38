package su.selralia.forestplaces.db;

/**
 * Coordinates of a place and their accuracy (sigma, metres; 0 for a point set by hand).
 * Embedded in PlaceEntity.
 */
public class PlaceLocation {
    private double latitude;
    private double longitude;
    private int sigma;

    public PlaceLocation(double latitude, double longitude, int sigma) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.sigma = sigma;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getSigma() {
        return sigma;
    }
}
