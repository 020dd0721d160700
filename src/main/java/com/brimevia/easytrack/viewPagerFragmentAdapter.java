/*
 * Supplies a ViewPager2 with pages built from one JSON result object given at construction. The
 * pager calls getItemCount for the number of pages and createFragment for each position. Positions
 * 0 to 3 become summary, detail, tracking and document fragments, each filled from the same JSON.
 * Every page starts from default strings, so a null result or a missing key still produces a
 * fragment with empty or "[]" values.
 */
package com.brimevia.easytrack;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class viewPagerFragmentAdapter extends FragmentStateAdapter {

    /**
     * The constructor always overwrites this initial 4, and getItemCount reports whatever value is
     * stored here.
     */
    private int NB_PAGE = 4;
    /**
     * Shared source for every page and may be null; each case checks it before reading keys.
     */
    private JSONObject result;

    public viewPagerFragmentAdapter(@NonNull FragmentActivity fragment, int nbPage, JSONObject result) {
        super(fragment);
        this.NB_PAGE = nbPage;
        this.result = result;
    }

    public int getNbPage() {
        return NB_PAGE;
    }

    /**
     * Only replaces the stored count; nothing in this method tells the pager that the count
     * changed.
     */
    public void setNbPage(int nbPage) {
        this.NB_PAGE = nbPage;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String easycons, tracking, colisage, detailColisage, lien_bl, blExt;
        Fragment fragment = null;
        // Logs every page request at error level, using the class name as the tag.
        Log.e(this.getClass().getName(), "getItem " + position);
        // Fields are read in order; once a key is missing, the remaining fields keep their defaults.
        switch (position) {
            case 0:
                easycons = "[]";
                String expedRef, destRef, expedNom, expedAdresse, destNom, destAdresse;
                // Empty defaults mean ResumeFragment never receives null strings, even when result
                // is null.
                expedRef = destRef = expedNom = expedAdresse = destNom = destAdresse = "";
                if(result != null) {
                    try {
                        expedRef = result.getString("ref_exped");
                        expedNom = result.getString("exped_nom");
                        // Joins postal code, city and country into one line, for example "12345",
                        // "Town" and "Country" give "12345 Town - Country".
                        expedAdresse = result.getString("exped_cp") + " " + result.getString("exped_ville") + " - " + result.getString("exped_pays");
                        destRef = result.getString("ref_dest");
                        destNom = result.getString("dest_nom");
                        destAdresse = result.getString("dest_cp") + " " + result.getString("dest_ville") + " - " + result.getString("dest_pays");
                        // Read last, so any earlier missing key leaves this at "[]"; the array is
                        // serialised back to a JSON string for the fragment.
                        easycons = result.getJSONArray("easycons").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                fragment = ResumeFragment.newInstance(expedRef, expedNom, expedAdresse, destRef, destNom, destAdresse, easycons);
                break;
            case 1:
                String ref_corresp, ref_interne, date_arrive, date_liv_prevue, num_camion, num_recep, num_bordereau, poids, volume, mplancher, ref_exped, exped_nom, exped_cp, exped_ville, exped_pays, ref_dest, dest_nom, dest_cp, dest_ville, dest_pays, instructions;
                // Every text field starts empty and both item lists start as "[]", matching the
                // values the fallback branches assign below.
                ref_corresp = ref_interne = ref_exped = exped_nom = exped_cp = exped_ville = exped_pays = ref_dest = dest_nom = dest_cp = dest_ville = dest_pays = instructions = "";
                colisage = detailColisage = "[]";
                date_liv_prevue = num_camion = num_recep = num_bordereau = date_arrive = poids = volume = mplancher = "";
                    if(result != null) {
                        try {
                            // Only ref_corresp is read in the outer try. If it is missing, the
                            // outer catch runs. If it is present, a failure in the inner try keeps
                            // ref_corresp and every field read before the missing key.
                            ref_corresp = result.getString("ref_corresp");
                            try {
                                ref_interne = result.getString("ref_interne");
                                date_arrive = result.getString("date_arrive");
                                date_liv_prevue = result.getString("date_liv_prevue");
                                num_camion = result.getString("num_camion");
                                num_recep = result.getString("num_recep");
                                num_bordereau = result.getString("num_bordereau");
                                poids = result.getString("poids");
                                volume = result.getString("volume");
                                mplancher = result.getString("mplancher");
                                instructions = result.getString("instructions");
                                ref_exped = result.getString("ref_exped");
                                exped_nom = result.getString("exped_nom");
                                exped_cp = result.getString("exped_cp");
                                exped_ville = result.getString("exped_ville");
                                exped_pays = result.getString("exped_pays");
                                ref_dest = result.getString("ref_dest");
                                dest_nom = result.getString("dest_nom");
                                dest_cp = result.getString("dest_cp");
                                dest_ville = result.getString("dest_ville");
                                dest_pays = result.getString("dest_pays");
                                colisage = result.getJSONArray("colisage").toString();
                                detailColisage = result.getJSONArray("detail_colisage").toString();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e) {
                            // Reached only when ref_corresp is missing, before any other field was
                            // assigned, so these resets restore values the fields already hold.
                            colisage = "[]";
                            detailColisage = "[]";
                            ref_corresp = "";
                            ref_interne = "";
                            date_arrive = "";
                            date_liv_prevue = "";
                            num_camion = "";
                            num_recep = "";
                            num_bordereau = "";
                            poids = "";
                            volume = "";
                            mplancher = "";
                            ref_exped = "";
                            exped_nom = "";
                            exped_cp = "";
                            exped_ville = "";
                            exped_pays = "";
                            ref_dest = "";
                            dest_nom = "";
                            dest_cp = "";
                            dest_ville = "";
                            dest_pays = "";
                            instructions = "";
                            e.printStackTrace();
                        }
                } else {
                    // A null result takes the same defaults as a missing ref_corresp.
                    colisage = "[]";
                    detailColisage = "[]";
                    ref_corresp = "";
                    ref_interne = "";
                    date_arrive = "";
                    date_liv_prevue = "";
                    num_camion = "";
                    num_recep = "";
                    num_bordereau = "";
                    poids = "";
                    volume = "";
                    mplancher = "";
                    ref_exped = "";
                    exped_nom = "";
                    exped_cp = "";
                    exped_ville = "";
                    exped_pays = "";
                    ref_dest = "";
                    dest_nom = "";
                    dest_cp = "";
                    dest_ville = "";
                    dest_pays = "";
                    instructions = "";
                }

                // Arguments are positional: colisage comes before instructions and detailColisage
                // is last, so a reorder here silently swaps values.
                fragment = DetailFragment.newInstance(ref_corresp, ref_interne, date_arrive, date_liv_prevue, num_camion, num_recep, num_bordereau, poids, volume, mplancher, ref_exped, exped_nom, exped_cp, exped_ville, exped_pays, ref_dest, dest_nom, dest_cp, dest_ville, dest_pays, colisage, instructions, detailColisage);
                break;
            case 2:
                tracking = "[]";
                if(result != null) {
                    try {
                        // getString returns the value's text form, so a tracking array reaches the
                        // fragment as its JSON text; a missing key keeps "[]".
                        tracking = result.getString("tracking");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fragment = TrackingFragment.newInstance(tracking);
                break;
            case 3:
                lien_bl = "";
                blExt = "";
                if(result != null) {
                    try {
                        // lien_BL is read first, so if it is missing, blExt stays empty even
                        // when BL_externe exists.
                        lien_bl = result.getString("lien_BL");
                        blExt = result.getString("BL_externe");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Both links reach the fragment as strings, left empty when their keys are absent
                // or when result is null.
                fragment = DocumentFragment.newInstance(lien_bl, blExt);
                break;
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // The pager uses this count to decide which positions it asks createFragment for.
        return NB_PAGE;
    }
}
