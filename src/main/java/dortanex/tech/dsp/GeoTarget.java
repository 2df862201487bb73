package dortanex.tech.dsp;

/**
 * Класс, представляющий географическое местоположение пользователя.
 */
public final class GeoTarget {

    /**
     * Широта местоположения в градусах.
     */
    private double latitude;
    /**
     * Долгота местоположения в градусах.
     */
    private double longitude;
    /**
     * Радиус вокруг точки. Если в setLocation передан 0, принимается равным 500.
     */
    private float radius;

    /**
     * Latitude and longitude are stored as passed, with no range check.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Unlike setLocation, this stores zero as is.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setLocation(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        // Only an exact zero, including -0.0f, becomes 500; negative radii are kept. For example,
        // setLocation(55.7, 37.6, 0) stores a radius of 500.
        if (radius == 0) {
            radius = 500;
        }
        this.radius = radius;
    }
}
