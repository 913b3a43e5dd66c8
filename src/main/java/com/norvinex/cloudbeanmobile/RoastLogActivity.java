/*
 * Shows the ticks of a roast profile as table rows and lets the user choose, for each row after
 * the first, a temperature or a time button, rename the profile, save it into one of six numbered
 * slots, open ProfileActivity, or return to MainActivity. onResume picks the profile and calls
 * populateLogTable, which rebuilds the rows and buttonPairs together. Each row's buttons carry
 * their zero-based row index as a tag. selectionListener uses that index to reach the button pair
 * and the matching tick in profile.getProfileList(). The save dialog's buttons carry their slot
 * number, which slotListener turns into an AppPrefs key.
 */
package com.norvinex.cloudbeanmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvinex.cloudbeanmobile.core.AppPrefs;
import com.norvinex.cloudbeanmobile.core.BaseActivity;
import com.norvinex.cloudbeanmobile.core.Functions;
import com.norvinex.cloudbeanmobile.data.Profile;
import com.norvinex.cloudbeanmobile.data.Tick;

import java.util.ArrayList;
import java.util.Locale;

public class RoastLogActivity extends BaseActivity {

    /**
     * Pixels per dp from Functions.getDpToPixel, set in onCreate before onResume can build rows;
     * dp sizes are multiplied by it, e.g. 145 dp at a density of 2 gives a 290 px wide button
     * container.
     */
    private static float density;
    private TableLayout logTable;
    private Profile profile;
    /**
     * One pair per tick in list order: entry i holds the temperature ("first") and time ("second")
     * buttons of row i + 1. It must stay aligned with profile.getProfileList(), because both are
     * looked up with the same index tag.
     */
    private ArrayList<Pair<Button, Button>> buttonPairs;
    /**
     * The slot-choosing dialog while it is open, kept so slotListener can cancel it; null
     * otherwise.
     */
    private AlertDialog saveDialog;
    /**
     * Made visible in onResume only when Profile.isLoadFromProfile() is true; nothing here hides
     * it again.
     */
    private Button autoButton;

    // region Listeners

