/*
 * Lets the user pick one of four sort keys and toggle a detail display, storing them in the
 * default SharedPreferences under tri_defaut and display_detail, and marks the chosen sort row
 * with bold text and a visible check icon. Each change also sets an OK result whose extras come
 * from the shared mData bundle, so change_display and change_tri flags accumulate and the caller
 * sees every kind of change made before the screen closes.
 */
package com.brimevia.easytrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Classe optionActivity permettant de selectionner l'ordre des expéditions à afficher.
 */
public class OptionsActivity extends AppCompatActivity {

    public ImageView mPaysCheck;
    public TextView mPaysText;
    public ImageView mCpCheck;
    public TextView mCpText;
    public ImageView mDateExpeditionCheck;
    public TextView mDateExpeditionText;
    public ImageView mDestCheck;
    public TextView mDestText;

    /**
     * A single bundle reused for the whole screen: flags are only ever set, never cleared, and
     * each setResult call replaces the earlier result with the cumulative bundle.
     */
    public Bundle mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        this.setTitle(R.string.menu_options);
        // Affichage de la toolbar
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null){
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mData = new Bundle();
        // On vas récupérer les differents élements pour controler des choix de l'utilisateur
        mDestText = findViewById(R.id.dest_text);
        mDestCheck = findViewById(R.id.dest_check);
        mDateExpeditionText = findViewById(R.id.date_expedition_text);
        mDateExpeditionCheck = findViewById(R.id.date_expedition_check);
        mCpText = findViewById(R.id.cp_text);
        mCpCheck = findViewById(R.id.cp_check);
        mPaysText = findViewById(R.id.pays_text);
        mPaysCheck = findViewById(R.id.pays_check);
        Switch detailSwitch = findViewById(R.id.options_switch_detail);
        // On recupere les options dans la mémoire
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The option is stored as the string "true" or "", not as a boolean, and "" is the default
        // when it was never set.
        String displayDetail = prefs.getString("display_detail", "");
        // "dest" is the default, so the destination row is marked on first use.
        String triDefault = prefs.getString("tri_defaut", "dest");
        // On ajoute les actions des elements
        if(displayDetail.equals("true"))
            detailSwitch.setChecked(true);
        else
            detailSwitch.setChecked(false);
        // The listener is attached after setChecked, so restoring the saved state does not write
        // the preference or set a result.
        detailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On ouvre la memoire de preference
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OptionsActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                if(isChecked)
                    editor.putString("display_detail", "true");
                else
                    editor.putString("display_detail", "");
                editor.apply();
                OptionsActivity.this.mData.putBoolean("change_display", true);
                // On renvoie le résultat à l'activité appelante
                Intent intent = new Intent();
                intent.putExtras(OptionsActivity.this.mData);
                OptionsActivity.this.setResult(RESULT_OK, intent);
            }
        });

        // On ajoute la valeur par defaut selectionnée à l'élement text
        switch(triDefault){
            case "dest" :
                mDestText.setTypeface(Typeface.DEFAULT_BOLD);
                mDestCheck.setVisibility(View.VISIBLE);
                break;
            case "date_exped" :
                mDateExpeditionText.setTypeface(Typeface.DEFAULT_BOLD);
                mDateExpeditionCheck.setVisibility(View.VISIBLE);
                break;
            case "code_pays" :
                mPaysText.setTypeface(Typeface.DEFAULT_BOLD);
                mPaysCheck.setVisibility(View.VISIBLE);
                break;
            case "code_postal" :
                mCpText.setTypeface(Typeface.DEFAULT_BOLD);
                mCpCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Closing returns any result already set by the change handlers; with no change,
                // the caller gets the default canceled result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Methode permettant d'effectuer une action au clic des éléments
     *
     * @param view Vue source de l'action
     */
    public void onClickSelectTri(View view){
        // On ouvre la memoire de preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Called from each sort row's click. All four rows are reset first and then only the one
        // whose id matches the clicked view is marked and stored; a view with another id clears
        // every mark, stores nothing, yet still sets change_tri.
        SharedPreferences.Editor editor = prefs.edit();

        // On réinitialise les valeurs à leur base
        mDestText.setTypeface(Typeface.DEFAULT);
        mDateExpeditionText.setTypeface(Typeface.DEFAULT);
        mCpText.setTypeface(Typeface.DEFAULT);
        mPaysText.setTypeface(Typeface.DEFAULT);
        mDestCheck.setVisibility(View.GONE);
        mDateExpeditionCheck.setVisibility(View.GONE);
        mCpCheck.setVisibility(View.GONE);
        mPaysCheck.setVisibility(View.GONE);
        if(view.getId() == R.id.layout_linear_dest) {
            mDestText.setTypeface(Typeface.DEFAULT_BOLD);
            mDestCheck.setVisibility(View.VISIBLE);
            editor.putString("tri_defaut", "dest");
        }
        else if(view.getId() == R.id.layout_linear_date_expedition) {
            mDateExpeditionText.setTypeface(Typeface.DEFAULT_BOLD);
            mDateExpeditionCheck.setVisibility(View.VISIBLE);
            editor.putString("tri_defaut", "date_exped");
        }
        else if(view.getId() == R.id.layout_linear_cp) {
            mCpText.setTypeface(Typeface.DEFAULT_BOLD);
            mCpCheck.setVisibility(View.VISIBLE);
            editor.putString("tri_defaut", "code_postal");
        }
        else if(view.getId() == R.id.layout_linear_pays) {
            mPaysText.setTypeface(Typeface.DEFAULT_BOLD);
            mPaysCheck.setVisibility(View.VISIBLE);
            editor.putString("tri_defaut", "code_pays");
        }

        // On renvoie le résultat à l'activité appelante
        mData.putBoolean("change_tri", true);
        Intent intent = new Intent();
        intent.putExtras(mData);
        OptionsActivity.this.setResult(RESULT_OK, intent);
        editor.apply();
    }

}
