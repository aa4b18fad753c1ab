/*
 * Shows the bitmap held in the shared User instance's viewingImage field. Callers must set that
 * field before starting this activity, because nothing is passed through the intent.
 */
package com.solrenia.whatup;

import android.os.Bundle;
import android.widget.ImageView;

import com.solrenia.whatup.models.User;

public class ViewImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_view_activity);

        User currentUser = User.getInstance();

        ImageView viewingImage = (ImageView)findViewById(R.id.viewingImage);
        viewingImage.setImageBitmap(currentUser.viewingImage);
    }
}
