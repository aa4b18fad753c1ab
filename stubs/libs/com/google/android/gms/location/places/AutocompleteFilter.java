// Stand-in for Play services' AutocompleteFilter: the type only; the autocomplete stand-in does not filter by it.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
