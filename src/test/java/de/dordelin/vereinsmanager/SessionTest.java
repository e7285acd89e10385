/*
 * Robolectric tests of signing in and out. A wrong password keeps the form open, and a correct one
 * shows the club overview. Signing out deletes offline packages, turns push off and ignores a
 * request that is answered after the session has ended.
 */
package de.dordelin.vereinsmanager;

import android.view.View;

import device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private App app;

  @After public void close() {
    app.close();
  }

  @Test public void wrongPasswordKeepsTheFormThenSignInShowsTheClub() throws Exception {
    app = new App();
    app.signIn("trainer", "falsch");
    app.await("E-Mail-Adresse oder Passwort ist falsch.");
    app.click("OK");
    // After the error is dismissed, the sign-in form is still shown.
    assertTrue(app.shows("Anmelden"));
    app.signIn("trainer", "trainer");
    app.await("Angemeldet: Tom Berger");
    assertTrue(app.shows("Dienstagstraining D-Junioren"));
    assertTrue(app.shows("Trikots mitbringen"));
    assertTrue(app.shows("Skillcard von Max Krause"));
  }

  @Test public void signOutDeletesOfflinePackagesAndDropsLateResults() throws Exception {
    app = App.signedIn("trainer");
    OfflineTrainingStore.prepare(app.activity, app.call("GET", "/api/offline-training?eventId=e1", null));
    // Looked up before signing out, so it can still be clicked once sign-out has started.
    View goals = Device.find(app.screen, View.class, "Entwicklungsziele · Max Krause");
    app.click("Abmelden");
    // Queued behind the sign-out, so its answer (no session any more) arrives for nobody.
    goals.performClick();
    app.await("Anmelden");
    app.signIn("admin", "admin");
    app.await("Angemeldet: Andrea Adler");
    // Signing in as another user must not show the session message caused by the late answer.
    assertFalse(app.shows("Bitte melde dich erneut an."));
    // Sign-out left no offline packages and push disabled.
    assertEquals(0, OfflineTrainingStore.list(app.activity).length());
    assertFalse(SessionStore.pushEnabled(app.activity));
  }
}
