package com.beldabex.android.utils;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * defines the battery info
 */
public class BatteryInfo {

    private boolean mCharging = false;

    /**
     * -1 means unknown. It stays -1 when there is no intent or the extra is missing.
     */
    private float mLevel = -1.0f;

    private float mScale = -1.0f;

    /**
     * constructor
     * @param batteryInfo
     */
    public BatteryInfo(Intent batteryInfo) {

        if (batteryInfo != null) {

            // set level
            mLevel = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            // get scale
            mScale = batteryInfo.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // determine if charging
            int chargePlug = batteryInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Any positive plug type counts as charging, whether AC, USB or wireless.
            mCharging = chargePlug > 0 ? true : false;
        }
    }


    /**
     * returns the battery level as a fraction of the scale
     * @return
     */
    public float getBatteryPercentage() {

        // show a default of 50 percent if needed
        if (mLevel >= 0 && mScale > 0) {
            // Example: level 45 on scale 100 gives 0.45.
            return mLevel/mScale;
        }

        // Unknown level or scale reports 0.50, so isBatteryLow is never true without real data.
        return 0.50f;
    }

    /**
     * returns true or false indicating if the battery is charging
     *
     * @return
     */
    public boolean isCharging() {
        return mCharging;
    }

    /**
     * checks if the battery is low
     *
     * @return
     */
    public boolean isBatteryLow() {
        // Low means at most 0.15 and not charging. Example: 15/100 = 0.15 is low, but only when
        // unplugged.
        return (this.getBatteryPercentage() <= 0.15f && !this.isCharging());
    }
}
