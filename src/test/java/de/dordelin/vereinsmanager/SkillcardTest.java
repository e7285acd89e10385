/*
 * Robolectric tests of the skill card: drawing the rendered card in native graphics mode, and
 * computing its values from a player's skills array.
 */
package de.dordelin.vereinsmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import device.Device;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillcardTest {
  private App app;

  @After public void close() {
    if (app != null) app.close();
  }

  @Test public void playerCardShowsTheComputedValuesAndThePhoto() throws Exception {
    app = App.signedIn("trainer");
    SkillcardView card = Device.find(app.screen, SkillcardView.class, "Skillcard von Max Krause, Gesamtwert 60");
    // Draws the card into a bitmap and samples its horizontal middle at 120/300 of the width from
    // the top, e.g. 120 px down on a 300 px wide card; that pixel must be strongly blue.
    Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
    card.draw(new Canvas(bitmap));
    int pixel = bitmap.getPixel(card.getWidth() / 2, card.getWidth() * 120 / 300);
    assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 140);
  }

  @Test public void valuesAreRoundedIntoTheCardsRangeAndOverallIsTheirMean() throws Exception {
    // Each value is rounded and clamped to 0..99, and a missing sixth value is 0: 61.5 becomes 62,
    // 120 becomes 99, -5 becomes 0; overall = (62+99+0+70+44+0)/6 = 275/6 ≈ 45.8, rounded to 46.
    NativeSkillcard.Result result = NativeSkillcard.compute(new JSONObject("{skills:[61.5,120,-5,70,44]}"));
    assertEquals("[62, 99, 0, 70, 44, 0]", Arrays.toString(result.values));
    assertEquals(46, result.overall);
    // An object without skills gives an overall of 0.
    assertEquals(0, NativeSkillcard.compute(new JSONObject()).overall);
  }
}
