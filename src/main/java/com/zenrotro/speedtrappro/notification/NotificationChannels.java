/*
 * Registers the app's notification channels on Android 8.0 and later, and does nothing on older
 * releases. ChannelType holds each channel's id, string resources and settings. createChannel
 * builds one missing channel from these. createAllChannels walks every ChannelType, hands absent
 * channels to createChannel and re-registers present ones with freshly resolved texts. Names and
 * descriptions are looked up from resources at call time, so they follow the context's current
 * locale.
 */
package com.zenrotro.speedtrappro.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.zenrotro.speedtrappro.R;

public class NotificationChannels {

    /**
     * Creates the channel only if absent; an existing channel is left unchanged, so the user's
     * settings are kept.
     */
    public static void createChannel(Context context, ChannelType ch) {
        // Notification channels only exist from API 26, so below that the method is a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lookup by id decides between creating the channel and leaving it alone, because
            // the id is the key the system stores the user's channel settings under.
            NotificationChannel channel = manager.getNotificationChannel(ch.getId());
            if(channel == null) {
                // Crea il canale
                channel = new NotificationChannel(ch.getId(), ch.getName(context), ch.getImportance());
                channel.setDescription(ch.getDescription(context));
                channel.setShowBadge(ch.isShowBadge());

                // Vibrazione?
                if(ch.getVibrationPattern() != null) {
                    channel.setVibrationPattern(ch.getVibrationPattern());
                    channel.enableVibration(true);
                }

                // Colore luce?
                if(ch.getLightColor() != 0) {
                    channel.enableLights(true);
                    channel.setLightColor(ch.getLightColor());
                }


                // Registra
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * A missing channel is created in full by createChannel. Re-registering an existing channel
     * refreshes its name and description, for example after a language change.
     */
    public static void createAllChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel;
            for(ChannelType ch : ChannelType.values()) {
                channel = manager.getNotificationChannel(ch.getId());
                if(channel == null) {
                    createChannel(context, ch);
                } else {
                    // Only the texts are refreshed here; the importance, badge, lights and
                    // vibration of an existing channel are not touched.
                    channel.setName(ch.getName(context));
                    channel.setDescription(ch.getDescription(context));

                    // Registra
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * The first argument of each constant is the id registered with the system, so changing it
     * creates a separate channel instead of updating the old one.
     */
    public enum ChannelType {
        PERM_CHANNEL("permission_channel", R.string.perm_channel, R.string.perm_channel_desc, NotificationManager.IMPORTANCE_HIGH, true),
        ALERT_CHANNEL("alert_channel", R.string.alert_channel, R.string.alert_channel_desc, NotificationManager.IMPORTANCE_HIGH, true, Color.BLUE, null),
        UPDATE_CHANNEL("update_channel", R.string.update_channel, R.string.update_channel_desc, NotificationManager.IMPORTANCE_LOW, true),
        ONGOING("ongoing_channel", R.string.ongoing_channel, R.string.ongoing_channel_desc, NotificationManager.IMPORTANCE_MIN, false);

        private String channelId;
        private int nameRes;
        private int descriptionRes;
        private int importance;
        private boolean showBadge;
        private long[] vibrationPattern;
        private int lightColor;

        /**
         * Short form for channels without lights or vibration: it stores 0 for the colour and null
         * for the pattern, which createChannel reads as off.
         */
        ChannelType(String id, int name, int description, int importance, boolean showBadge) {
            channelId = id;
            nameRes = name;
            descriptionRes = description;
            this.importance = importance;
            this.showBadge = showBadge;
            lightColor = 0;
            vibrationPattern = null;
        }

        /**
         * Full form; a lightColor of 0 or a null vibrationPattern still means off.
         */
        ChannelType(String id, int name, int description, int importance, boolean showBadge, int lightColor, long[] vibrationPattern) {
            channelId = id;
            nameRes = name;
            descriptionRes = description;
            this.importance = importance;
            this.showBadge = showBadge;
            this.lightColor = lightColor;
            this.vibrationPattern = vibrationPattern;
        }

        public int getLightColor() {
            return lightColor;
        }

        /**
         * Resolved against the given context on each call, so the text matches that context's
         * locale at that moment.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionRes);
        }

        public String getId() {
            return channelId;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }

        public int getImportance() {
            return importance;
        }

        public boolean isShowBadge() {
            return showBadge;
        }

        public long[] getVibrationPattern() {
            return vibrationPattern;
        }
    }

}
