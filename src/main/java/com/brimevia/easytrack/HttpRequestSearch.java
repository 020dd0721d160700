/*
 * Sends a POST to the URL in params[0] on a background thread and routes the reply to the screen
 * that fits it. doInBackground puts params[1] to [16] in a JSON object and sends it URL-encoded as
 * the form field "jsonString" with the saved PHPSESSID cookie. It returns the gzip-decoded body, a
 * {"error":"Status ..."} object for another successful status, or null on failure. onPreExecute
 * shows progress and locks whichever of the login, form and result screens were passed in;
 * onPostExecute unlocks them, then shows a timeout dialog or a toast, refreshes the open result
 * list, or starts ResultActivity or DetailActivity. mRequest and timeOut are written in
 * doInBackground and read in onPostExecute, which AsyncTask runs after it.
 */
package com.brimevia.easytrack;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestSearch extends AsyncTask<String, Integer, String> {

    ResultActivity mResultActivity;
    FormActivity mActivity;
    /**
     * Used without a null check for preferences, toasts and starting activities, so callers must
     * pass a non-null context.
     */
    Context mContext;
    /**
     * Any of the three activities may be null; each UI step below checks every one and skips those
     * missing.
     */
    LoginActivity mLoginActivity;
    /**
     * The whole params array, URL included, forwarded as the "request" extra to ResultActivity or
     * DetailActivity.
     */
    private String[] mRequest;
    /**
     * Set only when connect() or getInputStream() throws SocketTimeoutException; a timeout while
     * reading the body is caught as an IOException instead, leaves this false and ends in the
     * no_results toast rather than the dialog.
     */
    private Boolean timeOut = false;

    public HttpRequestSearch(FormActivity activity, ResultActivity resultActivity, LoginActivity loginActivity, Context context){

        if(activity != null)
            mActivity = activity;

        if(resultActivity != null)
            mResultActivity = resultActivity;

        if(loginActivity != null)
            mLoginActivity = loginActivity;

        if(context != null)
            mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {

        Log.e(this.getClass().getName(), "doInBackground");

        mRequest = params;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        String resultat = "";
        String PHPSESSID = settings.getString("PHPSESSID","");

        HttpURLConnection connection = null;

        try {

            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            // 90000 ms is 90 seconds, for connecting and for each read.
            connection.setReadTimeout(90000);
            connection.setConnectTimeout(90000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "UTF-8");
            // The 200 branch always wraps the stream in GZIPInputStream, so the reply must be
            // gzip-compressed; a plain body makes that constructor throw, which ends as a null
            // result.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Cookie", "PHPSESSID" +"="+ PHPSESSID);

            // The whole JSON text is URL-encoded for the form body, so '&', '+' and '%' in a value
            // reach the server as typed; "A&B" goes out as "A%26B".
            JSONObject json = new JSONObject();
            // params needs 17 entries, [0] the URL and [1] to [16] for these keys in order; fewer
            // throws ArrayIndexOutOfBoundsException, which no handler here catches.
            json.put("id_tiers", params[1]);
            json.put("num_tiers", params[2]);
            json.put("ref_client", params[3]);
            json.put("num_recep", params[4]);
            json.put("date_deb", params[5]);
            json.put("date_fin", params[6]);
            json.put("code_pays", params[7]);
            json.put("num_colis", params[8]);
            json.put("ref_interne", params[9]);
            json.put("ref_dest", params[10]);
            json.put("langue", params[11]);
            json.put("code_postal", params[12]);
            json.put("ville", params[13]);
            json.put("colis_detail", params[14]);
            json.put("display_detail", params[15]);
            json.put("login", params[16]);

            String finalJson =  "jsonString" +"="+ URLEncoder.encode(json.toString(), "UTF-8");

            try {
                connection.connect();
            } catch (SocketTimeoutException e) {

                timeOut = true;
                if(connection != null)
                    connection.disconnect();
                return null;
            }

            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(finalJson);
            bw.flush();
            bw.close();
            os.close();

            InputStream is = null;

            // For a status of 400 or more HttpURLConnection throws an IOException here, so those
            // replies reach the outer handler and return null, not the Status JSON built below.
            try {

                is = connection.getInputStream();

            } catch (SocketTimeoutException e) {

                timeOut = true;
                if(connection != null)
                    connection.disconnect();
                return null;
            }

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();

            if(responseCode == HttpURLConnection.HTTP_OK){

                GZIPInputStream gs=new GZIPInputStream(is);
                BufferedReader rd=new BufferedReader(new InputStreamReader(gs, "UTF-8"));

                String line;
                // readLine drops line breaks, so lines are joined with nothing between them; JSON
                // still parses because line breaks there are only whitespace.
                while ((line=rd.readLine()) != null) {

                    resultat += line;

                }

                rd.close();
                gs.close();
                is.close();

                return resultat;

            }else{    //erreur

                // For example a 204 gives {"error":"Status 204 No Content"}; onPostExecute matches
                // only NO_RESULT and TOO_MANY_RESULT, so the user sees nothing.
                JSONObject json_error = new JSONObject();

                try {

                    json_error.put("error", "Status "+ responseCode +" "+ responseMessage);

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                return json_error.toString();

            }

        } catch (IOException e) {

            // Other I/O and JSON failures fall through to return null, which onPostExecute reports
            // with the no_results toast.
            e.printStackTrace();

        } catch (JSONException e) {

            e.printStackTrace();

        } finally{

            if(connection != null){

                connection.disconnect();

            }
        }

        return null;

    }

    protected void onPreExecute() {

        Log.e(this.getClass().getName(), "onPreExecute");

        // Runs on the UI thread before doInBackground; each lock here is undone at the top of
        // onPostExecute.
        if(mLoginActivity != null){

            mLoginActivity.getmProgressBar().setVisibility(View.VISIBLE);
            mLoginActivity.disableEnableControls(false, mLoginActivity.getmFormPanel());

        }

        if(mActivity != null){

            mActivity.getmProgressBar().setVisibility(View.VISIBLE);
            mActivity.disableEnableControls(false, mActivity.getmFormPanel());

        }

        if(mResultActivity != null){

            mResultActivity.getmProgressBar().setVisibility(View.VISIBLE);

            AdapterResult adapter = mResultActivity.getmAdapter();
            if(adapter != null)
            {
                // The flag is cleared and the list redrawn while the request runs; onPostExecute
                // sets it back to true.
                adapter.isEnable = false;
                adapter.notifyDataSetChanged();

            }
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    protected void onPostExecute(final String result) {

        Log.e(this.getClass().getName(), "onPostExecute");
        Log.e(this.getClass().getName(), String.valueOf(result));

        // Controls are unlocked first, so every branch below, the timeout return included, leaves
        // the screens usable.
        if(mLoginActivity != null){

            mLoginActivity.getmProgressBar().setVisibility(View.GONE);
            mLoginActivity.disableEnableControls(true, mLoginActivity.getmFormPanel());
        }

        if(mActivity != null){

            mActivity.getmProgressBar().setVisibility(View.GONE);
            mActivity.disableEnableControls(true, mActivity.getmFormPanel());
        }

        if(mResultActivity != null){

            mResultActivity.getmProgressBar().setVisibility(View.GONE);

            AdapterResult adapter = mResultActivity.getmAdapter();
            if(adapter != null)
            {
                adapter.isEnable = true;
                adapter.notifyDataSetChanged();

            }
        }

        // result is also null after a timeout, so this return keeps the no_results toast at the
        // end from showing alongside the dialog.
        if(timeOut){

            AlertDialog.Builder dialog = null;

            // The dialog needs an activity that is not destroyed (left or rotated while the request
            // ran). Login is preferred, then the form, then the results; with none of them, no
            // dialog is shown.
            if(mLoginActivity != null && !mLoginActivity.isDestroyed())
                dialog = new AlertDialog.Builder(mLoginActivity);
            else if(mActivity != null && !mActivity.isDestroyed())
                dialog = new AlertDialog.Builder(mActivity);
            else if(mResultActivity != null && !mResultActivity.isDestroyed())
                dialog = new AlertDialog.Builder(mResultActivity);

            if(dialog != null){

                dialog.setMessage(R.string.time_out);
                dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

            return;
        }

        if(result != null){

            JSONObject results = null;

            try {

                results = new JSONObject(result);

                // Only a present "error" key takes this branch; a code other than the two tested
                // below, such as a Status message, shows nothing.
                if(results.has("error")){  //error

                    String error = results.getString("error");

                    if(error.equals("NO_RESULT")){

                        Toast.makeText(mContext, mContext.getResources().getText(R.string.no_results), Toast.LENGTH_LONG).show();

                    }

                    if(error.equals("TOO_MANY_RESULT")){

                        Toast.makeText(mContext, mContext.getResources().getText(R.string.too_many_result), Toast.LENGTH_LONG).show();
                    }

                }else if(results.has("results")){

                    // With a result screen open, its list is refreshed in place instead of a new
                    // ResultActivity being started; if it has no adapter, nothing changes.
                    if(mResultActivity != null){

                        mResultActivity.getmProgressBar().setVisibility(View.GONE);

                        AdapterResult adapter = mResultActivity.getmAdapter();

                        if(adapter != null){

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
                            // The sort key comes from the "tri_defaut" preference, or "dest" when
                            // it is unset.
                            String triDefaut = settings.getString("tri_defaut","dest");

                            JSONArray arrayResults = results.getJSONArray("results");

                            JSONArray newArrayResults = ResultActivity.sortJsonArray(arrayResults,triDefaut);

                            // The sorted array replaces the original, so the string stored in
                            // DataResult lists items in the same order as the adapter.
                            results.put("results", newArrayResults);

                            DataResult.getInstance().setData(results.toString());

                            adapter.setmItems(newArrayResults);
                            adapter.notifyDataSetChanged();
                        }

                    }else{

                        Intent i = new Intent(mContext, ResultActivity.class);
                        // The reply reaches ResultActivity through the DataResult singleton,
                        // unsorted here, rather than as an extra; only the params travel in the
                        // intent.
                        DataResult.getInstance().setData(result);
                        i.putExtra("request",mRequest);

                        mContext.startActivity(i);
                    }

                }else{

                    // A JSON object with neither "error" nor "results" opens DetailActivity with
                    // the raw reply under "results".
                    Intent i = new Intent(mContext, DetailActivity.class);
                    i.putExtra("results",result);
                    i.putExtra("request",mRequest);

                    mContext.startActivity(i);
                }



            } catch (JSONException e) {
                // Reached when the reply is not a JSON object, such as plain text or a JSON array;
                // nothing is shown then.
                e.printStackTrace();
            }

        }else{

            // null comes from an I/O or JSON failure in doInBackground that was not a connect or
            // response timeout.
            Toast.makeText(mContext, mContext.getResources().getText(R.string.no_results), Toast.LENGTH_LONG).show();
        }

    }
}
