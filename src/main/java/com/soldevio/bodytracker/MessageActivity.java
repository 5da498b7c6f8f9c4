/*
 * Shows one message chosen by the integer "id" extra, filling a title, a body text and up to two
 * buttons: the rate prompt, the battery-optimization prompt or the premium offer. Opening the rate
 * or premium message sets its preference flag to false, and MessagesActivity reads that flag when
 * it rebuilds its list on resume. Of the three purchase extras, only the rate message's second
 * button carries them on, to SendActivity.
 */
package com.soldevio.bodytracker;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.settings.MainPreferences;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public class MessageActivity extends BaseActivity {
    /**
     * Message id from the intent. A missing extra gives 0, which falls to the default branch and
     * hides both buttons.
     */
    private int id;
    /**
     * Purchase flags received from the caller under the keys is_unlimited, is_sub_1 and is_sub_2;
     * they are kept only to pass them on unchanged.
     */
    private boolean isLocalUnlimited;
    private boolean isLocalSubscribed1;
    private boolean isLocalSubscribed2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initExtraParams();
        initLayout();
    }

    private void initExtraParams() {
        id = getIntent().getIntExtra("id", 0);
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        isLocalSubscribed1 = getIntent().getBooleanExtra("is_sub_1", false);
        isLocalSubscribed2 = getIntent().getBooleanExtra("is_sub_2", false);
    }

    private void initLayout() {
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final TextView textViewTitle = findViewById(R.id.textTitle);
        textViewTitle.setTypeface(fontBold);
        final TextView textViewMessage = findViewById(R.id.textMessage);
        textViewMessage.setTypeface(fontLight);
        final MaterialButton buttonFirst = findViewById(R.id.btnFirst);
        buttonFirst.setTypeface(fontBold);
        final MaterialButton buttonSecond = findViewById(R.id.btnSecond);
        buttonSecond.setTypeface(fontBold);
        // 1: rate message, 4: battery optimization, 5: premium offer
        switch (id) {
            case 1:
                // Clearing this flag marks the rate message as opened for the list screen's next
                // rebuild.
                MainPreferences.getInstance(this).setIsDialog("PREF_IS_RATE_DIALOG", false);
                buttonFirst.setVisibility(View.VISIBLE);
                buttonSecond.setVisibility(View.VISIBLE);
                textViewTitle.setVisibility(View.VISIBLE);
                textViewTitle.setText(R.string.rate_dialog_title);
                textViewMessage.setText(R.string.rate_dialog_message);
                buttonFirst.setText(R.string.rate_dialog_ok);
                buttonFirst.setTypeface(fontBold);
                buttonFirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a connection only a toast is shown. With one, the store link is
                        // tried first; if no installed app can handle it, startActivity throws
                        // ActivityNotFoundException and the same package is opened through the web
                        // link instead.
                        if (TrackerLab.isInternetConnection(MessageActivity.this)) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.link_market, getPackageName()))));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(getString(R.string.link_http, getPackageName()))));
                            }
                        } else
                            Toast.makeText(MessageActivity.this, getString(R.string.str_no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                });
                buttonSecond.setText(R.string.rate_dialog_problem);
                buttonSecond.setTypeface(fontBold);
                buttonSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The problem-report screen receives the same purchase flags this screen
                        // received.
                        final Intent intent = new Intent(getApplicationContext(), SendActivity.class);
                        intent.putExtra("is_unlimited", isLocalUnlimited);
                        intent.putExtra("is_sub_1", isLocalSubscribed1);
                        intent.putExtra("is_sub_2", isLocalSubscribed2);
                        startActivity(intent);
                    }
                });
                break;
            case 5:
                // As with the rate message, the unlimited-offer flag is cleared as soon as this
                // message is shown.
                MainPreferences.getInstance(this).setIsDialog("PREF_IS_UNLIMITED_DIALOG", false);
                buttonFirst.setVisibility(View.VISIBLE);
                buttonSecond.setVisibility(View.GONE);
                textViewTitle.setVisibility(View.VISIBLE);
                textViewTitle.setText(R.string.drawer_item_pro);
                textViewMessage.setText(R.string.buy_text);
                buttonFirst.setText(R.string.premium_know_more);
                buttonFirst.setTypeface(fontBold);
                buttonFirst.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent intent = new Intent(getApplicationContext(), PremiumActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case 4:
                // isIgnoringBatteryOptimizations needs API 23, so below Marshmallow this case
                // changes nothing and the views keep their layout defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    toolBarTitle.setText(R.string.pref_notification_title);
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(getPackageName());
                    // When the app is already exempt, only a done text is shown; otherwise a
                    // single settings button leads to the system request.
                    if (isIgnoringBatteryOptimizations) {
                        buttonFirst.setVisibility(View.GONE);
                        buttonSecond.setVisibility(View.GONE);
                        textViewTitle.setVisibility(View.GONE);
                        textViewMessage.setText(getString(R.string.doze_dialog_done));
                    } else {
                        buttonFirst.setVisibility(View.VISIBLE);
                        buttonSecond.setVisibility(View.GONE);
                        textViewTitle.setVisibility(View.GONE);
                        textViewMessage.setText(getString(R.string.doze_dialog_text, getString(android.R.string.ok)));
                        buttonFirst.setText(R.string.settings);
                        buttonFirst.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    showAskForBatteryOptimizationRequest();
                                }
                            }
                        });
                    }
                }
                break;
            default:
                buttonFirst.setVisibility(View.GONE);
                buttonSecond.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens the system request to exempt this app from battery optimizations; the app is named by
     * a package: URI built from its own package name.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showAskForBatteryOptimizationRequest() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_message;
    }
}
