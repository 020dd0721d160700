/*
 * Tests the search form and the screens it opens. Each test logs in through the real login screen,
 * then uses the form's fields, pickers and menu. The tests check which searches open the result
 * list, which open the detail screen directly, and which end in a toast. They also check what
 * reset keeps and clears, the bounds of the date pickers, how country and city choices return to
 * the form, how city queries are split, and what the contact, options and logout items do.
 */
package com.brimevia.easytrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest extends AppTest {

    private static String date(Calendar calendar) {
        // Locale.ROOT keeps the expected text in the same dd/MM/yyyy form whatever the device
        // locale.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(calendar.getTime());
    }

    /** Ouvre le sélecteur demandé par le formulaire, y touche la ligne pos, et rend son choix. */
    private static Intent pick(FormActivity form, int field, Class<? extends Activity> picker, int listId, int pos) {
        // The click starts the picker for a result, and the picker is then opened from that exact
        // Intent.
        click(form, field);
        IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        Activity activity = open(picker, request.intent);
        row((RecyclerView) activity.findViewById(listId), pos).performClick();
        // Tapping a row must end the picker. Its result is then handed back to the form as Android
        // would.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        shadowOf(form).receiveResult(request.intent, shadowOf(activity).getResultCode(), result);
        return result;
    }

    private static SearchView searchView(VilleActivity activity) {
        // Inflates the picker's options menu into a standalone menu to reach its SearchView.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.search).getActionView();
    }

    @Test
    public void searchFormOpensResultsDetailOrToasts() throws Exception {
        FormActivity form = loggedInForm("alpha", "alpha123");
        View root = form.getWindow().getDecorView();
        // The "alpha" account opens with France preselected.
        assertEquals("FR - France", text(root, R.id.form_pays));

        click(form, R.id.button_form_search);
        // Several matches open the result list. The response goes through DataResult, and slot 7
        // of the request holds the country ISO code.
        ResultActivity result = next(form, ResultActivity.class);
        assertEquals(4, new JSONObject(DataResult.getInstance().getData()).getJSONArray("results").length());
        assertEquals("FR", result.getIntent().getStringArrayExtra("request")[7]);

        type(form, R.id.form_ref_client, "CMD-4523");
        click(form, R.id.button_form_search);
        // A single match skips the list and opens the detail screen with that shipment.
        DetailActivity detail = next(form, DetailActivity.class);
        assertEquals("E1000003", new JSONObject(detail.getIntent().getStringExtra("results")).getString("num_envoi"));

        type(form, R.id.form_ref_client, "CMD-0000");
        click(form, R.id.button_form_search);
        // A reference with no match stays on the form and shows a toast.
        assertEquals(form.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());

        form.onClickFormReinit(null);
        click(form, R.id.button_form_search);
        // After reset, the search returns too many results, so the form only shows a toast and
        // starts nothing.
        assertEquals(form.getString(R.string.too_many_result), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void resetClearsTheFormAndRefusesASearchWithoutCriterion() {
        FormActivity form = loggedInForm("beta", "beta+456");
        View root = form.getWindow().getDecorView();
        // The "beta" account shows the parcel-number field.
        assertEquals(View.VISIBLE, root.findViewById(R.id.form_num_colis_layout).getVisibility());
        type(form, R.id.form_ref_client, "PO-88");

        ViewGroup panel = form.findViewById(R.id.form_panel);
        // The last child of the panel is the reset control.
        panel.getChildAt(panel.getChildCount() - 1).performClick();
        assertEquals("", text(root, R.id.form_ref_client));
        assertEquals("", text(root, R.id.form_date_debut));
        // With no country chosen, the field shows only the separator.
        assertEquals(" - ", text(root, R.id.form_pays));

        click(form, R.id.button_form_search);
        // With every criterion empty, the search is refused before any screen starts.
        assertEquals(form.getString(R.string.no_critere_search), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void resetKeepsTheDefaultDatesWhenDateInitMonthIsO() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        View root = form.getWindow().getDecorView();
        // For this account, the start date defaults to 30 days before today.
        String start = text(root, R.id.form_date_debut);
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -30);
        assertEquals(date(monthAgo), start);

        type(form, R.id.form_date_debut, "01/01/2020");
        type(form, R.id.form_num_colis, "C0000000011");
        // Reset restores the default dates, rather than leaving the typed date, and clears the
        // parcel number.
        form.onClickFormReinit(null);
        assertEquals(start, text(root, R.id.form_date_debut));
        assertEquals("", text(root, R.id.form_num_colis));
        assertEquals(date(Calendar.getInstance()), text(root, R.id.form_date_fin));
    }

    @Test
    public void datePickersFillTheDatesWithinTheirBounds() {
        FormActivity form = loggedInForm("beta", "beta+456");
        View root = form.getWindow().getDecorView();
        form.onClickFormReinit(null);

        click(form, R.id.form_date_debut);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The start picker cannot go past now.
        assertTrue(start.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, -90);
        start.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(date(chosen), text(root, R.id.form_date_debut));
        // Choosing a start date also sets the end date to the same day.
        assertEquals(date(chosen), text(root, R.id.form_date_fin));

        click(form, R.id.form_date_fin);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long day = 24 * 3600 * 1000L;
        // The end picker runs from the chosen start to one month later. A one-day tolerance
        // absorbs time-of-day differences.
        assertTrue(Math.abs(end.getDatePicker().getMinDate() - chosen.getTimeInMillis()) < day);
        chosen.add(Calendar.MONTH, 1);
        assertTrue(Math.abs(end.getDatePicker().getMaxDate() - chosen.getTimeInMillis()) < day);
    }

    @Test
    public void countryPickerReturnsTheTappedCountryAndFranceShowsTheCityRow() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        View root = form.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.form_bloc_ville).getVisibility());

        Intent belgium = pick(form, R.id.form_pays, PaysActivity.class, R.id.recyclerViewPays, 0);
        // Row 0 of the country list is Belgium.
        assertEquals("BE", belgium.getStringExtra("iso"));
        assertEquals("BE - Belgium", text(root, R.id.form_pays));
        // A country other than France hides the city row and its title.
        assertEquals(View.GONE, root.findViewById(R.id.form_bloc_ville).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.form_ville_title).getVisibility());

        pick(form, R.id.form_pays, PaysActivity.class, R.id.recyclerViewPays, 3);
        // Row 3 is France, and choosing it shows the city row again.
        assertEquals("FR - France", text(root, R.id.form_pays));
        assertEquals(View.VISIBLE, root.findViewById(R.id.form_bloc_ville).getVisibility());
    }

    @Test
    public void countryPickerMarksTheSelectedCountry() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        click(form, R.id.form_pays);
        PaysActivity pays = open(PaysActivity.class, shadowOf(form).getNextStartedActivityForResult().intent);
        RecyclerView list = pays.findViewById(R.id.recyclerViewPays);

        // Only the row of the country already chosen in the form shows the check.
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.pays_check).getVisibility());
        assertEquals("FR - France", text(row(list, 3), R.id.pays_text));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.pays_check).getVisibility());
    }

    @Test
    public void cityPickerSearchesThePostalCodeAndCity() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        click(form, R.id.form_ville);
        IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // The city picker receives the form's country code.
        assertEquals("FR", request.intent.getStringExtra("selectedIso"));
        VilleActivity ville = open(VilleActivity.class, request.intent);
        RecyclerView list = ville.findViewById(R.id.recyclerViewVille);

        searchView(ville).setQuery("75011 Paris", false);
        idle();
        // A postal code with a city name narrows the list to one match.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        shadowOf(form).receiveResult(request.intent, shadowOf(ville).getResultCode(), shadowOf(ville).getResultIntent());
        // The form shows the chosen city as postal code, then the city in capitals.
        assertEquals("75011 - PARIS", text(form.getWindow().getDecorView(), R.id.form_ville));
    }

    @Test
    public void cityQueriesSplitIntoPostalCodeAndCity() {
        Intent intent = new Intent().putExtra("selectedIso", "FR");
        VilleActivity ville = open(VilleActivity.class, intent);
        RecyclerView list = ville.findViewById(R.id.recyclerViewVille);
        SearchView search = searchView(ville);

        search.setQuery("vil", false);
        idle();
        // Three letters are enough to search by city name.
        assertEquals("69100 - VILLEURBANNE", text(row(list, 0), R.id.ville_text));
        search.setQuery("75", false);
        idle();
        // A two-character query typed without submitting leaves the previous single match in
        // place.
        assertEquals("Short queries wait for a third character", 1, list.getAdapter().getItemCount());
        search.setQuery("75", true);
        idle();
        // Submitting forces the two-character search and lists both matches.
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("Paris 75001", false);
        idle();
        // The city and the postal code are recognised in either order.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("75001 - PARIS", text(row(list, 0), R.id.ville_text));
    }

    @Test
    public void contactMenuWritesToTheSalesContact() {
        installHandler(Intent.ACTION_SENDTO, "mailto");
        FormActivity form = loggedInForm("alpha", "alpha123");
        MenuBuilder menu = new MenuBuilder(form);
        form.onCreateOptionsMenu(menu);
        // The form's menu has an options item.
        assertNotNull(menu.findItem(R.id.menu_options));

        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact));
        Intent mail = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to the sales address stored for this account, with the login in the
        // subject.
        assertEquals("mailto:claire.dubois@example.com?subject=Tracking request (alpha)", mail.getDataString());
    }

    @Test
    public void optionsMenuOpensTheOptions() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        OptionsActivity options = next(form, OptionsActivity.class);

        assertEquals(View.VISIBLE, options.findViewById(R.id.dest_check).getVisibility());
        // Tapping the postal-code row stores code_postal as the sort key and moves the check to
        // it.
        click(options, R.id.layout_linear_cp);
        options.findViewById(R.id.options_switch_detail).performClick();
        assertEquals("code_postal", PreferenceManager.getDefaultSharedPreferences(options).getString("tri_defaut", null));
        // The detail switch stores its state as the text "true", not as a boolean.
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(options).getString("display_detail", null));
        assertEquals(View.VISIBLE, options.findViewById(R.id.cp_check).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.dest_check).getVisibility());
        // The result Intent reports the sort change, which lets a caller search again.
        assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("change_tri", false));
    }

    @Test
    public void logoutClearsThePreferencesAndReturnsToLogin() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deconnexion));

        // Logout finishes the form, empties the preferences and opens the login screen.
        assertTrue(form.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(form).getAll().isEmpty());
        LoginActivity login = next(form, LoginActivity.class);
        // The new login screen does not open anything by itself.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