    private View.OnClickListener selectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Button.class.isInstance(v)) {
                Button button = (Button) v;
                // Both tags are set in populateLogTable: the index is the zero-based row, and the
                // position is "first" for the temperature button and "second" for the time button.
                int index = (Integer) button.getTag(R.string.KEY_ROAST_BTN_INDEX);
                String position = button.getTag(R.string.KEY_ROAST_BTN_POS).toString();

                Pair<Button, Button> pair = buttonPairs.get(index);
                Button unselected = null;
                if (position.equals("first")) {
                    unselected = pair.second;
                } else {
                    unselected = pair.first;
                }

                // The other button of the pair is reset to the unselected look, so at most one
                // button per row shows as selected.
                unselected.setBackground(getResources().getDrawable(R.drawable.style_roast_btn_unselected));
                unselected.setTextColor(getResources().getColor(R.color.roast_log_btn_unselected_font));

                if (position.equals("first")) {
                    button.setBackground(getResources().getDrawable(R.drawable.style_roast_temp_btn));
                    button.setTextColor(getResources().getColor(R.color.roast_log_btn_temp_font));

                    // autoBy 1 goes with the temperature button and 2 with the time button;
                    // populateLogTable reads this value back to restore the highlight when the
                    // table is rebuilt.
                    profile.getProfileList().get(index).setAutoBy(1);
                } else {
                    button.setBackground(getResources().getDrawable(R.drawable.style_roast_time_btn));
                    button.setTextColor(getResources().getColor(R.color.roast_log_btn_time_font));

                    profile.getProfileList().get(index).setAutoBy(2);
                }
            }
        }
    };

    private View.OnClickListener profileNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // There is nothing to name until the shown profile holds at least one tick.
            if (profile == null ||
                    profile.getProfileList().size() == 0) {
                Functions.alert(RoastLogActivity.this,
                        getResources().getString(R.string.roast_alert_warning_save),
                        getResources().getString(R.string.roast_alert_warning_save_desc));
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RoastLogActivity.this);

            builder.setTitle(R.string.roast_alert_profile_title);

            // The input is prefilled with the current name, or left empty when the name is null.
            final EditText nameInput = new EditText(RoastLogActivity.this);
            builder.setView(nameInput);
            String name = profile.getName();
            nameInput.setText(name == null ? "" : name);

            builder.setPositiveButton(R.string.roast_alert_profile_positive_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The field is read when the button is tapped, so the name goes to whichever
                    // profile is shown at that moment.
                    if (profile != null) {
                        profile.setName(nameInput.getText().toString());
                    }
                }
            });

            // A null listener means the button only dismisses the dialog.
            builder.setNegativeButton(R.string.roast_alert_profile_negative_btn, null);

            builder.show();
        }
    };

    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (profile == null ||
                    profile.getProfileList().size() == 0) {
                Functions.alert(RoastLogActivity.this,
                        getResources().getString(R.string.roast_alert_warning_save),
                        getResources().getString(R.string.roast_alert_warning_save_desc));
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(RoastLogActivity.this);

            builder.setNegativeButton(R.string.roast_alert_profile_negative_btn, null);

            // The dialog is created before its view is set and is kept in saveDialog, so
            // slotListener can close it when a slot is picked.
            saveDialog = builder.create();

            saveDialog.setTitle(getResources().getString(R.string.roast_alert_save_title));

            LinearLayout layout = new LinearLayout(RoastLogActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Runs for i = 1 to 6, giving six slot buttons. Each button's tag is the Integer slot
            // number, which slotListener reads back.
            for (int i = 1; i != 7; i++) {
                Button button = new Button(RoastLogActivity.this);

                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                button.setText(String.format(
                        getResources().getString(R.string.roast_alert_save_btn_name), i));
                button.setTextColor(getResources().getColor(R.color.default_font));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                button.setAllCaps(false);

                button.setBackground(getResources().getDrawable(R.drawable.style_roast_save_profile_btn));
                button.setTag(i);

                button.setOnClickListener(slotListener);

                layout.addView(button);
            }

            // Wrapping the button list in a ScrollView lets it scroll if the six buttons are
            // taller than the dialog.
            ScrollView scrollView = new ScrollView(RoastLogActivity.this);
            scrollView.addView(layout);

            saveDialog.setView(scrollView);
            saveDialog.show();
        }
    };

    private View.OnClickListener slotListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is closed first, even if the save below is skipped.
            if (saveDialog != null) {
                saveDialog.cancel();
                saveDialog = null;
            }

            if (Button.class.isInstance(v) && profile != null) {

                // Reads the slot number set as the tag in saveListener; if this yields null,
                // nothing is saved.
                Integer index = Functions.as(((Button) v).getTag(), Integer.class);

                if (index != null) {
                    // Slot 3, for example, stores the profile under "profile_3"; Locale.US keeps
                    // the number in ASCII digits whatever the device locale is.
                    AppPrefs.setObject(String.format(Locale.US, "profile_%d", index), profile);
                }
            }
        }
    };

    private View.OnClickListener loadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent profileActivity = new Intent(RoastLogActivity.this, ProfileActivity.class);
            startActivity(profileActivity);
        }
    };

    private View.OnClickListener autoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mainActivity = new Intent(RoastLogActivity.this, MainActivity.class);
            // Together these flags clear the current task, so MainActivity starts as its only
            // activity and Back does not return here.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainActivity);
        }
    };

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roast_log);

        logTable = (TableLayout) findViewById(R.id.tableLogs);

        Button profileNameButton = (Button) findViewById(R.id.btnProfileName);
        profileNameButton.setOnClickListener(profileNameListener);

        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(saveListener);

        Button loadButton = (Button) findViewById(R.id.btnLoad);
        loadButton.setOnClickListener(loadListener);

        autoButton = (Button) findViewById(R.id.btnAuto);
        autoButton.setOnClickListener(autoListener);

        density = Functions.getDpToPixel(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The profile is chosen again on every resume, so coming back from ProfileActivity shows
        // the newly selected profile.
        if (Profile.isLoadFromProfile()) {
            profile = Profile.getAutoPlay();
            autoButton.setVisibility(View.VISIBLE);
        } else {
            profile = Profile.getCurrent();
        }

        // With no profile, the table keeps whatever rows it already shows.
        if (profile != null) {
            populateLogTable();
        }
    }

    private void populateLogTable() {
        if (buttonPairs == null) {
            buttonPairs = new ArrayList<>();
        }
        // pairs are indexed by row, so they are rebuilt together with the rows
        buttonPairs.clear();

        // Child 0 comes from the layout and is kept; all later rows are removed. For example, 5
        // children leads to 4 views being removed, starting at position 1.
        int count = logTable.getChildCount();
        if (count > 1) {
            logTable.removeViews(1, count - 1);
        }

        // The row number shown to the user is one-based; the button tags use index - 1 to match
        // buttonPairs and the tick list.
        int index = 1;
        for (Tick tick : profile.getProfileList()) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER);

            TextView idView = createLogCell();
            idView.setText(String.valueOf(index));
            row.addView(idView);

            TextView timeView = createLogCell();
            timeView.setText(Functions.secondsTommssStr(tick.getTime()));
            row.addView(timeView);

            TextView temView = createLogCell();
            temView.setText(String.format(getResources().getString(R.string.format_sign_c), tick.getTemp()));
            row.addView(temView);

            TextView heatView = createLogCell();
            heatView.setText(String.valueOf(tick.getHeat()));
            row.addView(heatView);

            TextView fanView = createLogCell();
            // The shown fan value is the tick's fan minus 2.5, clamped at zero: 4.0 shows as "1.5"
            // and 2.0 shows as "0.0".
            double fan = tick.getFan() - 2.5;
            fan = fan >= 0 ? fan : 0;
            fanView.setText(String.valueOf(fan));
            row.addView(fanView);

            LinearLayout buttonContainer = new LinearLayout(this);
            buttonContainer.setLayoutParams(new TableRow.LayoutParams((int) (145 * density), ViewGroup.LayoutParams.MATCH_PARENT));
            ((TableRow.LayoutParams) buttonContainer.getLayoutParams()).setMargins(
                    (int) (0.5f * density), 0, 0, (int) (0.5f * density));
            buttonContainer.setBackgroundColor(getResources().getColor(R.color.default_bg));
            buttonContainer.setGravity(Gravity.CENTER);
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);

            Button temButton = new Button(this);
            // A width of 0 with weight 1 on both buttons splits the container's width equally
            // between them.
            temButton.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (26 * density)));
            ((LinearLayout.LayoutParams) temButton.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) temButton.getLayoutParams()).setMargins(
                    (int) (4 * density), 0, 0, 0);
            temButton.setGravity(Gravity.CENTER);
            temButton.setBackground(getResources().getDrawable(R.drawable.style_roast_btn_unselected));
            temButton.setTextColor(getResources().getColor(R.color.roast_log_btn_unselected_font));
            temButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            temButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            temButton.setText(getResources().getString(R.string.roast_btn_temp));
            temButton.setPadding(0, 0, 0, 0);
            temButton.setAllCaps(false);
            temButton.setTag(R.string.KEY_ROAST_BTN_INDEX, index - 1);
            temButton.setTag(R.string.KEY_ROAST_BTN_POS, "first");
            temButton.setOnClickListener(selectionListener);
            buttonContainer.addView(temButton);

            Button timeButton = new Button(this);
            timeButton.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (26 * density)));
            ((LinearLayout.LayoutParams) timeButton.getLayoutParams()).weight = 1;
            ((LinearLayout.LayoutParams) timeButton.getLayoutParams()).setMargins(
                    (int) (6 * density), 0, (int) (4 * density), 0);
            timeButton.setGravity(Gravity.CENTER);
            timeButton.setBackground(getResources().getDrawable(R.drawable.style_roast_btn_unselected));
            timeButton.setTextColor(getResources().getColor(R.color.roast_log_btn_unselected_font));
            timeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            timeButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            timeButton.setText(getResources().getString(R.string.roast_btn_time));
            timeButton.setPadding(0, 0, 0, 0);
            timeButton.setAllCaps(false);
            timeButton.setTag(R.string.KEY_ROAST_BTN_INDEX, index - 1);
            timeButton.setTag(R.string.KEY_ROAST_BTN_POS, "second");
            timeButton.setOnClickListener(selectionListener);
            buttonContainer.addView(timeButton);

            // Any autoBy value other than 1 highlights the time button, so exactly one button of
            // the pair starts out selected.
            if (tick.getAutoBy() == 1) {
                temButton.setBackground(getResources().getDrawable(R.drawable.style_roast_temp_btn));
                temButton.setTextColor(getResources().getColor(R.color.roast_log_btn_temp_font));
            } else {
                timeButton.setBackground(getResources().getDrawable(R.drawable.style_roast_time_btn));
                timeButton.setTextColor(getResources().getColor(R.color.roast_log_btn_time_font));
            }

            // Pairs are added in row order, which keeps each pair's position equal to its buttons'
            // index tag.
            buttonPairs.add(new Pair<>(temButton, timeButton));

            // The first row's buttons are hidden but still stored in buttonPairs, so the later
            // indexes stay aligned.
            if (1 == index) {
                temButton.setVisibility(View.GONE);
                timeButton.setVisibility(View.GONE);
            }

            row.addView(buttonContainer);

            logTable.addView(row);
            index++;
        }
    }

    private TextView createLogCell() {
        // The truncation to int can drop the margin: at a density of 1, 0.5 becomes 0, while at a
        // density of 3 it becomes 1 px.
        int margin = (int) (0.5f * density);
        TextView logTextView = new TextView(this);
        logTextView.setGravity(Gravity.CENTER);
        logTextView.setBackgroundColor(getResources().getColor(R.color.default_bg));
        logTextView.setTextColor(getResources().getColor(R.color.default_font));
        logTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        logTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        logTextView.setPadding(0, (int) (12 * density), 0, (int) (12 * density));
        logTextView.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TableRow.LayoutParams) logTextView.getLayoutParams()).setMargins(
                margin, 0, 0, margin);
        return logTextView;
    }
}
