package com.solrenia.whatup.models;

/**
 * One autocomplete suggestion; the list shows its description.
 */
public class PlaceAutocomplete {
    public String placeId;
    public String description;

    public PlaceAutocomplete(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
