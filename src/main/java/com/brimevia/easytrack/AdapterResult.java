/*
 * Lists shipment search results for ResultActivity from a JSON array, in a simple or a detailed
 * layout chosen by the "display_detail" preference. The view type is read from preferences, and
 * onCreateViewHolder inflates the matching layout. The holder then looks up only that layout's
 * views, and onBindViewHolder fills the common fields plus the detailed ones when the type is
 * detailed. Tapping a row passes its shipment number to lanceDetail, which starts an
 * HttpRequestDetail when the network is available. The fast-scroll bubble text follows the
 * "tri_defaut" sort preference.
 */
package com.brimevia.easytrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterResult extends RecyclerView.Adapter<AdapterResult.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {

	Context mContext;
	JSONArray mItems;
	public boolean isEnable = true;
	/**
	 * View type codes returned by getItemViewType and compared in onCreateViewHolder and the
	 * holder constructor.
	 */
	int TYPE_SIMPLE = 1;
	int TYPE_DETAILLE = 2;
	ResultActivity mActivity;

	public AdapterResult(Context context, JSONArray items, ResultActivity activity) {
		mContext = context;
		mItems = items;
		mActivity = activity;
	}

	public JSONArray getmItems() {
		return mItems;
	}

	/**
	 * Replaces the list without notifying; the caller has to call a notify method so RecyclerView
	 * redraws.
	 */
	public void setmItems(JSONArray mItems) {
		this.mItems = mItems;
	}

	public void lanceDetail(String NumEnvoi) {
		if(Function.isNetworkAvailable(mActivity.getApplication())) {

			// Query values come from default preferences: "num_tiers" falls back to an empty
			// string and "crit_colis" to "N".
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			String numTiers = prefs.getString("num_tiers", "");
			String critColis = prefs.getString("crit_colis", "N");

			// Parameter order handed to execute: endpoint URL (the url_php resource plus
			// "easytrack_fiche.php"), shipment number, app language, num_tiers, crit_colis.
			String[] mParams = {
					mContext.getResources().getText(R.string.url_php).toString() + "easytrack_fiche.php",
					NumEnvoi,
					mContext.getResources().getString(R.string.language),
					numTiers,
					critColis
			};

			HttpRequestDetail detailRequest = new HttpRequestDetail(null, mActivity, mContext);
			detailRequest.execute(mParams);
		} else {
			// Without a network no request is made; the user only sees the no_network message.
			Toast.makeText(mContext,mContext.getResources().getText(R.string.no_network),Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getItemCount() {
		return (mItems != null ? mItems.length() : 0);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		// Reapplied on every bind so recycled rows pick up the current isEnable value.
		holder.rootView.setEnabled(isEnable);

		JSONObject mItem = null;
		try {
			mItem = mItems.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mItem != null) {
			try {

				// Detail-only views exist only in holders built for TYPE_DETAILLE and stay null in
				// simple holders, so they are touched only in this branch. Each optional key is
				// written only when the entry has it.
				if(getItemViewType(position) == TYPE_DETAILLE) {
					if(mItem.has("num_envoi")) {
						holder.mRefInterne.setText(mItem.getString("num_envoi"));
					}

					if(mItem.has("num_recep")) {
						holder.mNumRecep.setText(mItem.getString("num_recep"));
					}

					if(mItem.has("ref_exped")) {
						holder.mRefExped.setText(mItem.getString("ref_exped"));
					}

					if(mItem.has("nb_colis")) {
						holder.mNbColis.setText(mItem.getString("nb_colis"));
					}

					if(mItem.has("poids")) {
						holder.mPoids.setText(mItem.getString("poids") + " kg");
					}

					String DateLiv = "";
					if(mItem.has("date_liv")) {
						DateLiv = mItem.getString("date_liv");
						holder.mDateLiv.setText(DateLiv);
					}

					String DateLivPrevu = "";
					if(mItem.has("date_liv_prevu")) {
						DateLivPrevu = mItem.getString("date_liv_prevu");
						holder.mDateLivPrevu.setText(DateLivPrevu);
					}

					// The expected-date line shows only when the delivery date is empty and an
					// expected date exists. A delivered shipment hides it, as does one with
					// neither date.
					if(!DateLiv.equals("")) {
						holder.mDateLivPrevuLayout.setVisibility(View.GONE);
					} else if(!DateLivPrevu.equals("")) {
						holder.mDateLivPrevuLayout.setVisibility(View.VISIBLE);
					} else {
						holder.mDateLivPrevuLayout.setVisibility(View.GONE);
					}
				}

				// These keys are read with getString, which throws when a key is missing; the
				// catch then leaves the rest of this row's fields unset. Sort keys are cached on
				// the holder alongside the displayed text.
				holder.mNumEnvoi = mItem.getString("num_envoi");
				holder.mCpTri = mItem.getString("code_postal");
				holder.mPaysTri = mItem.getString("code_pays");
				holder.mAdresse.setText(mItem.getString("code_pays")+", "+mItem.getString("code_postal"));
				holder.mDestinataire.setText(mItem.getString("dest"));
				holder.mDestTri = mItem.getString("dest");
				holder.mDateExped.setText(mItem.getString("date_exped"));
				holder.mDateExpedTri = mItem.getString("date_exped_tri");

				// Only the exact string "TRUE" marks the shipment closed. Otherwise the icon is
				// made INVISIBLE, so it still keeps its space in the layout.
				if(mItem.getString("cloture").equals("TRUE")) {
					holder.mClotureBool = true;
					holder.mCloture.setVisibility(View.VISIBLE);
				} else {
					holder.mClotureBool = false;
					holder.mCloture.setVisibility(View.INVISIBLE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The preference is read on every call and ignores position, so all rows share one type.
		// For example, "true" gives TYPE_DETAILLE (2), and any other value, including the empty
		// default, gives TYPE_SIMPLE (1).
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String DisplayDetail = prefs.getString("display_detail", "");
		if(DisplayDetail.equals("true")) {
			return TYPE_DETAILLE;
		} else {
			return TYPE_SIMPLE;
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		if(viewType == TYPE_DETAILLE) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_detaille, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.result_simple, parent, false);
		}


		return new ViewHolder(view,viewType);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		public View rootView;
		public TextView mDestinataire;
		public TextView mAdresse;
		public TextView mDateExped;
		public TextView mNumRecep;
		public TextView mRefExped;
		public TextView mRefInterne;
		public TextView mNbColis;
		public TextView mPoids;
		public TextView mDateLiv;
		public TextView mDateLivPrevu;
		public LinearLayout mDateLivPrevuLayout;
		public ImageView mCloture;

		public String mNumEnvoi;
		public String mCpTri;
		public String mPaysTri;
		public String mDestTri;
		public String mDateExpedTri;
		public Boolean mClotureBool;

		/**
		 * viewType selects which id set to look up and must match the layout inflated in
		 * onCreateViewHolder; simple holders leave the detail fields null.
		 */
		public ViewHolder(View view, int viewType) {
			super(view);
			
			if(viewType == TYPE_DETAILLE) {
				mDestinataire = view.findViewById(R.id.result_detaille_dest);
				mAdresse = view.findViewById(R.id.result_detaille_adresse);
				mNumRecep = view.findViewById(R.id.result_detaille_recep);
				mRefExped = view.findViewById(R.id.result_detaille_ref_exped);
				mRefInterne = view.findViewById(R.id.result_detaille_ref_interne);
				mNbColis = view.findViewById(R.id.result_detaille_nb_colis);
				mPoids = view.findViewById(R.id.result_detaille_poids);
				mDateExped = view.findViewById(R.id.result_detaille_date_exped);
				mDateLiv = view.findViewById(R.id.result_detaille_date_liv);
				mDateLivPrevu = view.findViewById(R.id.result_detaille_date_liv_prevue);
				mDateLivPrevuLayout = view.findViewById(R.id.result_detaille_date_liv_prevue_layout);
				mCloture = view.findViewById(R.id.result_detaille_cloture);
			} else {
				mDestinataire = view.findViewById(R.id.result_simple_dest);
				mAdresse = view.findViewById(R.id.result_simple_adresse);
				mDateExped = view.findViewById(R.id.result_simple_date_exped);
				mCloture = view.findViewById(R.id.result_simple_cloture);
			}

			this.rootView = view;
			if(this.rootView!=null) {
				this.rootView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(final View v) {
			// Uses the shipment number cached by this holder's last bind.
			lanceDetail(mNumEnvoi);
		}
	}

	@Override
	public String getTextToShowInBubble(int pos) {

		String Order = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The sort preference defaults to "dest", and its value picks the bubble text. "dest"
		// gives the first letter of the recipient; the other sort values give the first two
		// characters of the shipping date, postal code or country code, so a postal code "67000"
		// shows "67". An empty field, a JSON error or any other sort value gives null.
		Order = prefs.getString("tri_defaut", "dest");

		if(Order.equals("dest")) {
			try {
				String Nom = mItems.getJSONObject(pos).getString("dest");
				if(!Nom.equals("")) {
					return Character.toString(Nom.charAt(0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(Order.equals("date_exped")) {
			try {
				String Date = mItems.getJSONObject(pos).getString("date_exped");
				if(!Date.equals("")) {
					return Date.substring(0, 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(Order.equals("code_postal")) {

			try {
				String CP = mItems.getJSONObject(pos).getString("code_postal");
				if(!CP.equals("")) {
					return CP.substring(0, 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(Order.equals("code_pays")) {
			try {
				String Pays = mItems.getJSONObject(pos).getString("code_pays");
				if(!Pays.equals("")) {
					return Pays.substring(0, 2);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
}
