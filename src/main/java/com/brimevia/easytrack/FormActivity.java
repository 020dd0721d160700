/*
 * Builds a shipment search form, fills it from stored preferences, the launch intent or saved
 * state, and sends the entered criteria to a remote search script. Country and city are chosen in
 * separate picker screens whose results arrive in onActivityResult and are kept in three selection
 * fields next to their displayed labels. The city block is shown only when the selected country
 * code is "FR", and clearing or changing the country keeps the city selection in step with that
 * rule. Dates are held as dd/MM/yyyy text, and the two date pickers constrain the end date
 * relative to the start date. A search runs only when the network check in Function passes and at
 * least one criterion is set.
 */
package com.brimevia.easytrack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends AppCompatActivity  {

    private EditText mRefClient;
    private EditText mRefInterne;
    private EditText mRefDest;
    private EditText mNumRecep;
    private EditText mNumColis;
    private TextView mVille;
    private TextView mDateDebut;
    private TextView mDateFin;
    private TextView mPays;
    private LinearLayout mNumColisLayout;
    private TextView mVilleTitle;
    private RelativeLayout mVilleBloc;


    /**
     * Kept so onCreate can pass it to onClickFormRecherche when the launch intent asks for an
     * immediate search.
     */
    private View mButtonRecherche;
    /**
     * Base URL read from resources; the search script name is appended to it for every request.
     */
    private String mUrlPhp;
    private RelativeLayout mProgressBar;
    private LinearLayout mFormPanel;


    public RelativeLayout getmProgressBar() {
        return mProgressBar;
    }

    public LinearLayout getmFormPanel() {
        return mFormPanel;
    }

    /**
     * Codes chosen in the pickers; an empty string means no selection, and the search and reset
     * code compare against "" rather than null.
     */
    private String mSelectedIso = "";
    private String mSelectedCp = "";
    private String mSelectedVille = "";

    /**
     * Bundle keys shared by onSaveInstanceState and the restore block at the end of onCreate.
     */
    static final String STATE_REF_CLIENT = "ref_client";
    static final String STATE_REF_INTERNE = "ref_interne";
    static final String STATE_REF_DEST = "ref_dest";
    static final String STATE_NUM_RECEP = "num_recep";
    static final String STATE_NUM_COLIS = "num_colis";
    static final String STATE_NUM_COLIS_VISIBLE = "num_colis_visible";
    static final String STATE_VILLE_VISIBLE = "ville_visible";
    static final String STATE_VILLE_TITLE_VISIBLE = "ville_title_visible";
    static final String STATE_DATE_DEBUT = "date_debut";
    static final String STATE_DATE_FIN = "date_fin";
    static final String STATE_PAYS = "pays";
    static final String STATE_PAYS_SELECTED = "pays_selected";
    static final String STATE_CP_SELECTED = "cp_selected";
    static final String STATE_VILLE = "ville";
    static final String STATE_VILLE_SELECTED = "ville_selected";




    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The superclass call comes first so the framework's own view state is stored before the
        // form values are added.
        super.onSaveInstanceState(savedInstanceState);

        // Sauvegarde l'état actuel de l'activité
        savedInstanceState.putString(STATE_REF_CLIENT, mRefClient.getText().toString());
        savedInstanceState.putString(STATE_REF_INTERNE, mRefInterne.getText().toString());
        savedInstanceState.putString(STATE_REF_DEST, mRefDest.getText().toString());
        savedInstanceState.putString(STATE_NUM_RECEP, mNumRecep.getText().toString());
        savedInstanceState.putString(STATE_NUM_COLIS, mNumColis.getText().toString());
        savedInstanceState.putInt(STATE_NUM_COLIS_VISIBLE, mNumColisLayout.getVisibility());
        savedInstanceState.putString(STATE_DATE_DEBUT, mDateDebut.getText().toString());
        savedInstanceState.putString(STATE_DATE_FIN, mDateFin.getText().toString());
        savedInstanceState.putString(STATE_PAYS, mPays.getText().toString());
        savedInstanceState.putString(STATE_PAYS_SELECTED, mSelectedIso);
        savedInstanceState.putString(STATE_CP_SELECTED, mSelectedCp);
        savedInstanceState.putString(STATE_VILLE, mVille.getText().toString());
        savedInstanceState.putString(STATE_VILLE_SELECTED, mSelectedVille);
        // mVilleTitle is saved under STATE_VILLE_VISIBLE and mVilleBloc under
        // STATE_VILLE_TITLE_VISIBLE; onCreate reads the same pairing back, so both places must
        // change together.
        savedInstanceState.putInt(STATE_VILLE_VISIBLE, mVilleTitle.getVisibility());
        savedInstanceState.putInt(STATE_VILLE_TITLE_VISIBLE, mVilleBloc.getVisibility());



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        setTitle(R.string.title_form);
        // Keeps the keyboard closed on entry so the form opens with no field grabbing input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mUrlPhp = getResources().getText(R.string.url_php).toString();
        this.mFormPanel = findViewById(R.id.form_panel);
        this.mProgressBar = findViewById(R.id.progressBarForm);
        this.mRefClient = findViewById(R.id.form_ref_client);
        this.mRefInterne = findViewById(R.id.form_ref_interne);
        this.mRefDest = findViewById(R.id.form_ref_dest);
        this.mNumRecep = findViewById(R.id.form_num_recep);
        this.mNumColis = findViewById(R.id.form_num_colis);
        this.mNumColisLayout = findViewById(R.id.form_num_colis_layout);
        this.mVilleTitle = findViewById(R.id.form_ville_title);
        this.mVilleBloc = findViewById(R.id.form_bloc_ville);
        this.mDateDebut = findViewById(R.id.form_date_debut);
        this.mDateFin = findViewById(R.id.form_date_fin);
        this.mPays = findViewById(R.id.form_pays);
        this.mVille = findViewById(R.id.form_ville);
        this.mButtonRecherche = findViewById(R.id.button_form_search);


        // Every default read here may be absent, in which case the matching field keeps its layout
        // value.
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultCountry = sharedPreference.getString("pays_defaut", null);
        String listCountry = sharedPreference.getString("listCountry", null);
        String defaultDateDebut = sharedPreference.getString("datedeb_defaut", null);
        String defaultDateFin = sharedPreference.getString("datefin_defaut", null);
        // Defaults to "N"; only the value "O" reveals the parcel number field.
        String critColis = sharedPreference.getString("crit_colis", "N");

        if (critColis != null && critColis.equals("O")) {
            mNumColisLayout.setVisibility(View.VISIBLE);
        }

        // The launching intent must carry a "numEnvoi" extra. A non-empty value fills the internal
        // reference and searches at once, and the stored defaults are then not applied. A
        // recreation (savedInstanceState set) does not search again.
        Intent intent = getIntent();

        if (savedInstanceState == null && !intent.getStringExtra("numEnvoi").equals("")) {
            mRefInterne.setText(intent.getStringExtra("numEnvoi"));
            onClickFormRecherche(mButtonRecherche);
        }else {

            // listCountry is a JSON array of objects holding an "iso" code and a name stored under
            // the key given by R.string.language; the entry matching the stored default sets the
            // selection and the "ISO - name" label.
            if (defaultCountry != null) {

                try {
                    JSONArray jArray = new JSONArray(listCountry);
                    for(int i = 0 ; i < jArray.length() ; i++) {
                        JSONObject jObject = jArray.getJSONObject(i);
                        if (jObject != null) {
                            if (jObject.getString("iso").equals(defaultCountry)) {
                                mSelectedIso = defaultCountry;
                                mPays.setText(jObject.getString("iso") + " - " + jObject.getString(getString(R.string.language)));
                                // The city block only applies to "FR", so any other default
                                // country hides it.
                                if(mSelectedIso.equals("FR")){
                                    mVilleTitle.setVisibility(View.VISIBLE);
                                    mVilleBloc.setVisibility(View.VISIBLE);
                                }else {
                                    mVilleTitle.setVisibility(View.GONE);
                                    mVilleBloc.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Stored defaults use dots as separators, e.g. dd.MM.yyyy becomes dd/MM/yyyy, the form
            // used by the date pickers and the search.
            if (defaultDateDebut != null) {

                Pattern p = Pattern.compile("\\.");
                Matcher m = p.matcher(defaultDateDebut);
                String paramDateDebut = m.replaceAll("/");
                mDateDebut.setText(paramDateDebut);

            }

            if (defaultDateFin != null) {

                Pattern p = Pattern.compile("\\.");
                Matcher m = p.matcher(defaultDateFin);
                String paramDateFin = m.replaceAll("/");
                mDateFin.setText(paramDateFin);

            }
        }

        // Runs after the defaults so values from a recreation take priority over them.
        if(savedInstanceState != null) {
            mRefClient.setText(savedInstanceState.getString(STATE_REF_CLIENT));
            mRefInterne.setText(savedInstanceState.getString(STATE_REF_INTERNE));
            mRefDest.setText(savedInstanceState.getString(STATE_REF_DEST));
            mNumRecep.setText(savedInstanceState.getString(STATE_NUM_RECEP));
            mDateDebut.setText(savedInstanceState.getString(STATE_DATE_DEBUT));
            mDateFin.setText(savedInstanceState.getString(STATE_DATE_FIN));
            mPays.setText(savedInstanceState.getString(STATE_PAYS));
            mSelectedIso = savedInstanceState.getString(STATE_PAYS_SELECTED);
            mSelectedCp = savedInstanceState.getString(STATE_CP_SELECTED);
            mVille.setText(savedInstanceState.getString(STATE_VILLE));
            mSelectedVille = savedInstanceState.getString(STATE_VILLE_SELECTED);
            if(savedInstanceState.getInt(STATE_VILLE_VISIBLE) == View.VISIBLE){
                mVilleTitle.setVisibility(View.VISIBLE);
            }else{
                mVilleTitle.setVisibility(View.GONE);
            }
            if(savedInstanceState.getInt(STATE_VILLE_TITLE_VISIBLE) == View.VISIBLE){
                mVilleBloc.setVisibility(View.VISIBLE);
            }else{
                mVilleBloc.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Opens a start date picker that cannot go past today; the chosen day is written to both date
     * fields, so the end date starts equal to the start date and onClickDateFin then allows up to
     * one month after it.
     */
    public void onClickDateDebut(View view) {

        Calendar calNow = Calendar.getInstance();
        int mYear = calNow.get(Calendar.YEAR);
        int mMonth = calNow.get(Calendar.MONTH);
        int mDay = calNow.get(Calendar.DAY_OF_MONTH);
        long maxDateDebut = calNow.getTimeInMillis();

        if (!mDateDebut.getText().equals("")) {
            Pattern p = Pattern.compile("/");
            String date = mDateDebut.getText().toString();
            String[] items = p.split(date);
            // The text is split on "/" as day, month, year; Calendar months count from 0, so the
            // month is reduced by 1.
            mYear = Integer.parseInt(items[2]);
            mMonth = Integer.parseInt(items[1]) - 1;
            mDay = Integer.parseInt(items[0]);
        }

        DatePickerDialog oDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String sDay = Integer.toString(dayOfMonth);
                String sMonth = Integer.toString(monthOfYear + 1);
                String sYear = Integer.toString(year);

                // Pads single digits, so day 7 and month index 2 give "07/03/" followed by the
                // year.
                if (sDay.length() == 1) {
                    sDay = "0" + sDay;
                }

                if (sMonth.length() == 1) {
                    sMonth = "0" + sMonth;
                }

                mDateDebut.setText(sDay + "/" + sMonth + "/" + sYear);
                // Resets the end date to the new start so the pair never holds an end before the
                // start.
                mDateFin.setText(sDay + "/" + sMonth + "/" + sYear);
            }
        }, mYear, mMonth, mDay);

        oDatePicker.getDatePicker().setMaxDate(maxDateDebut);
        oDatePicker.setTitle("");
        oDatePicker.setMessage(getString(R.string.date_pick_debut));
        // The dialog can only be closed through its buttons, not by tapping outside or pressing
        // back.
        oDatePicker.setCancelable(false);
        oDatePicker.show();

    }

    /**
     * Opens an end date picker whose range depends on the start date field: with no start date
     * both bounds are the current time, otherwise the range runs from the start day to one month
     * later, capped at today.
     */
    public void onClickDateFin(View view) {

        Calendar calNow = Calendar.getInstance();
        int mYear = calNow.get(Calendar.YEAR);
        int mMonth = calNow.get(Calendar.MONTH);
        int mDay = calNow.get(Calendar.DAY_OF_MONTH);

        long maxDateFin = calNow.getTimeInMillis();
        long minDateFin = calNow.getTimeInMillis();

        if (!mDateDebut.getText().equals("")) {

            Pattern p = Pattern.compile("/");
            String date = mDateDebut.getText().toString();
            String[] items = p.split(date);
            mYear = Integer.parseInt(items[2]);
            mMonth = Integer.parseInt(items[1]) - 1;
            mDay = Integer.parseInt(items[0]);
            // Reuses calNow to compute the bounds; the start day becomes the minimum, then one
            // month is added and the result replaces the maximum only if it is earlier than the
            // current time.
            calNow.set(mYear, mMonth, mDay);
            minDateFin = calNow.getTimeInMillis();
            calNow.add(Calendar.MONTH, 1);
            if(maxDateFin > calNow.getTimeInMillis()){
                maxDateFin = calNow.getTimeInMillis();
            }
        }

        // The picker opens on the current end date when one is shown, otherwise on the start date
        // parsed above or today.
        if (!mDateFin.getText().equals("")) {
            Pattern p = Pattern.compile("/");
            String date = mDateFin.getText().toString();
            String[] items = p.split(date);
            mYear = Integer.parseInt(items[2]);
            mMonth = Integer.parseInt(items[1]) - 1;
            mDay = Integer.parseInt(items[0]);
        }

        DatePickerDialog oDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                String sDay = Integer.toString(dayOfMonth);
                String sMonth = Integer.toString(monthOfYear + 1);
                String sYear = Integer.toString(year);

                if (sDay.length() == 1) {
                    sDay = "0" + sDay;
                }

                if (sMonth.length() == 1) {
                    sMonth = "0" + sMonth;
                }

                mDateFin.setText(sDay + "/" + sMonth + "/" + sYear);

                // Fills the start field with the chosen day so the pair stays complete when only
                // an end date was picked.
                if (mDateDebut.getText().equals("")){
                    mDateDebut.setText(sDay + "/" + sMonth + "/" + sYear);
                }

            }
        }, mYear, mMonth, mDay);

        oDatePicker.getDatePicker().setMaxDate(maxDateFin);
        oDatePicker.getDatePicker().setMinDate(minDateFin);
        oDatePicker.setTitle("");
        oDatePicker.setMessage(getString(R.string.date_pick_fin));
        oDatePicker.setCancelable(false);
        oDatePicker.show();

    }

    /**
     * Sends the current country code to the country picker; the result comes back in
     * onActivityResult under REQUEST_PAYS.
     */
    public void onClickPays(View view) {

        Intent intent = new Intent(this, PaysActivity.class);
        intent.putExtra("selectedIso", mSelectedIso);
        startActivityForResult(intent, REQUEST_PAYS);

    }

    /**
     * Sends the current country, postal code and city so the city picker can work within the
     * selected country; the result returns under REQUEST_VILLE.
     */
    public void onClickVille(View view) {

        Intent intent = new Intent(this, VilleActivity.class);
        intent.putExtra("selectedIso", mSelectedIso);
        intent.putExtra("selectedCp", mSelectedCp);
        intent.putExtra("selectedVille", mSelectedVille);
        startActivityForResult(intent, REQUEST_VILLE);

    }

    /**
     * Clears all text criteria and selections; dates go back to the stored defaults only when
     * "dateInitMonth" is "O", otherwise they are emptied.
     */
    public void onClickFormReinit(View view) {

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String dateInitMonth = sharedPreference.getString("dateInitMonth",null);
        mRefClient.setText("");
        mRefInterne.setText("");
        mRefDest.setText("");
        mNumRecep.setText("");
        mNumColis.setText("");

        if("O".equals(dateInitMonth)){
            String defaultDateDebut = sharedPreference.getString("datedeb_defaut", null);
            String defaultDateFin = sharedPreference.getString("datefin_defaut", null);
            Pattern p = Pattern.compile("\\.");
            if (defaultDateDebut != null) {
                Matcher m = p.matcher(defaultDateDebut);
                String paramDateDebut = m.replaceAll("/");
                mDateDebut.setText(paramDateDebut);
            }
            if (defaultDateFin != null) {
                Matcher m = p.matcher(defaultDateFin);
                String paramDateFin = m.replaceAll("/");
                mDateFin.setText(paramDateFin);
            }
        }else{
            mDateDebut.setText("");
            mDateFin.setText("");
        }

        mSelectedIso = "";
        mSelectedCp = "";
        mSelectedVille = "";
        // Labels show " - " for no selection while the selection fields go back to "", which is
        // what the search checks.
        mPays.setText(" - ");
        mVille.setText(" - ");
        mVilleBloc.setVisibility(View.GONE);
        mVilleTitle.setVisibility(View.GONE);

    }

    /**
     * Reads the account identifiers and display options from preferences, gathers every field, and
     * starts one HttpRequestSearch unless all criteria are empty.
     */
    public void onClickFormRecherche(View view) {

        boolean connected = Function.isNetworkAvailable(getApplication());

        if(connected) {

            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
            String idTiers = sharedPreference.getString("id_tiers","");
            String numTiers = sharedPreference.getString("num_tiers","");
            String displayDetail = sharedPreference.getString("display_detail","");
            String critColis = sharedPreference.getString("crit_colis","");

            String refClient = mRefClient.getText().toString();
            String numRecep = mNumRecep.getText().toString();
            String numColis = mNumColis.getText().toString();
            String dateDebut = mDateDebut.getText().toString();
            String dateFin = mDateFin.getText().toString();
            String refInterne = mRefInterne.getText().toString();
            String refDest = mRefDest.getText().toString();

            // The three nested checks only differ in outcome when every text field, date and
            // selection is empty; that case shows a message, and any single non-empty value, such
            // as only a country code, sends the same request.
            if (refClient.equals("") && numRecep.equals("") && dateDebut.equals("") && dateFin.equals("")){
                if(refInterne.equals("") && refDest.equals("") && numColis.equals("")){
                    if(mSelectedIso.equals("") && mSelectedCp.equals("") && mSelectedVille.equals("")){
                        Toast.makeText(this, getResources().getText(R.string.no_critere_search), Toast.LENGTH_LONG).show();

                    }else {

                        // The entries carry no names, so their position in the array is their only
                        // identification; the three copies below must keep the same order and
                        // length of 17.
                        String[] arr = {
                                mUrlPhp + "easytrack_search.php",
                                idTiers,
                                numTiers,
                                refClient,
                                numRecep,
                                dateDebut,
                                dateFin,
                                mSelectedIso,
                                numColis,
                                refInterne,
                                refDest,
                                getResources().getString(R.string.language),
                                mSelectedCp,
                                mSelectedVille,
                                critColis,
                                displayDetail,
                                ""
                        };


                        // The activity is passed twice alongside two nulls; the task runs in the
                        // background after execute returns.
                        new HttpRequestSearch(this, null, null, this).execute(arr);

                    }
                }else {

                    String[] arr = {
                            mUrlPhp + "easytrack_search.php",
                            idTiers,
                            numTiers,
                            refClient,
                            numRecep,
                            dateDebut,
                            dateFin,
                            mSelectedIso,
                            numColis,
                            refInterne,
                            refDest,
                            getResources().getString(R.string.language),
                            mSelectedCp,
                            mSelectedVille,
                            critColis,
                            displayDetail,
                            ""
                    };


                    new HttpRequestSearch(this, null, null, this).execute(arr);

                }
            }else{

                String [] arr = {
                        mUrlPhp+"easytrack_search.php",
                        idTiers,
                        numTiers,
                        refClient,
                        numRecep,
                        dateDebut,
                        dateFin,
                        mSelectedIso,
                        numColis,
                        refInterne,
                        refDest,
                        getResources().getString(R.string.language),
                        mSelectedCp,
                        mSelectedVille,
                        critColis,
                        displayDetail,
                        ""
                };


                new HttpRequestSearch(this, null, null, this).execute(arr);

            }

        } else {
            // Without a usable network no request is built and only a message is shown.
            Toast.makeText(this, getResources().getText(R.string.no_network), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The two codes must differ so onActivityResult can tell the picker results apart.
     */
    private int REQUEST_PAYS = 1;
    private int REQUEST_VILLE = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or empty results are ignored and leave the current selection unchanged.
        if (requestCode == REQUEST_PAYS && resultCode == Activity.RESULT_OK && data != null) {
            String iso = data.getStringExtra("iso");
            String pays = data.getStringExtra("pays");
            mSelectedIso = iso;

            // Choosing any country other than "FR" hides the city block and clears the city and
            // postal code, since they only apply to "FR".
            if(mSelectedIso.equals("FR")){
                mVilleTitle.setVisibility(View.VISIBLE);
                mVilleBloc.setVisibility(View.VISIBLE);
            }else{
                mVilleTitle.setVisibility(View.GONE);
                mVilleBloc.setVisibility(View.GONE);
                mSelectedVille = "";
                mSelectedCp = "";
                mVille.setText("");
            }

            mPays.setText(iso + " - " + pays);

        }

        // The city picker returns a postal code and city name, shown as "cp - ville".
        if (requestCode == REQUEST_VILLE && resultCode == Activity.RESULT_OK && data != null) {
            String cp = data.getStringExtra("cp");
            String ville = data.getStringExtra("ville");
            mSelectedCp = cp;
            mSelectedVille = ville;
            mVille.setText(cp + " - " + ville);

        }

    }

    /**
     * Walks the view tree depth first, setting the enabled state on every child and recursing into
     * nested groups, so one call on a panel covers all its controls.
     */
    public void disableEnableControls(boolean enable, ViewGroup vg){
        for (int i = 0; i < vg.getChildCount(); i++){
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup){
                disableEnableControls(enable, (ViewGroup)child);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Handles the three menu entries; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String loginVal = sharedPreference.getString("login",null);
        String emailCom = sharedPreference.getString("mail_com","");

        switch (item.getItemId()) {

            case R.id.menu_contact:

                String message = getResources().getText(R.string.email_contact_subject) + " (" + loginVal + ")";

                // Falls back to the address from resources when no contact address is stored.
                if (emailCom.equals("")){
                    emailCom = getString(R.string.email_contact_address);
                }

                Intent mailClient = new Intent(Intent.ACTION_SENDTO);
                mailClient.setData(Uri.parse("mailto:"+ emailCom +"?subject=" + message));
                mailClient.putExtra(android.content.Intent.EXTRA_EMAIL, emailCom);
                mailClient.putExtra(android.content.Intent.EXTRA_SUBJECT, message);

                // The mail intent is started only if some installed app can handle it, which
                // avoids a crash when none can.
                if(mailClient.resolveActivity(getPackageManager()) != null) {
                    startActivity(mailClient);
                }

                return true;

            case R.id.menu_options:

                Intent intent = new Intent(getApplicationContext(), OptionsActivity.class);
                startActivity(intent);

                return true;

            // Logging out clears every stored preference, including login and form defaults,
            // closes this screen and opens the login screen.
            case R.id.menu_deconnexion:

                SharedPreferences.Editor sharePrefEdit = sharedPreference.edit();
                sharePrefEdit.clear();
                sharePrefEdit.apply();

                finish();

                Intent intentDeconexion = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intentDeconexion);

                return true;

            default:

                return super.onOptionsItemSelected(item);

        }

    }

}
