/*
 * Sets up a shared base for the Robolectric tests. Before each test it starts the local backend on
 * the port taken from the app's strings and makes AsyncTask bodies run at once on the calling
 * thread. The helpers then open activities, follow the Intent an activity started, type text,
 * click views and idle the main looper, so each test drives the real screens step by step. Extra
 * helpers log in through the login screen, lay out a list to reach one row, and register a fake
 * app that can answer mail or browser Intents.
 */
package com.brimevia.easytrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * Base des tests : démarre le serveur de remplacement sur le port de url_php, exécute les
 * AsyncTask dès leur lancement et ouvre les activités demandées comme Android le ferait.
 */
public abstract class AppTest {

    @Before
    public void startBackEnd() throws Exception {
        BackendServer.start(BackendServer.portFromStrings());
        // With this executor, a task's background work runs during execute(), and the idle calls
        // below deliver any results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs every task queued on the main looper, such as posted AsyncTask results and click
        // follow-ups, before the test checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, the same path
        // Android uses.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Ouvre l'activité que from a demandée, après avoir vérifié sa classe. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the next started activity is of another class, so a test cannot go on with
        // the wrong screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Logs in through the real login screen and backend, and returns the search form opened
     * afterwards.
     */
    static FormActivity loggedInForm(String login, String password) {
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        type(activity, R.id.login_login, login);
        type(activity, R.id.login_password, password);
        click(activity, R.id.button_login_login);
        return next(activity, FormActivity.class);
    }

    /** La ligne pos d'une liste, après sa mise en page. */
    static View row(RecyclerView list, int pos) {
        // Without a real window, a RecyclerView never lays itself out, so the test scrolls to the
        // row, measures at a fixed 480 by 800 and lays out, which creates the row's view holder.
        list.scrollToPosition(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Installe une application qui répond à l'action pour ce schéma (mail, navigateur). */
    static void installHandler(String action, String scheme) {
        // Registers a placeholder component so that resolveActivity finds a handler and the app
        // under test goes ahead and starts the Intent.
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
