/*
 * Builds a settings screen that offers several ways to unlock premium functions. The activity only
 * creates the nested fragment and hands it to the inherited addSettingsFragment. The fragment
 * inflates R.xml.pref_premium, then gives each unlock preference a click listener. Each listener
 * opens a dialog, launches an external page or email draft, or calls a helper in Tools. The two
 * store-specific entries are wired only for a Korean or Chinese device language and are otherwise
 * removed. All listeners share the inherited context, activity and baseSettingsData.mAppSettings.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.OnUnlockedListener;
import com.gallatra.gentlewakeup.Tools.SendToFriendsResponse;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no preference logic of its own; everything on this screen lives in PremiumFragment.
 */
public class PremiumPreferenceActivity extends BaseSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment is built on every onCreate, and the saved state goes along, so whether an
        // existing fragment is reused after a restore is decided inside addSettingsFragment.
        PremiumFragment premiumFragment = new PremiumFragment();
        addSettingsFragment(premiumFragment, savedInstanceState);
    }

    public static class PremiumFragment  extends BaseSettingsFragment {
        /**
         * Precondition: preferenceKey must exist in the inflated XML, because findPreference
         * returns null for an unknown key and the next call would then throw. A click opens a
         * two-step dialog: the neutral button opens downloadURL with ACTION_VIEW, and the positive
         * button opens a mail draft that names the store. The listener returns true so the click
         * counts as handled.
         */
        public void alternativeStore(String preferenceKey, final String alternativeStoreName, final String downloadURL) {
            Preference alternativeStorePref = findPreference(preferenceKey);
            alternativeStorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder stepsBuilder = new AlertDialog.Builder(context);
                    stepsBuilder.setMessage("Download the app again from "+alternativeStoreName+" and receive a free unlock code for premium functions.");
                    stepsBuilder.setCancelable(true);
                    stepsBuilder.setNeutralButton(
                            "1.Download",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)));
                                }
                            });
                    stepsBuilder.setPositiveButton(
                            "2."+context.getString(R.string.sendMail),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String uriJustText = "store@vendor.example";
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // The query string is built by plain concatenation, so the
                                    // subject reads "<store name> unlock" and the body repeats the
                                    // store name.
                                    Uri data = Uri.parse("mailto:" + uriJustText +
                                            "?subject="+alternativeStoreName+" unlock&body=" + ("Hi, I have downloaded the app from "+alternativeStoreName+" and would like to get a free unlock code for it."));
                                    intent.setData(data);
                                    startActivity(intent);
                                }
                            });


                    AlertDialog stepsDialog = stepsBuilder.create();
                    stepsDialog.show();


                    return true;
                }
            });
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before any findPreference call below, since the keys only exist once the
            // XML is inflated.
            addPreferencesFromResource(R.xml.pref_premium);

            // Language is compared ignoring case, so a locale reporting "KO" also matches. When
            // the branch is not taken, the entry is removed from the screen instead of left
            // without a listener.
            if ((Locale.getDefault().getLanguage().equalsIgnoreCase("ko")) && (!"Huawei App Store".equals("ONE store"))  ) {
                alternativeStore("unlockByOneStore", "korean ONE store", "http://onestore.co.kr/userpoc/apps/view?pid=0000719892");
            } else {
                getPreferenceScreen().removePreference(findPreference("unlockByOneStore"));
            }

            // Locale.getLanguage() drops the region, so both zh_CN and zh_TW give "zh" and show
            // this entry.
            if ((Locale.getDefault().getLanguage().equalsIgnoreCase("zh"))  && (!"Huawei App Store".equals("Xiaomi Mi store"))) {
                alternativeStore("unlockByMiStore", "chinese Xiaomi Mi store", "http://app.mi.com/details?id=com.gallatra.gentlewakeup");
            } else {
                getPreferenceScreen().removePreference(findPreference("unlockByMiStore"));
            }

            Preference unlockByProVersion = findPreference("unlockByProVersion");
            unlockByProVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.launchProPageFromFreeVersion(context);
                    return true;
                }
            });

            // Like alternativeStore, this opens a two-step dialog: step one starts rating through
            // Tools.rateApp, and step two opens a form for reporting the review by email.
            Preference rateApp = findPreference("unlockByRateApp");
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder stepsBuilder = new AlertDialog.Builder(context);
                    stepsBuilder.setMessage(R.string.rateDescription);
                    stepsBuilder.setCancelable(true);
                    stepsBuilder.setNeutralButton(
                            "1."+context.getString(R.string.rate),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Tools.rateApp(context);
                                }
                            });
                    stepsBuilder.setPositiveButton(
                            "2."+context.getString(R.string.sendMail),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Not cancelable, so back presses and outside taps do not
                                    // close the form; only OK or Cancel do.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setCancelable(false);
                                    builder.setMessage("Please enter the following information about your review:");
                                    LinearLayout layout = new LinearLayout(context);
                                    layout.setOrientation(LinearLayout.VERTICAL);
                                    final EditText ratingInput = new EditText(context);
                                    // Only the keyboard changes to numeric; the value is still
                                    // read back as text.
                                    ratingInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    final EditText usernameInput = new EditText(context);
                                    TextView ratingLabel = new TextView(context);
                                    ratingLabel.setText("My rating in review:");
                                    TextView usernameLabel = new TextView(context);
                                    usernameLabel.setText("My username in review:");
                                    layout.addView(ratingLabel);
                                    layout.addView(ratingInput);
                                    layout.addView(usernameLabel);
                                    layout.addView(usernameInput);

                                    builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // a rating of 5 goes to a different address
                                            String uriJustText = "reviewb@vendor.example";
                                            // The test is an exact string match: "5" switches the
                                            // address, while "4", "05" or "5 " keep the first one.
                                            if (ratingInput.getText().toString().compareToIgnoreCase("5") == 0) uriJustText = "reviewg@vendor.example";
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // The subject carries the app name and variant from
                                            // Tools for the current mAppSettings. The body lists
                                            // the rating and username, each after a "->" marker on
                                            // its own line.
                                            Uri data = Uri.parse("mailto:" + uriJustText +
                                                    "?subject=Review "+ Tools.getAppNameAndVariant(context, false, baseSettingsData.mAppSettings) + "&body=" +
                                                    ("My rating in review:\n->"+ratingInput.getText()+"\n\nMy username in review:\n->"+usernameInput.getText()));
                                            intent.setData(data);
                                            startActivity(intent);
                                        }});
                                    // An empty listener is enough, because AlertDialog dismisses
                                    // itself when a button is pressed.
                                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    builder.setView(layout);

                                    final AlertDialog alert = builder.create();
                                    // The two watchers together keep OK enabled only while both
                                    // fields are non-empty. Each watcher checks its own new text
                                    // plus the other field's length. For example, rating "5" with
                                    // an empty username leaves OK disabled until a username is
                                    // typed.
                                    ratingInput.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0 && usernameInput.length() > 0 );
                                        }
                                    });

                                    usernameInput.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() > 0 && ratingInput.length() > 0 );
                                        }
                                    });

                                    // AlertDialog.getButton returns null until the dialog has been
                                    // shown, so show() has to come before the button is disabled.
                                    alert.show();
                                    // OK starts disabled because both fields start empty. The
                                    // watchers only re-enable it once the user has typed into
                                    // both.
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                }
                            });


                    AlertDialog stepsDialog = stepsBuilder.create();
                    stepsDialog.show();

                    return true;
                }
            });


            // Code entry and checking are done entirely by Tools.enterUnlockCode. The listener
            // here only logs the resulting settings after a successful unlock.
            Preference unlockCode = findPreference("unlock");
            unlockCode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Tools.enterUnlockCode(context, baseSettingsData.mAppSettings,
                            new OnUnlockedListener(){
                        @Override
                        public void onUnlocked() {
                            Log.d("", "onUnlocked: "+ baseSettingsData.mAppSettings.toString());
                        }
                    });
                    return true;
                }
            });

            // On a successful send, the callback unlocks the single feature "PREMIUM_FUNCTIONS"
            // through Tools.unlockFeatures and shows the congratulation string. On failure it
            // shows the failure string with the returned message on a new line.
            final Preference recommendToFriends = findPreference("unlockByRecommend");
            recommendToFriends.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    SendToFriendsResponse sendToFriendsResponse = new SendToFriendsResponse() {
                        public void onSendToFriendsResponse(boolean success, String message) {
                            if (success) {
                                // unlockFeatures takes a list, so the one feature is wrapped in a
                                // fresh ArrayList.
                                ArrayList<String> features = new ArrayList<String>();
                                features.add("PREMIUM_FUNCTIONS");
                                Tools.unlockFeatures(context, baseSettingsData.mAppSettings, null,
                                        features, context.getString(R.string.congrats_unlock), false);
                            } else {
                                Tools.showMessage(context.getString(R.string.failed_with_message) +"\n" +message, context);
                            }
                        }
                    };
                    // The response object is passed in rather than a result returned, so the
                    // unlock happens later, whenever sendToFriends reports back.
                    Tools.sendToFriends(context, 10, sendToFriendsResponse, activity);
                    return true;
                }
            });
        }

        /**
         * The body is empty, so calls from the base class change nothing on this screen.
         */
        @Override
        public void updateUI() {

        }
    }
}
