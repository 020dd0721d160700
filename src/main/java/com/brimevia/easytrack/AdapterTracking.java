/*
 * Displays the tracking events of one shipment from a JSON array, one row per event, with no click
 * handling. Each row shows the event date and time, the situation and justification codes, a
 * description and a comment.
 */
package com.brimevia.easytrack;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterTracking extends RecyclerView.Adapter<AdapterTracking.ViewHolder> {

	Context mContext;
	JSONArray mItems;
	public boolean isEnable = true;

	public AdapterTracking(Context context, JSONArray items) {
		mContext = context;
		mItems = items;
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
				// Date and time are joined with a space, and the two codes with " / ". A missing
				// key makes getString throw, and the catch leaves that row's remaining fields
				// unset.
				holder.mDate.setText(mItem.getString("date_evt")+" "+mItem.getString("heure_evt"));
				holder.mCode_Event.setText(mItem.getString("code_situation") + " / " + mItem.getString("code_justif"));
				holder.mDescription.setText(mItem.getString("description"));
				holder.mCommentaire.setText(mItem.getString("commentaires"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same tracking layout, so the adapter has a single view type.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracking, parent, false);
		return new ViewHolder(view);
	}

	class ViewHolder extends RecyclerView.ViewHolder {

		public View rootView;
		public TextView mDate;
		public TextView mCode_Event;
		public TextView mDescription;
		public TextView mCommentaire;

		public ViewHolder(View view) {
			super(view);
			mDate = view.findViewById(R.id.tracking_date);
			mCode_Event = view.findViewById(R.id.tracking_code_event);
			mDescription = view.findViewById(R.id.tracking_description);
			mCommentaire = view.findViewById(R.id.tracking_commentaire);
			this.rootView = view;
		}
	}
}
