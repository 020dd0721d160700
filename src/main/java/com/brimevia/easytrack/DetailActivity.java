/*
 * Shows one shipment's details in swipeable tabs, built from a JSON string passed in the launching
 * intent's "results" extra. onCreate reads the internal reference and the delivery-note link from
 * that JSON. It then hands the whole object to viewPagerFragmentAdapter with three pages, or four
 * when the link is non-empty, and names the tabs. The fourth tab's DocumentFragment loads its
 * document only when that tab is selected, and it shows and hides this activity's progress bar
 * through getmProgressBar. The options menu logs out by clearing all default preferences, opens a
 * contact email prefilled with the internal reference, or closes the screen.
 */
package com.brimevia.easytrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    // Référence interne du transport
    private String mInternalRef = "";
    /**
     * Link read from the "lien_BL" key; it stays the empty string when parsing fails or the key is
     * missing, and that empty value limits the pager to three tabs.
     */
    private String mLienBl = "";

    /**
     * Overlay owned here but shown and hidden by DocumentFragment while its WebView loads.
     */
    private RelativeLayout mProgressBar;

    private ViewPager2 mViewPager;
    private TabLayout mTabLayout;
    private viewPagerFragmentAdapter mPagerAdapterBL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Définition du titre
        setTitle(R.string.detail_title);
        // Partie de gauche composée d'un bouton "retour"
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Récupération des données de la requête
        String requestData = getIntent().getStringExtra("results");

        // Stays null if the string cannot be parsed, and the adapter then receives null; if
        // parsing succeeds but a key is missing, the object is kept and only the fields not yet
        // read keep their empty defaults.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(requestData);
            // The order of reads matters: a missing "ref_interne" throws before "lien_BL" is read,
            // so an object holding only "lien_BL" still gives three tabs.
            mInternalRef = jsonObject.getString("ref_interne");
            mLienBl = jsonObject.getString("lien_BL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProgressBar = findViewById(R.id.progressBarDetail);

        // onglets (un quatrième onglet "document" si un lien BL existe)
        if ((mViewPager = findViewById(R.id.viewPagerID)) != null) {
            // The page count decides which positions exist: with 3 they run from 0 to 2, so the
            // document tab and the lazy-load branch below are never reached.
            if (mLienBl.equals(""))
                mPagerAdapterBL = new viewPagerFragmentAdapter(this, 3, jsonObject);
            else
                mPagerAdapterBL = new viewPagerFragmentAdapter(this, 4, jsonObject);
            TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy = new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(TabLayout.Tab tab, int position) {

                    switch (position) {
                        case 0:
                            tab.setText(getString(R.string.fragment_summary));
                            break;

                        case 1:
                            tab.setText(getString(R.string.fragment_detail));
                            break;

                        case 2:
                            tab.setText(getString(R.string.fragment_tracking));
                            break;

                        case 3:
                            tab.setText(getString(R.string.fragment_document));
                            break;

                    }


                }
            };

            mViewPager.setAdapter(mPagerAdapterBL);
            // A limit of 3 keeps pages up to three positions away alive, so with at most four tabs
            // every page stays created once built and switching tabs does not rebuild it.
            mViewPager.setOffscreenPageLimit(3);

            mTabLayout = findViewById(R.id.tabLayoutID);

            // attach() makes one tab per adapter page and calls the strategy above for each
            // position; a position with no case in the switch would get no text.
            new TabLayoutMediator(mTabLayout, mViewPager, tabConfigurationStrategy).attach();

            mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Le document n'est chargé qu'à l'affichage de son onglet
                    if (position == 3) {
                        // The lookup runs each time position 3 is selected, so the document
                        // reloads whenever the user comes back to that tab; a null result means no
                        // fragment has that tag yet, and nothing loads.
                        DocumentFragment documentFragment = (DocumentFragment) getSupportFragmentManager().findFragmentByTag("f3");
                        if (documentFragment != null)
                                documentFragment.loadURL();
                    }
                }
            });
        }
    }


    // Création du menu avec le bouton uniquement
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.no_options_menu, menu);
        return true;
    }

    // Actions du menu : déconnexion, contact et bouton "retour"
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String mail_com;

        // Both values are read before the switch because the contact case needs them; each is the
        // empty string when not stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String login = sharedPref.getString("login", "");
        mail_com = sharedPref.getString("mail_com", "");

        switch (item.getItemId()) {
            case R.id.menu_deconnexion:
                // Suppression des préférences
                SharedPreferences.Editor editor = sharedPref.edit();
                // clear() removes every key in the default preferences, not only the login, and
                // apply() writes them asynchronously.
                editor.clear();
                editor.apply();
                // Retour au login
                finish();
                // Only this activity is finished; the login screen is then started on top of
                // whatever remains.
                Intent mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(mainIntent);
                return true;

            case R.id.menu_contact:
                // Envoi d'un mail au contact
                String subject_contact = getResources().getText(R.string.email_contact_subject) + " " + mInternalRef;
                // Example: with a subject resource "Contact", reference "R1" and login "user1",
                // the subject becomes "Contact R1 (user1)"; an empty login leaves "Contact R1".
                if (!login.equals("")) {
                    subject_contact +=  " (" + login + ")";
                }
                String text = getResources().getText(R.string.ref_interne) + " " + mInternalRef;
                // Falls back to the address in the string resources when no "mail_com" preference
                // is stored.
                if (mail_com.equals("")) {
                    mail_com = this.getString(R.string.email_contact_address);
                }

                // ACTION_SENDTO with a mailto URI offers only email apps; the address and subject
                // go both into the URI and into the extras, while the body goes only into
                // EXTRA_TEXT.
                Intent emailInt = new Intent(Intent.ACTION_SENDTO);
                emailInt.setData(Uri.parse("mailto:" + mail_com + "?subject=" + subject_contact));
                emailInt.putExtra(Intent.EXTRA_TEXT, text);
                emailInt.putExtra(Intent.EXTRA_EMAIL, mail_com);
                emailInt.putExtra(Intent.EXTRA_SUBJECT, subject_contact);
                // When no app can handle the intent, nothing opens, yet true is still returned so
                // the menu event counts as handled.
                if (emailInt.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailInt);
                }
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click handler that passes the click on to the document fragment found under tag "f3"; that
     * fragment must already exist, which is the case when the clicked view sits in the document
     * tab.
     */
    public void onClickBlExt(View view) {

        DocumentFragment documentFragment = (DocumentFragment) getSupportFragmentManager().findFragmentByTag("f3");
        documentFragment.onClickBlExt(view);
    }

    /**
     * Used by DocumentFragment to show the overlay before a load and hide it when the page
     * finishes.
     */
    public RelativeLayout getmProgressBar() {
        return mProgressBar;
    }
}
