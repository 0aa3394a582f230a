package com.zenrotro.speedtrappro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

/**
 * One known trap plus the state tracked while it is approached; reset() clears only that tracking
 * state.
 */
public class SpeedTrap {
    private float latitude;
    private float longitude;
    private int speed;
    private SpeedRange converter;
    private boolean notified;
    private int direction;
    private TrapType category;
    private long timestamp;
    private boolean limitReached;
    private int retryCount;
    private int skipCount;
    private boolean expired;
    private boolean repeating;
    private boolean adjusted;
    private int sourceId;
    private int kind;

    /**
     * Speed starts at 0 with no converter, so setConverter() must come before setSpeed() or
     * tryAdvance().
     */
    public SpeedTrap(float lat, float lon, int direct, TrapType cat, long time, boolean repeat, int srcId, int kindType) {
        setLatitude(lat);
        setLongitude(lon);
        speed = 0;
        converter = null;
        direction = direct;
        category = cat;
        timestamp = time;
        limitReached = false;
        retryCount = 0;
        skipCount = 0;
        expired = false;
        repeating = repeat;
        sourceId = srcId;
        kind = kindType;
    }

    /**
     * Returns null for any category not listed. A null category throws NullPointerException at the
     * switch.
     */
    public static String categoryLabelFor(@NonNull Context ctx, TrapType given) {
        switch (given) {
            case BOX:
                return ctx.getResources().getString(R.string.category_box);
            case AUTOVELOX_FIXED:
                return ctx.getResources().getString(R.string.category_fixed_autovelox);
            case TRAFFIC_LIGHT:
                return ctx.getResources().getString(R.string.category_traffic_light);
            case OVERTAKING:
                return ctx.getResources().getString(R.string.category_overtaking);
            case AUTOVELOX_MOBILE:
                return ctx.getResources().getString(R.string.category_mobile_autovelox);
            case TUTOR:
                return ctx.getResources().getString(R.string.category_tutor);
            case ZTL:
                return ctx.getResources().getString(R.string.category_ztl);
            default: return null;
        }
    }

    public void setConverter(SpeedRange range) {
        converter = range;
    }

    /**
     * Returns true and steps down when the new reading is below the stored speed, e.g. stored 70
     * and reading 60.
     */
    public boolean tryAdvance(int calculated) throws SpeedTrapException {
        if (converter == null) throw new SpeedTrapException();
        if (calculated < speed) {
            // The new value is the converter's lower bound of the old stored speed, not of the
            // reading, and it sets adjusted.
            speed = converter.getLowerBound(speed);
            adjusted = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the converter's upper bound for the reading rather than the raw value.
     */
    public void setSpeed(int calculated) throws SpeedTrapException {
        if (converter == null) throw new SpeedTrapException();
        speed = converter.getUpperBound(calculated);
    }

    /**
     * Same mapping as categoryLabelFor(), using this trap's category; returns null for unlisted
     * categories.
     */
    public String getCategoryLabel(@NonNull Context ctx) {
        switch (category) {
            case BOX:
                return ctx.getResources().getString(R.string.category_box);
            case AUTOVELOX_FIXED:
                return ctx.getResources().getString(R.string.category_fixed_autovelox);
            case TRAFFIC_LIGHT:
                return ctx.getResources().getString(R.string.category_traffic_light);
            case OVERTAKING:
                return ctx.getResources().getString(R.string.category_overtaking);
            case AUTOVELOX_MOBILE:
                return ctx.getResources().getString(R.string.category_mobile_autovelox);
            case TUTOR:
                return ctx.getResources().getString(R.string.category_tutor);
            case ZTL:
                return ctx.getResources().getString(R.string.category_ztl);
            default: return null;
        }
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Position, direction, category, timestamp, repeating, sourceId and kind are kept. Only
     * per-approach state is cleared, including the converter.
     */
    public void reset()
    {
        notified = false;
        speed = 0;
        converter = null;
        limitReached = false;
        retryCount = 0;
        skipCount = 0;
        expired = false;
        adjusted = false;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getKind() {
        return kind;
    }

    public long getTimestamp() {return timestamp;}

    public float getLatitude() {
        return latitude;
    }

    /**
     * Builds a new Location on each call. The float coordinates are widened to double.
     */
    public Location getLocation() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public float getLongitude() {
        return longitude;
    }

    @DrawableRes
    public int getMarkerIcon() {
        // For the three camera types only direction > 0 picks the type's own marker. Zero or
        // negative falls back to markerbox.
        switch (category) {
            case BOX:
                if (direction > 0) {
                    return R.drawable.marker_box;
                } else {
                    return R.drawable.markerbox;
                }
            case AUTOVELOX_FIXED:
                if (direction > 0) {
                    return R.drawable.marker_fixed;
                } else {
                    return R.drawable.markerbox;
                }
            case AUTOVELOX_MOBILE:
                if (direction > 0) {
                    return R.drawable.marker_mobile;
                } else {
                    return R.drawable.markerbox;
                }
            case TRAFFIC_LIGHT:
                return R.drawable.markertrafficlight;
            case OVERTAKING:
                return R.drawable.markerovertaking;
            case TUTOR:
                return R.drawable.markertutor;
            case ZTL:
                // ZTL reuses the fixed-camera marker whatever the direction.
                return R.drawable.marker_fixed;
            default: return R.drawable.markerbox;
        }
    }

    @DrawableRes
    public int getSignIcon() {
        // Same direction rule as getMarkerIcon(): camera types with direction <= 0 get the box
        // sign.
        switch (category) {
            case BOX:
            case AUTOVELOX_FIXED:
            case AUTOVELOX_MOBILE:
                if (direction > 0) {
                    return R.drawable.generic_sign;
                } else {
                    return R.drawable.box;
                }
            case TRAFFIC_LIGHT:
                return R.drawable.trafficlight;
            case OVERTAKING:
                return R.drawable.overtaking;
            case TUTOR:
                return R.drawable.tutor;
            case ZTL:
                return R.drawable.generic_sign;
            default:
                return R.drawable.box;
        }
    }

    public TrapType getCategory() {
        return category;
    }

    public int getDirection() {
        return direction;
    }

    public boolean isValid() {
        // A trap with sourceId -1 or kind 0 counts as invalid.
        return ((sourceId != -1) && (kind != 0));
    }

    /**
     * Calls 1-3 return false. Call 4 sets limitReached and expired and returns true. Later calls
     * return true and zero skipCount.
     */
    public boolean checkRetries() {
        if (limitReached) {
            skipCount = 0;
            return true;
        } else {
            // The increment comes before the test, so the limit trips on the 4th call, not the
            // 3rd.
            retryCount++;
            if (retryCount > 3) {
                limitReached = true;
                expired = true;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns false on the first two calls and true from the third, until checkRetries() or
     * reset() zeroes the count.
     */
    public boolean shouldSkip() {
        skipCount++;
        return skipCount > 2;
    }

    public boolean isPrimaryKind() {
        return (kind == 2);
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isNotified() { return notified; }

    public boolean isAlternateKind() {
        return (kind == 1);
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void markNotified() {
        notified = true;
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    /**
     * limitReached stays set, so checkRetries() keeps returning true until reset().
     */
    public void clearExpired() {
        expired = false;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
