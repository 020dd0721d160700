package com.brimevia.easytrack;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link TrackingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TrackingFragment extends Fragment {
    /**
     * This is the Bundle key shared by newInstance and onCreate.
     */
    private static final String ITEMS = "param1";
    private String mItems;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param items Parameter 1.
     * @return A new instance of fragment TrackingFragment.
     */
    public static TrackingFragment newInstance(String items) {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        args.putString(ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    public TrackingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItems = getArguments().getString(ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tracking, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.recyclerViewTracking);
        // The list's size does not depend on its contents.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this.getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // If mItems is missing or is not a JSON array, jArray stays null and that null is what
        // AdapterTracking receives.
        JSONArray jArray = null;
        try {
            jArray = new JSONArray(mItems);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mAdapter = new AdapterTracking(this.getContext(), jArray);
        mRecyclerView.setAdapter(mAdapter);

    }


}
