/*
 * The app's application class as the host starts it here, under Robolectric: the parts of the
 * device that Robolectric lacks are put in place before the app starts: the AndroidKeyStore
 * provider, the device's ANDROID_ID, and the system's creating of FileTransferService when the app binds to it (Robolectric
 * hands a bound connection only the binder it was given). As each start is a new process on a
 * device, the app's static singletons (and the FileProvider's cached roots) start empty here too.
 * Not part of the app.
 */
package com.quanoren.aw.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.PublicPreferences;
import com.quanoren.aw.android.api.rest.RestClient;
import com.quanoren.aw.android.fts.FileTransferService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

public class HostApplication extends HcpAnywhereApplication {

  @Override
  public void onCreate() {
    startFreshProcess();
    AndroidKeyStoreStandIn.install();
    Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e0c4f2a9b7e31");
    FileTransferService service = Robolectric.setupService(FileTransferService.class);
    shadowOf(this).setComponentNameAndServiceForBindService(
        new ComponentName(this, FileTransferService.class),
        service.onBind(new Intent(this, FileTransferService.class)));
    super.onCreate();
  }

  private static void startFreshProcess() {
    try {
      for (Class<?> singleton : new Class<?>[] {PrivatePreferences.class, PublicPreferences.class}) {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
      }
      Field pathStrategies = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
      pathStrategies.setAccessible(true);
      ((java.util.Map<?, ?>) pathStrategies.get(null)).clear();
      Method initClient = RestClient.class.getDeclaredMethod("initClient");
      initClient.setAccessible(true);
      initClient.invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
