package com.quanoren.aw.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quanoren.aw.android.ui.SignInTest;
import com.quanoren.aw.android.ui.activity.DirectoryListingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app as its host does, under Robolectric, against the stand-in
 * server: launches the launcher activity, signs in with user name and password, and saves what
 * the folder listing shows as target/screen.png. Not part of the test run (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    ServerFixture fixture = new ServerFixture();
    try {
      fixture.write("Documents/plan.txt", "The plan.");
      fixture.write("Photos/README.txt", "Photos go here.");
      fixture.write("welcome.txt", "Welcome to the stand-in server.");
      DirectoryListingActivity listing = SignInTest.signIn(fixture, "alice-pass");
      View screen = listing.getWindow().getDecorView();
      ServerFixture.waitUntil(() -> com.quanoren.aw.android.ui.Screens.text(screen).contains("welcome.txt"));
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      File out = new File(System.getProperty("project.basedir"), "target/screen.png");
      try (FileOutputStream stream = new FileOutputStream(out)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("Saved the screen to " + out);
    } finally {
      fixture.close();
    }
  }
}
