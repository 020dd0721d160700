/*
 * Lets the user pick a city by searching a server. Typed text is split into a postal code and a
 * city name, and launchSearch sends both with the country ISO code from the launching intent.
 * HttpRequestVille posts them on a background thread, and onPostExecute, back on the main thread,
 * puts the returned "listeVille" array into AdapterVille. The intent extras and the script base
 * URL are read once in onCreate and kept in fields that these later steps use.
 */
package com.brimevia.easytrack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VilleActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private AdapterVille mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private String mUrlPhp;

    /**
     * The selection is passed in by the caller. onCreate turns null extras into empty strings, so
     * the adapter and the request always get non-null text.
     */
    private String mSelectedIso;
    private String mSelectedCp;
    private String mSelectedVille;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ville);
        setTitle(R.string.ville_select_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mUrlPhp = getResources().getText(R.string.url_php).toString();

        // The list starts from an empty array, so no rows show until the first search returns.
        JSONArray jArray = null;
        try {
            jArray = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        mSelectedIso = intent.getStringExtra("selectedIso");
        mSelectedCp = intent.getStringExtra("selectedCp");
        mSelectedVille = intent.getStringExtra("selectedVille");

        if (mSelectedIso == null)
            mSelectedIso = "";
        if (mSelectedCp == null)
            mSelectedCp = "";
        if (mSelectedVille == null)
            mSelectedVille = "";


        mRecyclerView = findViewById(R.id.recyclerViewVille);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AdapterVille(this, jArray, mSelectedVille, mSelectedCp, this);
        mRecyclerView.setAdapter(mAdapter);

        final RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscrollerVille);
        // This layout manager replaces the one set just above. Its override runs after each layout
        // pass and decides whether the fast scroller is shown.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                // Position -1 means no row is laid out, so the scroller is hidden; any other
                // non-zero position means the list is scrolled, and visibility is left as it was.
                // At the top the scroller shows only when some items are off screen. With 30 items
                // and rows 0 to 9 visible, itemsShown is 10 and the scroller appears; with 6 items
                // all visible it is hidden.
                if (firstVisibleItemPosition != 0) {
                    if (firstVisibleItemPosition == -1)
                        fastScroller.setVisibility(View.GONE);
                    return;
                }
                int itemsShown = findLastVisibleItemPosition() - firstVisibleItemPosition + 1;
                fastScroller.setVisibility(mAdapter.getItemCount() > itemsShown ? View.VISIBLE : View.GONE);
            }
        });

        fastScroller.setRecyclerView(mRecyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem item = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setBackgroundResource(R.color.colorSearchView);
        searchView.setQueryHint(getString(R.string.searchVilleHint));
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Searches run on every change once the query has at least three characters;
                // shorter text sends nothing.
                if (query.length() >= 3) { //On recherche à partir de 3 caractères
                    // matches() requires the whole query to contain exactly one run of one to five
                    // digits, and that run becomes the postal code. "75001 Paris" gives cp "75001"
                    // and ville "Paris". "Paris 123456" and "12 rue 34" match nothing, so cp stays
                    // empty.
                    Matcher matcher = Pattern.compile("[^0-9]*([0-9]{1,5})[^0-9]*").matcher(query);
                    String cp = "";
                    if (matcher.matches())
                        cp = matcher.group(1);
                    // The postal code is compiled as a pattern only to strip its first occurrence
                    // from the query. When no code was found, the whole trimmed query becomes the
                    // city name.
                    Matcher matcherVille = Pattern.compile(cp).matcher(query);
                    String ville = matcherVille.replaceFirst("").trim();
                    launchSearch(cp, ville);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) { //On recherche même avec 1 caractère lorsque on clique sur la loupe
                // Submitting with the search button searches from a single character, using the
                // same split as onQueryTextChange.
                if (query.length() >= 1) {
                    Matcher matcher = Pattern.compile("[^0-9]*([0-9]{1,5})[^0-9]*").matcher(query);
                    String cp = "";
                    if (matcher.matches())
                        cp = matcher.group(1);
                    Matcher matcherVille = Pattern.compile(cp).matcher(query);
                    String ville = matcherVille.replaceFirst("").trim();
                    launchSearch(cp, ville);
                }
                return false;
            }
        });

        return true;
    }

    public void launchSearch(String cp, String ville) {
        Log.e(getClass().getName(), "launchSearch " + cp + " " + ville);
        // Without a network no request starts and a toast is shown instead. The parameter order is
        // fixed: doInBackground reads the URL, the ISO code, the postal code and the city name by
        // index 0 to 3.
        if (Function.isNetworkAvailable(getApplication())) {
            String[] params = new String[4];
            params[0] = mUrlPhp + "easytrack_getCity.php";
            params[1] = mSelectedIso;
            params[2] = cp;
            params[3] = ville;
            new HttpRequestVille().execute(params);
        } else {
            Toast.makeText(this, getResources().getText(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An inner class, so it reaches the activity's preferences, resources and mAdapter directly.
     * Each search creates a new instance, because an AsyncTask can be executed only once.
     */
    public class HttpRequestVille extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            Log.e(getClass().getName(), "onPreExecute ");
        }

        @Override
        protected String doInBackground(String... param) {
            Log.e(getClass().getName(), "doInBackground " + param.toString());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The session id saved in the default shared preferences is sent back as the PHPSESSID
            // cookie.
            String PHPSESSID = preferences.getString("PHPSESSID", "");

            HttpURLConnection connection = null;

            try {
                URL url = new URL(param[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "UTF-8");
                // Because this header is set by hand, the connection does not decompress the
                // reply, so the body is unzipped with GZIPInputStream below.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSID);

                // The whole JSON text is URL-encoded below, so a value can neither end the form field
                // jsonString early nor lose a '+' or '%'.
                JSONObject request = new JSONObject();
                request.put("paysISO", param[1]);
                request.put("codePostal", param[2]);
                request.put("ville", param[3]);

                String jsonString = "jsonString=" + URLEncoder.encode(request.toString(), "UTF-8");

                connection.setRequestProperty("Content-Length", Integer.toString(jsonString.getBytes("UTF-8").length));
                connection.connect();
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                BufferedWriter writer = new BufferedWriter(osw);
                writer.write(jsonString);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                InputStream inputStream = connection.getInputStream();

                String jsonResult = null;

                // Only a 200 reply is read, as a gzip body. Another status that gets past
                // getInputStream, such as 204, becomes a JSON object whose "error" is, for
                // example, "Status 204 No Content".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
                    String line;
                    jsonResult = "";
                    while ((line = reader.readLine()) != null)
                        jsonResult += line;

                    reader.close();
                    gzipInputStream.close();
                    inputStream.close();

                } else {
                    JSONObject jsonError = new JSONObject();
                    try {
                        jsonError.put("error", "Status " + responseCode + " " + responseMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonResult = jsonError.toString();
                }
                return jsonResult;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(getClass().getName(), "onPostExecute " + result);
            // A reply object with an "error" key is treated as a failure. Without that key
            // getString throws, and the inner catch reads the "listeVille" array instead. Only
            // GET_ERROR and BAD_JSON show the error_login_incorrect toast; any other error value,
            // such as the status text built in doInBackground, shows nothing and leaves the list
            // unchanged.
            if (result != null) {
                try {
                    JSONObject _jObject = new JSONObject(result);
                    try {
                        String error = _jObject.getString("error");
                        if (error.equals("GET_ERROR") || error.equals("BAD_JSON")) {
                            Toast.makeText(VilleActivity.this, getResources().getText(R.string.error_login_incorrect), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        JSONArray jArray = _jObject.getJSONArray("listeVille");
                        // The adapter's list is replaced as a whole, and notifyDataSetChanged
                        // redraws every row; the new layout pass also updates the fast scroller.
                        mAdapter.setmItems(jArray);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
