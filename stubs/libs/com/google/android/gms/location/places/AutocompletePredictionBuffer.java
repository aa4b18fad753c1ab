// Stand-in for Play services' AutocompletePredictionBuffer: the predictions of one autocomplete query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result {
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    @Override
    public Status getStatus() {
        // Always success in this stub, unlike Play services, where the status can report a failed
        // query.
        return Status.RESULT_SUCCESS;
    }

    public void release() {
        predictions.clear();
    }

    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    public int getCount() {
        return predictions.size();
    }
}
