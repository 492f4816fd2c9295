/*
 * Lets the user rename a WordGroup in an AlertDialog prefilled with its current name. On Apply the
 * text is checked against the group names loaded when this object was constructed. A valid name is
 * saved locally, reported through the DefaultCallback, then sent to the server with PutGroup.
 * setDefaultCallback must be called before the user can press Apply, because renameWordGroup calls
 * the callback without a null check.
 */
package uk.co.syvovel.thechairmansbao.Dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PutGroup;

public class RenameWordGroupDialog {

    /**
     * Loaded once when the object is created, so groups added or renamed afterwards are not seen
     * by validateGroupName.
     */
    private final List<WordGroup> wordGroups = WordGroup.listAll(WordGroup.class);
    private final Activity activity;
    private final WordGroup wordGroup;
    private EditText editGroupName;
    private DefaultCallback defaultCallback;

    public RenameWordGroupDialog(Activity activity, WordGroup wordGroup) {
        this.activity = activity;
        this.wordGroup = wordGroup;
    }

    @SuppressLint("SetTextI18n")
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Set the layout for the dialog
        builder.setView(R.layout.dialog_editname);
        // Set the dialog title
        builder.setTitle("Rename Group Name");

        // Set the action buttons
        builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            // AlertDialog buttons dismiss the dialog after the listener returns anyway, so an
            // invalid name also closes this dialog and only the error dialog remains.
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Rename only once the new name passes validation
                if (validateGroupName(editGroupName.getText().toString())) {
                    dialog.dismiss();
                    renameWordGroup(editGroupName.getText().toString());
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        // Set after show() and only hides the keyboard; when no view has focus, getCurrentFocus
        // returns null and the resulting exception is caught and printed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Looked up after show() because the layout is inflated then; the Apply listener reads
        // this field later.
        editGroupName = dialog.findViewById(R.id.editGroupName);

        editGroupName.setText(wordGroup.getGroup_name());
    }

    private void renameWordGroup(String name) {
        // The untrimmed text is stored even though validation trimmed it; for example, " Verbs "
        // passes when no group is named "Verbs" and is saved with its spaces.
        wordGroup.setGroup_name(name);
        wordGroup.save();
        // The caller is told of success before the server call, whose outcome the empty callback
        // below ignores.
        defaultCallback.onFinished(true, name);

        // group_id must parse as an int, or Integer.parseInt throws NumberFormatException after
        // the local save has already happened.
        new PutGroup().putWordGroup(Integer.parseInt(wordGroup.getGroup_id()), wordGroup.getGroup_playlist_key(), name, new DefaultCallback() {

            @Override
            public void onFinished(boolean successful, String message) {

            }
        });
    }

    public void setDefaultCallback(DefaultCallback defaultCallback) {
        this.defaultCallback = defaultCallback;
    }

    private boolean validateGroupName(String name) {
        String errorMessage = "";
        boolean noErrorsFound = true;
        ArrayList<String> errorsList = new ArrayList<>();
        ArrayList<String> groupTitles = new ArrayList<>();
        for (WordGroup wordGroup : wordGroups) {
            groupTitles.add(wordGroup.getGroup_name());
        }

        // Names are compared exactly, so keeping the group's own current name counts as a
        // duplicate and is rejected, while a case change such as "verbs" to "Verbs" is accepted.
        if (name.trim().equals("")) { //make sure title is not left blank
            noErrorsFound = false;
            errorsList.add("Group Name Cannot Be Left Empty");
        } else if (groupTitles.contains(name.trim())) { //make sure group title is not a used group already
            noErrorsFound = false;
            errorsList.add("Group already exists, please choose another name");
        }

        // At most one message is collected because the two checks are exclusive; each message gets
        // a trailing newline.
        for (int i = 0; i < errorsList.size(); i++) {
            errorMessage += errorsList.get(i) + "\n";
        }

        // The error dialog opens on top, and the method returns false without touching the group.
        if (!noErrorsFound) {
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage(errorMessage)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        return noErrorsFound;
    }
}
