/*
 * Shows a shipment summary: the sender's and the recipient's reference, name and address, plus up
 * to four delivery-condition rows filled from a JSON array. newInstance packs the seven strings
 * into the arguments bundle and onCreate copies them into the value fields. onViewCreated needs
 * both steps done first: it binds the views, writes the six texts and then walks the JSON entries.
 * Each entry's "grp" picks one of the four rows, setEvent fills that row's label, date and two
 * icons, and the row set chosen by the entries is made fully opaque at the end. Colour and icon
 * names found in the JSON are resolved to app resources by name.
 */
package com.brimevia.easytrack;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ResumeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ResumeFragment extends Fragment {

    // the fragment initialization parameters
    private static final String EXP_REF = "param1";
    /**
     * Bundle keys: each of the seven arguments has its own key, and newInstance and onCreate must
     * use the same constant for a value to round-trip.
     */
    private static final String EXP_NOM = "param2";
    private static final String EXP_ADRESSE = "param3";
    private static final String DEST_REF = "param4";
    private static final String DEST_NOM = "param5";
    private static final String DEST_ADRESSE = "param6";
    private static final String EASYCONS = "param7";
    /**
     * Value fields hold the argument strings read in onCreate and stay null when the fragment has
     * no arguments; the matching TextView fields are bound in onViewCreated.
     */
    private String mExpRefValue;
    private TextView mExpRef;
    private String mExpNomValue;
    private TextView mExpNom;
    private String mExpAdresseValue;
    private TextView mExpAdresse;
    private String mDestRefValue;
    private TextView mDestRef;
    private String mDestNomValue;
    private TextView mDestNom;
    private String mDestAdresseValue;
    private TextView mDestAdresse;
    private String mEasyconsValue;
    /**
     * The four delivery-condition rows share one shape: a row container whose alpha is raised to
     * mark it, plus a label, a step icon, a warning icon and a date, all bound by id in
     * onViewCreated.
     */
    private LinearLayout mLayout_1, mLayout_2, mLayout_3, mLayout_4;
    private TextView mLayout_1_label, mLayout_2_label, mLayout_3_label, mLayout_4_label;
    private ImageView mLayout_1_etape, mLayout_2_etape, mLayout_3_etape, mLayout_4_etape;
    private ImageView mLayout_1_warn, mLayout_2_warn, mLayout_3_warn, mLayout_4_warn;
    private TextView mLayout_1_date, mLayout_2_date, mLayout_3_date, mLayout_4_date;

    /**
     * The framework re-creates fragments through this no-argument constructor, so the values
     * travel in the arguments bundle instead of constructor parameters.
     */
    public ResumeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param exp_ref Parameter 1.
     * @param exp_nom Parameter 2.
     * @param exp_adresse Parameter 3.
     * @param dest_ref Parameter 4.
     * @param dest_nom Parameter 5.
     * @param dest_adresse Parameter 6.
     * @param easycons Parameter 7.
     * @return A new instance of fragment ResumeFragment.
     */
    public static ResumeFragment newInstance(String exp_ref, String exp_nom, String exp_adresse, String dest_ref, String dest_nom, String dest_adresse, String easycons) {
        ResumeFragment fragment = new ResumeFragment();
        Bundle args = new Bundle();
        args.putString(EXP_REF, exp_ref);
        args.putString(EXP_NOM, exp_nom);
        args.putString(EXP_ADRESSE, exp_adresse);
        args.putString(DEST_REF, dest_ref);
        args.putString(DEST_NOM, dest_nom);
        args.putString(DEST_ADRESSE, dest_adresse);
        args.putString(EASYCONS, easycons);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every value stays null, and TextView.setText(null) later shows empty
        // text.
        if (getArguments() != null) {
            mExpRefValue = getArguments().getString(EXP_REF);
            mExpNomValue = getArguments().getString(EXP_NOM);
            mExpAdresseValue = getArguments().getString(EXP_ADRESSE);
            mDestRefValue = getArguments().getString(DEST_REF);
            mDestNomValue = getArguments().getString(DEST_NOM);
            mDestAdresseValue = getArguments().getString(DEST_ADRESSE);
            mEasyconsValue = getArguments().getString(EASYCONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resume, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All views are bound first, because setEvent receives the row views as arguments and
        // writes into them.
        mExpRef = view.findViewById(R.id.resume_exp_ref);
        mExpNom = view.findViewById(R.id.resume_exp_nom);
        mExpAdresse = view.findViewById(R.id.resume_exp_adresse);
        mDestRef = view.findViewById(R.id.resume_dest_ref);
        mDestNom = view.findViewById(R.id.resume_dest_nom);
        mDestAdresse = view.findViewById(R.id.resume_dest_adresse);
        mLayout_1 = view.findViewById(R.id.resume_layout_1);
        mLayout_2 = view.findViewById(R.id.resume_layout_2);
        mLayout_3 = view.findViewById(R.id.resume_layout_3);
        mLayout_4 = view.findViewById(R.id.resume_layout_4);
        mLayout_1_etape = view.findViewById(R.id.resume_layout_1_etape);
        mLayout_2_etape = view.findViewById(R.id.resume_layout_2_etape);
        mLayout_3_etape = view.findViewById(R.id.resume_layout_3_etape);
        mLayout_4_etape = view.findViewById(R.id.resume_layout_4_etape);
        mLayout_1_warn = view.findViewById(R.id.resume_layout_1_warn);
        mLayout_2_warn = view.findViewById(R.id.resume_layout_2_warn);
        mLayout_3_warn = view.findViewById(R.id.resume_layout_3_warn);
        mLayout_4_warn = view.findViewById(R.id.resume_layout_4_warn);
        mLayout_1_label = view.findViewById(R.id.resume_layout_1_label);
        mLayout_2_label = view.findViewById(R.id.resume_layout_2_label);
        mLayout_3_label = view.findViewById(R.id.resume_layout_3_label);
        mLayout_4_label = view.findViewById(R.id.resume_layout_4_label);
        mLayout_1_date = view.findViewById(R.id.resume_layout_1_date);
        mLayout_2_date = view.findViewById(R.id.resume_layout_2_date);
        mLayout_3_date = view.findViewById(R.id.resume_layout_3_date);
        mLayout_4_date = view.findViewById(R.id.resume_layout_4_date);

        mExpRef.setText(mExpRefValue);
        mExpNom.setText(mExpNomValue);
        mExpAdresse.setText(mExpAdresseValue);
        mDestRef.setText(mDestRefValue);
        mDestNom.setText(mDestNomValue);
        mDestAdresse.setText(mDestAdresseValue);

        // Each entry of easycons is an object whose "grp" number, 1 to 4, selects a row; any other
        // number matches no case and is skipped. Text that is not an array, a missing "grp", or a
        // missing "ece" or "ecj" in groups 2 to 4 raises JSONException, which ends the loop and
        // skips the alpha step.
        try {
            //Traite la condition de livraison
            JSONArray jSubArray = new JSONArray(mEasyconsValue);
            // layouts records which rows to make opaque, and every qualifying entry replaces it,
            // so the last one in array order decides. Group 1 always qualifies; groups 2 to 4
            // qualify only when both "ece" and "ecj" are non-empty. Example: entries grp 1, then
            // grp 2 with ece and ecj set, then grp 3 with ece empty give rows 1 and 2; the same
            // entries with grp 1 last give row 1 only.
            LinearLayout[] layouts = null;

            for (int i = 0; i < jSubArray.length(); i++) {
                JSONObject jObject = jSubArray.getJSONObject(i);
                switch (jObject.getInt("grp")) {
                    case 1 :
                        setEvent(jObject, mLayout_1_label, mLayout_1_date, mLayout_1_etape, mLayout_1_warn);
                        layouts = new LinearLayout[] {mLayout_1};
                        break;
                    case 2 :
                        // Row 2 is still filled by setEvent when ece or ecj is empty; only the
                        // opacity set stays as it was.
                        if (!jObject.getString("ece").equals("") && !jObject.getString("ecj").equals(""))
                            layouts = new LinearLayout[] {mLayout_1, mLayout_2};
                        setEvent(jObject, mLayout_2_label, mLayout_2_date, mLayout_2_etape, mLayout_2_warn);
                        break;
                    case 3 :
                        if (!jObject.getString("ece").equals("") && !jObject.getString("ecj").equals(""))
                            layouts = new LinearLayout[] {mLayout_1, mLayout_2, mLayout_3};
                        setEvent(jObject, mLayout_3_label, mLayout_3_date, mLayout_3_etape, mLayout_3_warn);
                        break;
                    case 4 :
                        if (!jObject.getString("ece").equals("") && !jObject.getString("ecj").equals(""))
                            layouts = new LinearLayout[] {mLayout_1, mLayout_2, mLayout_3, mLayout_4};
                        setEvent(jObject, mLayout_4_label, mLayout_4_date, mLayout_4_etape, mLayout_4_warn);
                        break;

                }
            }
            // Null means no entry qualified, for example an empty array, so every row keeps its
            // current alpha.
            if (layouts != null) {
                for (LinearLayout layout : layouts) {
                    layout.setAlpha(1f);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On remplit l'information sur la ligne de condition de livraison
     * @param jObject
     * @param txt
     * @param txtDate
     * @param img
     * @param img_color
     * @throws JSONException
     */
    public void setEvent(JSONObject jObject, TextView txt, TextView txtDate, ImageView img, ImageView img_color) throws JSONException {
        // "eit" wins over "lib" for the label, and an empty "eit" counts as absent; with neither
        // key the label text is left unchanged.
        if (jObject.has("eit") && !jObject.getString("eit").equals("")) {
            txt.setText(jObject.getString("eit"));
        } else {
            if (jObject.has("lib")) {
                txt.setText(jObject.getString("lib"));
            }
        }
        // The colour name goes through getColorByName, which throws for a name with no matching
        // colour resource.
        if (jObject.has("eitc")) {
            txt.setTextColor(getColorByName(jObject.getString("eitc")));
        }
        if (jObject.has("eid") && !jObject.getString("eid").equals("")) {
            txtDate.setText(jObject.getString("eid"));
        }
        // Icon names are lower-cased because Android resource names are lower case. "ico" sets the
        // step icon and "icm" the warning icon, and a name with no drawable leaves the current
        // image.
        if (jObject.has("ico") && !jObject.getString("ico").equals("")) {
            Drawable drawable = getDrawableByName(jObject.getString("ico").toLowerCase());
            if (drawable != null)
                img.setImageDrawable(drawable);
        }
        if (jObject.has("icm") && !jObject.getString("icm").equals("")) {
            Drawable drawable = getDrawableByName(jObject.getString("icm").toLowerCase());
            if (drawable != null)
                img_color.setImageDrawable(drawable);
        }

    }

    /**
     * retourne une couleur (com.brimevia.easytrack.R.color) à partir du nom
     * @param colorName
     * @return
     */
    public int getColorByName(String colorName) {
        // getIdentifier returns 0 for an unknown name, and getColor then throws
        // Resources.NotFoundException, which setEvent passes on to its caller.
        int id = getResources().getIdentifier(colorName, "color", getActivity().getPackageName());
        // From API 23 the theme-aware overload is used; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(id, getActivity().getTheme());
        } else {
            return getResources().getColor(id);
        }
    }

    /**
     * retourne un drawable (com.brimevia.easytrack.R.drawable) à partir du nom
     * @param drawableName
     * @return
     */
    public Drawable getDrawableByName(String drawableName) {
        // The lookup runs at run time, so a name from the JSON resolves only if a drawable with
        // exactly that name is packaged in the app.
        int id = getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
        Drawable drawable = null;
        // An unknown name gives id 0, which has no drawable: null leaves the caller's image as it is.
        if (id == 0)
            return drawable;

        // The theme-aware getDrawable exists from API 21; earlier releases fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(id, getActivity().getTheme());
        } else {
            drawable = getResources().getDrawable(id);
        }
        return drawable;
    }
}
