package de.dordelin.vereinsmanager;

import android.view.View;

import org.json.JSONArray;

/**
 * A click listener that passes its seven stored values and the clicked view to a static method of
 * MainActivity.
 */
public final class DrillFilterListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONArray drills;
    public final String[] values;
    public final JSONArray[] shown;
    public final boolean[] filtered;
    public final Runnable[] render;
    public final Runnable read;

    public DrillFilterListener(MainActivity activity, JSONArray drills, String[] values, JSONArray[] shown, boolean[] filtered, Runnable[] render, Runnable read) {
        this.activity = activity;
        this.drills = drills;
        this.values = values;
        this.shown = shown;
        this.filtered = filtered;
        this.render = render;
        this.read = read;
    }

    /**
     * The arguments are forwarded in the order they were given to the constructor.
     */
    @Override
    public final void onClick(View view) {
        MainActivity.filterDrills(this.activity, this.drills, this.values, this.shown, this.filtered, this.render, this.read, view);
    }
}
