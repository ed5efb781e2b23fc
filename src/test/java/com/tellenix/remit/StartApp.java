package com.tellenix.remit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the app through its launcher intent under Robolectric, against
 * the backend that the host_uri setting names, prints the texts of the first screen and writes
 * target/start-screen.png. Not part of the test run (surefire picks up *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    // Without the setting, the stub backend's default address on this machine.
    if (System.getProperty("host_uri") == null) System.setProperty("host_uri", "http://127.0.0.1:5000/");
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    @SuppressWarnings("unchecked")
    Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
    View root = activity.getWindow().getDecorView();
    System.out.println("Host: " + System.getProperty("host_uri"));
    System.out.println("Screen: " + cls.getSimpleName());
    System.out.print(AppTestBase.textOf(root));
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
