/*
 * Composes a support email from the user's message plus a block of system details and hands it to
 * an email app. Intent extras set flags that choose a suffix appended to the package name in that
 * block. Sending is attempted only when TrackerLab reports an internet connection, and only when
 * some app can handle a mailto intent.
 */
package com.soldevio.bodytracker;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevio.bodytracker.model.TrackerLab;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public class SendActivity extends BaseActivity {

    /**
     * Flags read from the "is_unlimited", "is_code", "is_sub_1" and "is_sub_2" extras, each
     * defaulting to false; they only affect the suffix in sendMessage.
     */
    private boolean isLocalUnlimited, isLocalPremiumPurchased,
            isLocalMonthlySubscribed, isLocalYearlySubscribed;

    private TextInputEditText message;

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_send;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initExtraParams();

        initLayout();
    }

    private void initExtraParams() {
        isLocalUnlimited = getIntent().getBooleanExtra("is_unlimited", false);
        isLocalPremiumPurchased = getIntent().getBooleanExtra("is_code", false);
        isLocalMonthlySubscribed = getIntent().getBooleanExtra("is_sub_1", false);
        isLocalYearlySubscribed = getIntent().getBooleanExtra("is_sub_2", false);
    }

    private void initLayout() {
        // Setup the toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView title = findViewById(R.id.text_title);
        title.setTypeface(fontLight);

        TextView text = findViewById(R.id.text_message);
        // The label text is followed by the required-field star string.
        text.setText(getString(R.string.label_message) + getString(R.string.required_star));
        text.setTypeface(fontText);

        this.message = findViewById(R.id.edit_message);
        this.message.setTypeface(fontLight);

        MaterialButton send = findViewById(R.id.btn_send);
        send.setTypeface(fontBold);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only a toast is shown and no email intent is built.
                if (TrackerLab.isInternetConnection(SendActivity.this)) {
                    sendMessage();
                } else {
                    Toast.makeText(SendActivity.this,
                            getString(R.string.str_no_internet_connection),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void sendMessage() {

        // Stays ".base" unless unlimited; then the first true flag wins in the order code,
        // monthly, yearly, and unlimited with no flag set still yields ".base".
        String suff = ".base";

        if (isLocalUnlimited) {
            if (isLocalPremiumPurchased) {
                suff = ".code";
            } else if (isLocalMonthlySubscribed) {
                suff = ".sub.1";
            } else if (isLocalYearlySubscribed) {
                suff = ".sub.2";
            }
        }

        // The user's text comes first, then a blank line and the system block with SDK level,
        // device name, and package name with suffix plus version code and name.
        String info = this.message.getText().toString() + "\n\n" +
                getString(R.string.label_system_information) +
                "\nAndroid SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")" +
                "\nDevice: " + getDeviceName() +
                "\nApp: " + getPackageName() + suff + " " + BuildConfig.VERSION_CODE + " (" + BuildConfig.VERSION_NAME + ")";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.drawer_item_report));
        intent.putExtra(Intent.EXTRA_TEXT, info);

        // If no app resolves the intent nothing happens and the user gets no message.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Avoids repeating the maker: model "Maker X1" with manufacturer "Maker" gives "Maker X1",
     * while model "X1" gives "Maker X1"; the prefix check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

}
