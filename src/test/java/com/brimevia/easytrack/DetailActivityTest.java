/*
 * Tests the shipment detail screen, opened either by a reference search on the login screen or by
 * a form search. The tests check which tabs appear, what the summary, detail, tracking and
 * document pages show, how the steps on the summary light up, how the document page handles
 * external links and PDF downloads, and what the detail screen's contact mail contains.
 */
package com.brimevia.easytrack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest extends AppTest {

    /** Recherche d'une référence de 19 caractères sur l'écran de connexion. */
    private static DetailActivity detail(String reference) {
        // Searches by reference from the login screen, without logging in, and follows the started
        // activity to the detail screen.
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        type(login, R.id.login_reference, reference);
        click(login, R.id.button_login_reference);
        return next(login, DetailActivity.class);
    }

    private static View page(DetailActivity detail, int position) {
        ((ViewPager2) detail.findViewById(R.id.viewPagerID)).setCurrentItem(position, false);
        idle();
        // ViewPager2's fragment adapter tags each page fragment "f" plus its position, so the view
        // can be found once the page is current and idled.
        return detail.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    private static String tabs(DetailActivity detail) {
        TabLayout tabs = detail.findViewById(R.id.tabLayoutID);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        return titles.toString();
    }

    @Test
    public void deliveredShipmentShowsItsFourTabs() {
        // Lets the external-link tap resolve to a browser, so the started Intent can be read
        // below.
        installHandler(Intent.ACTION_VIEW, "http");
        DetailActivity detail = detail("LYO00000001R0000001");
        // A delivered shipment with a document gets a fourth tab.
        assertEquals("Summary,Detail,Tracking,Document", tabs(detail));

        View summary = page(detail, 0);
        assertEquals("Bistrot du Port", text(summary, R.id.resume_dest_nom));
        assertEquals("69100 VILLEURBANNE - FR", text(summary, R.id.resume_exp_adresse));
        // Full opacity marks a step the shipment has reached.
        assertEquals(1f, summary.findViewById(R.id.resume_layout_4).getAlpha(), 0f);
        assertEquals("Delivered", text(summary, R.id.resume_layout_4_label));

        View fiche = page(detail, 1);
        assertEquals("CO-7781", text(fiche, R.id.detail_customer_ref));
        assertEquals("320.5 kg", text(fiche, R.id.detail_weight));
        assertEquals("Call before delivery", text(fiche, R.id.detail_instructions));
        // No planned date is shown for this shipment.
        assertEquals(View.GONE, fiche.findViewById(R.id.detail_date_prevue_layout).getVisibility());
        assertEquals("PAL", text(((LinearLayout) fiche.findViewById(R.id.detail_colisage_layout)).getChildAt(0), R.id.type_colis_text));

        RecyclerView tracking = page(detail, 2).findViewById(R.id.recyclerViewTracking);
        assertEquals(4, tracking.getAdapter().getItemCount());
        // The last tracking event shows its code and status joined by " / ".
        assertEquals("LIV / CFM", text(row(tracking, 3), R.id.tracking_code_event));

        // La page du document n'est chargée qu'à son affichage : on touche son onglet
        ((TabLayout) detail.findViewById(R.id.tabLayoutID)).getTabAt(3).select();
        // Advancing the looper by a second lets the delayed page load run before the WebView is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View document = detail.getSupportFragmentManager().findFragmentByTag("f3").getView();
        WebView web = document.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/bl/E1000001.html"));

        View external = document.findViewById(R.id.lien_bl_ext);
        assertEquals(View.VISIBLE, external.getVisibility());
        external.performClick();
        // The external link opens the address loaded in the WebView in another app.
        assertEquals(shadowOf(web).getLastLoadedUrl(), shadowOf(detail).getNextStartedActivity().getDataString());

        // Un PDF téléchargé passe à la visionneuse avec son adresse entière, paramètres compris
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost/bl.php?id=7&type=pdf", "",
                "attachment; filename=\"bl.pdf\"", "application/pdf", 0);
        // The PDF address is URL-encoded whole, so its query keeps both id and type.
        assertEquals("https://docs.google.com/viewer?url=http%3A%2F%2Flocalhost%2Fbl.php%3Fid%3D7%26type%3Dpdf",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void summaryLightsTheReachedStepsOnly() throws Exception {
        DetailActivity detail = detail("LYO00000002R0000002");
        // Without a document, only three tabs appear.
        assertEquals("Summary,Detail,Tracking", tabs(detail));

        View summary = page(detail, 0);
        assertEquals(1f, summary.findViewById(R.id.resume_layout_2).getAlpha(), 0f);
        // Steps after the one reached stay dimmed.
        assertTrue(summary.findViewById(R.id.resume_layout_3).getAlpha() < 1f);
        assertTrue(summary.findViewById(R.id.resume_layout_4).getAlpha() < 1f);
        assertEquals("Delayed at the hub", text(summary, R.id.resume_layout_2_label));
        assertEquals("Out for delivery", text(summary, R.id.resume_layout_3_label));
        // A delayed step gets a red label and a warning icon. The first step has no icon.
        assertEquals(Color.parseColor("#C62828"), ((TextView) summary.findViewById(R.id.resume_layout_2_label)).getCurrentTextColor());
        assertNotNull(((ImageView) summary.findViewById(R.id.resume_layout_2_warn)).getDrawable());
        assertNull(((ImageView) summary.findViewById(R.id.resume_layout_1_warn)).getDrawable());

        // Une icône que l'application n'a pas laisse l'image de l'étape telle quelle
        Intent unknownIcon = new Intent(detail.getIntent());
        JSONObject results = new JSONObject(unknownIcon.getStringExtra("results"));
        results.getJSONArray("easycons").getJSONObject(0).put("ico", "Step_Unknown");
        unknownIcon.putExtra("results", results.toString());
        assertEquals("Picked up", text(page(open(DetailActivity.class, unknownIcon), 0), R.id.resume_layout_1_label));

        View fiche = page(detail, 1);
        assertEquals(View.VISIBLE, fiche.findViewById(R.id.detail_date_prevue_layout).getVisibility());
        assertEquals(View.GONE, fiche.findViewById(R.id.detail_instructions_layout).getVisibility());
        assertEquals(View.GONE, fiche.findViewById(R.id.detail_detail_colisage_layout).getVisibility());
    }

    @Test
    public void parcelDetailShowsForCustomersWithTheParcelCriterion() {
        // Uses the "beta" account, whose form shows the parcel criterion, to reach a shipment with
        // a parcel list.
        FormActivity form = loggedInForm("beta", "beta+456");
        form.onClickFormReinit(null);
        type(form, R.id.form_ref_client, "PO-88");
        click(form, R.id.button_form_search);
        DetailActivity detail = next(form, DetailActivity.class);

        View fiche = page(detail, 1);
        assertEquals(View.VISIBLE, fiche.findViewById(R.id.detail_detail_colisage_title).getVisibility());
        LinearLayout parcels = fiche.findViewById(R.id.detail_detail_colisage_layout);
        assertEquals(2, parcels.getChildCount());
        // The second parcel row shows its number and its status codes joined by " / ".
        assertEquals("C0000000112", text(parcels.getChildAt(1), R.id.detail_colisage_num_colis_text));
        assertEquals("CFM / MLV", text(parcels.getChildAt(1), R.id.detail_colisage_statut_text));
    }

    @Test
    public void detailMenuContactsAboutTheShipment() {
        installHandler(Intent.ACTION_SENDTO, "mailto");
        DetailActivity detail = detail("LYO00000003R0000003");
        // Calls the menu handler directly, without building the menu.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact));

        Intent mail = shadowOf(detail).getNextStartedActivity();
        // The subject carries the shipment reference, and the body names it as the internal
        // reference.
        assertEquals("mailto:contact@example.com?subject=Tracking request LYO00000003", mail.getDataString());
        assertEquals("Internal reference: LYO00000003", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
