package poi.xml.parser;

/**
 * One Placemark of a KML document. The text is kept as read and parsed on access, so a malformed
 * coordinate throws NumberFormatException where the importers check it.
 */
public class PointEntry {

    private final String latitude;
    private final String longitude;
    private final String name;

    PointEntry(String latitude, String longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    public float getLatitude() {
        return Float.parseFloat(latitude);
    }

    public float getLongitude() {
        return Float.parseFloat(longitude);
    }

    /**
     * The speed written in the Placemark's name, as the other formats write it: "50", "Limit-50"
     * or "name@50". A name without one gives 0.
     */
    public int getVelocity() {
        if (name == null) {
            return 0;
        }
        String[] parts = name.replace("\"", "").trim().split("[@-]");
        try {
            return Math.abs(Integer.parseInt(parts[parts.length - 1].trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
