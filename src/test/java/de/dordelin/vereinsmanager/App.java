package de.dordelin.vereinsmanager;

import android.app.AlertDialog;
import android.view.View;

import clubserver.ClubServer;
import device.Device;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the club server stand-in and MainActivity, and signs a seed member in as a user would. */
final class App {
  final ClubServer server;
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final View screen = activity.getWindow().getDecorView();

  App() throws Exception {
    server = ClubServer.start(Integer.getInteger("club.port", 443));
    Device.install();
  }

  /** account is the seed e-mail's local part, which is also its password. */
  static App signedIn(String account) throws Exception {
    App app = new App();
    app.signIn(account, account);
    app.await("Angemeldet");
    return app;
  }

  void signIn(String account, String password) throws Exception {
    Device.type(screen, "Serveradresse", server.url());
    Device.type(screen, "E-Mail", account + "@vfl.test");
    Device.type(screen, "Passwort", password);
    click("Anmelden");
  }

  /** Signs out through the header and signs the other member in. */
  void switchTo(String account) throws Exception {
    click("Abmelden");
    await("Anmelden");
    signIn(account, account);
    await("Angemeldet");
  }

  boolean shows(String text) {
    return Device.find(screen, View.class, text) != null;
  }

  void await(String text) throws Exception {
    Device.await(() -> shows(text));
  }

  void click(String text) throws Exception {
    Device.click(screen, text);
  }

  void type(String hint, String text) throws Exception {
    Device.type(screen, hint, text);
  }

  /** Picks the entry of the newest list dialog that contains the text. */
  void item(String text) throws Exception {
    Device.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    for (int index = 0; index < dialog.getListView().getAdapter().getCount(); index++) {
      if (String.valueOf(dialog.getListView().getAdapter().getItem(index)).contains(text)) {
        shadowOf(dialog).clickOnItem(index);
        return;
      }
    }
    throw new AssertionError("Kein Eintrag " + text);
  }

  /** The server's answer for this member, as the app's Api asks it. */
  JSONObject call(String method, String path, JSONObject body) throws Exception {
    return MainActivity.request(SessionStore.server(activity), SessionStore.token(activity), method, path, body);
  }

  void close() {
    controller.pause().stop().destroy();
    server.stop();
  }
}
