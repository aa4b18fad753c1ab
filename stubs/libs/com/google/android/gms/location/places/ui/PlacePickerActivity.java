// Stand-in for the Play services place picker screen: the user types a place's name, address and coordinates and picks it.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

public class PlacePickerActivity extends Activity {
    private EditText name, address, latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        name = field(layout, "Name", InputType.TYPE_CLASS_TEXT);
        address = field(layout, "Address", InputType.TYPE_CLASS_TEXT);
        int coordinate = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitude = field(layout, "Latitude", coordinate);
        longitude = field(layout, "Longitude", coordinate);

        Button pick = new Button(this);
        pick.setText("Pick");
        pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        });
        layout.addView(pick);

        setContentView(layout);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText editText = new EditText(this);
        editText.setHint(hint);
        editText.setInputType(inputType);
        layout.addView(editText);
        return editText;
    }

    private void pick() {
        double lat, lng;
        try {
            lat = Double.parseDouble(latitude.getText().toString());
        } catch (NumberFormatException e) {
            latitude.setError("A number is needed");
            return;
        }
        try {
            lng = Double.parseDouble(longitude.getText().toString());
        } catch (NumberFormatException e) {
            longitude.setError("A number is needed");
            return;
        }
        String placeName = name.getText().toString();
        String placeAddress = address.getText().toString();
        Places.GeoDataApi.addPickedPlace(new Place(placeName, placeAddress, new LatLng(lat, lng)));

        Intent data = new Intent()
                .putExtra(PlacePicker.EXTRA_NAME, placeName)
                .putExtra(PlacePicker.EXTRA_ADDRESS, placeAddress)
                .putExtra(PlacePicker.EXTRA_LATITUDE, lat)
                .putExtra(PlacePicker.EXTRA_LONGITUDE, lng);
        setResult(RESULT_OK, data);
        finish();
    }
}
