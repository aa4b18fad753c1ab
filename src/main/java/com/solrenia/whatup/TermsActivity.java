/*
 * Shows the scrollable terms with accept and decline buttons; a "viewing" extra hides the buttons,
 * making the screen read-only. Accept marks the singleton user as having accepted and sends it
 * through loginUser. On success it sets the application's logged-in flag and calls
 * startPagerTutorialTerms with "0". Decline calls logoutUser.
 */
package com.solrenia.whatup;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.models.User;

public class TermsActivity extends BaseActivity implements View.OnClickListener {
    TextView termsText;
    Button accept, decline;
    Context mContext;
    boolean viewing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_activity);
        mContext = this;
        // Only the presence of the extra matters, not its value.
        if (getIntent().hasExtra("viewing"))
            viewing = true;
        setViews();
        setListeners();
    }

    public void setViews() {
        termsText = (TextView) findViewById(R.id.termsText);
        termsText.setMovementMethod(new ScrollingMovementMethod());
        accept = (Button) findViewById(R.id.accept);
        decline = (Button) findViewById(R.id.decline);

        if (viewing) {
            // INVISIBLE keeps the buttons' space in the layout, unlike GONE.
            accept.setVisibility(View.INVISIBLE);
            decline.setVisibility(View.INVISIBLE);
        }
    }

    public void setListeners() {
        termsText.setOnClickListener(this);
        accept.setOnClickListener(this);
        decline.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            application.isLoggedIn = true;
                            startPagerTutorialTerms("0");
                        }
                    }
                };
                User u = User.getInstance();
                // The flag is set on the shared User before serialising, so it stays set locally
                // even if the request fails.
                u.acceptedTerms_b = true;
                loginUser(u.userToJson(), callback, mContext);
                break;
            case R.id.decline:
                logoutUser();
                break;
        }
    }
}
