package uk.co.syvovel.thechairmansbao.Dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import uk.co.syvovel.thechairmansbao.R;

/**
 * Dialog asking for a new WordGroup's name. It hands the name to the OnCreateListener, which
 * creates the group.
 */
public class CreateWordGroupDialog {

    private final Context context;
    private EditText editGroupName;
    private OnCreateListener onCreateListener;

    public CreateWordGroupDialog(Context context) {
        this.context = context;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set the layout for the dialog
        builder.setView(R.layout.dialog_editname);
        // Set the dialog title
        builder.setTitle("Create New Group");

        // Set the action buttons
        builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Create only once the name passes validation
                if (validateGroupName(editGroupName.getText().toString())) {
                    dialog.dismiss();
                    if (onCreateListener != null) {
                        onCreateListener.onCreated(editGroupName.getText().toString());
                    }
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

        // Hides the soft keyboard on dismiss, as RenameWordGroupDialog does. Any exception is
        // caught, such as when no view has focus.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Looked up only after show(), once the layout exists.
        editGroupName = dialog.findViewById(R.id.editGroupName);
    }

    public void setOnCreateListener(OnCreateListener onCreateListener) {
        this.onCreateListener = onCreateListener;
    }

    /**
     * Returns true for a non-blank name. A blank one shows an error dialog.
     */
    private boolean validateGroupName(String name) {
        if (name.trim().equals("")) { //make sure title is not left blank
            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage("Group Name Cannot Be Left Empty\n")
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
            return false;
        }
        return true;
    }

    public interface OnCreateListener {
        void onCreated(String groupName);
    }
}
