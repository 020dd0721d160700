/*
 * Displays the shipment's detail tab: header values, sender and recipient blocks, a list of
 * package lines and, when present, tracking events per package. newInstance packs every value as a
 * string into the arguments bundle, and onCreate copies them into fields. onViewCreated binds the
 * layout views, fills them, and hides optional rows whose value is empty. It also parses two JSON
 * array strings into rows inflated from separate layouts. The emptiness checks in onViewCreated
 * depend on onCreate having filled the fields with non-null values.
 */
package com.brimevia.easytrack;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DetailFragment extends Fragment {


    /**
     * Bundle keys shared by newInstance and onCreate; their text means nothing beyond being
     * unique, so two constants with the same text would make one value overwrite the other.
     */
    private static final String REF_CLIENT = "param1";
    private static final String REF_INTERNE = "param2";
    private static final String DATE_ENVOI = "param3";
    private static final String DATE_LIV_PREVUE = "param5";
    private static final String NUM_CAMION = "param6";
    private static final String NUM_RECEP = "param7";
    private static final String NUM_BORDEREAU = "param8";
    private static final String POIDS = "param9";
    private static final String VOLUME = "param10";
    private static final String METRE_PLANCHER = "param11";
    private static final String EXP_REF = "param12";
    private static final String EXP_NOM = "param13";
    private static final String EXP_CP = "param14";
    private static final String EXP_VILLE = "param15";
    private static final String EXP_PAYS = "param16";
    private static final String DEST_REF = "param17";
    private static final String DEST_NOM = "param18";
    private static final String DEST_CP = "param19";
    private static final String DEST_VILLE = "param20";
    private static final String DEST_PAYS = "param21";
    private static final String COLISAGES = "param22";
    private static final String INSTRUCTIONS = "param23";
    private static final String COLISAGES_DETAIL = "param24";

    /**
     * Copies of the arguments, read once in onCreate; mColisages and mColisagesDetail hold JSON
     * array text, and the others hold plain display text.
     */
    private String mRefClientValue;
    private String mRefInterneValue;
    private String mDateEnvoiValue;
    private String mDateLivPrevueValue;
    private String mNumCamionValue;
    private String mNumRecepValue;
    private String mNumBordereauValue;
    private String mPoidsValue;
    private String mVolumeValue;
    private String mMetrePlancherValue;
    private String mExpRefValue;
    private String mExpNomValue;
    private String mExpCpValue;
    private String mExpVilleValue;
    private String mExpPaysValue;
    private String mDestRefValue;
    private String mDestNomValue;
    private String mDestCpValue;
    private String mDestVilleValue;
    private String mDestPaysValue;
    private String mColisages;
    private String mColisagesDetail;
    private String mInstructionsValue;

    /**
     * View references filled in onViewCreated; they belong to the current view hierarchy only.
     */
    private TextView mRefClient;
    private TextView mRefInterne;
    private TextView mDateEnvoi;
    private TextView mDateLivPrevue;
    private TextView mNumCamion;
    private TextView mNumRecep;
    private TextView mNumBordereau;
    private TextView mPoids;
    private TextView mVolume;
    private TextView mMetrePlancher;
    private TextView mInstructions;
    private TextView mExpRef;
    private TextView mExpNom;
    private TextView mExpCp;
    private TextView mExpVille;
    private TextView mExpPays;
    private TextView mDestRef;
    private TextView mDestNom;
    private TextView mDestCp;
    private TextView mDestVille;
    private TextView mDestPays;
    private TextView mDetailColisageTitle;
    private LinearLayout mMainLayout;
    private LinearLayout mDatePrevueLayout;
    private LinearLayout mMetrePlancherLayout;
    private LinearLayout mInstructionsLayout;
    private LinearLayout mColisage;
    private LinearLayout mDetailColisage;
    private View mMetrePlancherSeparator;
    private View mDateLivPrevueSeparator;

    /**
     * The values travel in the arguments bundle because the framework keeps arguments when it
     * re-creates the fragment, whereas fields on the new instance would start empty. The two
     * colisage parameters must be JSON array text whose elements are objects with the keys read in
     * onViewCreated. The date, floor-length and instructions values may be empty to hide their
     * rows but must not be null.
     */
    public static DetailFragment newInstance(String ref_client, String ref_interne, String date_envoi, String date_liv_prevue,
                                             String num_camion, String num_recep, String num_bordereau, String poids,
                                             String volume, String metre_plancher, String exp_ref, String exp_nom, String exp_cp,
                                             String exp_ville, String exp_pays, String dest_ref, String dest_nom, String dest_cp,
                                             String dest_ville, String dest_pays, String colisages, String instructions, String colisages_detail) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(REF_CLIENT, ref_client);
        args.putString(REF_INTERNE, ref_interne);
        args.putString(DATE_ENVOI, date_envoi);
        args.putString(DATE_LIV_PREVUE, date_liv_prevue);
        args.putString(NUM_CAMION, num_camion);
        args.putString(NUM_RECEP, num_recep);
        args.putString(NUM_BORDEREAU, num_bordereau);
        args.putString(POIDS, poids);
        args.putString(VOLUME, volume);
        args.putString(METRE_PLANCHER, metre_plancher);
        args.putString(INSTRUCTIONS, instructions);
        args.putString(EXP_REF, exp_ref);
        args.putString(EXP_NOM, exp_nom);
        args.putString(EXP_CP, exp_cp);
        args.putString(EXP_VILLE, exp_ville);
        args.putString(EXP_PAYS, exp_pays);
        args.putString(DEST_REF, dest_ref);
        args.putString(DEST_NOM, dest_nom);
        args.putString(DEST_CP, dest_cp);
        args.putString(DEST_VILLE, dest_ville);
        args.putString(DEST_PAYS, dest_pays);
        args.putString(COLISAGES, colisages);
        args.putString(COLISAGES_DETAIL, colisages_detail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates the fragment through this no-argument constructor, so newInstance
     * and its arguments are the only way the data reaches it.
     */
    public DetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, and onViewCreated then calls equals on a null
        // value, so the fragment has to be built with newInstance.
        if (getArguments() != null) {
            mRefClientValue = getArguments().getString(REF_CLIENT);
            mRefInterneValue = getArguments().getString(REF_INTERNE);
            mDateEnvoiValue = getArguments().getString(DATE_ENVOI);
            mDateLivPrevueValue = getArguments().getString(DATE_LIV_PREVUE);
            mNumCamionValue = getArguments().getString(NUM_CAMION);
            mNumRecepValue = getArguments().getString(NUM_RECEP);
            mNumBordereauValue = getArguments().getString(NUM_BORDEREAU);
            mPoidsValue = getArguments().getString(POIDS);
            mVolumeValue = getArguments().getString(VOLUME);
            mMetrePlancherValue = getArguments().getString(METRE_PLANCHER);
            mInstructionsValue = getArguments().getString(INSTRUCTIONS);
            mExpRefValue = getArguments().getString(EXP_REF);
            mExpNomValue = getArguments().getString(EXP_NOM);
            mExpCpValue = getArguments().getString(EXP_CP);
            mExpVilleValue = getArguments().getString(EXP_VILLE);
            mExpPaysValue = getArguments().getString(EXP_PAYS);
            mDestRefValue = getArguments().getString(DEST_REF);
            mDestNomValue = getArguments().getString(DEST_NOM);
            mDestCpValue = getArguments().getString(DEST_CP);
            mDestVilleValue = getArguments().getString(DEST_VILLE);
            mDestPaysValue = getArguments().getString(DEST_PAYS);
            mColisages = getArguments().getString(COLISAGES);
            mColisagesDetail = getArguments().getString(COLISAGES_DETAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so every findViewById here
     * searches that layout.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        JSONArray records;

        mRefClient = view.findViewById(R.id.detail_customer_ref);
        mRefInterne = view.findViewById(R.id.detail_internal_ref);
        mDateEnvoi = view.findViewById(R.id.detail_date_envoi);
        mDateLivPrevue = view.findViewById(R.id.detail_date_prevue);
        mNumCamion = view.findViewById(R.id.detail_camion);
        mNumRecep = view.findViewById(R.id.detail_num_recep);
        mNumBordereau = view.findViewById(R.id.detail_pickup);
        mPoids = view.findViewById(R.id.detail_weight);
        mVolume = view.findViewById(R.id.detail_volume);
        mMetrePlancher = view.findViewById(R.id.detail_metre_plancher);
        mInstructions = view.findViewById(R.id.detail_instructions);
        mExpRef = view.findViewById(R.id.detail_exped_ref);
        mExpNom = view.findViewById(R.id.detail_exped_nom);
        mExpCp = view.findViewById(R.id.detail_exped_cp);
        mExpVille = view.findViewById(R.id.detail_exped_ville);
        mExpPays = view.findViewById(R.id.detail_exped_pays);
        mDestRef = view.findViewById(R.id.detail_dest_ref);
        mDestNom = view.findViewById(R.id.detail_dest_nom);
        mDestCp = view.findViewById(R.id.detail_dest_cp);
        mDestVille = view.findViewById(R.id.detail_dest_ville);
        mDestPays = view.findViewById(R.id.detail_dest_pays);
        mDetailColisageTitle = view.findViewById(R.id.detail_detail_colisage_title);

        mMainLayout = view.findViewById(R.id.detail_main_layout);
        mDatePrevueLayout = view.findViewById(R.id.detail_date_prevue_layout);
        mMetrePlancherLayout = view.findViewById(R.id.detail_metre_plancher_layout);
        mInstructionsLayout = view.findViewById(R.id.detail_instructions_layout);
        mColisage = view.findViewById(R.id.detail_colisage_layout);
        mDetailColisage = view.findViewById(R.id.detail_detail_colisage_layout);

        mMetrePlancherSeparator = view.findViewById(R.id.detail_metre_plancher_separator);
        mDateLivPrevueSeparator = view.findViewById(R.id.detail_date_prevue_separator);


        mRefClient.setText(mRefClientValue);
        mRefInterne.setText(mRefInterneValue);
        mDateEnvoi.setText(mDateEnvoiValue);
        mNumCamion.setText(mNumCamionValue);
        mNumRecep.setText(mNumRecepValue);
        mNumBordereau.setText(mNumBordereauValue);
        // Units are appended as plain text: a weight of "12.5" shows as "12.5 kg" and a volume of
        // "3" as "3 m³"; no number parsing or formatting is done.
        mPoids.setText(mPoidsValue + " kg");
        mVolume.setText(mVolumeValue + " m³");

        // An empty date hides both the row and its separator line with GONE, which also frees
        // their space; a non-empty date is shown exactly as given.
        if (mDateLivPrevueValue.equals("")) {
            mDatePrevueLayout.setVisibility(View.GONE);
            mDateLivPrevueSeparator.setVisibility(View.GONE);
        }
        else
            mDateLivPrevue.setText(mDateLivPrevueValue);

        // Same rule as the planned date: the floor-length row and its separator disappear together
        // when the value is empty.
        if (mMetrePlancherValue.equals("")) {
            mMetrePlancherLayout.setVisibility(View.GONE);
            mMetrePlancherSeparator.setVisibility(View.GONE);
        }
        else
            mMetrePlancher.setText(mMetrePlancherValue);

        // Instructions have no separator, so only their row is hidden.
        if (mInstructionsValue.equals(""))
            mInstructionsLayout.setVisibility(View.GONE);
        else
            mInstructions.setText(mInstructionsValue);

        mExpRef.setText(mExpRefValue);
        mExpNom.setText(mExpNomValue);
        mExpCp.setText(mExpCpValue);
        mExpVille.setText(mExpVilleValue);
        mExpPays.setText(mExpPaysValue);

        mDestRef.setText(mDestRefValue);
        mDestNom.setText(mDestNomValue);
        mDestCp.setText(mDestCpValue);
        mDestVille.setText(mDestVilleValue);
        mDestPays.setText(mDestPaysValue);

        // Each element of the package array becomes one inflated row, added to mColisage in array
        // order.
        try {
            records = new JSONArray(mColisages);

            for (int i=0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Inflating without a parent means the row's root layout attributes are not
                // applied, and addView gives it the container's default layout parameters; the
                // annotation only silences the lint warning about this.
                @SuppressLint("InflateParams") View view_colisage = LayoutInflater.from(getContext()).inflate(R.layout.colisage, null, false);
                TextView nb_colis = view_colisage.findViewById(R.id.nb_colis_text);
                TextView type_colis = view_colisage.findViewById(R.id.type_colis_text);
                TextView nature_colis = view_colisage.findViewById(R.id.nature_colis_text);
                // getString throws when a key is missing, which ends the whole loop: with three
                // records where the second lacks "type_colis", only the first row is added,
                // because the second row is built but never reaches addView.
                nb_colis.setText(record.getString("nb_colis"));
                type_colis.setText(record.getString("type_colis"));
                nature_colis.setText(record.getString("nature_colis"));
                mColisage.addView(view_colisage);
            }

        } catch (JSONException e) {
            // A parse failure is only logged; rows already added stay, and the detail section
            // below still runs because it has its own try block.
            e.printStackTrace();
        }

        try {
            records = new JSONArray(mColisagesDetail);

            // The title and the container are made visible only when there is at least one event;
            // an empty array leaves them as the layout defines them.
            if (records.length() > 0) {
                mDetailColisageTitle.setVisibility(View.VISIBLE);
                mDetailColisage.setVisibility(View.VISIBLE);

                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    @SuppressLint("InflateParams") View view_detail_colisage = LayoutInflater.from(getContext()).inflate(R.layout.colisage_detail, null, false);
                    TextView date = view_detail_colisage.findViewById(R.id.detail_colisage_date_text);
                    TextView num_colis = view_detail_colisage.findViewById(R.id.detail_colisage_num_colis_text);
                    TextView statut = view_detail_colisage.findViewById(R.id.detail_colisage_statut_text);
                    TextView commentaire = view_detail_colisage.findViewById(R.id.detail_colisage_commentaire_text);
                    date.setText(record.getString("date"));
                    num_colis.setText(record.getString("num_colis"));
                    // The status shows both codes separated by a slash, so codes "A" and "B" give
                    // "A / B".
                    statut.setText(record.getString("code_justif") + " / " + record.getString("code_situation"));
                    commentaire.setText(record.getString("commentaire"));
                    mDetailColisage.addView(view_detail_colisage);
                }
            }

        } catch (JSONException e) {
            // As above, the error is only logged, and any event rows already added remain.
            e.printStackTrace();
        }

    }
}
