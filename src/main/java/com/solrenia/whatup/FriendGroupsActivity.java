/*
 * Lets the user browse friend groups, change a group's name, symbol and members, create new groups
 * and delete them, and sends each change to the server. The Save button's label is the mode flag:
 * "Edit" means read-only browsing and "Save" means the inputs are live, and enableInputs and
 * disableInputs switch between the two. The current group, the groups list view, both adapters and
 * the context are static so the nested symbol picker and the static updateAdapter can reach them.
 * Every POST, PUT and DELETE ends in groupCallback, which rebuilds the user's group list from the
 * reply, reselects a group by name and returns to "Edit" mode.
 */
package com.solrenia.whatup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.solrenia.whatup.adapters.GroupListAdapter;
import com.solrenia.whatup.adapters.GroupMemberAdapter;
import com.solrenia.whatup.adapters.SymbolAdapter;
import com.solrenia.whatup.models.Category;
import com.solrenia.whatup.models.Friend;
import com.solrenia.whatup.models.FriendGroup;
import com.solrenia.whatup.models.User;
import com.solrenia.whatup.services.NetworkService;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class FriendGroupsActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    LinearLayout editGroup;
    ImageView ivDelete, ivNewGroup;
    /**
     * Static so SymbolDialogFragment and updateAdapter can use it; each onCreate overwrites it
     * with the newest activity instance.
     */
    static Context mContext;

    EditText etGroupName;
    static ImageView ivGroupSymbol;
    Button save;

    static ListView lvGroups;
    ListView lvFriends;
    static GroupListAdapter groupsAdapter;
    static GroupMemberAdapter membersAdapter;

    /**
     * The group being shown and edited; groupCallback and the symbol picker's OK button also read
     * or write it through this static field. A group with id "0" exists only on the device.
     */
    static FriendGroup group;
    ArrayList<String> friendIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_activity);
        mContext = this;
        // setViews reads group.name right away, so a selected group must already exist when this
        // screen opens.
        group = FriendGroup.getSelected();
        // enableInputs fills this with the group's members. Taps toggle friends in it, and it is
        // sent as the group's whole membership on save.
        friendIds = new ArrayList<String>();
        setViews();
        setAdapters();
        setListeners();
    }

    void setViews(){
        lvGroups = (ListView)findViewById(R.id.groups_list);
        lvFriends = (ListView)findViewById(R.id.friends_list);
        ivDelete = (ImageView)findViewById(R.id.delete);
        ivNewGroup = (ImageView)findViewById(R.id.new_group);
        save = (Button)findViewById(R.id.group_save);
        editGroup = (LinearLayout)findViewById(R.id.edit_group);
        etGroupName = (EditText)findViewById(R.id.group_name);
        ivGroupSymbol = (ImageView)findViewById(R.id.group_symbol);
        // Every group opens read-only with delete hidden, and the "All" group also hides the whole
        // edit panel.
        etGroupName.setEnabled(false);
        ivGroupSymbol.setEnabled(false);
        ivDelete.setVisibility(View.INVISIBLE);
        if(group.name.compareTo("All") == 0){
            editGroup.setVisibility(View.INVISIBLE);
        }
        etGroupName.setText(group.name);
    }

    void setAdapters(){
        groupsAdapter = new GroupListAdapter(mContext, User.getInstance().friendGroups);
        lvGroups.setAdapter(groupsAdapter);
        membersAdapter = new GroupMemberAdapter(mContext, User.getInstance().friends);
        lvFriends.setAdapter(membersAdapter);
    }

    void setListeners(){
        lvGroups.setOnItemClickListener(this);
        lvFriends.setOnItemClickListener(this);
        ivGroupSymbol.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        ivNewGroup.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's view id tells the two lists apart: group rows use R.id.group and friend
        // rows R.id.friend_list_item, and any other id does nothing.
        switch(view.getId()){
            case R.id.group:
                // Switching groups is allowed only in "Edit" mode, so member toggles made in
                // "Save" mode are not carried over to another group.
                if(save.getText().toString().compareTo("Edit") == 0){
                    // The tapped row's name is looked up in the user's own list, so group points
                    // at that list's object rather than the adapter's item.
                    group = FriendGroup.findByName(currentUser().friendGroups, groupsAdapter.getList().get(position).name);
                    group.select();
                    if(group.name.compareTo("All") == 0){
                        editGroup.setVisibility(View.INVISIBLE);
                    } else {
                        editGroup.setVisibility(View.VISIBLE);
                    }
                    // The four built-in names from notDefault keep name and symbol locked; any
                    // other group unlocks them, though the mode stays "Edit" until the button is
                    // tapped.
                    if(!notDefault(group)){
                        etGroupName.setEnabled(false);
                        ivGroupSymbol.setEnabled(false);
                    } else {
                        etGroupName.setEnabled(true);
                        ivGroupSymbol.setEnabled(true);
                    }
                    updateAdapters();
                    etGroupName.setText(group.name);
                }
                break;
            case R.id.friend_list_item:
                // Members can be toggled only in "Save" mode and never for "All"; each change
                // lives in friendIds until the group is saved.
                if(save.getText().toString().compareTo("Save") == 0 && group.name.compareTo("All") != 0){
                    final Friend f = membersAdapter.getList().get(position);
                    if(!friendIds.contains(f.id)){
                        friendIds.add(f.id);
                        // White marks a friend now in the group and dark gray one taken out;
                        // tapping a current member removes its id and turns the row dark gray.
                        view.setBackgroundResource(R.color.white);
                    } else {
                        friendIds.remove(f.id);
                        view.setBackgroundResource(R.color.dark_gray);
                    }
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_symbol:
                // The picker opens only in "Save" mode; its OK button writes the chosen category
                // to the static group.
                if (save.getText().toString().compareTo("Save") == 0) {
                    DialogFragment picker = new SymbolDialogFragment();
                    picker.show(getFragmentManager(),"symbols");
                }
                break;
            case R.id.delete:
                // Built-in groups cannot be deleted; for any other group the fields are cleared
                // before either path below runs.
                if (notDefault(group)) {
                    etGroupName.setText("");
                    ivGroupSymbol.setBackgroundResource(R.drawable.rounded_edit_text);

                    // A group stored on the server needs confirmation and a DELETE, after which
                    // groupCallback replaces the local list with the reply's.
                    if (group.id.compareTo("0") != 0) {
                        new AlertDialog.Builder(FriendGroupsActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle("Friend Group Deletion")
                                .setMessage("Are you sure you want to proceed?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If FriendGroup.getSelected returns null once this flag
                                        // is cleared, groupCallback falls back to showing "All".
                                        group.selected = false;
                                        NetworkService.request("DELETE", mContext, "friend_groups/" + group.id, new JsonObject(), groupCallback);
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    } else {
                        // an unsaved group only exists locally
                        currentUser().friendGroups.remove(group);
                        // With the draft removed, "All" becomes the current group and the screen
                        // returns to "Edit" mode.
                        group = FriendGroup.findByName(currentUser().friendGroups, "All");
                        group.select();
                        disableInputs();
                        etGroupName.setText("");
                        ivGroupSymbol.setBackgroundResource(R.drawable.rounded_edit_text);
                        updateAdapters();
                    }
                }
                break;
            case R.id.new_group:
                if(save.getText().toString().compareTo("Edit") == 0) {
                    // enableInputs copies the old group's members before group is replaced, which
                    // is why friendIds is reset to an empty list a few lines below.
                    enableInputs();
                    // A new group gets id "0", which makes its first save a POST, an empty name,
                    // and symbol 0 until the user picks one.
                    group = new FriendGroup("0", "", new ArrayList<String>(), true);
                    group.setSymbol(0);
                    friendIds = new ArrayList<String>();
                    save.setVisibility(View.VISIBLE);
                    editGroup.setVisibility(View.VISIBLE);
                    ivDelete.setVisibility(View.VISIBLE);
                    etGroupName.setText(group.name);
                    ivGroupSymbol.setBackgroundResource(R.drawable.rounded_edit_text);
                    // The draft joins the user's list at once so it shows in the groups list;
                    // deleting it before saving removes it without a request.
                    currentUser().friendGroups.add(group);
                    group.select();
                    updateAdapters();
                }
                break;
            case R.id.group_save:
                String name = etGroupName.getText().toString();
                // In "Edit" mode this button only unlocks the inputs and relabels itself "Save";
                // no request is sent.
                if(save.getText().toString().compareTo("Edit") == 0){
                    enableInputs();
                } else {
                    // Spaces are stripped only for this check: "  " gives length 0 and nothing
                    // happens, while " Hiking " passes and is stored with its spaces.
                    if (name.replace(" ", "").length() > 0) {
                        // Built-in groups keep their name even if the text field was changed.
                        if (notDefault(group) && name.compareTo("") != 0) {
                            group.name = name;
                        }
                        // A group without a symbol takes the currently selected category, or
                        // symbol 0 when no category is selected.
                        if (group.symbol == null) {
                            group.symbol = Category.getSelected();
                            if (group.symbol == null) {
                                group.setSymbol(0);
                            }
                        }

                        // This replaces the membership entirely with the group's members as
                        // toggled on this screen.
                        group.friendIds = friendIds;

                        JsonObject json = new JsonObject();
                        JsonObject params = new JsonObject();
                        params.addProperty("name", group.name);
                        params.addProperty("symbol_id", group.symbol.id);
                        json.add("friend_group", params);
                        Gson gson = new Gson();
                        // gson.toJson turns the id list into text such as ["12","34"], so
                        // friend_ids goes out as one JSON-encoded string property, not as a nested
                        // array.
                        json.addProperty("friend_ids", gson.toJson(group.friendIds));
                        // id "0" marks a group not yet stored on the server
                        if (group.id.compareTo("0") == 0) {
                            NetworkService.request("POST", mContext, "friend_groups", json, groupCallback);
                        } else {
                            NetworkService.request("PUT", mContext, "friend_groups/" + group.id, json, groupCallback);
                        }
                    }
                }
                break;
        }
    }

    void enableInputs(){
        // The copy keeps member toggles off the group until save assigns the list back;
        // enableInputs must run while group is the one being edited.
        friendIds = new ArrayList<String>(group.friendIds);
        etGroupName.setEnabled(true);
        ivGroupSymbol.setEnabled(true);
        // Delete is offered only for groups that are not built in, while the symbol image is shown
        // for all of them.
        if(notDefault(group)){
            ivDelete.setVisibility(View.VISIBLE);
        }
        ivGroupSymbol.setVisibility(View.VISIBLE);
        save.setText("Save");
    }

    /**
     * Returns to "Edit" mode: fields locked, delete and symbol hidden.
     */
    void disableInputs(){
        etGroupName.setEnabled(false);
        ivGroupSymbol.setEnabled(false);
        ivDelete.setVisibility(View.INVISIBLE);
        ivGroupSymbol.setVisibility(View.INVISIBLE);
        save.setText("Edit");
    }

    /**
     * Built-in groups are matched by exact, case-sensitive name, so a group named "work" counts as
     * user-made.
     */
    boolean notDefault(FriendGroup group){
        return group.name.compareTo("All") != 0 &&
                group.name.compareTo("Favorites") != 0 &&
                group.name.compareTo("School") != 0 &&
                group.name.compareTo("Work") != 0;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.from_right, R.anim.to_left);
    }

    /**
     * Shared by POST, PUT and DELETE; when the request fails nothing changes and the screen stays
     * in its current mode.
     */
    FutureCallback<JsonObject> groupCallback = new FutureCallback<JsonObject>() {
        @Override
        public void onCompleted(Exception e, JsonObject result) {
            if (e == null) {
                // The selection is read before the list is rebuilt; with none selected, the name
                // "All" is shown and looked up afterwards.
                FriendGroup fg = FriendGroup.getSelected();
                String selectedName = "All";
                if (fg != null) {
                    selectedName = fg.name;
                }
                ArrayList<FriendGroup> newGroups = new ArrayList<FriendGroup>();
                // Every group is rebuilt from the reply, and the one named like the old selection
                // is selected, so a just-posted group with id "0" gives way to its server copy
                // with the real id.
                for(JsonElement je : result.get("friend_groups").getAsJsonArray()){
                    FriendGroup newGroup = new FriendGroup();
                    newGroup.friendGroupFromJson(je.getAsJsonObject());
                    if(fg != null && newGroup.name.compareTo(fg.name) == 0){
                        newGroup.select();
                        FriendGroupsActivity.group = newGroup;
                    }
                    newGroups.add(newGroup);
                }
                currentUser().setFriendGroups(newGroups);
                etGroupName.setText(selectedName);
                // group is set again by name from the stored list, which also covers the case
                // where no group was selected before the reply.
                FriendGroupsActivity.group = FriendGroup.findByName(currentUser().friendGroups, selectedName);
                updateAdapters();
                disableInputs();
            }
        }
    };

    /**
     * Shows the symbol categories, except "all", in a one-column grid. A tap selects that category
     * at once; OK copies the selected category to the static group and refreshes the groups list,
     * while Cancel restores the category that was selected when the dialog opened.
     */
    public static class SymbolDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            final Category originalPick = Category.getSelected();
            final Activity activity = getActivity();
            ArrayList<Category> categories = Category.removeCategory("all");


            final GridView gridView = new GridView(activity);
            final SymbolAdapter adapter = new SymbolAdapter(activity, R.layout.symbol_item, categories);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // make the hover color "transparent"
            gridView.setAdapter(adapter);
            gridView.setNumColumns(1);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The list and the adapter are rebuilt on each tap so the grid redraws with
                    // the new selection marked.
                    ArrayList<Category> cats = Category.removeCategory("all");
                    Category selected = Category.findById(cats.get(position).id);
                    Category.select(cats, selected);
                    final SymbolAdapter ad = new SymbolAdapter(activity, R.layout.symbol_item, Category.removeCategory("all"));
                    gridView.setAdapter(ad);
                }
            });

            return new AlertDialog.Builder(activity)
                    .setView(gridView)
                    .setTitle("Pick Symbol")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Category c = Category.getSelected();
                            group.symbol = c;
                            updateAdapter(User.getInstance().friendGroups, lvGroups, "com.solrenia.whatup.adapters.GroupListAdapter");
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel undoes grid taps only when a category was selected at opening;
                        // otherwise the last tapped category stays selected.
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            if (originalPick != null) {
                                ArrayList<Category> cats = Category.removeCategory("all");
                                Category.select(cats, originalPick);
                            }
                        }
                    })
                    .create();
        }
    }


    /**
     * Builds fresh adapters over the user's current lists and rebinds both list views, keeping the
     * static adapter fields in step with what is on screen.
     */
    void updateAdapters(){
        groupsAdapter = (GroupListAdapter)updateAdapter(currentUser().friendGroups, lvGroups, "com.solrenia.whatup.adapters.GroupListAdapter");
        membersAdapter = (GroupMemberAdapter)updateAdapter(currentUser().friends, lvFriends,"com.solrenia.whatup.adapters.GroupMemberAdapter");
    }

    /**
     * Creates the adapter class named by adapterName through its first public constructor, called
     * with the shared context and the list, so each class named here needs one public constructor
     * taking exactly those two arguments. Reflection errors are only printed.
     */
    static BaseAdapter updateAdapter(ArrayList<?> list, ListView lv, String adapterName){
        BaseAdapter adapter = null;
        try {
            Class<?> c = Class.forName(adapterName);
            Constructor<?> constructor = c.getConstructors()[0];
            adapter = (BaseAdapter)constructor.newInstance(mContext,list);

        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return adapter;
    }

}
