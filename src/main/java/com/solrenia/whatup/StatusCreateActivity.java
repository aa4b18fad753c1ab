/*
 * Full-screen form for posting a status: text, a lifetime of 1 to 12 hours from a spinner, and an
 * optional category picked in a dialog. The dialog lists categories in one column and highlights
 * the current pick. Only Ok copies the pick into selected, and into the static event when one is
 * set. Posting turns now plus the chosen hours into a UTC expiry and sends it to statuses. On
 * success it resets the pager's interested list, stores the returned status as the shared instance
 * and finishes.
 */
package com.solrenia.whatup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.CategoryAdapter;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Status;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatusCreateActivity extends BaseFragmentActivity implements View.OnClickListener {
    TextView statusCategory;
    Spinner hoursSpinner;
    ImageView userImage;
    TextView userName, hoursLabel;
    EditText statusText;
    Button statusPost, delete;
    Category selected;
    /**
     * Static, so it outlives this activity instance. When it is non-null, its category preselects
     * the dialog and Ok overwrites its categoryId and topicId.
     */
    static Event event;
    Context mContext;
    /**
     * Spinner choices. postStatus parses the selected text back to an int, so every entry must be
     * a number.
     */
    ArrayList<CharSequence> hours = new ArrayList<CharSequence>() {{
        add("1");
        add("2");
        add("3");
        add("4");
        add("5");
        add("6");
        add("7");
        add("8");
        add("9");
        add("10");
        add("11");
        add("12");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.status_create_activity);
        mContext = this;
        setViews();
        setListeners();
        setAdapters();
    }

    void setViews() {
        hoursSpinner = (Spinner) findViewById(R.id.hoursSpinner);
        statusText = (EditText) findViewById(R.id.statusMessage);
        statusCategory = (TextView) findViewById(R.id.statusEvent);
        userImage = (ImageView) findViewById(R.id.userImage);
        userName = (TextView) findViewById(R.id.userName);
        statusPost = (Button) findViewById(R.id.statusPost);

        User u = User.getInstance();
        // The header is filled from the User singleton, so it must be populated before this screen
        // opens.
        userImage.setImageBitmap(u.image);
        userName.setText(u.firstName);
    }

    void setListeners() {
        statusPost.setOnClickListener(this);
        statusCategory.setOnClickListener(this);
    }

    void setAdapters() {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, hours);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hoursSpinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.statusEvent:
                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                final GridView gridView = new GridView(mContext);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                final CategoryAdapter adapter = new CategoryAdapter(mContext, R.layout.category_item, Category.removeCategory("all"));
                gridView.setAdapter(adapter);
                // The pick becomes the status's category only on Ok.
                final Category[] picked = {selected};
                // An event's category replaces the previous selection as the starting pick and is
                // highlighted through adapter.update.
                if (event != null) {
                    picked[0] = Category.findById(event.categoryId);
                    adapter.update(picked[0]);
                }
                gridView.setNumColumns(1);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each tap builds and installs a fresh adapter, so the old highlight
                        // disappears and only the tapped item is marked.
                        final CategoryAdapter adapter = new CategoryAdapter(mContext, R.layout.category_item, Category.removeCategory("all"));
                        // picked is a one-element array so these anonymous listeners can change
                        // the pick, which a captured local could not.
                        picked[0] = adapter.getList().get(position);
                        adapter.update(picked[0]);
                        gridView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setView(gridView);
                builder.setTitle("Pick Category")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Ok with nothing picked leaves selected and the label as they
                                // were. topicId receives the category id as well.
                                if (picked[0] != null) {
                                    selected = picked[0];
                                    statusCategory.setText(selected.name);
                                    if (event != null) {
                                        event.categoryId = selected.id;
                                        event.topicId = selected.id;
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);

                AlertDialog categoryDialog = builder.create();
                categoryDialog.show();
                break;
            case R.id.statusPost:
                // Only the text is required; with no category chosen, postStatus sends 0.
                if (statusText.getText().length() > 0)
                    postStatus();
                else
                    Toast.makeText(mContext, "Text must be set for the status", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    private void postStatus() {
        Calendar c = Calendar.getInstance();
        // Adds the chosen hours to the current local time, rolling into the next day when needed;
        // picking "3" at 23:00 gives 02:00 the following day before the UTC conversion.
        c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursSpinner.getSelectedItem().toString()));
        Date expiration = c.getTime();
        // The status is built with id "0", and a null selection becomes category 0.
        Status status = new Status("0", selected == null ? 0 : selected.id, statusText.getText().toString(), 0, Util.calendarDateToUtc(expiration));

        JsonObject body = new JsonObject();
        body.add("status", status.statusToJson());
        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    // On success the pager's interested list is replaced with an empty one, the
                    // selection is cleared, and the server's returned status becomes the shared
                    // Status instance.
                    PagerFragmentActivity.getInstance().interested = new ArrayList<>();
                    selected = null;
                    Status.setInstance(new Status().statusFromJson(result.get("status").getAsJsonObject()));
                    finish();
                } else {
                    Toast.makeText(mContext, "The status could not be posted, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        };
        NetworkService.request("POST", mContext, "statuses", body, callback);
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(statusText.getWindowToken(), 0);
    }

}
