package com.quanoren.aw.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quanoren.aw.android.ServerFixture;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: drives screens the way a user does, and follows the screens they start. */
public final class Screens {

  private static final java.util.Map<Activity, ActivityController<?>> controllers =
      new java.util.WeakHashMap<>();

  private Screens() {}

  /** Starts an activity as the launcher (or another app) does. */
  public static <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    controllers.put(controller.get(), controller);
    return controller.get();
  }

  public static <T extends Activity> T launch(Class<T> type) {
    return launch(type, null);
  }

  /** Moves the activity to the background, as starting another screen over it does. */
  private static void cover(Activity from) {
    ActivityController<?> controller = controllers.get(from);
    if (controller != null && !from.isFinishing()) {
      controller.pause().stop();
    }
  }

  /** Starts the activity that the given one started last, as the system would. */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T follow(Activity from) {
    Intent next = shadowOf(from).getNextStartedActivity();
    if (next == null) {
      throw new AssertionError("no activity was started by " + from.getClass().getSimpleName());
    }
    try {
      Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
      cover(from);
      return launch(type, next);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Waits for the started activity of the given class, then starts it. */
  public static <T extends Activity> T awaitStarted(Activity from, Class<T> type) {
    Intent[] found = new Intent[1];
    ServerFixture.waitUntil(() -> {
      Intent next = shadowOf(from).peekNextStartedActivity();
      if (next != null && next.getComponent() != null
          && next.getComponent().getClassName().equals(type.getName())) {
        found[0] = shadowOf(from).getNextStartedActivity();
        return true;
      }
      if (next != null) {
        shadowOf(from).getNextStartedActivity();
      }
      return false;
    });
    cover(from);
    return launch(type, found[0]);
  }

  /** Waits for a new dialog to show and returns it. */
  public static Dialog awaitDialog(Dialog previous) {
    ServerFixture.waitUntil(() -> {
      Dialog latest = ShadowDialog.getLatestDialog();
      return latest != null && latest != previous && latest.isShowing();
    });
    return ShadowDialog.getLatestDialog();
  }

  public static void press(Dialog dialog, int which) {
    ((AlertDialog) dialog).getButton(which).performClick();
    ServerFixture.waitUntil(() -> true);
  }

  public static void pressPositive(Dialog dialog) {
    press(dialog, DialogInterface.BUTTON_POSITIVE);
  }

  /** All text the dialog shows. */
  public static String text(Dialog dialog) {
    return text(dialog.getWindow().getDecorView());
  }

  public static String text(View view) {
    StringBuilder out = new StringBuilder();
    collect(view, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && !(view instanceof Button)) {
      out.append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), out);
      }
    }
  }
}
