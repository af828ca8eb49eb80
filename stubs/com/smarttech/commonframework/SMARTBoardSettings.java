/*
 * Stand-in for the panel maker's framework, which reads the panel's hardware. It reads the board
 * model and PID from Settings.Global instead, and tells a subscriber when either changes.
 */
package com.smarttech.commonframework;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

public class SMARTBoardSettings {

    public interface OnSettingChangedListener {
        void onSettingChanged(String key, Object value);
    }

    private static final String BOARD_MODEL = "SMART_SYSINFO_BOARD_MODEL";
    private static final String BOARD_PID = "SMART_SYSINFO_BOARD_PID";

    private final ContentResolver mResolver;

    private SMARTBoardSettings(Context context) {
        mResolver = context.getContentResolver();
    }

    public static SMARTBoardSettings create(Context context) {
        return new SMARTBoardSettings(context);
    }

    public String getBoardModel() {
        return Settings.Global.getString(mResolver, BOARD_MODEL);
    }

    public int getBoardPid() {
        return Settings.Global.getInt(mResolver, BOARD_PID, 0);
    }

    public void subscribe(OnSettingChangedListener listener) {
        observe(BOARD_MODEL, listener);
        observe(BOARD_PID, listener);
    }

    private void observe(final String key, final OnSettingChangedListener listener) {
        mResolver.registerContentObserver(Settings.Global.getUriFor(key), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        Object value = BOARD_MODEL.equals(key) ? getBoardModel() : getBoardPid();
                        listener.onSettingChanged(key, value);
                    }
                });
    }
}
