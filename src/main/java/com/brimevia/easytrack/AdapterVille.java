/*
 * Backs a city picker. Each JSON entry supplies a name ("nom") and a postal code ("cp"), shown as
 * "code - name", and the row matching both preselected values gets a check mark and bold text.
 * Tapping a row records it as the selection, redraws the list, returns the city and postal code to
 * VilleActivity as an OK result, then closes it. The fast-scroll bubble shows the first letter of
 * each city name.
 */
package com.brimevia.easytrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVille extends RecyclerView.Adapter<AdapterVille.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {

	Context mContext;
	JSONArray mItems;
	public boolean isEnable = true;
	String mSelectedVille;
	String mSelectedCodePostal;
	VilleActivity mActivity;

	public AdapterVille(Context context, JSONArray items, String selectedVille, String selectedCodePostal, VilleActivity activity) {
		mContext = context;
		mItems = items;
		mSelectedVille = selectedVille;
		mSelectedCodePostal = selectedCodePostal;
		mActivity = activity;
	}

	public JSONArray getmItems() {
		return mItems;
	}

	/**
	 * Replaces the list without notifying RecyclerView; the caller must trigger the redraw.
	 */
	public void setmItems(JSONArray mItems) {
		this.mItems = mItems;
	}

	@Override
	public int getItemCount() {
		return (mItems != null ? mItems.length() : 0);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		JSONObject mItem = null;
		try {
			mItem = mItems.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (mItem != null) {
			try {
				holder.mVille = mItem.getString("nom");
				holder.mCodePostal = mItem.getString("cp");
				// Both name and postal code must match, so a city name shared by two postal codes
				// checks only the row with the selected code. Null selections match nothing.
				if (holder.mVille.equals(mSelectedVille) && holder.mCodePostal.equals(mSelectedCodePostal)) {
					holder.mVilleCheck.setVisibility(View.VISIBLE);
					holder.mTextVille.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					holder.mVilleCheck.setVisibility(View.GONE);
					holder.mTextVille.setTypeface(Typeface.DEFAULT);
				}
				holder.mTextVille.setText(holder.mCodePostal+" - "+holder.mVille);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ville, parent, false);
		return new ViewHolder(view);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		public View rootView;
		public TextView mTextVille;
		public ImageView mVilleCheck;

		public String mIso;
		public String mVille;
		public String mCodePostal;

		public ViewHolder(View view) {
			super(view);
			mTextVille = view.findViewById(R.id.ville_text);
			mVilleCheck = view.findViewById(R.id.ville_check);
			this.rootView = view;
			if(this.rootView!=null) {
				this.rootView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(final View v) {

			// The adapter-level selection is updated before notifyDataSetChanged so the check mark
			// moves to this row. The name and code sent back are the ones this holder cached at
			// its last bind.
			mSelectedVille = mVille;
			mSelectedCodePostal = mCodePostal;

			notifyDataSetChanged();

			Bundle bundle = new Bundle();
			bundle.putString("iso",mIso);
			bundle.putString("ville",mVille);
			bundle.putString("cp",mCodePostal);

			Intent returnIntent = new Intent();
			returnIntent.putExtras(bundle);
			mActivity.setResult(Activity.RESULT_OK,returnIntent);
			mActivity.finish();
		}
	}

	@Override
	public String getTextToShowInBubble(int pos) {
		String Nom = "";
		try {
			// For a city named "Lyon" the bubble shows "L"; an empty name or a JSON error gives
			// null.
			Nom = mItems.getJSONObject(pos).getString("nom");
			if(!Nom.equals("")) {
				return Character.toString(Nom.charAt(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
