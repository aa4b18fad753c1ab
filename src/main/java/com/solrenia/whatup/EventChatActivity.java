/*
 * Shows one event's chat: it loads messages from the server into a list shown by one RecyclerView,
 * and sends text or image messages. Fetches start in onResume and on "update_messages" broadcasts.
 * Each reply is merged into the shared messages list, and updateAdapter then rebuilds the adapter
 * and decides where to scroll. The emoji panel, image picker and image preview share the bottom of
 * the screen; each change in which one is visible sets the list's bottom margin through
 * adjustMessageList, and back or a tap on the text field closes them. A picked or captured image
 * passes from onActivityResult to the send button through file, filePath and bitmap.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.MessagesAdapter;
import com.solrenia.whatup.controls.MessagingEditText;
import com.solrenia.whatup.controls.RemovableItemList;
import com.solrenia.whatup.models.Event;
import com.solrenia.whatup.models.Message;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.Intents;
import com.solrenia.whatup.services.NetworkService;
import com.solrenia.whatup.services.Permissions;
import com.solrenia.whatup.services.Results;
import com.solrenia.whatup.services.Util;

import io.github.rockerhieu.emojicon.EmojiconGridFragment;
import io.github.rockerhieu.emojicon.EmojiconsFragment;
import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventChatActivity extends BaseFragmentActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    Context mContext;
    File file;
    Bitmap bitmap = null;
    String filePath = "";
    /**
     * Image messages queued for sending: the send handler adds one, posts each, then replaces this
     * with a new empty list.
     */
    ArrayList<Message> imgMessages = new ArrayList<>();
    LinearLayout textWrapper;
    RemovableItemList messageList;
    MessagesAdapter messageAdapter;
    /**
     * Shared by every adapter built here and by the fetch callback; the merge code treats index 0
     * as the highest id.
     */
    ArrayList<Message> messages;
    RelativeLayout imageWrapper;
    RelativeLayout msgImgWrapper;
    FrameLayout emojiconWrapper;
    ImageView imageToSend;
    Button btnSend, btnEmoji, btnImages, btnCam, btnGallery;
    MessagingEditText messageEditText;
    TextView viewEvent, title;
    DisplayMetrics metrics;
    String eventId;
    Event event;
    /**
     * Last seen height gap between the window's root view and the chat root; it stays 0 until a
     * baseline is recorded.
     */
    int lastHeightDiff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_chat_activity);
        mContext = this;
        // eventId comes only from this extra; it is later used for requests, the notification id
        // and the event lookup.
        if(getIntent().hasExtra("eventId"))
            eventId = getIntent().getStringExtra("eventId");
        event = Event.getById(User.getInstance().events, eventId);
        setViews();
        setListeners();
        messages = new ArrayList<>();
        messageAdapter = new MessagesAdapter(mContext, messages);
        messageList.setAdapter(messageAdapter);
        // The emoji keyboard goes into R.id.emojicons, and its clicks come back through
        // onEmojiconClicked and onEmojiconBackspaceClicked.
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, Fragment.instantiate(this, EmojiconsFragment.class.getName())).commit();
        metrics = getResources().getDisplayMetrics();

        lastHeightDiff = 0;
        final View activityRootView = findViewById(R.id.messagesRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap grows when the chat root is laid out shorter than the window's root
                // view.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // The first layout with no messages only records the baseline; after that, any
                // change in the gap rebuilds the list scrolled to the bottom. For example, with a
                // baseline of 75, a gap of 700 is stored and scrolls the list, and a later layout
                // that is still at 700 does nothing.
                if(lastHeightDiff == 0 && messages.size() == 0)
                    lastHeightDiff = heightDiff;
                else if(lastHeightDiff != heightDiff){
                    lastHeightDiff = heightDiff;
                    updateAdapter(SCROLL_TO_BOTTOM);
                }
            }
        });
    }

    void setViews(){
        title = (TextView) findViewById(R.id.title);
        viewEvent = (TextView) findViewById(R.id.view_event);
        imageToSend = (ImageView) findViewById(R.id.imageToSend);
        messageList = (RemovableItemList) findViewById(R.id.messageList);
        // A one-column grid, so rows stack as a plain vertical list.
        messageList.setLayoutManager(new GridLayoutManager(mContext, 1));
        messageList.setHasFixedSize(true);
        messageEditText = (MessagingEditText) findViewById(R.id.messageText);
        textWrapper = (LinearLayout) findViewById(R.id.textWrapper);
        messageEditText.setWrapper(textWrapper);
        messageEditText.setMessageList(messageList);
        imageWrapper = (RelativeLayout) findViewById(R.id.imageWrapper);
        msgImgWrapper = (RelativeLayout) findViewById(R.id.msgImgWrapper);
        emojiconWrapper = (FrameLayout) findViewById(R.id.emojicons);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnEmoji = (Button) findViewById(R.id.btnEmoji);
        btnImages = (Button) findViewById(R.id.btnImages);
        btnCam = (Button) findViewById(R.id.btnCam);
        btnGallery = (Button) findViewById(R.id.btnGallery);
    }

    void setListeners(){
        viewEvent.setOnClickListener(this);
        messageEditText.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnEmoji.setOnClickListener(this);
        btnImages.setOnClickListener(this);
        btnCam.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only to touches on empty space in the list, not on a row, and only when
                // the finger lifts.
                if(messageList.findChildViewUnder(event.getX(), event.getY()) == null){
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        // The right half of the empty area calls handlePending; the left half
                        // calls hasPendingRemoval and redraws every row.
                        if(event.getX() > v.getWidth()/2)
                            messageAdapter.handlePending();
                        else {
                            messageAdapter.hasPendingRemoval();
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the list still handles its own
                // scrolling.
                return false;
            }
        });

    }

    protected void messagesRead(){
        JsonObject json = new JsonObject();
        json.addProperty("event_id", eventId);
        // The null callback means the reply and any error are ignored.
        NetworkService.request("PUT", this, "messages_read", json, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        messagesRead();
        // mMessageReceiver handles both actions, and onPause unregisters it.
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("event_deleted"));
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("update_messages"));
        ((BaseApplication)getApplication()).lookingAtMessages = true;
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is eventId parsed as an int, so eventId must be numeric text or
        // parseInt throws NumberFormatException.
        nMgr.cancel(Integer.parseInt(eventId));

        // If the event is no longer among the user's events, the screen closes instead of loading.
        if(User.getInstance().events.contains(event)) {
            // Passing 0 sends no last_id, so the latest page is fetched.
            updateMessages(0);
            title.setText(event.name);
        } else {
            finish();
        }
    }
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than event_deleted, which here can only be update_messages,
            // refetches the latest page.
            if(intent.getAction().toString().equals("event_deleted"))
                finish();
            else
                updateMessages(0);
        }
    };

    /**
     * Sentinels for updateAdapter's argument; any other value is an item count used to pick the
     * scroll target.
     */
    int SCROLL_TO_BOTTOM = -1;
    int DO_NOT_SCROLL = -2;
    /**
     * Each call builds a new adapter over the same messages list and reattaches the swipe helper
     * for "MessageViewHolder", so the list is fully redrawn.
     */
    void updateAdapter(int size){
        messageAdapter = new MessagesAdapter(mContext, messages);
        messageList.setAdapter(messageAdapter);
        messageAdapter.notifyDataSetChanged();
        messageList.setupItemTouchHelper("MessageViewHolder");


        // DO_NOT_SCROLL keeps the current position, and SCROLL_TO_BOTTOM goes to the last item. A
        // count n goes to position n-2, or to 0 when n is 1 or less; for example, 20 gives
        // position 18.
        if(size != DO_NOT_SCROLL){
            if(size == SCROLL_TO_BOTTOM)
                messageList.scrollToPosition(messageAdapter.getItemCount()-1);
            else
                messageList.scrollToPosition(size <=1 ? 0 : size -2);
        }
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An offset of 0 means the list is scrolled to its very top.
                int y_pos = recyclerView.computeVerticalScrollOffset();
                // Also requires a row under the point (0, 0), since y_pos is 0 once past the first
                // test.
                if(y_pos != 0 || recyclerView.findChildViewUnder(y_pos, 0) == null)
                    return;
                // at the top of a full page: load older messages
                if(messages.size() >= 50)
                    updateMessages(messages.get((messages.size() -1)).id);
            }
        });
    }

    /**
     * notFrom > 0 is sent as last_id to page past that message; 0 or a negative value fetches the
     * latest page. Errors and empty replies leave the list and the adapter unchanged.
     */
    void updateMessages(final int notFrom){
        // Each fetch also marks the event's messages as read.
        messagesRead();
        JsonObject json = new JsonObject();
        JsonObject params = new JsonObject();
        if(notFrom > 0)
            params.addProperty("last_id", notFrom);
        params.addProperty("my_id", User.getInstance().id);
        params.addProperty("event_id", eventId);
        json.add("messages", params);
        FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (e == null) {
                    ArrayList<Message> newMessages = Message.messagesFromJson(result);
                    if(newMessages.size() > 0) {
                        boolean hasChanged = false;
                        // On the first load the page is taken as is, in server order.
                        if(messages.size() == 0) {
                            messages.addAll(newMessages);
                            hasChanged = true;
                        }
                        else {
                            // New messages are de-duplicated by id. Ids higher than the current
                            // first element go to the front, in the order received (newest
                            // first); any other goes to the end.
                            int newest = messages.get(0).id, front = 0;
                            // Iterates over a copy of newMessages, so the loop never walks the
                            // list it reads from.
                            for (Message newM : new ArrayList<Message>(newMessages)) {
                                boolean found = false;
                                for (Message oldM : messages) {
                                    if (newM.id == oldM.id) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // front keeps several newer messages in their received order:
                                    // a list [10, 9] merged with [12, 11] becomes [12, 11, 10, 9].
                                    if(newM.id > newest)
                                        messages.add(front++, newM);
                                    else
                                        messages.add(messages.size(), newM);
                                    hasChanged = true;
                                }
                            }
                        }
                        if(hasChanged) {
                            // With more than 50 messages and a nonzero notFrom (an older-page
                            // load), the list scrolls by the size of the new page; notFrom equal
                            // to SCROLL_TO_BOTTOM means no scroll; any other case goes to the
                            // bottom. For example, 50 loaded plus an older page of 20 makes 70, so
                            // updateAdapter(20) scrolls to position 18.
                            if(messages.size() > 50 && notFrom != 0)
                                if(notFrom != SCROLL_TO_BOTTOM)
                                    updateAdapter(newMessages.size());
                                else
                                    updateAdapter(DO_NOT_SCROLL);
                            else
                                updateAdapter(SCROLL_TO_BOTTOM);
                        }
                    }
                }
            }
        };
        // Public events read from random_messages; all others read from messages.
        if(event.public_b){
            NetworkService.request("GET", this, "random_messages", json, callback);
        }
         else
        NetworkService.request("GET", this, "messages", json, callback);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_event:
                // Opens the event's details screen for the same eventId.
                startActivity(new Intent(mContext, EventViewActivity.class).putExtra("eventId", eventId));
                break;
            case R.id.btnSend:
                // Refetches the latest page once a post completes, whether or not it failed.
                FutureCallback<JsonObject> callback = new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        updateMessages(0);
                    }
                };
                // A visible preview means an image is ready, so the image is sent with the typed
                // text.
                if(msgImgWrapper.getVisibility() == View.VISIBLE){
                    msgImgWrapper.setVisibility(View.INVISIBLE);
                    imgMessages.add(new Message(0, User.getInstance().id, User.getInstance().id, "", messageEditText.getText().toString(), "", "image", filePath));
                    for(final Message m : imgMessages){
                        HashMap<String, List<String>> params = new HashMap<String, List<String>>() {{
                            put("event_id", new ArrayList<String>() {{add(eventId);}});
                            put("text", new ArrayList<String>() {{add(messageEditText.getText().toString());}});
                            put("media", new ArrayList<String>() {{add(m.media);}});
                            put("source", new ArrayList<String>() {{add(m.source);}});
                        }};
                        // Each queued message is posted as multipart with the current file under
                        // the part name "image", plus the event id, the typed text and the
                        // message's media and source.
                        NetworkService.multipartRequest("POST", this, "fcm_message", file, "image", params, callback);
                    }
                    // The queue is replaced so the next send starts empty; then the keyboard and
                    // all panels close.
                    imgMessages = new ArrayList<>();
                    dismissKeyboard();
                    backToList();
                }
                else if(messageEditText.getText().toString().trim().length() > 0){
                    JsonObject json = new JsonObject();
                    json.addProperty("event_id", eventId);
                    json.addProperty("text", messageEditText.getText().toString());
                    // A text message is sent with media "none" and an empty source.
                    json.addProperty("media", "none");
                    json.addProperty("source", "");
                    NetworkService.request("POST", this, "fcm_message", json, callback);
                    onResume();
                }
                // Cleared in every branch, including when nothing was sent.
                messageEditText.setText("");
                break;
            case R.id.btnEmoji:
                // Acts only while the panel is hidden; pressing again while it shows does nothing.
                if(emojiconWrapper.getVisibility() == View.INVISIBLE){
                    dismissKeyboard();
                    // The panel appears, and the image picker hides, 100 ms after the keyboard is
                    // told to close.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiconWrapper.setVisibility(View.VISIBLE);
                            imageWrapper.setVisibility(View.INVISIBLE);
                        }
                    }, 100);
                    // Reserves 210 dp under the list for the emoji panel.
                    adjustMessageList(210);
                    updateAdapter(SCROLL_TO_BOTTOM);
                }
                break;
            case R.id.btnImages:
                // Once permission is granted, onRequestPermissionsResult runs
                // photosPermissionFuture.
                Permissions.askPhotos((Activity)mContext, photosPermissionFuture);
                break;
            case R.id.btnCam:
                // The camera output file is kept; onActivityResult uses it when the returned
                // intent has no data.
                file = Intents.cameraActivity((Activity)mContext, false);
                filePath = file.getAbsolutePath();
                break;
            case R.id.btnGallery:
                Intents.galleryActivity((Activity) mContext);
                break;
            case R.id.messageText:
                // A tap on the text field hides both panels and removes the list's bottom margin.
                emojiconWrapper.setVisibility(View.INVISIBLE);
                imageWrapper.setVisibility(View.INVISIBLE);
                adjustMessageList(0);
                break;

        }//switch
    }
    /**
     * Opens the image picker only while it is hidden: it hides the emoji panel and the preview,
     * sets a 50 dp margin, closes the keyboard and scrolls to the bottom.
     */
    Runnable photosPermissionFuture = new Runnable() {
        @Override
        public void run() {
            if(imageWrapper.getVisibility() == View.INVISIBLE ){
                imageWrapper.setVisibility(View.VISIBLE);
                emojiconWrapper.setVisibility(View.INVISIBLE);
                msgImgWrapper.setVisibility(View.INVISIBLE);
                adjustMessageList(50);
                dismissKeyboard();
                updateAdapter(SCROLL_TO_BOTTOM);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Checks only the first result, and only for REQUEST_ACTION_PHOTOS.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == Permissions.REQUEST_ACTION_PHOTOS) {
            photosPermissionFuture.run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker panel hides whatever the result.
        imageWrapper.setVisibility(View.INVISIBLE);

        if(resultCode == RESULT_OK) {
            msgImgWrapper.setVisibility(View.VISIBLE);
            Uri selectedImage = null;
            // A gallery result carries a URI, which is turned into a file path.
            if(data != null && data.getData() != null){
                selectedImage = data.getData();
                filePath = Results.processUriIntoFilepath(this, selectedImage);
            }
            else {
                // A camera result without data adds the captured file to MediaStore to get a URI;
                // on FileNotFoundException selectedImage stays null and filePath keeps the camera
                // path.
                try {
                    selectedImage = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), null, null));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is built with 300 by 300 as the size arguments.
            bitmap = Results.processBitmap(this, filePath, selectedImage, 300, 300);
            BitmapDrawable dr = new BitmapDrawable(getResources(), bitmap);
            View imageView = msgImgWrapper.findViewById(R.id.imageToSend);
            imageView.setBackgroundDrawable(dr);
            // file is replaced by the file written from the bitmap; this is what send uploads.
            file = Util.phoneBitmapToFile(filePath, bitmap);
            // 145 dp leaves room under the list for the preview.
            adjustMessageList(145);
        } else if(requestCode == Intents.CAMERA_CODE){
            Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels by screen density, so 145 dp at density 2.0 is 290 px. The margin is
     * applied 100 ms later, but the scroll happens right away.
     */
    private void adjustMessageList(double dp){
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)messageList.getLayoutParams();
        params.bottomMargin = (int) (dp*metrics.density);
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.setLayoutParams(params);
            }
        }, 100);
        // An empty list scrolls to position 0.
        int lastPosition = messageList.getAdapter().getItemCount() > 0 ? messageList.getAdapter().getItemCount()-1 : 0;
        messageList.scrollToPosition(lastPosition);
    }

    private void dismissKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        mContext.unregisterReceiver(mMessageReceiver);
        ((BaseApplication)getApplication()).lookingAtMessages = false;
    }

    @Override
    public void onBackPressed() {
        // While any panel shows, back closes the panels instead of leaving the screen.
        if(emojiconWrapper.getVisibility() != View.INVISIBLE || imageWrapper.getVisibility() != View.INVISIBLE || msgImgWrapper.getVisibility() != View.INVISIBLE)
            backToList();
        else
            super.onBackPressed();
    }

    /**
     * Hides all three panels and sets the list's bottom margin to 0.
     */
    private void backToList(){
        emojiconWrapper.setVisibility(View.INVISIBLE);
        imageWrapper.setVisibility(View.INVISIBLE);
        msgImgWrapper.setVisibility(View.INVISIBLE);
        adjustMessageList(0);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Emoji input and backspace both act on the message box.
        EmojiconsFragment.backspace(messageEditText);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageEditText, emojicon);
    }
}
