/*
 * Shows the categories as a one-column grid in an alert dialog and stores the user's pick in the
 * host BaseFragment's selected field. Tapping a row only marks it. Select asks the host to rebuild
 * its adapter, and Back to All clears the pick and resets the host's filter icon first.
 */
package com.solrenia.whatup.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solrenia.whatup.BaseFragment;
import com.solrenia.whatup.R;
import com.solrenia.whatup.adapters.CategoryAdapter;
import com.solrenia.whatup.models.Category;

import java.util.ArrayList;

public class CategoryDialogFragment extends DialogFragment {
    BaseFragment fragment;

    /**
     * Must be called before the dialog is created, since onCreateDialog and every listener use
     * this field.
     */
    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Seeded first so that pressing Select without tapping a row still applies the current
        // selection.
        fragment.selected = Category.getSelected();
        final Activity activity = getActivity();
        CategoryAdapter categoryAdapter = new CategoryAdapter(activity, R.layout.category_item, Category.removeCategory("all"));
        final GridView gridView = new GridView(activity);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setAdapter(categoryAdapter);
        gridView.setNumColumns(1);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap builds a fresh list and reads position i from it, so it relies on
                // removeCategory returning the same order as the list on screen; the new adapter
                // is then swapped in so the mark shows.
                CategoryAdapter catAdapter = new CategoryAdapter(activity, R.layout.category_item, Category.removeCategory("all"));
                fragment.selected = catAdapter.getList().get(i);
                ArrayList list = (ArrayList) catAdapter.getList();
                Category.select(list , fragment.selected);
                catAdapter.notifyDataSetChanged();
                gridView.setAdapter(catAdapter);
            }
        });
        return new AlertDialog.Builder(activity)
                .setView(gridView)
                .setTitle("Pick Category")
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    // With nothing selected, Select leaves the host unchanged.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        /* The user picked a category */
                        if (fragment.selected != null) fragment.setAdapter();
                    }
                })
                .setNegativeButton("Back to All", new DialogInterface.OnClickListener() {
                    // The selection is cleared before setAdapter runs, so the host rebuilds with
                    // no category.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        fragment.ivFilterCategories.setBackgroundResource(R.drawable.category_icon);
                        fragment.selected = null;
                        fragment.setAdapter();
                    }
                })
                .create();
    }
}
