/*
 * Sends a POST to the URL in params[0] on a background thread and acts on the reply in the UI.
 * doInBackground puts params[1] to [4] and a fixed "os" value in a JSON object. It sends that
 * URL-encoded as the form field "jsonString" with the saved PHPSESSID cookie, and returns the
 * gzip-decoded body, a {"error":"Status ..."} object for another successful status, or null on
 * failure. onPreExecute shows progress and locks whichever activities were passed in;
 * onPostExecute unlocks them, then shows a timeout dialog, a toast or DetailActivity. mRequest and
 * timeOut are written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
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

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestDetail extends AsyncTask<String, Integer, String> {

    /**
     * Either activity may be null; every UI step in onPreExecute and onPostExecute checks it and
     * skips a missing one.
     */
    ResultActivity mResultActivity;
    FormActivity mActivity;
    /**
     * Used without a null check for preferences, toasts and starting DetailActivity, so callers
     * must pass a non-null context.
     */
    Context mContext;
    /**
     * The whole params array, URL included, handed to DetailActivity as the "request" extra.
     */
    private String[] mRequest;
    /**
     * Set only when connect() or getInputStream() throws SocketTimeoutException; a timeout while
     * reading the body is caught as an IOException instead, leaves this false and ends in the
     * no_results toast rather than the dialog.
     */
    private Boolean timeOut = false;

    public HttpRequestDetail(FormActivity activity, ResultActivity resultActivity, Context context){

        if(activity != null)
            mActivity = activity;

        if(resultActivity != null)
            mResultActivity = resultActivity;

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
            // reach the server as typed; "A&B" is sent as "A%26B".
            JSONObject json = new JSONObject();

            // params needs at least five entries, [0] the URL and [1] to [4] for these keys in
            // order; fewer throws ArrayIndexOutOfBoundsException, which no handler here catches.
            json.put("num_envoi", params[1]);
            json.put("langue", params[2]);
            json.put("numeroTiers", params[3]);
            json.put("colis_detail", params[4]);
            json.put("os", "ANDROID");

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
                // readLine drops line breaks, so a body of {\n"a":1} is joined as {"a":1}; it
                // still parses because line breaks in JSON are only whitespace.
                while ((line=rd.readLine()) != null) {

                    resultat += line;

                }

                rd.close();
                gs.close();
                is.close();

                return resultat;

            }else{    //erreur

                // For example a 204 gives {"error":"Status 204 No Content"}; none of the three
                // codes tested in onPostExecute match it, so the user sees nothing.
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

    /**
     * Controls are unlocked first, so every branch below, the timeout return included, leaves the
     * screens usable.
     */
    protected void onPostExecute(final String result) {

        Log.e(this.getClass().getName(), "onPostExecute");
        Log.e(this.getClass().getName(), String.valueOf(result));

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
            // ran), and the form is preferred. With neither activity, no dialog is shown.
            if(mActivity != null && !mActivity.isDestroyed())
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

                // getString throws JSONException when the key is missing, and that catch is the
                // success path: any JSON object without "error" opens DetailActivity.
                try{
                    //error
                    String error = results.getString("error");

                    if(error.equals("ERR_NUMENVOI")){

                        Toast.makeText(mContext, mContext.getResources().getText(R.string.no_results), Toast.LENGTH_LONG).show();
                    }

                    if(error.equals("GET_ERROR")){

                        Toast.makeText(mContext, mContext.getResources().getText(R.string.too_many_result), Toast.LENGTH_LONG).show();
                    }

                    if(error.equals("BAD_JSON")){

                        Toast.makeText(mContext, mContext.getResources().getText(R.string.too_many_result), Toast.LENGTH_LONG).show();
                    }

                }catch (JSONException e){

                    // The raw reply string goes under "results" and the original params under
                    // "request".
                    Intent i = new Intent(mContext, DetailActivity.class);
                    i.putExtra("results",result);
                    i.putExtra("request", mRequest);

                    mContext.startActivity(i);
                }


            } catch (JSONException e) {

                // Reached when the reply is not a JSON object, such as plain text or a JSON array;
                // nothing is shown then.
                e.printStackTrace();
            }

        }else{

            Toast.makeText(mContext, mContext.getResources().getText(R.string.no_results), Toast.LENGTH_LONG).show();
        }

    }
}
