/*
 * Backs a country picker list. Each JSON entry becomes a row showing its ISO code and a localized
 * name, and the row matching the preselected ISO code gets a check mark and bold text. Tapping a
 * row records the new selection, redraws the list, and hands the chosen code and name back to
 * PaysActivity as an OK result before closing it. The fast-scroll bubble shows the first letter of
 * each row's ISO code.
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

public class AdapterPays extends RecyclerView.Adapter<AdapterPays.ViewHolder> implements RecyclerViewFastScroller.BubbleTextGetter {

	Context mContext;
	JSONArray mItems;
	public boolean isEnable = true;
	String mSelectedIso;
	PaysActivity mActivity;

	/**
	 * selectedIso may be null; then no row's code equals it and no row is checked.
	 */
	public AdapterPays(Context context, JSONArray items, String selectedIso, PaysActivity activity) {
		mContext = context;
		mItems = items;
		mSelectedIso = selectedIso;
		mActivity = activity;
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
				holder.mIso = mItem.getString("iso");
				if (holder.mIso.equals(mSelectedIso)) {
					holder.mPaysCheck.setVisibility(View.VISIBLE);
					holder.mTextPays.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					holder.mPaysCheck.setVisibility(View.GONE);
					holder.mTextPays.setTypeface(Typeface.DEFAULT);
				}
				// The name comes from the entry key equal to the app's language resource, so only
				// "en" and "fr" assign mPays. With "fr", an entry with iso "DE" shows "DE - "
				// followed by its "fr" value.
				if(mContext.getString(R.string.language).equals("en")) {
					holder.mPays = mItem.getString("en");
				} else if(mContext.getString(R.string.language).equals("fr")) {
					holder.mPays = mItem.getString("fr");
				}
				holder.mTextPays.setText(holder.mIso+" - "+holder.mPays);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pays, parent, false);
		return new ViewHolder(view);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

		public View rootView;
		public TextView mTextPays;
		public ImageView mPaysCheck;

		public String mIso;
		public String mPays;

		public ViewHolder(View view) {
			super(view);
			mTextPays = view.findViewById(R.id.pays_text);
			mPaysCheck = view.findViewById(R.id.pays_check);
			this.rootView = view;
			if(this.rootView!=null) {
				this.rootView.setOnClickListener(this);
			}
		}

		@Override
		public void onClick(final View v) {

			// Storing the choice in the adapter and calling notifyDataSetChanged moves the check
			// mark before the activity finishes. The returned iso and pays are the values this
			// holder cached at its last bind.
			mSelectedIso = mIso;
			notifyDataSetChanged();

			Bundle bundle = new Bundle();
			bundle.putString("iso",mIso);
			bundle.putString("pays",mPays);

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
			// For "FR" the bubble shows "F"; an empty code or a JSON error yields null.
			Nom = mItems.getJSONObject(pos).getString("iso");
			if(!Nom.equals("")) {
				return Character.toString(Nom.charAt(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
