/*
 * Draws a small pitch sketch for one drill JSON object in a fixed 400×210 coordinate space scaled
 * to fit the view. items() supplies the shapes: the drill's "diagram" array when present,
 * otherwise a default layout of three players, a ball, a cone and an arrow, plus a goal for the
 * "Torschuss" category. onDraw paints the field background and lines, then each item according to
 * its "kind", then any label on top of it. A single Paint is reused for everything, so each item
 * first resets its style and path effect.
 */
package de.dordelin.vereinsmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrillPreviewView extends View {
  private final JSONObject drill;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  DrillPreviewView(Context context, JSONObject drill) {
    super(context);
    this.drill = drill;
    setContentDescription("Übungsskizze: " + drill.optString("title"));
  }

  /**
   * The default layout is rebuilt on every call, which means on every draw. If building it fails,
   * an empty array leaves only the bare field.
   */
  private JSONArray items() {
    JSONArray diagram = drill.optJSONArray("diagram");
    if (diagram != null) return diagram;
    try {
      JSONArray result = new JSONArray("[{id:'p1',kind:'player',x:85,y:155,label:'1'},{id:'p2',kind:'player',x:200,y:50,label:'2'},{id:'p3',kind:'player',x:310,y:155,label:'3'},{id:'ball',kind:'ball',x:102,y:167,label:''},{id:'cone',kind:'cone',x:200,y:105,label:''},{id:'path',kind:'arrow',x:100,y:145,x2:185,y2:65,label:''}]");
      if ("Torschuss".equals(drill.optString("category"))) {
        result.put(new JSONObject().put("kind", "goal").put("x", 375).put("y", 105).put("label", ""));
      }
      return result;
    } catch (Exception error) {
      return new JSONArray();
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Scaling uses the smaller ratio so the aspect ratio is kept. For an 800×210 view the scale is
    // min(2, 1) = 1, and the sketch is shifted (800 − 400) / 2 = 200 to the right to centre it.
    float scale = Math.min(getWidth() / 400f, getHeight() / 210f);
    canvas.save();
    canvas.translate((getWidth() - 400f * scale) / 2f, (getHeight() - 210f * scale) / 2f);
    canvas.scale(scale, scale);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xff143f37);
    canvas.drawRoundRect(0, 0, 400, 210, 12, 12, paint);
    paint.setColor(0x80a1bcac);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    canvas.drawRect(15, 15, 385, 195, paint);
    canvas.drawLine(200, 15, 200, 195, paint);
    canvas.drawCircle(200, 105, 32, paint);
    JSONArray items = items();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      // Entries that are not objects are skipped, and a missing x or y falls back to 0.
      if (item == null) continue;
      float x = (float) item.optDouble("x", 0.0);
      float y = (float) item.optDouble("y", 0.0);
      String kind = item.optString("kind");
      paint.setStyle(Paint.Style.FILL);
      // The arrow branch sets a dash effect, so it is cleared here to keep it from leaking into
      // the next item.
      paint.setPathEffect(null);
      if (kind.equals("arrow")) {
        // An arrow without an end point runs 50 units to the right, horizontally.
        float x2 = (float) item.optDouble("x2", x + 50);
        float y2 = (float) item.optDouble("y2", y);
        paint.setColor(0xffe1ff7b);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] {7, 4}, 0));
        canvas.drawLine(x, y, x2, y2, paint);
        paint.setPathEffect(null);
        // The head is made of two strokes, each 10 units back from the tip, at ±0.5 radians around
        // the line's direction.
        double angle = Math.atan2(y2 - y, x2 - x);
        Path arrow = new Path();
        arrow.moveTo((float) (x2 - 10 * Math.cos(angle - .5)), (float) (y2 - 10 * Math.sin(angle - .5)));
        arrow.lineTo(x2, y2);
        arrow.lineTo((float) (x2 - 10 * Math.cos(angle + .5)), (float) (y2 - 10 * Math.sin(angle + .5)));
        canvas.drawPath(arrow, paint);
      } else if (kind.equals("cone")) {
        paint.setColor(0xffffb35a);
        Path cone = new Path();
        cone.moveTo(x - 8, y + 8);
        cone.lineTo(x, y - 9);
        cone.lineTo(x + 8, y + 8);
        cone.close();
        canvas.drawPath(cone, paint);
      } else if (kind.equals("goal")) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(0xffffffff);
        canvas.drawRect(x - 6, y - 22, x + 6, y + 22, paint);
      } else {
        // Any unrecognised kind is drawn as a white circle. Balls have radius 6 and everything
        // else radius 12.
        paint.setColor(kind.equals("player") ? 0xff79bcff : kind.equals("opponent") ? 0xffff8f8f : 0xffffffff);
        canvas.drawCircle(x, y, kind.equals("ball") ? 6 : 12, paint);
      }
      String label = item.optString("label");
      if (!label.isEmpty()) {
        paint.setStyle(Paint.Style.FILL);
        // Labels are dark on filled shapes and white on arrows. The y + 4 offset roughly centres
        // the 11-unit text on the shape.
        paint.setColor(kind.equals("arrow") ? 0xffffffff : 0xff102523);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(label, x, y + 4, paint);
      }
    }
    paint.setPathEffect(null);
    // Restoring the canvas keeps the scale and translation from affecting later drawing.
    canvas.restore();
  }
}
