// Stand-in for Play services' GeoDataApi: autocompletes from the places picked with the place picker stand-in in this process.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GeoDataApi {
    private final List<Place> picked = new ArrayList<>();

    GeoDataApi() {}

    // Called by the place picker stand-in for each place the user picks.
    public synchronized void addPickedPlace(Place place) {
        picked.add(place);
    }

    // A prediction for every picked place whose name or address contains the query, ignoring case.
    // The place id is the place's position in the picked list.
    public synchronized PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) {
            Place place = picked.get(i);
            String name = place.getName().toString();
            String address = place.getAddress().toString();
            if (name.toLowerCase(Locale.ROOT).contains(needle) || address.toLowerCase(Locale.ROOT).contains(needle)) {
                predictions.add(new AutocompletePrediction(String.valueOf(i), name, address));
            }
        }
        return new DonePendingResult(new AutocompletePredictionBuffer(predictions));
    }

    // The answer is ready when it is made, so waiting returns it at once.
    private static class DonePendingResult extends PendingResult<AutocompletePredictionBuffer> {
        private final AutocompletePredictionBuffer result;
        private boolean canceled = false;

        DonePendingResult(AutocompletePredictionBuffer result) {
            this.result = result;
        }

        @Override
        public AutocompletePredictionBuffer await() {
            return result;
        }

        @Override
        public AutocompletePredictionBuffer await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback) {
            callback.onResult(result);
        }

        @Override
        public void setResultCallback(ResultCallback<? super AutocompletePredictionBuffer> callback, long time, TimeUnit unit) {
            callback.onResult(result);
        }
    }
}
