// Stand-in for the phone, and the app's start: starts the club server stand-in, runs MainActivity
// under Robolectric against it, signs in with a seed account, prints the texts on the screen and
// writes a PNG of it. Settings: club.port (443), account and password (the trainer's), screenshot.
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import clubserver.ClubServer;

import de.dordelin.vereinsmanager.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Phone {
  @Test public void start() throws Exception {
    ClubServer server = ClubServer.start(Integer.getInteger("club.port", 443));
    Device.install();
    System.out.println("Vereinsserver (Stand-in): " + server.url());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    Device.type(screen, "Serveradresse", server.url());
    Device.type(screen, "E-Mail", System.getProperty("account", "trainer@vfl.test"));
    Device.type(screen, "Passwort", System.getProperty("password", "trainer"));
    Device.click(screen, "Anmelden");
    Device.await(() -> Device.find(screen, View.class, "Angemeldet") != null);
    // Time for the confirmations, the goals overview and the thumbnails to arrive.
    long until = System.currentTimeMillis() + 3000;
    Device.await(() -> System.currentTimeMillis() > until);
    View content = activity.findViewById(android.R.id.content);
    for (View view : Device.views(content)) {
      if (!Device.label(view).isEmpty() && view.isShown()) System.out.println(Device.label(view));
    }
    // The screen's column inside its ScrollView, at its full height.
    View page = Device.views(content).get(2);
    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    page.draw(canvas);
    String file = System.getProperty("screenshot", "target/phone.png");
    try (FileOutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("Bildschirm gespeichert: " + file);
    server.stop();
  }
}
