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

  /** Waits for the next intent the activity starts, and returns it. */
  public static Intent awaitNextStarted(Activity from) {
    Intent[] next = new Intent[1];
    ServerFixture.waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
    return next[0];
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
    ServerFixture.idle();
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

  /** The rows a listing screen shows, by file name (the loading row left out). */
  public static java.util.List<String> rows(Activity activity) {
    android.widget.ListView list = activity.findViewById(com.quanoren.aw.android.R.id.listoffiles);
    java.util.List<String> names = new java.util.ArrayList<>();
    if (list == null || list.getAdapter() == null) {
      return names;
    }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof com.quanoren.aw.android.ui.fragment.bean.EntryItem
          && item != com.quanoren.aw.android.ui.fragment.bean.EntryItem.EMPTY) {
        names.add(com.quanoren.aw.commons.util.PathUtils.getFileName(
            ((com.quanoren.aw.android.ui.fragment.bean.EntryItem) item).getEntry().getName()));
      }
    }
    return names;
  }

  public static void awaitRow(Activity activity, String name) {
    ServerFixture.waitUntil(() -> rows(activity).contains(name));
  }

  /** Taps the row of the named entry. */
  public static void tap(Activity activity, String name) {
    android.widget.ListView list = activity.findViewById(com.quanoren.aw.android.R.id.listoffiles);
    int position = rows(activity).indexOf(name);
    list.performItemClick(null, position, position);
    ServerFixture.idle();
  }

  /** Long-presses the rows of the named entries, which selects them for the contextual actions. */
  public static void select(Activity activity, String... names) {
    android.widget.ListView list = activity.findViewById(com.quanoren.aw.android.R.id.listoffiles);
    for (String name : names) {
      int position = rows(activity).indexOf(name);
      list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }
    ServerFixture.idle();
  }

  /** Runs a contextual action on the rows selected in the activity's listing. */
  public static void action(androidx.appcompat.app.AppCompatActivity activity, int itemId) {
    androidx.fragment.app.Fragment fragment =
        activity.getSupportFragmentManager().findFragmentById(com.quanoren.aw.android.R.id.directoryList);
    try {
      java.lang.reflect.Field field =
          com.quanoren.aw.android.ui.fragment.BaseListingFragment.class.getDeclaredField("actionMode");
      field.setAccessible(true);
      android.view.ActionMode mode = (android.view.ActionMode) field.get(fragment);
      if (mode == null) {
        throw new AssertionError("no contextual action mode");
      }
      mode.getMenu().performIdentifierAction(itemId, 0);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    ServerFixture.idle();
  }
}
