/*
 * Device admin receiver: when admin rights are disabled, it runs the base handling first and then
 * deregisters the app through the application object.
 */
package com.quanoren.aw.android.api.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanoren.aw.android.HcpAnywhereApplication;

public class PolicyAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);

        ((HcpAnywhereApplication) context.getApplicationContext()).deregister();
    }
}
