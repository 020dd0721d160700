/*
 * Robolectric tests of ResultActivity, the list reached by logging in as alpha and searching from
 * the form. They check the order and content of the rows, tapping a row, re-sorting through
 * OptionsActivity, the fast scroller, the menu and an unknown shipment number. Every test except
 * the static sort check starts from results(), so each one depends on the four shipments alpha's
 * default search returns. Rows are read through the RecyclerView and the adapter's items, and
 * outcomes through the next started intent, the latest toast and the default preferences.
 */
package com.brimevia.easytrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest extends AppTest {

    /** Connexion d'alpha puis recherche du formulaire : ses quatre envois vers la France. */
    private static ResultActivity results() {
        FormActivity form = loggedInForm("alpha", "alpha123");
        click(form, R.id.button_form_search);
        return next(form, ResultActivity.class);
    }

    /**
     * Joins one string field of every row with commas; rows whose num_envoi values are A, B and C
     * give "A,B,C", so a whole ordering fits in one assertEquals. getString throws if a row lacks
     * the key.
     */
    private static String column(JSONArray rows, String key) throws Exception {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < rows.length(); i++)
            values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(key));
        return values.toString();
    }

    @Test
    public void resultsAreSortedAndATapOpensTheShipment() throws Exception {
        ResultActivity result = results();
        RecyclerView list = result.findViewById(R.id.recyclerViewResult);

        // The first two rows are expected in this order, with the address line joining the country
        // code and the postal code.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Atelier Nord", text(row(list, 0), R.id.result_simple_dest));
        assertEquals("FR, 59000", text(row(list, 0), R.id.result_simple_adresse));
        // The cloture marker is INVISIBLE on row 0 (it keeps its space) and VISIBLE on row 1.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.result_simple_cloture).getVisibility());
        assertEquals("Bistrot du Port", text(row(list, 1), R.id.result_simple_dest));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.result_simple_cloture).getVisibility());

        // Clicking the row's view is expected to fetch that shipment and open its detail.
        row(list, 1).performClick();
        idle();
        DetailActivity detail = next(result, DetailActivity.class);
        assertEquals("E1000001", new JSONObject(detail.getIntent().getStringExtra("results")).getString("num_envoi"));
    }

    @Test
    public void changedOptionsResortAndRedisplayTheList() throws Exception {
        ResultActivity result = results();
        // The options item is expected to start OptionsActivity for a result. Robolectric records
        // that request without launching it, so OptionsActivity is opened by hand from the
        // recorded intent.
        result.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
        IntentForResult request = shadowOf(result).getNextStartedActivityForResult();
        OptionsActivity options = open(OptionsActivity.class, request.intent);
        // Picks the shipping-date entry and turns on the detail switch. The next step hands the
        // options' result code and intent back to ResultActivity, as the system would.
        click(options, R.id.layout_linear_date_expedition);
        options.findViewById(R.id.options_switch_detail).performClick();
        shadowOf(result).receiveResult(request.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        idle();

        RecyclerView list = result.findViewById(R.id.recyclerViewResult);
        JSONArray items = result.getmAdapter().getmItems();
        assertEquals("E1000003,E1000001,E1000002,E1000006", column(items, "num_envoi"));
        // The adapter's items and the results held by DataResult must be in the same order, so the
        // list and the shared data agree after the re-sort.
        assertEquals(column(items, "num_envoi"), column(new JSONObject(DataResult.getInstance().getData()).getJSONArray("results"), "num_envoi"));
        // Rows now use the detailed layout, which shows the receipt number and the weight.
        assertEquals("R0000003", text(row(list, 0), R.id.result_detaille_recep));
        assertEquals("12 kg", text(row(list, 0), R.id.result_detaille_poids));
        // The expected-delivery block is VISIBLE on row 2 and GONE (no space kept) on row 0.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.result_detaille_date_liv_prevue_layout).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.result_detaille_date_liv_prevue_layout).getVisibility());
    }

    @Test
    public void sortJsonArrayOrdersByEachKey() throws Exception {
        // Three rows built so that each key gives a different order; date_exped is dd/MM/yyyy, and
        // date_exped_tri holds the same date as yyyyMMdd.
        JSONArray rows = new JSONArray("["
                + "{\"num_envoi\":\"A\",\"dest\":\"zeta\",\"date_exped\":\"01/02/2026\",\"date_exped_tri\":\"20260201\",\"code_postal\":\"69003\",\"code_pays\":\"FR\"},"
                + "{\"num_envoi\":\"B\",\"dest\":\"Alpha\",\"date_exped\":\"02/01/2026\",\"date_exped_tri\":\"20260102\",\"code_postal\":\"75011\",\"code_pays\":\"BE\"},"
                + "{\"num_envoi\":\"C\",\"dest\":\"beta\",\"date_exped\":\"15/12/2025\",\"date_exped_tri\":\"20251215\",\"code_postal\":\"13001\",\"code_pays\":\"IT\"}]");

        // Expected order for dest is Alpha, beta, zeta.
        assertEquals("B,C,A", column(ResultActivity.sortJsonArray(rows, "dest"), "num_envoi"));
        // Chronological order is C (15/12/2025), B (02/01/2026), A (01/02/2026); comparing the
        // dd/MM/yyyy text itself would give A,B,C, so this checks a date-aware order.
        assertEquals("C,B,A", column(ResultActivity.sortJsonArray(rows, "date_exped"), "num_envoi"));
        // Postal codes compare as text: 13001, then 69003, then 75011.
        assertEquals("C,A,B", column(ResultActivity.sortJsonArray(rows, "code_postal"), "num_envoi"));
        // Country codes: BE, then FR, then IT.
        assertEquals("B,A,C", column(ResultActivity.sortJsonArray(rows, "code_pays"), "num_envoi"));
    }

    @Test
    public void fastScrollerMovesTheListAndShowsTheBubble() {
        // Detailed display is turned on before the activity starts, stored as the string "true".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("display_detail", "true").apply();
        ResultActivity result = results();
        RecyclerView list = result.findViewById(R.id.recyclerViewResult);
        RecyclerViewFastScroller scroller = result.findViewById(R.id.fastscrollerResult);
        View bubble = scroller.findViewById(R.id.fastscroller_bubble);
        View handle = scroller.findViewById(R.id.fastscroller_handle);
        // The touch coordinates below need the scroller to be laid out with a real height.
        assertTrue(scroller.getHeight() > 0);

        long now = SystemClock.uptimeMillis();
        // Pressing at the bottom edge (height - 1) must show the bubble reading "Z", select the
        // handle and bring the last row, position 3, into view.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, scroller.getHeight() - 1, 0));
        idle();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Z", ((android.widget.TextView) bubble).getText().toString());
        assertTrue(handle.isSelected());
        assertNotNull(list.findViewHolderForAdapterPosition(3));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, scroller.getHeight() - 1, 0));
        // Releasing the touch hides the bubble again but keeps its space (INVISIBLE).
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        list.scrollToPosition(0);
        idle();
        // At the top of the list the handle sits at y 0, within half a pixel. Scrolling 200 px
        // must move it down, so the handle follows list scrolls as well as touches.
        assertEquals(0f, handle.getY(), 0.5f);
        list.scrollBy(0, 200);
        assertTrue(handle.getY() > 0);
    }

    @Test
    public void resultMenuContactsAndLogsOut() {
        // The contact intent needs a mailto handler to be installed first.
        installHandler(Intent.ACTION_SENDTO, "mailto");
        ResultActivity result = results();
        result.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact));
        // The expected mailto data holds the contact address and a subject that names the login.
        assertEquals("mailto:claire.dubois@example.com?subject=Tracking request (alpha)", shadowOf(result).getNextStartedActivity().getDataString());

        // Logging out must finish the activity, empty every default preference and lead back to
        // LoginActivity.
        result.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deconnexion));
        assertTrue(result.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(result).getAll().isEmpty());
        next(result, LoginActivity.class);
    }

    @Test
    public void unknownShipmentShowsNoResults() {
        ResultActivity result = results();
        // Asks the adapter directly for the detail of a shipment number that no search returned;
        // the outcome must be the no-results toast and no new activity.
        result.getmAdapter().lanceDetail("E9999999");
        idle();
        assertEquals(result.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());
    }
}
