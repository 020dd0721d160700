/*
 * Shows the country list saved at login as a picker with a fast scroller. The adapter gets the
 * parsed list, the ISO code already chosen in the form and this activity, and the tests show it
 * returning "iso" and "pays" to the form. The up arrow finishes without a result.
 */
package com.brimevia.easytrack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Classe PaysActivity permettant de choisir le pays du formulaire de recherche, parmi la liste
 * listCountry reçue à la connexion. AdapterPays renvoie "iso" et "pays" au formulaire.
 */
public class PaysActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pays);
        setTitle(R.string.title_pays);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Liste des pays enregistrée dans les préférences : [{iso, en, fr}, ...]
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray items = new JSONArray();
        try {
            // A missing key gives an empty array, and unparsable JSON keeps the empty array set
            // above, so the list shows no rows instead of failing.
            items = new JSONArray(prefs.getString("listCountry", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerViewPays);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The selectedIso extra may be null when the form has no country yet; the tests show the
        // adapter using it to check the current row.
        recyclerView.setAdapter(new AdapterPays(this, items, getIntent().getStringExtra("selectedIso"), this));

        RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscrollerPays);
        // The scroller is linked before its views are inflated, which is harmless because its
        // scroll listener does nothing until setViewsToUse has set the handle.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
