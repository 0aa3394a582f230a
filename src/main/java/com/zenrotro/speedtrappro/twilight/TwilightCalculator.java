package com.zenrotro.speedtrappro.twilight;

/**
 * Helper class to compute sunrise and sunset times given a location.
 */
public class TwilightCalculator {
    // Twilight Values
    private static final long OFFSET = 946728000000L; // 2000-01-01 12:00 UTC
    /**
     * Milliseconds per day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final float MILLI_PER_DAY = 86400000f;

    /**
     * Computes the sunset and sunrise times for a given date and location.
     * Returns null for dates before 2000-01-01 12:00 UTC. If the sun does not
     * rise or does not set on that day, both times are set to -1.
     *
     * @param timeMillis    The date and time to compute
     * @param latitude      The latitude to compute
     * @param longitude     The longitude to compute
     */
    public TwilightResult computeTimes(long timeMillis, double latitude, double longitude) {
        return computeTimesAtAltitude(timeMillis, latitude, longitude, 0.0f);
    }

    /**
     * Computes the sunset and sunrise times for a given date and location.
     * Returns null for dates before 2000-01-01 12:00 UTC. If the sun does not
     * rise or does not set on that day, both times are set to -1.
     *
     * @param timeMillis    The date and time to compute
     * @param latitude      The latitude to compute
     * @param longitude     The longitude to compute
     * @param altitude      The altitude to compute
     */
    public TwilightResult computeTimesAtAltitude(long timeMillis, double latitude, double longitude, float altitude) {
        // An earlier instant would give a negative day count. Null is returned instead, and
        // callers must handle it.
        if (timeMillis < OFFSET) {
            return null;
        }

        TwilightResult out = new TwilightResult();

        // Fractional days since the reference noon. For example, OFFSET + 43,200,000 ms gives 0.5.
        float day = (timeMillis - OFFSET) / MILLI_PER_DAY;

        // solar mean anomaly
        float meanAnomaly = 0.01720197f * day + 6.24006f;

        // ecliptic longitude of the sun
        float solarLongitude = (float) (Math.sin(meanAnomaly) * 0.03341960161924362 + meanAnomaly
                + Math.sin(meanAnomaly * 2.0f) * 0.00034906598739326
                + Math.sin(meanAnomaly * 3.0f) * 5.236000106378924e-06) + 1.7965931f + 3.1415927f;

        // solar transit
        double longitudeOffset = -longitude / 360.0;
        // The 0.0009-day shift is added back in transit after rounding to a whole day.
        double dayNumber = day - 0.0009f;
        // The offset is −longitude/360 days, so solar noon moves earlier going east. At 90° E,
        // transit falls 0.25 day (6 h) before noon UTC.
        double transit = Math.round(dayNumber - longitudeOffset) + 0.0009f + longitudeOffset
                + Math.sin(meanAnomaly) * 0.0052999998442828655
                + Math.sin(2.0f * solarLongitude) * -0.006899999920278788;

        // declination of the sun
        double declination = Math.asin(Math.sin(solarLongitude) * Math.sin(0.4092797040939331));

        // cosine of the hour angle
        double latitudeRad = 0.01745329238474369 * latitude;
        // altitude goes straight into Math.sin, so it is in radians. computeTimes passes 0, which
        // is the plain horizon.
        double cosHourAngle = (Math.sin(altitude) - Math.sin(latitudeRad) * Math.sin(declination)) / (Math.cos(latitudeRad) * Math.cos(declination));

        // compute sunset and sunrise times
        if (cosHourAngle >= 1.0) {
            // the sun does not rise
            out.state = TwilightScheduler.NIGHT;
            // With no sunrise, both times are −1. Any caller comparing them with the current time
            // sees them as already past.
            out.sunset = -1L;
            out.sunrise = -1L;
            return out;
        }
        if (cosHourAngle <= -1.0) {
            // the sun does not set
            out.state = TwilightScheduler.DAY;
            // With no sunset, both times are likewise −1, and the state is DAY.
            out.sunset = -1L;
            out.sunrise = -1L;
            return out;
        }

        // hour angle as a fraction of a day
        double hourAngle = (float) (Math.acos(cosHourAngle) / (2 * Math.PI));
        // Sunset is transit plus half the day arc, and sunrise is transit minus it. With hourAngle
        // 0.25, they fall 6 h after and 6 h before transit.
        out.sunset = Math.round((transit + hourAngle) * MILLI_PER_DAY) + OFFSET;
        out.sunrise = Math.round((transit - hourAngle) * MILLI_PER_DAY) + OFFSET;
        // DAY only strictly between sunrise and sunset. An instant exactly on either is NIGHT.
        if (out.sunrise < timeMillis && out.sunset > timeMillis) {
            out.state = TwilightScheduler.DAY;
        } else {
            out.state = TwilightScheduler.NIGHT;
        }
        return out;
    }

    /**
     * Simple class containing the result of the twilight computation.
     * This class is a multi-return.
     */
    public static class TwilightResult {
        // Day = 0, Night = 1
        public int state;
        // UTC millis of sunset (-1 if there is none)
        public long sunset;
        // UTC millis of sunrise (-1 if there is none)
        public long sunrise;
    }
}
