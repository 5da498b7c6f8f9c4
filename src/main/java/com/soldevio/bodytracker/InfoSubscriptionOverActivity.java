/*
 * Offers either a route to the premium screen or a choice of which fields stay visible. Field
 * choice happens in SelectFieldsActivity, launched through the result launcher. On RESULT_OK, its
 * "id" string list is converted to integers and passed to selectFields, which hides every field
 * and then shows only the chosen ones in one provider batch before opening MainActivity. Back
 * either returns normally or goes to the home screen, depending on the "flag" extra.
 */
package com.soldevio.bodytracker;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class InfoSubscriptionOverActivity extends BaseActivity {
    /**
     * Read from the "flag" extra and false when it is absent; when false, back opens the home
     * screen instead of the previous screen.
     */
    private boolean isBack;
    private boolean isLocalUnlimited;

    private int id;

    /**
     * A non-OK result changes nothing; errors from applying the visibility batch become a toast,
     * and the screen stays open.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            final int resultCode = result.getResultCode();
                            if (resultCode == Activity.RESULT_OK) {
                                final Intent data = result.getData();
                                try {
                                    selectFields(TrackerLab.stringListToIntegerList(data.getStringArrayListExtra("id")));
                                } catch (RemoteException e) {
                                    Toast.makeText(
                                            getBaseContext(),
                                            getResources().getString(R.string.wrong_error),
                                            Toast.LENGTH_LONG).show();
                                } catch (OperationApplicationException e) {
                                    Toast.makeText(
                                            getBaseContext(),
                                            getResources().getString(R.string.wrong_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initExtraParams();
        initLayout();
    }

    private void initExtraParams() {
        final Intent intent = getIntent();
        isLocalUnlimited = intent.getBooleanExtra("is_unlimited", false);
        isBack = intent.getBooleanExtra("flag", false);
    }

    private void initLayout() {
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolBarTitle.setText(TrackerLab.getNameFromCategory(this, MyApp.getCategoryType()));

        final TextView itemPremiumOver = findViewById(R.id.itemPremiumOver);
        itemPremiumOver.setTypeface(fontLight);

        final TextView textOrLimit = findViewById(R.id.textOrLimit);
        textOrLimit.setTypeface(fontLight);

        final TextView itemLimitTerms = findViewById(R.id.itemLimitTerms);
        // The limit in the terms text is the fixed value 10, passed as a string format argument.
        itemLimitTerms.setText(getString(R.string.premium_limit_terms_short, Integer.toString(10)));
        itemLimitTerms.setTypeface(fontLight);

        final MaterialButton buttonKnowMore = findViewById(R.id.button_know_more);
        buttonKnowMore.setTypeface(fontBold);
        buttonKnowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PremiumActivity.class);
                startActivity(i);
            }
        });


        final MaterialButton buttonSelectFields = findViewById(R.id.button_select_fields);
        buttonSelectFields.setTypeface(fontBold);
        buttonSelectFields.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SelectFieldsActivity.class);
                // Both extras are always sent as true from this screen.
                i.putExtra("flag", true);
                i.putExtra("is_unlimited", true);
                activityResultLauncher.launch(i);
            }
        });
    }

    /**
     * The first update carries no selection, so it sets field_visible to 0 across the whole fields
     * URI; the per-id updates that follow set 1 on the chosen rows. Both run in one applyBatch
     * call in list order, so hiding always comes before showing. Example: ids [3, 5] give three
     * operations and leave only rows 3 and 5 visible. An empty list hides every field.
     */
    private void selectFields(ArrayList<Integer> selectFields) throws RemoteException, OperationApplicationException {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        ContentValues values = new ContentValues();

        values.clear();
        values.put("field_visible", 0);
        batch.add(ContentProviderOperation.newUpdate(ContractClass.Fields.CONTENT_URI).withValues(values).build());

        values.clear();
        values.put("field_visible", 1);
        for(int fieldId: selectFields) {
            batch.add(ContentProviderOperation.newUpdate(ContractClass.Fields.CONTENT_URI)
                    .withSelection("_id == ?", new String[] {Integer.toString(fieldId) })
                    .withValues(values).build());
        }

        getContentResolver().applyBatch(ContractClass.AUTHORITY, batch);

        // MainActivity opens only after the batch succeeds; an exception skips this, and the
        // caller shows the toast.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        if (isBack) {
            super.onBackPressed();
        } else {
            // Launching the home category does not finish this activity, so it stays in the back
            // stack.
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_info_subscription_over;
    }
}
