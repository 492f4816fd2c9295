/*
 * Shows an AlertDialog whose radio buttons and/or checkboxes are built at run time from title
 * lists, and reports the result through DialogCallback when the positive button is pressed. The
 * two shorter showDialog overloads pass into the five-argument one, and a null title list hides
 * that section. Each control's view id is its index in its title list, so the checked radio id can
 * be returned as is and checkbox changes can be written into checkBoxes_status by position. The
 * static isShowing flag and showingIn reference keep a second dialog from opening over the first
 * in the same activity.
 */
package uk.co.syvovel.thechairmansbao.Dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import uk.co.syvovel.thechairmansbao.R;

public class ListDialog {

    /**
     * Static, so it is shared by every ListDialog. While any one is open, further showDialog calls
     * from the same activity do nothing. It is reset by the dismiss listener, which never runs when
     * the activity is destroyed (e.g. rotated) with the dialog open, so showingIn names the
     * activity it was shown in.
     */
    private static boolean isShowing = false;
    private static WeakReference<Activity> showingIn = new WeakReference<>(null);
    /**
     * One entry per checkbox, in title order; cleared on each show and handed by reference to the
     * callback, so a later showDialog on this object also clears the list the callback received.
     */
    private final ArrayList<Boolean> checkBoxes_status = new ArrayList<>();
    private final Activity activity;
    private final String title;
    private final String positiveButton;
    /**
     * Assigned on each show and read by the positive-button listener, so it belongs to the most
     * recent dialog shown from this object.
     */
    private RadioGroup radioGroup;

    public ListDialog(Activity activity, String title, String positiveButton) {
        this.activity = activity;
        this.title = title;
        this.positiveButton = positiveButton;
    }

    /**
     * Radio-only form: the checkbox section is hidden and the callback gets an empty status list.
     */
    public void showDialog(int currentRadSelection, ArrayList<String> rad_titles, final DialogCallback dialogCallback) {
        showDialog(currentRadSelection, rad_titles, null, null, dialogCallback);
    }

    /**
     * Checkbox-only form: the radio section is hidden, so the callback gets -1 as radioSelection.
     */
    public void showDialog(ArrayList<String> checkbox_titles, ArrayList<Boolean> checkbox_statuses, final DialogCallback dialogCallback) {
        showDialog(-1, null, checkbox_titles, checkbox_statuses, dialogCallback);
    }

    public void showDialog(int currentRadSelection, ArrayList<String> rad_titles, ArrayList<String> checkbox_titles, ArrayList<Boolean> checkbox_statuses, final DialogCallback dialogCallback) {
        // Opens when no ListDialog is open, or when the open one belongs to another activity
        // instance, such as one recreated while a dialog was showing.
        if (!isShowing || showingIn.get() != activity) {
            isShowing = true;
            showingIn = new WeakReference<>(activity);
            checkBoxes_status.clear();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Set the layout for the dialog
            builder.setView(R.layout.dialog_list);
            // Set the dialog title
            builder.setTitle(title);

            // Set the action buttons
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The checked id is the radio's index, or -1 when none was chosen; the status
                    // list already holds every checkbox toggle made before the press.
                    dialogCallback.onSelection(radioGroup.getCheckedRadioButtonId(), checkBoxes_status);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs after either button or a back/outside cancel, which lets showDialog
                    // open again.
                    isShowing = false;
                }
            });

            AlertDialog dialog = builder.create();

            // Views given through builder.setView(int) are inflated when the dialog is shown, so
            // the findViewById lookups below must come after show().
            dialog.show();

            LinearLayout checkbox_ll = dialog.findViewById(R.id.checkbox_ll);
            radioGroup = dialog.findViewById(R.id.sortGroup);

            if (rad_titles != null) {
                for (String rad_title : rad_titles) {
                    RadioButton radioButton = new RadioButton(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A top margin of 3dp converted to pixels for the device; at density 2.0 that
                    // is 6 px.
                    layoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics()), 0, 0);
                    // The id is the index of the first matching title, so repeated titles share an
                    // id; with unique titles, the button at position 2 gets id 2.
                    radioButton.setId(rad_titles.indexOf(rad_title));
                    radioButton.setText(rad_title);
                    radioButton.setVisibility(View.VISIBLE);
                    radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    radioButton.setLayoutParams(layoutParams);
                    radioButton.setTextColor(Color.BLACK);

                    // currentRadSelection is an index into rad_titles; -1 or an out-of-range value
                    // leaves every button unchecked.
                    if (currentRadSelection!=-1 && radioButton.getId() == currentRadSelection) {
                        radioButton.setChecked(true);
                    }
                    radioGroup.addView(radioButton);
                }
            } else {
                radioGroup.setVisibility(View.GONE);
            }

            if (checkbox_titles != null) {
                for (String checkbox_title : checkbox_titles) {
                    final CheckBox checkBox = new CheckBox(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics()), 0, 0);
                    checkBox.setId(checkbox_titles.indexOf(checkbox_title));
                    checkBox.setText(checkbox_title);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    checkBox.setLayoutParams(layoutParams);
                    checkBox.setTextColor(Color.BLACK);

                    //noinspection ConstantConditions
                    if (checkbox_statuses != null && checkbox_statuses.size() > checkBox.getId() && checkbox_statuses.get(checkBox.getId()) != null) {
                        checkBox.setChecked(checkbox_statuses.get(checkBox.getId()));
                    }

                    // Appended at this box's position because boxes are added in title order; the
                    // listener below then overwrites that slot by id.
                    checkBoxes_status.add(checkBox.isChecked());

                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            //noinspection SuspiciousMethodCalls
                            checkBoxes_status.set(checkBox.getId(), isChecked);
                        }
                    });

                    checkbox_ll.addView(checkBox);
                }
            } else {
                checkbox_ll.setVisibility(View.GONE);
            }
        }
    }

    public interface DialogCallback {
        void onSelection(int radioSelection, ArrayList<Boolean> checkBoxStatuses);
    }

}
