/*
 * Holds one trap's fixed data (position, speed limit, category, id, custom flag and direction)
 * plus per-approach alert state that callers drive in a set order. A distance range must be set
 * first. setAlertDistance() then stores a range upper bound, and tryAdvance() steps it down to a
 * lower bound as the reported distance drops. checkRetries() and shouldSkip() count attempts and
 * mark the trap expired on the fourth retry, and reset() clears this state for a new approach. The
 * category also selects the label, map marker and sign drawables.
 */
package com.zenrotro.speedtrappro;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public class SpeedTrap {
    private float latitude;
    private float longitude;
    /**
     * Current alert threshold: 0 until setAlertDistance() runs, and afterwards only moved to
     * distanceRange bounds.
     */
    private int alertDistance;
    private SpeedRange distanceRange;
    /**
     * Set by markNotified() and cleared only by reset().
     */
    private boolean notified;
    private int speedLimit;
    private TrapType category;
    private long id;
    /**
     * Latches true on the fourth checkRetries() call and stays true until reset(); clearExpired()
     * leaves it alone.
     */
    private boolean limitReached;
    private int retryCount;
    /**
     * Counted up by shouldSkip(); zeroed by checkRetries() once the limit is reached, and by
     * reset().
     */
    private int skipCount;
    private boolean expired;
    private boolean custom;
    /**
     * Set by tryAdvance() when it steps down; only reset() clears it.
     */
    private boolean adjusted;
    private int direction;
    /**
     * 1 means one-way and 2 means both ways, while 0 makes isValid() false; other values match
     * neither isOneWay() nor isBothWays().
     */
    private int dirType;

    /**
     * The alert distance starts at 0 with no range, so setDistanceRange() must come before
     * setAlertDistance() or tryAdvance().
     */
    public SpeedTrap(float lat, float lon, int speedLimit, TrapType cat, long id, boolean custom, int direction, int dirType) {
        setLatitude(lat);
        setLongitude(lon);
        alertDistance = 0;
        distanceRange = null;
        this.speedLimit = speedLimit;
        category = cat;
        this.id = id;
        limitReached = false;
        retryCount = 0;
        skipCount = 0;
        expired = false;
        this.custom = custom;
        this.direction = direction;
        this.dirType = dirType;
    }

    /**
     * Same mapping as getCategoryLabel(), but for a category the caller supplies. Any category
     * outside the seven listed returns null, so the label can be null.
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

    /**
     * reset() sets this back to null, so it must be set again before the first distance call of
     * each approach.
     */
    public void setDistanceRange(SpeedRange range) {
        distanceRange = range;
    }

    /**
     * Returns true and steps down when the new distance is below the stored alert distance, e.g.
     * stored 500 and distance 490.
     */
    public boolean tryAdvance(int calculated) throws SpeedTrapException {
        if (distanceRange == null) throw new SpeedTrapException();
        if (calculated < alertDistance) {
            // The new value is the range's lower bound of the old alert distance, not of the
            // distance, and it sets adjusted.
            alertDistance = distanceRange.getLowerBound(alertDistance);
            adjusted = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the range's upper bound for the distance rather than the raw value.
     */
    public void setAlertDistance(int calculated) throws SpeedTrapException {
        if (distanceRange == null) throw new SpeedTrapException();
        alertDistance = distanceRange.getUpperBound(calculated);
    }

    /**
     * Instance form of categoryLabelFor() for this trap's category; AlertPresenter shows the
     * result as the notification title.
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
     * Position, speed limit, category, id, custom flag, direction and direction type are kept.
     * Only per-approach state is cleared, including the distance range.
     */
    public void reset()
    {
        notified = false;
        alertDistance = 0;
        distanceRange = null;
        limitReached = false;
        retryCount = 0;
        skipCount = 0;
        expired = false;
        adjusted = false;
    }

    public int getDirection() {
        return direction;
    }

    public int getDirType() {
        return dirType;
    }

    public long getId() {return id;}

    public float getLatitude() {
        return latitude;
    }

    /**
     * Builds a new Location on each call, tagged with the GPS provider name. The float coordinates
     * widen to double, so only float precision survives.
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
        // For the three camera types only speedLimit > 0 picks the type's own marker. Zero or
        // negative falls back to markerbox.
        switch (category) {
            case BOX:
                if (speedLimit > 0) {
                    return R.drawable.marker_box;
                } else {
                    return R.drawable.markerbox;
                }
            case AUTOVELOX_FIXED:
                if (speedLimit > 0) {
                    return R.drawable.marker_fixed;
                } else {
                    return R.drawable.markerbox;
                }
            case AUTOVELOX_MOBILE:
                if (speedLimit > 0) {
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
                // ZTL shares the fixed camera marker whatever its speed limit.
                return R.drawable.marker_fixed;
            default: return R.drawable.markerbox;
        }
    }

    @DrawableRes
    public int getSignIcon() {
        // Same speed limit rule as getMarkerIcon(): camera types with speedLimit <= 0 get the box
        // sign.
        switch (category) {
            case BOX:
            case AUTOVELOX_FIXED:
            case AUTOVELOX_MOBILE:
                if (speedLimit > 0) {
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
                // ZTL gets the generic sign whatever its speed limit; AlertPresenter applies this
                // drawable only when the limit is 0 or less.
                return R.drawable.generic_sign;
            default:
                return R.drawable.box;
        }
    }

    public TrapType getCategory() {
        return category;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public boolean isValid() {
        // A trap with direction -1 or dirType 0 counts as invalid.
        return ((direction != -1) && (dirType != 0));
    }

    /**
     * Counts retries up to a limit. The first three calls return false with retryCount at 1, 2 and
     * 3. The fourth makes it 4, latches limitReached and expired, and returns true. Every later
     * call returns true and zeroes skipCount, so shouldSkip() restarts its count.
     */
    public boolean checkRetries() {
        if (limitReached) {
            skipCount = 0;
            return true;
        } else {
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
     * Counts calls and returns true from the third one on, e.g. false, false, true, true; only
     * reset(), or checkRetries() after the limit, zeroes the count.
     */
    public boolean shouldSkip() {
        skipCount++;
        return skipCount > 2;
    }

    public boolean isBothWays() {
        return (dirType == 2);
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public boolean isNotified() { return notified; }

    public boolean isOneWay() {
        return (dirType == 1);
    }

    public boolean isCustom() {
        return custom;
    }

    public void markNotified() {
        notified = true;
    }

    public boolean isAdjusted() {
        return adjusted;
    }

    /**
     * Clears only expired. limitReached stays set, so checkRetries() keeps returning true.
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
