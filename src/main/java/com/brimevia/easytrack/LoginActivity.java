/*
 * Shows a login form and a reference-search form, and starts either a credential login or a parcel
 * search from three sources: the form buttons or the keyboard Done action, a URI with scheme
 * ieasytrack or zeasytrack, or credentials saved by an earlier login. onCreate binds the views and
 * calls initializeLogin before startFromIntent, and onNewIntent sends later URIs through
 * startFromIntent too. A login posts a URL-encoded JSON form field through the inner
 * HttpRequestLogin task; on success its onPostExecute stores the account data in the default
 * SharedPreferences and opens FormActivity in a cleared task. Searches hand a positional parameter
 * array to HttpRequestSearch. The default SharedPreferences are shared state: the login writes
 * code_client, pass, crit_colis and PHPSESSID, and startFromIntent and launchSearch read them
 * back.
 */
package com.brimevia.easytrack;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe LoginActivity permettant la connection sur l'application mobile.
 */
public class LoginActivity extends AppCompatActivity {

    // on stock la classe de la vue ProgressBar
    private RelativeLayout mProgressBar;
    // on stocke la classe correspondant au champs Login
    private EditText mLogin;
    // on stocke la classe correspondant au champs Password
    private EditText mPassword;
    // on stocke la classe correspondant au champs Reference
    private EditText mReference;
    // on stocke la classe correspondant au layout contenant le formulaire de connexion
    private LinearLayout mFormPanel;
    // on stocke la classe correspondant au champs Easytrack
    private TextView mEasytrack;
    // on stocke la clasee correspondant au champs Website
    private TextView mWebsite;
    // on stocke la classe correspondant à la mention de version
    private TextView mVersion;

