/*
 * Shows six saved roast profile slots and one warm-up setting, all read from AppPrefs. onCreate
 * wires every button, looks up the views and then calls loadProfileNames to fill the labels.
 * Tapping a slot loads its "profile_N" entry, hands it to Profile.setAutoPlay and restarts into
 * RoastLogActivity, while its delete button removes that key and blanks the label. The warm-up
 * dialog checks heat and fan, then stores a one-tick profile under "warm_up", which the warm-up
 * button loads before opening MainActivity.
 */
package com.norvinex.cloudbeanmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvinex.cloudbeanmobile.core.AppPrefs;
import com.norvinex.cloudbeanmobile.core.BaseActivity;
import com.norvinex.cloudbeanmobile.core.Functions;
import com.norvinex.cloudbeanmobile.data.Profile;
import com.norvinex.cloudbeanmobile.data.Tick;
import com.daimajia.swipe.SwipeLayout;

import java.util.Locale;

public class ProfileActivity extends BaseActivity {
    /**
     * Slots 1 to 6 match the tag on each delete and profile button and the N in the "profile_N"
     * preference key; the swipe rows are closed after their slot is deleted.
     */
    private SwipeLayout profileSwipe1;
    private SwipeLayout profileSwipe2;
    private SwipeLayout profileSwipe3;
    private SwipeLayout profileSwipe4;
    private SwipeLayout profileSwipe5;
    private SwipeLayout profileSwipe6;
    private TextView profileName1;
    private TextView profileName2;
    private TextView profileName3;
    private TextView profileName4;
    private TextView profileName5;
    private TextView profileName6;
    /**
     * Shows the warm-up heat and fan, with the fan given without its stored 2.5 offset.
     */
    private TextView warmUpText;
    /**
     * Finishes only this screen.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ProfileActivity.this.finish();
        }
    };
    /**
     * Clears Profile's static state first; NEW_TASK together with CLEAR_TASK makes MainActivity
     * the only activity left in the new task.
     */
    private View.OnClickListener goMainClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Profile.clearState();
            Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ProfileActivity.this.startActivity(intent);
        }
    };
    /**
     * The dialog is prefilled from the stored warm-up tick, and getWarmUpTick saves a default
     * first if none is stored.
     */
    private View.OnClickListener warmUpConfigClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
            builder.setTitle(R.string.profile_alert_warm_up_title);
            Tick tick = ProfileActivity.this.getWarmUpTick();
            View dialogView = ProfileActivity.this.getLayoutInflater().inflate(R.layout.layout_alert_warm_up, null);
            final EditText heatEdit = (EditText) dialogView.findViewById(R.id.editHeat);
            heatEdit.setText(String.format(Locale.US, "%.1f", tick.getHeat()));
            final EditText fanEdit = (EditText) dialogView.findViewById(R.id.editFan);
            // The stored fan value carries a 2.5 offset; the dialog shows it without. Both are
            // written with a decimal point, as Double.valueOf reads them back.
            fanEdit.setText(String.format(Locale.US, "%.1f", tick.getFan() - 2.5D));
            builder.setView(dialogView);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Empty or non-numeric text throws in Double.valueOf. The catch then closes
                    // the dialog with nothing saved and shows the step error.
                    try {
                        double heat = Double.valueOf(heatEdit.getText().toString());
                        String warmE1 = ProfileActivity.this.getResources().getString(R.string.profile_alert_warm_up_error);
                        // Heat must be a multiple of 0.5: 7.3 % 0.5 is about 0.3 and is rejected,
                        // while 7.5 % 0.5 is 0 and passes. The step check runs before the range
                        // check, so -0.5 passes the step check and is then caught by the range
                        // check.
                        if (heat % 0.5D != 0.0D) {
                            Functions.toast(ProfileActivity.this, warmE1);
                        } else if ((heat < 0.0D) || (heat > 10.0D)) {
                            Functions.toast(ProfileActivity.this, ProfileActivity.this.getResources().getString(R.string.profile_alert_warm_up_error2));
                        } else {
                            // Fan is parsed only after heat passes, so when both are bad only the
                            // heat error is shown.
                            double fan = Double.valueOf(fanEdit.getText().toString());
                            if (fan % 0.5D != 0.0D) {
                                Functions.toast(ProfileActivity.this, warmE1);
                            } else if ((fan < 0.0D) || (fan > 7.5D)) {
                                Functions.toast(ProfileActivity.this, ProfileActivity.this.getResources().getString(R.string.profile_alert_warm_up_error3));
                            } else {
                                // Example: an entered fan of 5.0 is saved as 7.5, but the label is
                                // formatted with the entered 5.0 so it matches what the dialog
                                // showed.
                                ProfileActivity.this.createWarmUpProfile(heat, fan + 2.5D);
                                ProfileActivity.this.warmUpText.setText(String.format(ProfileActivity.this.getResources().getString(R.string.profile_warm_up_name_format), heat, fan));
                            }
                        }
                    } catch (Exception e) {
                        Functions.toast(ProfileActivity.this, ProfileActivity.this.getResources().getString(R.string.profile_alert_warm_up_error));
                    }
                }
            });
            builder.show();
        }
    };
    /**
     * The button tag gives the slot number. For a number outside 1 to 6 the key is still removed,
     * but setProfileName and closeSwipe match no case and change nothing.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Only Button views, including subclasses, are handled; any other view type is
            // ignored.
            if ( Button.class.isInstance(view) )
            {

                String tag = null;
                if (view.getTag() != null) {
                    tag = view.getTag().toString();
                }
                if (tag != null) {
                    int i = Integer.valueOf(tag);
                    // This key format must produce the same string as the "profile_%s" lookup in
                    // profileClickListener, so the digits are plain in every locale.
                    AppPrefs.remove(String.format(Locale.US, "profile_%d", i));
                    ProfileActivity.this.setProfileName(i, "");
                    ProfileActivity.this.closeSwipe(i);
                }
            }
        }
    };
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Profile profile = null;
            if ( Button.class.isInstance(view) )
            {

                String tag = null;
                if (view.getTag() != null)
                    tag = view.getTag().toString();
                if (tag != null) {
                    // Only tags "1" to "6" load a profile. Any other tag, or a slot with nothing
                    // stored, leaves profile null and the tap does nothing.
                    switch (tag) {
                        case "1":
                        case "2":
                        case "3":
                        case "4":
                        case "5":
                        case "6":
                            profile = AppPrefs.getObject(String.format(Locale.getDefault(), "profile_%s", tag), Profile.class);
                            break;
                        default:
                            break;
                    }
                    if (profile != null) {
                        // The chosen profile is handed over through Profile's static state, then
                        // the task is cleared so RoastLogActivity starts alone.
                        Profile.setAutoPlay(profile);
                        Intent intent = new Intent(ProfileActivity.this, RoastLogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ProfileActivity.this.startActivity(intent);
                    }
                }
            }
        }
    };
    private View.OnClickListener warmUpClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // loadProfileNames in onCreate has already stored a default under "warm_up" when none
            // existed, before this button can be tapped.
            Profile.setWarmUp(AppPrefs.getObject("warm_up", Profile.class));
            Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ProfileActivity.this.startActivity(intent);
        }
    };

    /**
     * Builds a profile with a single tick carrying heat and fan and saves it under "warm_up",
     * replacing any earlier one. The fan passed in must already include the 2.5 offset.
     */
    private Profile createWarmUpProfile(double heat, double fan) {
        Profile profile = new Profile();
        profile.addProfile(new Tick(0, 0.0D, heat, fan));
        AppPrefs.setObject("warm_up", profile);
        return profile;
    }

    /**
     * Maps slot 1 to 6 onto its label; any other index is ignored.
     */
    private void setProfileName(int index, String name) {
        switch (index) {
            case 1:
                this.profileName1.setText(name);
                return;
            case 2:
                this.profileName2.setText(name);
                return;
            case 3:
                this.profileName3.setText(name);
                return;
            case 4:
                this.profileName4.setText(name);
                return;
            case 5:
                this.profileName5.setText(name);
                return;
            case 6:
                this.profileName6.setText(name);
                return;
        }
    }

    /**
     * Closes the swipe row for slot 1 to 6; any other index is ignored.
     */
    private void closeSwipe(int index) {
        switch (index) {
            case 1:
                this.profileSwipe1.close(true);
                return;
            case 2:
                this.profileSwipe2.close(true);
                return;
            case 3:
                this.profileSwipe3.close(true);
                return;
            case 4:
                this.profileSwipe4.close(true);
                return;
            case 5:
                this.profileSwipe5.close(true);
                return;
            case 6:
                this.profileSwipe6.close(true);
                return;
        }
    }

    private void loadProfileNames() {
        // Visits slots 1 to 6. A slot with no stored profile keeps the text its label already has.
        int i = 1;
        while (i != 7) {
            Profile profile = AppPrefs.getObject(String.format(Locale.US, "profile_%d", i), Profile.class);
            if (profile != null) {
                setProfileName(i, profile.getName());
            }
            i++;
        }
        Tick tick = getWarmUpTick();
        // With the default warm-up of heat 7.0 and stored fan 7.0, this shows heat 7.0 and fan
        // 4.5.
        this.warmUpText.setText(String.format(getResources().getString(R.string.profile_warm_up_name_format), tick.getHeat(), tick.getFan() - 2.5D));
    }

    /**
     * Returns the first tick of the stored warm-up profile. When none is stored, it first saves a
     * default with heat 7.0 and stored fan 7.0, which shows as 4.5.
     */
    private Tick getWarmUpTick() {
        Profile profile = AppPrefs.getObject("warm_up", Profile.class);
        if (profile == null)
            profile = createWarmUpProfile(7.0D, 7.0D);
        return profile.getProfileList().get(0);
    }

    /**
     * Listeners are attached before the label and swipe fields are assigned. That works because
     * the listeners read the fields only when clicked, but loadProfileNames must stay last because
     * it writes to those labels right away.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ImageButton goRoastButton = (ImageButton) findViewById(R.id.btnGoRoast);
        // Glide loads each drawable resource into its image button.
        Glide.with(this).load(R.drawable.img_profile).into(goRoastButton);
        goRoastButton.setOnClickListener(this.backClickListener);
        ImageButton goMainButton = (ImageButton) findViewById(R.id.btnGoMain);
        Glide.with(this).load(R.drawable.img_monitor).into(goMainButton);
        goMainButton.setOnClickListener(this.goMainClickListener);
        ImageButton warmUpConfigButton = (ImageButton) findViewById(R.id.btnWarmUpCfg);
        Glide.with(this).load(R.drawable.img_warnup_config).into(warmUpConfigButton);
        warmUpConfigButton.setOnClickListener(this.warmUpConfigClickListener);
        findViewById(R.id.btnDelete1).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnDelete2).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnDelete3).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnDelete4).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnDelete5).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnDelete6).setOnClickListener(this.deleteClickListener);
        findViewById(R.id.btnProfile1).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnProfile2).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnProfile3).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnProfile4).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnProfile5).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnProfile6).setOnClickListener(this.profileClickListener);
        findViewById(R.id.btnWarmUp).setOnClickListener(this.warmUpClickListener);
        this.profileName1 = ((TextView) findViewById(R.id.txtProfile1));
        this.profileName2 = ((TextView) findViewById(R.id.txtProfile2));
        this.profileName3 = ((TextView) findViewById(R.id.txtProfile3));
        this.profileName4 = ((TextView) findViewById(R.id.txtProfile4));
        this.profileName5 = ((TextView) findViewById(R.id.txtProfile5));
        this.profileName6 = ((TextView) findViewById(R.id.txtProfile6));
        this.warmUpText = ((TextView) findViewById(R.id.txtWarmUp));
        this.profileSwipe1 = ((SwipeLayout) findViewById(R.id.swipeProfile1));
        this.profileSwipe2 = ((SwipeLayout) findViewById(R.id.swipeProfile2));
        this.profileSwipe3 = ((SwipeLayout) findViewById(R.id.swipeProfile3));
        this.profileSwipe4 = ((SwipeLayout) findViewById(R.id.swipeProfile4));
        this.profileSwipe5 = ((SwipeLayout) findViewById(R.id.swipeProfile5));
        this.profileSwipe6 = ((SwipeLayout) findViewById(R.id.swipeProfile6));
        loadProfileNames();
    }
}
