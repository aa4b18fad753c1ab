package com.solrenia.whatup;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.solrenia.whatup.models.Category;

public class BaseFragment extends Fragment {
	public ImageView ivFilterCategories;
	public ImageView ivFilterGroups;
	public static Category selected;
	//Base application of the hosting activity
	protected BaseApplication application() {
		return (BaseApplication) getActivity().getApplication();
	}
	// Placeholder method for updating the adapter, overridden by subclasses
    public void setAdapter() {
        
    }

    public void resuming() {

    }
}