    /**
     * Script names such as easytrack_login.php are appended to this prefix with no separator, so
     * the resource value must already end with the separator the server path needs.
     */
    private String mUrlPhp; //String contenant l'url d'accès aux fichiers .php

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // The new intent is passed in directly rather than read through getIntent(), so a URI that
        // arrives while the activity already exists is routed just like one received at creation.
        this.startFromIntent(intent);
    }

    /**
     * Methode executée à la création de l'activité d'identification
     *
     * @param savedInstanceState Si présent, stock l'etat précédent de l'activité.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_login);
        // Masque la barre d'application
        ActionBar ab = this.getSupportActionBar();
        if(ab != null)
            ab.hide();

        mUrlPhp = this.getResources().getText(R.string.url_php).toString(); // Récupére l'url d'accès php dans les string
        //Récupère les vues de la page de login
        mProgressBar = findViewById(R.id.progressBar);
        mLogin = findViewById(R.id.login_login);
        mPassword = findViewById(R.id.login_password);
        mReference = findViewById(R.id.login_reference);
        mFormPanel = findViewById(R.id.login_form_panel);
        mEasytrack = findViewById(R.id.login_easytrack);
        mWebsite = findViewById(R.id.login_website);
        mVersion = findViewById(R.id.login_version);
        // initializeLogin needs mPassword, mReference and the title views already bound, and
        // startFromIntent runs after it because it may fill the fields and start a request that
        // uses mProgressBar and mFormPanel.
        this.initializeLogin();
        // on regarde si un intent a été envoyé
        this.startFromIntent(getIntent());
    }

    /**
     * Methode d'ouverture de l'activité à partir d'un Intent
     *
     * @param intent Paramètre passé dans l'intent
     */
    public void startFromIntent(Intent intent){
        Boolean valid;
        Uri data = intent.getData();
        // On verifie si l'intent contient une url
        if(data != null){
            // Si l'intent contient une url
            // On verifie si c'est un eztrack url
            if(data.getScheme().equals("ieasytrack") || data.getScheme().equals("zeasytrack")){
                // On supprime le début de l'url
                Pattern patternUrl = Pattern.compile(data.getScheme()+"://");
                Matcher matcherUrl = patternUrl.matcher(data.toString());
                String paramUrlStr = matcherUrl.replaceFirst("");
                // on split les parametres de l'url
                Pattern patternUrlDec = Pattern.compile("/");
                // Pattern.split drops trailing empty strings, so "a/b/" yields two parts, not
                // three.
                String[] paramUrl = patternUrlDec.split(paramUrlStr);

                // The simple branch forwards the whole remainder and the full URI, not the split
                // pieces.
                if(paramUrl.length == 3 && paramUrl[0].equals("simple")) {
                    // c'est une authentification easytracksimple
                    this.launchSearchSimple(data.toString(), paramUrlStr);
                }
                else if(paramUrl.length == 3){
                    // c'est une authentification easytrackpro
                    // on recupere les identifiants et on demarre un compte
                    String login = paramUrl[0];
                    String pass = paramUrl[1];
                    String reference = paramUrl[2];

                    // The reference may be empty here, since only login and password are checked.
                    // The fields are filled before launchLogin because onPostExecute saves the
                    // credentials from the EditTexts, not from these arguments.
                    if(login != null && !login.equals("") && pass != null && !pass.equals("")){
                        mLogin.setText(login);
                        mPassword.setText(pass);
                        this.launchLogin(login, pass, reference);
                    }

                }
                else if(paramUrl.length == 2 && paramUrl[0].equals("nttd")){
                    // c'est une authentification Nettl'it
                    // on recupere la reference et on lance la recherche
                    // On verifie si le formulaire est correcte
                    String reference = paramUrl[1];
                    mReference.setText(reference);
                    valid = true;
                    // Both checks run: an empty reference first gets the empty-field error, then
                    // fails the length test too (0 != 19), and that second setError replaces the
                    // first.
                    if (reference.equals("")) {
                        mReference.setError(this.getResources().getText(R.string.error_reference_empty));
                        mReference.requestFocus();
                        valid = false;
                    }
                    if (reference.length() != 19) {  // gestion de formulaire invalide
                        mReference.setError(this.getResources().getText(R.string.error_reference_incorrect));
                        mReference.requestFocus();
                        valid = false;
                    }
                    if(!valid)
                        return;
                    // on nettoie les shared_preferences
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    // Clearing removes any saved code_client and pass, so a later launch without a
                    // URI does not log in again automatically, and it removes crit_colis, so
                    // launchSearch falls back to "N".
                    editor.clear();
                    editor.apply();

                    this.launchSearch(reference);
                }
            }
        }
        else {
            // On verifie si il y a des parametres déjà utilisé en local
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Reached only when the intent carries no URI; the credentials come from an earlier
            // successful login.
            String code_client = prefs.getString("code_client", null);
            String pass = prefs.getString("pass", null);

            if(code_client != null && !code_client.equals("") && pass != null && !pass.equals("")){
                // on relance l'authentification avec les identifiants enregistrés
                mLogin.setText(code_client);
                mPassword.setText(pass);
                this.launchLogin(code_client, pass ,"");
            }
        }
    }

    // GETTERS LoginActivity ################################################

    public LinearLayout getmFormPanel() {return mFormPanel;}
    public RelativeLayout getmProgressBar(){ return mProgressBar; }

    /**
     * Methode de reset des erreurs du formulaire
     */
    public void resetErrorField(){
        mLogin.setError(null);
        mPassword.setError(null);
        mReference.setError(null);
    }

    /**
     * Methode d'ouverture de la connexion
     *
     * @param login      Identifiant passé dans le formulaire.
     * @param password   Password passé dans le formulaire.
     * @param reference  Numéro d'envoi transmis à l'activité suivante.
     */
    public void launchLogin(String login, String password, String reference){
        if(Function.isNetworkAvailable(getApplication())) {
            // Positions must match what doInBackground reads: [0] URL, [1] login, [2] password,
            // [3] activity (empty), [4] typeDevice. A new task is created for each call.
            String[] paramHttp = {mUrlPhp + "easytrack_login.php", login, password, "", "Android"};
            HttpRequestLogin httpAsyncLogin = new HttpRequestLogin(reference);
            httpAsyncLogin.execute(paramHttp);
        }
        else {
            Toast toast = Toast.makeText(this, getResources().getText(R.string.no_network), Toast.LENGTH_LONG);// display toast
            toast.show();
        }
    }

    /**
     * Methode de lancement d'une recherche sur une reference
     *
     * @param data         Contient les données extérieurs (url)
     * @param paramUrlStr  Contient les données de la référence easytracksimple
     */
    public void launchSearchSimple(String data, String paramUrlStr){
        if(Function.isNetworkAvailable(getApplication())){
            // on lance directement la requete de recherche post
            String[] paramHttp = {mUrlPhp + "easytrack_search.php",
                                   "","",                                         // (1,2)
                                   paramUrlStr,                                   // (3)
                                   "","","","","","","",                          // (4,10)
                                   getResources().getString(R.string.language),   // (11)
                                   "","","","",                                   // (12,15)
                                   data                                           // (16)
            };
            // Positions after the URL are counted from 1 as the inline markers show: 3 holds the
            // URI remainder, 11 the language resource and 16 the full URI, and the rest are empty
            // strings.
            HttpRequestSearch httpAsyncSearch = new HttpRequestSearch(null,null, this, this);
            httpAsyncSearch.execute(paramHttp);
        }
        else {
            Toast toast = Toast.makeText(this,getResources().getText(R.string.no_network),Toast.LENGTH_LONG);// display toast
            toast.show();
        }
    }

    /**
     * Methode de lancement d'une recherche sur une reference
     *
     * @param data         Référence de 19 caractères (numéro de colis puis numéro d'envoi)
     */
    public void launchSearch(String data){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "N" is used when no login has stored crit_colis, as happens right after the nttd branch
        // clears the preferences.
        String crit_colis = prefs.getString("crit_colis", "N");

        // Requires at least 19 characters, which both callers check first. For
        // "ABCDEFGHIJK12345678", numColli is "ABCDEFGHIJK" (the first 11 characters) and numEnvoi
        // is "12345678" (the next 8).
        String numColli = data.substring(0,11);
        String numEnvoi = data.substring(11, 19);

        if(Function.isNetworkAvailable(getApplication())){
            // on lance directement la requete de recherche post
            // recherche avec reference de masse
            String[] paramHttp = {mUrlPhp + "easytrack_search.php",
                    "","",                                         // (1,2)
                    "",                                            // (3)
                    numEnvoi,                                      // (4)
                    "","","","",                                   // (5,8)
                    numColli,                                      // (9)
                    "",                                            // (10)
                    getResources().getString(R.string.language),   // (11)
                    "","",                                         // (12,13)
                    crit_colis,                                    // (14)
                    "","",                                         // (15,16)
            };
            // Here index 4 carries numEnvoi, 9 numColli and 14 crit_colis. The substrings above
            // are computed even when the network is unavailable.
            HttpRequestSearch httpAsyncSearch = new HttpRequestSearch(null,null, this, this);
            httpAsyncSearch.execute(paramHttp);
        }
        else {
            Toast toast = Toast.makeText(this,getResources().getText(R.string.no_network),Toast.LENGTH_LONG);// display toast
            toast.show();
        }
    }

    // Fonctions de gestion de l'activité #######################################################

    /**
     * Methode d'ouverture de la connexion
     *
     * @param view Vue source de l'action
     */
    public void onClickLogin(View view) {
        // Reset errors.
        Boolean valid = true;
        // Clears the error icons on all three fields, including the reference field, so only
        // errors from this attempt remain visible.
        this.resetErrorField();

        // On verifie si le formulaire est correcte
        if (mLogin.getText().toString().equals("")) {
            mLogin.setError(this.getResources().getText(R.string.error_login_empty));
            mLogin.requestFocus();
            valid = false;
        }
        if (mPassword.getText().toString().equals("")) {
            mPassword.setError(this.getResources().getText(R.string.error_password_empty));
            // Focus moves to the password only when the login was filled, so the first invalid
            // field keeps the focus.
            if(valid)
                mPassword.requestFocus();
            valid = false;
        }
        if(valid)
            this.launchLogin(mLogin.getText().toString(), mPassword.getText().toString(),"");
    }

    /**
     * Applies the same two checks as the nttd URI branch; on an empty field the second error
     * replaces the first, and a valid 19-character reference goes straight to launchSearch with no
     * login.
     */
    public void onClickRecherche(View view) {
        // Reset errors.
        Boolean valid = true;
        this.resetErrorField();

        // On verifie si le formulaire est correcte
        if (mReference.getText().toString().equals("")) {
            mReference.setError(this.getResources().getText(R.string.error_reference_empty));
            mReference.requestFocus();
            valid = false;
        }
        if (mReference.getText().toString().length() != 19) {  // gestion de formulaire invalide
            mReference.setError(this.getResources().getText(R.string.error_reference_incorrect));
            mReference.requestFocus();
            valid = false;
        }
        if (valid){
            this.launchSearch(mReference.getText().toString());
        }
    }

    public void onClickWebsite(View view){
        Uri webpage = Uri.parse(getString(R.string.login_website_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // Without a handler for ACTION_VIEW, startActivity would throw ActivityNotFoundException,
        // so the click then does nothing.
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);

    }
    /**
     * Walks the tree depth-first and sets every descendant's enabled state, but not that of vg
     * itself. The login task calls it with false before the request and with true afterwards.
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

    /**
     * Methode d'initialisation de la page de connexion, appelé lors de sa création.
     */
    public void initializeLogin() {
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Done on the password keyboard acts like the login button, and returning true
                // consumes the action so the keyboard does not handle it further.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    LoginActivity.this.onClickLogin(findViewById(R.id.button_login_login));
                    return true;
                }
                return false;
            }
        });
        mReference.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // The reference keyboard's Done runs the same validation and search as its
                    // button.
                    LoginActivity.this.onClickRecherche(findViewById(R.id.button_login_reference));
                    return true;
                }
                return false;
            }
        });

        // Ajouts du style du texte Easytrack
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/MicrogrammaDBolExt_Regular.ttf");
        // These views are null-checked, unlike the form fields, so the layout may omit them
        // without a crash.
        if(mEasytrack != null)
            mEasytrack.setTypeface(tf);
        if(mWebsite != null)
            mWebsite.setTypeface(tf);
        if(mVersion != null) {
            mVersion.setText(BuildConfig.VERSION_NAME);
        }
    }

    // HttpRequestLogin classe : PARTI NETWORK ##################################################

    public class HttpRequestLogin extends AsyncTask<String, Integer, String> {
        /**
         * Carried from launchLogin to FormActivity as the "numEnvoi" extra; a null argument leaves
         * it as "".
         */
        private String mNumEnvoi = "";

        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private Boolean timeOut = false;

        public HttpRequestLogin(String numEnvoi){
            if(numEnvoi != null)
                this.mNumEnvoi = numEnvoi;
        }


        @Override
        protected String doInBackground(String... param) {
            // Sends one POST and returns the whole response body, or null on a timeout or any IO
            // or JSON failure; only timeouts set timeOut, so onPostExecute can tell the two null
            // cases apart.
            HttpURLConnection connection = null;
            try {
                // On créé une connexion en prenant le premier argument du tuple, elle sera la destinée de la requete
                connection = (HttpURLConnection) new URL(param[0]).openConnection();
                // Both limits are in milliseconds, i.e. 90 seconds each.
                connection.setReadTimeout(90000);
                connection.setConnectTimeout(90000);
                connection.setRequestMethod("POST");  // requete post
                connection.setDoOutput(true); // envoi des données
                connection.setDoInput(true); // reception des données
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "UTF-8");  // charset UTF-8 obligatoire pour accents
                // On créé un tableau contenant les differents parametres attachés à la requete ; le JSON est
                // encodé en entier pour le formulaire, ainsi & + % et les accents arrivent tels quels
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("login", param[1]);// index 0 est l'url, 1 est la valeur du premier parametre, etc...
                jsonParam.put("password", param[2]);
                jsonParam.put("activity", param[3]);
                jsonParam.put("typeDevice", param[4]);
                // For login "a b", the JSON {"login":"a b",...} becomes
                // "jsonString=%7B%22login%22%3A%22a+b%22..." so the server gets one form field
                // holding the whole JSON text.
                String params = "jsonString=" + URLEncoder.encode(jsonParam.toString(), "UTF-8");
                // After URLEncoder the body is pure ASCII, so its character count equals its UTF-8
                // byte count.
                connection.setRequestProperty("Content-Length", Integer.toString(params.length()));
                // On se connecte à l'hôte
                try {
                    connection.connect();
                }
                catch(SocketTimeoutException e) {
                    this.timeOut = true;
                    connection.disconnect();
                    return null;
                }
                OutputStream os = connection.getOutputStream(); // On recupère le flux de sortie obtenu
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8"); // On créé un nouveau OutputStreamWriter, on prend le flux obtenu et le charset de notre requete
                BufferedWriter writer = new BufferedWriter(osw); // Pour plus de performance
                writer.write(params); // On l'utilise en écriture
                writer.flush();
                writer.close();
                os.close();
                InputStream is;
                try {
                    is = connection.getInputStream();
                }
                catch(SocketTimeoutException e) {
                    this.timeOut = true;
                    connection.disconnect();
                    return null;
                }


                // Récupere le code de réponse
                int responseCode = connection.getResponseCode(); //On recupere le code de reponse
                // The session cookie is read only from a 200 response.
                if(responseCode == HttpURLConnection.HTTP_OK){ //Si la réponse est OK
                    Log.e(getClass().getName(), "HTTP_OK");
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    if(headerFields.containsKey("Set-Cookie")){
                        List<String> cookiesHeader = headerFields.get("Set-Cookie");
                        for(int i = 0; i < cookiesHeader.size(); i++){
                            String cookie = cookiesHeader.get(i);
                            if(cookie.startsWith("PHPSESSID")){
                                Log.e(getClass().getName(), "On a un cookie de session");
                                // For a cookie "PHPSESSID=abc; path=/", group(1) is "abc", which
                                // is stored under the PHPSESSID key.
                                Pattern patSessionId = Pattern.compile("PHPSESSID=([^;]*);|$");
                                Matcher matSessionId = patSessionId.matcher(cookie);
                                if(matSessionId.find()){
                                    String sessionId = matSessionId.toMatchResult().group(1);
                                    //On stock l'id de session dans les preferences
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("PHPSESSID", sessionId);
                                    editor.apply();
                                }
                            }
                        }
                    }
                }

                // On créé un flux de retour qui envoie vers la fonction onPostExecute
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr); // On créé un bufferedReader à partir du flux de retour obtenu précédemment
                StringBuilder buf = new StringBuilder();  // on créé une variable contenant des caracteres, servira à la construction de la réponse
                String line;
                while ((line = reader.readLine()) != null) { // on lit chaque ligne du flux de retour dans la boucle
                    // Each line gets a "\n" appended, so a non-empty result always ends with a
                    // newline; JSONObject ignores this trailing whitespace.
                    buf.append(String.format("%s\n", line)); // On ajoute la chaîne à buf
                }
                reader.close();
                return buf.toString();
            }
            catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress){
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before doInBackground, showing the progress view and disabling
            // the whole form so no second request can be started from it.
            mProgressBar.setVisibility(View.VISIBLE);// On affiche la barre de progression
            // on supprime le focus courant
            View v = getCurrentFocus();
            if (v != null)
                v.clearFocus();
            // on desactive les formulaires de l'activité
            if (mFormPanel != null) {
                disableEnableControls(false, mFormPanel);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(getClass().getName(), String.valueOf(result));
            // on reactive les formulaires de l'activité
            if (mFormPanel != null) {
                // The form is re-enabled and the progress view hidden before any early return, so
                // every path restores the screen.
                disableEnableControls(true, mFormPanel);
            }
            // Cache la mProgressBar
            mProgressBar.setVisibility(View.GONE);
            // On regarde si la requete a expiré (pas d'alerte sur une activité détruite entre-temps)
            if (this.timeOut == true && !isDestroyed()) {
                // Affichage d'une alert si le delai est depassé
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(R.string.time_out);
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                return;
            }
            // Si un texte est envoyé sur l'interface
            if (result != null) {
                try {
                    // On récupere le JSON créé
                    JSONObject jsonObjectRes = new JSONObject(result);
                    try {
                        // On verifie si le json contient une erreur
                        String error = jsonObjectRes.getString("error");
                        // Si l'identifiant ou le mot de passe est incorrect on affiche l'erreur
                        if(error.equals("ERR_LOGIN") || error.equals("ERR_PWD")){
                            mLogin.setError(getResources().getText(R.string.error_login_incorrect));
                            mPassword.setError(getResources().getText(R.string.error_login_incorrect));
                            Toast toast = Toast.makeText(LoginActivity.this, getResources().getText(R.string.error_login_incorrect), Toast.LENGTH_LONG);// display toast
                            toast.show();
                            return;
                        }
                    } catch (JSONException je) {
                        // Pas d'erreur : on stock les valeurs dans les preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The credentials saved are whatever the EditTexts hold, which every
                        // caller of launchLogin fills or took its values from, and they feed the
                        // automatic login in startFromIntent.
                        editor.putString("code_client", mLogin.getText().toString());
                        editor.putString("pass", mPassword.getText().toString());
                        // Any missing key throws a JSONException that the outer catch handles;
                        // apply is then never called, so nothing is saved and the activity stays
                        // open.
                        editor.putString("id_tiers", jsonObjectRes.getString("id_tiers"));
                        editor.putString("login", jsonObjectRes.getString("login"));
                        editor.putString("num_tiers", jsonObjectRes.getString("num_tiers"));
                        editor.putString("commercial", jsonObjectRes.getString("commercial"));
                        editor.putString("mail_com", jsonObjectRes.getString("mail_com"));
                        editor.putString("mapEntity", jsonObjectRes.getString("mapEntity"));
                        editor.putString("crit_colis", jsonObjectRes.getString("crit_colis"));
                        editor.putString("pays_defaut", jsonObjectRes.getString("pays_defaut"));
                        editor.putString("dateInitMonth", jsonObjectRes.getString("dateInitMonth"));
                        editor.putString("datedeb_defaut", jsonObjectRes.getString("datedeb_defaut"));
                        editor.putString("datefin_defaut", jsonObjectRes.getString("datefin_defaut"));
                        JSONArray commercialAgencesJson = jsonObjectRes.getJSONArray("commercial_agences");
                        editor.putString("commercial_agences", commercialAgencesJson.toString());
                        JSONArray contactSpeJson = jsonObjectRes.getJSONArray("contacts_spe");
                        editor.putString("contacts_spe", contactSpeJson.toString());
                        JSONArray listCountry = jsonObjectRes.getJSONArray("listCountry");
                        editor.putString("listCountry", listCountry.toString());
                        editor.apply();

                        // on lance l'activite d'accueil
                        Intent intent = new Intent(LoginActivity.this, FormActivity.class);
                        // NEW_TASK with CLEAR_TASK removes the existing task, so Back from
                        // FormActivity does not return to this screen; finish also ends this
                        // instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("numEnvoi", this.mNumEnvoi);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
