/*
 * Shows the shipments found by a search. It reads the response text from DataResult, sorts its
 * "results" array by the preferred key and gives the rows to the adapter and the fast scroller.
 * The menu offers a contact mail, the options screen and logout. When the options screen reports a
 * sort or display change, the saved request is sent again through HttpRequestSearch with the
 * current display setting.
 */
package com.brimevia.easytrack;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe ResultActivity affichant la liste des expéditions trouvées, triée selon la préférence
 * tri_defaut. La réponse est lue dans DataResult, la requête d'origine dans l'extra "request".
 */
public class ResultActivity extends AppCompatActivity {

    /**
     * Identifies the options screen's reply in onActivityResult.
     */
    private static final int REQUEST_OPTIONS = 1;

    private RelativeLayout mProgressBar;
    private AdapterResult mAdapter;
    // Requête de recherche d'origine, renvoyée quand les options changent
    private String[] mRequest;

    public RelativeLayout getmProgressBar() {
        return mProgressBar;
    }

    public AdapterResult getmAdapter() {
        return mAdapter;
    }

    /**
     * Trie les lignes de résultat selon la clé choisie ("dest", "date_exped", "code_postal" ou
     * "code_pays"). La date d'expédition est comparée sur "date_exped_tri", triable.
     */
    public static JSONArray sortJsonArray(JSONArray array, String order) {
        final String key = order.equals("date_exped") ? "date_exped_tri" : order;
        List<JSONObject> rows = new ArrayList<>();
        // Entries that are not objects are dropped, so the sorted array can be shorter than the
        // input.
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null)
                rows.add(row);
        }
        // A missing key compares as an empty string and sorts first. Case is ignored, and
        // Collections.sort is stable, so rows with equal keys keep their response order. For
        // example, "b", "A" and a missing value sort as missing, "A", "b".
        Collections.sort(rows, (a, b) -> a.optString(key).compareToIgnoreCase(b.optString(key)));
        // Returns a new array and leaves the input unchanged.
        return new JSONArray(rows);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        setTitle(R.string.title_result);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mProgressBar = findViewById(R.id.progressBarResult);
        // Stays null when the Intent lacks the extra, and then option changes do not trigger a new
        // search.
        mRequest = getIntent().getStringArrayExtra("request");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray items = new JSONArray();
        try {
            // A response without a "results" array, or text that is not JSON, is caught below and
            // leaves the list empty.
            JSONArray results = new JSONObject(DataResult.getInstance().getData()).getJSONArray("results");
            // Sorting falls back to the recipient ("dest") when no preference is stored.
            items = sortJsonArray(results, prefs.getString("tri_defaut", "dest"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerViewResult);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AdapterResult(this, items, this);
        recyclerView.setAdapter(mAdapter);

        RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscrollerResult);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

        switch (item.getItemId()) {
            case R.id.menu_contact:
                // The subject shows the stored login in brackets. Without a login, string
                // concatenation writes the word null.
                String message = getResources().getText(R.string.email_contact_subject) + " (" + sharedPreference.getString("login", null) + ")";
                String emailCom = sharedPreference.getString("mail_com", "");
                // An empty or missing sales address falls back to the address in the app's
                // resources.
                if (emailCom.equals(""))
                    emailCom = getString(R.string.email_contact_address);
                Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                mailClient.setData(Uri.parse("mailto:" + emailCom + "?subject=" + message));
                mailClient.putExtra(Intent.EXTRA_EMAIL, emailCom);
                mailClient.putExtra(Intent.EXTRA_SUBJECT, message);
                // The mail starts only if some app handles mailto; otherwise the tap does nothing.
                if (mailClient.resolveActivity(getPackageManager()) != null)
                    startActivity(mailClient);
                return true;

            case R.id.menu_options:
                // Les options modifient le tri ou l'affichage de cette liste
                startActivityForResult(new Intent(this, OptionsActivity.class), REQUEST_OPTIONS);
                return true;

            case R.id.menu_deconnexion:
                // Clearing every preference also drops the login and the saved country list, so
                // the next session starts from the login screen.
                sharedPreference.edit().clear().apply();
                finish();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tri ou affichage modifié : on renvoie la même requête avec l'affichage courant (index 15),
        // HttpRequestSearch retrie et rafraîchit la liste sur place.
        if (requestCode == REQUEST_OPTIONS && resultCode == Activity.RESULT_OK && data != null && mRequest != null
                && (data.getBooleanExtra("change_tri", false) || data.getBooleanExtra("change_display", false))) {
            // Works on a copy, so the saved request stays as the screen received it for later
            // changes. Slot 15 holds the display setting.
            String[] request = mRequest.clone();
            request[15] = PreferenceManager.getDefaultSharedPreferences(this).getString("display_detail", "");
            new HttpRequestSearch(null, this, null, this).execute(request);
        }
    }
}
