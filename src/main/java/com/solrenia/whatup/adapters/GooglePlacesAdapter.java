package com.solrenia.whatup.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.solrenia.whatup.models.PlaceAutocomplete;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GooglePlacesAdapter extends ArrayAdapter<PlaceAutocomplete> implements Filterable
{
    /**
     * These fields are static, so each new adapter overwrites the client, bounds, filter and
     * context used by every instance and by the static autocomplete.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static AutocompleteFilter mAutocompleteFilter;
    private static LatLngBounds mBounds;
    private ArrayList<PlaceAutocomplete> resultList;
    static Context mContext;

    public GooglePlacesAdapter(Context context, int textViewResourceId, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter)
    {
        super(context, textViewResourceId);

        mContext = context;

        mGoogleApiClient = googleApiClient;
        mBounds = bounds;
        mAutocompleteFilter = filter;
    }
    @Override
    public int getCount()
    {
        // resultList is null before the first query and after a failed one, which shows as an
        // empty list.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position)
    {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();

                // performFiltering runs on the filter's worker thread, so the blocking call inside
                // autocomplete is allowed here. A null constraint returns empty results and leaves
                // resultList unchanged; publishResults replaces resultList on the UI thread.
                if (constraint != null)
                {
                    // Query the autocomplete API for the entered constraint
                    ArrayList<PlaceAutocomplete> places = autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    if (places != null)
                    {
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                if (constraint != null)
                    resultList = (ArrayList<PlaceAutocomplete>) results.values;
                // An empty or failed result invalidates the list instead of just refreshing it.
                if (results != null && results.count > 0)
                    notifyDataSetChanged();

                else
                    notifyDataSetInvalidated();
            }
        };

        return filter;
    }

    public static ArrayList autocomplete(String input)
    {
        ArrayList resultList = null;

        // Submit the query to the autocomplete API and retrieve a PendingResult that will contain the results when the query completes.
        PendingResult<AutocompletePredictionBuffer> results = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, input, mBounds, mAutocompleteFilter);

        // Block and wait for at most 10s for a result from the API, so this must run off the main UI thread.
        AutocompletePredictionBuffer autocompletePredictions = results.await(10, TimeUnit.SECONDS);

        // Confirm that the query completed successfully, otherwise return null
        final Status status = autocompletePredictions.getStatus();
        // A timeout after 10 seconds also arrives as a non-success status, so it too returns null.
        if (!status.isSuccess())
        {
            Toast.makeText(mContext, "Error contacting API: " + status.toString(), Toast.LENGTH_SHORT).show();
            autocompletePredictions.release();
            return null;
        }

        // Get the iterator.
        Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();

        // Build a list of the autocomplete results.
        resultList = new ArrayList<PlaceAutocomplete>(autocompletePredictions.getCount());

        while (iterator.hasNext())
        {
            AutocompletePrediction prediction = iterator.next();

            // Get the details of this prediction and copy it into a new PlaceAutocomplete object.
            resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getPrimaryText(null) + " " + prediction.getSecondaryText(null)));
        }

        // Release the buffer now that all data has been copied.
        autocompletePredictions.release();

        return resultList;
    }
}
