package br.com.torvitix.livrodigital.global;

import android.app.Application;

import br.com.torvitix.livrodigital.telas.MainActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarContext;

public class MyApplication extends Application {

    /**
     * The running MainActivity, set by MainActivity.onCreate. Fragments and listeners reach the
     * activity through this field, so it stays null until the main screen has been created.
     */
    public static MainActivity activity;

    private static Tracker tracker;

    public static MainActivity getActivity() {
        return activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fragments are resumed before their rows are bound, as UnitChapterFragment.onResume expects
        androidx.fragment.app.FragmentManager.enableNewStateManager(false);
        SugarContext.init(this);
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
    }

    /**
     * Sends a screen view. Does nothing before the application has been created.
     */
    public static void screenEvent(String screenName) {
        if (tracker == null)
            return;
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends an event with the school as category, the event text as action and the user id as
     * label. Does nothing before the application has been created.
     */
    public static void trackEvent(String escola, String event, String idd) {
        if (tracker == null)
            return;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(escola)
                .setAction(event)
                .setLabel(idd)
                .build());
    }
}
