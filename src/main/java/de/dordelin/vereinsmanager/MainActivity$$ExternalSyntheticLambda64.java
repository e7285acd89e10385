package de.dordelin.vereinsmanager;

import android.view.View;

import org.json.JSONArray;

/**
 * A click listener that passes its seven stored values and the clicked view to a static method of
 * MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda64 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONArray f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ JSONArray[] f$3;
    public final /* synthetic */ boolean[] f$4;
    public final /* synthetic */ Runnable[] f$5;
    public final /* synthetic */ Runnable f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda64(MainActivity mainActivity, JSONArray array, String[] strings, JSONArray[] arrays, boolean[] flags, Runnable[] runnables, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = array;
        this.f$2 = strings;
        this.f$3 = arrays;
        this.f$4 = flags;
        this.f$5 = runnables;
        this.f$6 = runnable;
    }

    /**
     * The arguments are forwarded in the order they were given to the constructor.
     */
    @Override
    public final void onClick(View view) {
        MainActivity.$r8$lambda$1l4zWPgbATuLxdXX38jre3aFP9k(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
