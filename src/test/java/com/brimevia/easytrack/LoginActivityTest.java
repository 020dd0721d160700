package com.brimevia.easytrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        BackendServer.start(BackendServer.portFromStrings());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void loginStoresPreferencesAndOpensForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_login)).setText("alpha");
        ((EditText) activity.findViewById(R.id.login_password)).setText("alpha123");
        activity.findViewById(R.id.button_login_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("101", prefs.getString("id_tiers", null));
        assertNotNull(prefs.getString("PHPSESSID", null));
    }
}
