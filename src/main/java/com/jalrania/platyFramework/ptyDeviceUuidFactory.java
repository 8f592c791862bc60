package com.jalrania.platyFramework;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A UUID that stays the same for the device: made once from ANDROID_ID (a random one where the
 * device has none) and kept in the app's preferences.
 */
public class ptyDeviceUuidFactory {
    private static final String PREFS_DEVICE_ID = "ptyDeviceUuid";
    private final UUID uuid;

    public ptyDeviceUuidFactory(Context context) {
        String stored = ptyUtils.getConfig(context, PREFS_DEVICE_ID);
        if (!stored.isEmpty()) {
            uuid = UUID.fromString(stored);
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        uuid = (androidId == null || androidId.isEmpty()) ? UUID.randomUUID()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
        ptyUtils.setConfig(context, PREFS_DEVICE_ID, uuid.toString());
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
