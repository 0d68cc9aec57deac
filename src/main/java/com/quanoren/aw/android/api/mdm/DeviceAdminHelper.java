package com.quanoren.aw.android.api.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;

/**
 * Helpers to request or give up device admin rights, skipped when the app is EMM wrapped.
 */
public class DeviceAdminHelper {

    /**
     * Calls the device admin add packages activity to ask the user to activate a package as an admin
     *
     * @param application
     *      The AW application singleton
     * @param activity
     *      The activity that requests admin privileges
     */
    public static void requestAdmin(HcpAnywhereApplication application,
                                   AppCompatActivity activity) {
        if (isEmmWrapping()) {
            return;
        }

        // Opens the system screen where the user is asked to activate this app's admin component.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, application.getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                activity.getString(R.string.device_admin_activate_extra));

        // The result comes back to the activity's onActivityResult under request code 4919.
        activity.startActivityForResult(intent, 4919);
    }

    /**
     * Unregister the app with the device's DevicePolicyManager
     *
     * @param application
     *      The AW application singleton
     */
    static public void removeAdmin(HcpAnywhereApplication application) {
        if (isEmmWrapping()) {
            return;
        }

        DevicePolicyManager manager = application.getDevicePolicyManager();
        ComponentName adminComponent = application.getAdminComponent();

        // Gives up admin rights for this app's component.
        manager.removeActiveAdmin(adminComponent);
    }

    /**
     * Is the app wrapped by EMM?
     *
     * @return
     *      True if it's wrapped
     */
    static public boolean isEmmWrapping() {
        // The registration type is fixed to "admin", so this always returns false and both helpers
        // above always go ahead.
        final String EMM_WRAPPING = "emm_wrapping";

        String deviceRegistrationType = "admin";

        return deviceRegistrationType.equals(EMM_WRAPPING);
    }
}
