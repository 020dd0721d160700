/*
 * Robolectric tests that drive LoginActivity through its login fields, its reference search, its
 * deep links and its website link, then check what the app did next. Each test opens the activity
 * with helpers inherited from AppTest and simulates taps and typed text. It then inspects four
 * things: the next started intent, the errors set on the fields, the latest toast and the default
 * SharedPreferences. The fixed identifiers, such as "101", "E1000002" or "BL-7781", are the values
 * the tests expect back for the given credentials and references. Where a test needs saved
 * credentials or no network, it sets that up before opening the activity.
 */
package com.brimevia.easytrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

    /**
     * Wraps a URL in an ACTION_VIEW intent, the form in which these tests hand deep links to
     * LoginActivity, either as the launch intent or through newIntent on a running activity.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Returns the error text shown on the EditText with that id, or null when the field has no
     * error, so one helper serves both assertEquals against a string resource and assertNull.
     */
    private static String error(LoginActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void loginStoresTheCustomerAndOpensTheForm() throws Exception {
        // The returned FormActivity serves only as the Context for reading the default
        // preferences, which are shared across the whole app.
        FormActivity form = loggedInForm("alpha", "alpha123");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(form);
        assertEquals("alpha", prefs.getString("code_client", null));
        assertEquals("alpha123", prefs.getString("pass", null));
        assertEquals("101", prefs.getString("id_tiers", null));
        assertEquals("C101", prefs.getString("num_tiers", null));
        // listCountry is stored as JSON text, so it is parsed back and its seven entries counted;
        // this shows the whole list was kept, not just that the key exists.
        assertEquals(7, new org.json.JSONArray(prefs.getString("listCountry", null)).length());
        // The session id differs on each login, so only its presence is checked; the "" default
        // makes a missing key fail this assertion instead of throwing a NullPointerException.
        assertFalse(prefs.getString("PHPSESSID", "").isEmpty());
        // A plain login starts the form with an empty numEnvoi extra, whereas the pro link test
        // expects the reference there.
        assertEquals("", form.getIntent().getStringExtra("numEnvoi"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongCredentials() {
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // With both fields blank, each field must get its own empty-field message.
        click(activity, R.id.button_login_login);
        assertEquals(activity.getString(R.string.error_login_empty), error(activity, R.id.login_login));
        assertEquals(activity.getString(R.string.error_password_empty), error(activity, R.id.login_password));

        // A known login with a wrong password must put the same incorrect-credentials message on
        // both fields and also show it in a toast.
        type(activity, R.id.login_login, "alpha");
        type(activity, R.id.login_password, "wrong");
        click(activity, R.id.button_login_login);
        String incorrect = activity.getString(R.string.error_login_incorrect);
        assertEquals(incorrect, error(activity, R.id.login_login));
        assertEquals(incorrect, error(activity, R.id.login_password));
        assertEquals(incorrect, ShadowToast.getTextOfLatestToast());

        // The password field still holds "wrong", so this tries an unknown login; it must start no
        // activity and give the same message.
        type(activity, R.id.login_login, "nobody");
        click(activity, R.id.button_login_login);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(incorrect, error(activity, R.id.login_login));
    }

    @Test
    public void savedCredentialsLogInAgainOnStart() {
        // apply() updates the in-memory preferences at once, so the credentials are already there
        // when the activity is created. The '+' in the password also tests form encoding, because
        // the back end URL-decodes the body and would turn a bare '+' into a space.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("code_client", "beta").putString("pass", "beta+456").apply();
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));

        // No tap is made; reaching FormActivity with beta's id_tiers "202" shows that the saved
        // credentials were used to log in on start.
        next(activity, FormActivity.class);
        assertEquals("202", PreferenceManager.getDefaultSharedPreferences(activity).getString("id_tiers", null));
    }

    @Test
    public void proLinkLogsInAndSearchesTheReference() throws Exception {
        // setup() takes the activity through create, start and resume, so the link below arrives
        // through newIntent, as it would for an activity that is already running.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The link carries a login, a password and a reference in its path; the test expects a
        // login as alpha followed by a form that holds the reference.
        controller.newIntent(link("ieasytrack://alpha/alpha123/LYO00000002"));
        idle();

        Intent formIntent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), formIntent.getComponent().getClassName());
        assertEquals("LYO00000002", formIntent.getStringExtra("numEnvoi"));
        // Robolectric only records started activities and does not launch them, so the form is
        // built here from the recorded intent.
        ActivityController<FormActivity> form = Robolectric.buildActivity(FormActivity.class, formIntent).setup();
        idle();
        assertEquals("LYO00000002", text(form.get().getWindow().getDecorView(), R.id.form_ref_interne));
        // The form is expected to run the search for the reference on its own and open the detail
        // of shipment E1000002.
        DetailActivity detail = next(form.get(), DetailActivity.class);
        assertEquals("E1000002", new JSONObject(detail.getIntent().getStringExtra("results")).getString("num_envoi"));

        // Recréé (rotation), le formulaire garde la référence sans relancer la recherche
        form.recreate();
        idle();
        assertEquals("LYO00000002", text(form.get().getWindow().getDecorView(), R.id.form_ref_interne));
        assertNull(shadowOf(form.get()).getNextStartedActivity());
    }

    @Test
    public void nettlitLinkSearchesWithoutLogin() throws Exception {
        // An nttd link needs no credentials; this 19-character reference is expected to lead
        // straight to the detail of E2000003.
        LoginActivity activity = open(LoginActivity.class, link("ieasytrack://nttd/LIL00000013R0000013"));
        DetailActivity detail = next(activity, DetailActivity.class);
        assertEquals("E2000003", new JSONObject(detail.getIntent().getStringExtra("results")).getString("num_envoi"));

        // The 10-character reference is refused with the reference field error and nothing is
        // started. The error shows the link reached the reference check even with this other
        // scheme prefix.
        LoginActivity shortRef = open(LoginActivity.class, link("zeasytrack://nttd/LIL0000001"));
        assertEquals(activity.getString(R.string.error_reference_incorrect), error(shortRef, R.id.login_reference));
        assertNull(shadowOf(shortRef).getNextStartedActivity());
    }

    @Test
    public void simpleLinkSearchesTheCustomerReference() throws Exception {
        // A simple link names a customer number and that customer's own reference, and opens the
        // detail without any login.
        LoginActivity activity = open(LoginActivity.class, link("ieasytrack://simple/C202/PO-88"));

        DetailActivity detail = next(activity, DetailActivity.class);
        assertEquals("E2000001", new JSONObject(detail.getIntent().getStringExtra("results")).getString("num_envoi"));
        // The request array passed to DetailActivity is pinned at two slots: index 3 holds the
        // path as sent, which the back end splits into customer number and reference, and index 16
        // holds the whole link.
        String[] request = detail.getIntent().getStringArrayExtra("request");
        assertEquals("simple/C202/PO-88", request[3]);
        assertEquals("ieasytrack://simple/C202/PO-88", request[16]);
    }

    @Test
    public void referenceSearchOnTheLoginScreen() throws Exception {
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // An empty reference gets the incorrect-reference error.
        click(activity, R.id.button_login_reference);
        assertEquals(activity.getString(R.string.error_reference_incorrect), error(activity, R.id.login_reference));

        // This value has 18 characters, one fewer than the accepted form tried below (LYO00000001
        // plus R0000002 gives 19), so it is refused and no search opens anything.
        type(activity, R.id.login_reference, "LYO00000001R000000");
        click(activity, R.id.button_login_reference);
        assertEquals(activity.getString(R.string.error_reference_incorrect), error(activity, R.id.login_reference));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A well-formed reference that matches no shipment gives the no-results toast, not a field
        // error.
        type(activity, R.id.login_reference, "LYO00000001R0000002");
        click(activity, R.id.button_login_reference);
        assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());

        // The matching reference opens the detail; ref_exped BL-7781 identifies which shipment
        // came back.
        type(activity, R.id.login_reference, "LYO00000001R0000001");
        click(activity, R.id.button_login_reference);
        DetailActivity detail = next(activity, DetailActivity.class);
        assertEquals("BL-7781", new JSONObject(detail.getIntent().getStringExtra("results")).getString("ref_exped"));
    }

    @Test
    public void websiteLinkOpensTheBrowser() {
        // The click below needs a handler for https VIEW intents to be installed first.
        installHandler(Intent.ACTION_VIEW, "https");
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        click(activity, R.id.login_website);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent must carry exactly the login_website_url string as its data.
        assertEquals(activity.getString(R.string.login_website_url), browser.getDataString());
    }

    @Test
    public void withoutNetworkOnlyAToastIsShown() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network an empty set of capabilities, so a capability check finds no
        // connectivity even though getActiveNetwork still returns a network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        LoginActivity activity = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        type(activity, R.id.login_login, "alpha");
        type(activity, R.id.login_password, "alpha123");
        click(activity, R.id.button_login_login);

        // Even with valid credentials, only the no-network toast appears and no activity starts.
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
