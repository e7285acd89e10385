/*
 * Draws a player card at a fixed 300 by 435 layout scaled to the view's width, using player JSON
 * fields, a team name and a rating result. The rating tier picks the frame gradient, and a gender
 * or team-name check picks a purple or green palette. A photo can be supplied later through
 * setPhoto, which triggers a redraw; until then a soft glow fills the portrait area.
 */
package de.dordelin.vereinsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

final class SkillcardView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * photo stays null until setPhoto is called, and onDraw then paints a placeholder glow in its
     * place.
     */
    private final JSONObject player; private final String team; private final NativeSkillcard.Result result; private Bitmap photo;
    /**
     * The content description is set once here, so it reflects the name and overall value given at
     * construction.
     */
    SkillcardView(Context c, JSONObject p, String team, NativeSkillcard.Result r){super(c);player=p;this.team=team;result=r;setContentDescription("Skillcard von " + p.optString("name") + ", Gesamtwert " + r.overall);}
    void setPhoto(Bitmap b){photo=b;invalidate();}
    /**
     * Width is the smaller of the available size and 340 dp, and height is 1.45 times width,
     * matching the 435 to 300 layout ratio; for example 400 px available at density 2 gives
     * min(400, 680) = 400 wide by 580 tall.
     */
    @Override protected void onMeasure(int w,int h){int W=Math.min(MeasureSpec.getSize(w),Math.round(340*getResources().getDisplayMetrics().density));setMeasuredDimension(W,Math.round(W*1.45f));}
    /**
     * Clears the shader first because onDraw leaves gradients on the shared paint; condensed text
     * is drawn bold, other text normal.
     */
    private void text(Canvas c,String s,float x,float y,float size,int color,boolean condensed,Paint.Align a){paint.setShader(null);paint.setColor(color);paint.setTextSize(size);paint.setTextAlign(a);paint.setTypeface(Typeface.create(condensed?"sans-serif-condensed":"sans-serif",condensed?Typeface.BOLD:Typeface.NORMAL));c.drawText(s,x,y,paint);}
    /**
     * All coordinates use the 300-unit layout after scaling by getWidth()/300. A gender of female
     * or male decides the palette, and only other values fall back to team-name keywords. Overall
     * tiers start at 88, 76, 64 and 52. The photo is scaled to cover the 272 by 300 area, so a 600
     * by 400 photo gets max(0.45, 0.75) = 0.75, becomes 450 by 300 and is clipped at the sides.
     * The first name shrinks from size 29 one step at a time until it fits 245 units or reaches
     * 13. result.values must hold six entries.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);final float w=300,h=435,s=getWidth()/w;final int gold=Color.rgb(240,215,138);c.save();c.scale(s,s);String g=player.optString("gender"),t=team.toLowerCase(Locale.GERMAN);boolean fem=g.equals("female")||(!g.equals("male")&&(t.contains("juniorinnen")||t.contains("mädchen")||t.contains("frauen")||t.contains("damen")));int bg=fem?Color.rgb(20,8,31):Color.rgb(7,20,13);int tl,br;if(result.overall>=88){tl=0xffe7fbff;br=0xff176f8c;}else if(result.overall>=76){tl=0xfff7fbff;br=0xff6d8eae;}else if(result.overall>=64){tl=0xfffff4c4;br=0xff8a6210;}else if(result.overall>=52){tl=0xffffffff;br=0xff748294;}else{tl=0xfff6d7b4;br=0xff6a3b20;}paint.setShader(new LinearGradient(0,0,w,h,tl,br,Shader.TileMode.CLAMP));c.drawRoundRect(new RectF(0,0,w,h),24,24,paint);paint.setShader(new RadialGradient(150,55,350,fem?0xff7a45b0:0xff3f7a34,bg,Shader.TileMode.CLAMP));c.drawRoundRect(new RectF(9,9,291,426),16,16,paint);paint.setShader(null);paint.setColor(gold);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);c.drawRoundRect(new RectF(12,12,288,423),14,14,paint);paint.setStyle(Paint.Style.FILL);c.save();Path p=new Path();p.addRoundRect(new RectF(14,14,286,315),12,12,Path.Direction.CW);c.clipPath(p);if(photo!=null){float scale=Math.max(272f/photo.getWidth(),300f/photo.getHeight());float pw=photo.getWidth()*scale,ph=photo.getHeight()*scale;RectF dst=new RectF(150-pw/2,14,150+pw/2,ph+14);c.drawBitmap(photo,null,dst,paint);}else{paint.setShader(new RadialGradient(150,155,105,0x44ffffff,0x00ffffff,Shader.TileMode.CLAMP));c.drawCircle(150,160,104,paint);paint.setShader(null);}paint.setShader(new LinearGradient(0,185,0,320,0,bg,Shader.TileMode.CLAMP));c.drawRect(14,185,286,320,paint);paint.setShader(null);c.restore();paint.setColor(gold);c.drawRoundRect(new RectF(24,26,82,102),11,11,paint);paint.setColor(fem?0xff3a1860:0xff0e3a22);c.drawRoundRect(new RectF(27,29,79,99),8,8,paint);text(c,String.valueOf(result.overall),53,72,38,0xfffff3c4,true,Paint.Align.CENTER);String pos=player.optString("position");text(c,pos.equals("Tor")?"TW":pos.equals("Abwehr")?"ABW":pos.equals("Mittelfeld")?"MF":pos.equals("Angriff")?"ST":"FX",53,90,12,0xfffff3c4,true,Paint.Align.CENTER);String first=player.optString("firstName").trim();if(first.isEmpty()){String n=player.optString("name").trim();first=n.isEmpty()?"Spieler":n.split("\\s+")[0];}paint.setTypeface(Typeface.create("sans-serif-condensed",Typeface.BOLD));paint.setTextSize(29);while(paint.measureText(first.toUpperCase(Locale.GERMAN))>245&&paint.getTextSize()>13)paint.setTextSize(paint.getTextSize()-1);text(c,first.toUpperCase(Locale.GERMAN),150,328,paint.getTextSize(),0xfffff3c4,true,Paint.Align.CENTER);String tm=team.replaceAll("(?i)juniorinnen|junioren","Junior").toUpperCase(Locale.GERMAN);if(tm.length()>30)tm=tm.substring(0,29)+"…";text(c,tm,150,346,10,0xfff6e7b0,true,Paint.Align.CENTER);paint.setColor(fem?0xff241038:0xff0c2418);c.drawRoundRect(new RectF(19,357,281,413),7,7,paint);paint.setColor(gold);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);c.drawRoundRect(new RectF(19,357,281,413),7,7,paint);paint.setStyle(Paint.Style.FILL);String[]labels={"TEM","SCH","PAS","DRI","DEF","ATH"};for(int i=0;i<labels.length;i++){float x=41+i*43.5f;text(c,labels[i],x,376,9,0xfff6e7b0,true,Paint.Align.CENTER);text(c,String.valueOf(result.values[i]),x,400,21,0xfffff3c4,true,Paint.Align.CENTER);}c.restore();}
}
