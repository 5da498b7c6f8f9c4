/*
 * Lets the user pick a semicolon-separated CSV file and replaces the current app category's fields
 * and values with the file's rows. Tapping the file box opens a chooser through the result
 * launcher, which writes the picked content URI back into the box. The import button then checks
 * that the box is filled and that storage read permission is held, asking for it otherwise and
 * resuming in the permission callback. The import runs in an AsyncTask that shows a non-cancelable
 * progress dialog, reads the file, builds one provider batch and reports the outcome in a dialog.
 */
package com.soldevio.bodytracker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldevio.bodytracker.provider.ContractClass;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends BaseActivity {
    public static final int CHOOSE_FILE_REQUESTCODE = 1;

    /**
     * Request code matched in onRequestPermissionsResult so the import resumes once the read
     * permission is granted.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 2;

    private TextInputEditText selectFile;

    /**
     * Category whose rows are replaced, read from the "app_category" extra and 0 when it is
     * absent; only CSV rows whose category column parses to this value are imported.
     */
    private int appCategory;

    /**
     * Only on RESULT_OK is the picked URI stored as text in selectFile, which is the value
     * importData later reads; a cancelled pick leaves the previous text in place.
     */
    private ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            final int resultCode = result.getResultCode();
                            if (resultCode == Activity.RESULT_OK) {
                                final Intent intent = result.getData();
                                final Uri currentFileUri = intent.getData();
                                selectFile.setText(currentFileUri.toString());
                            }
                        }
                    });

    @Override
    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_import;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initExtraParams();
        initLayout();
    }

    private void initExtraParams() {
        final Intent intent = getIntent();
        appCategory = intent.getIntExtra("app_category", 0);
    }

    private void initLayout() {
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final TextView txtFile = findViewById(R.id.txtFile);
        txtFile.setText(getString(R.string.label_file) + getString(R.string.required_star));
        txtFile.setTypeface(fontBold);

        final TextView txtFileHint = findViewById(R.id.txtFileHint);
        txtFileHint.setTypeface(fontLight);

        selectFile = findViewById(R.id.edit_text_field);
        selectFile.setTypeface(fontLight);
        // Not focusable in touch mode, so a tap reaches the click listener and opens the chooser
        // instead of the keyboard; the path can only come from the picker.
        selectFile.setFocusableInTouchMode(false);
        selectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wildcard type offers every file, not only CSV files.
                openFile("*/*");
            }
        });

        final MaterialButton buttonImport = findViewById(R.id.btnImport);
        buttonImport.setTypeface(fontBold);
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    importData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a GET_CONTENT request for openable files of the given type. When the vendor pick
     * action resolves on the device, the chooser is built around it and the generic request is
     * added as an extra initial choice, so both are offered. Otherwise only the generic request is
     * used. A device with no handler gets a toast instead of a crash.
     */
    public void openFile(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Samsung "My Files" picker, offered first when it is installed
        Intent intentMyFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intentMyFiles.putExtra("CONTENT_TYPE", mimeType);
        intentMyFiles.addCategory(Intent.CATEGORY_DEFAULT);

        final Intent chooserIntent;
        if (getPackageManager().resolveActivity(intentMyFiles, 0) != null) {
            chooserIntent = Intent.createChooser(intentMyFiles, getString(R.string.label_open_file));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, getString(R.string.label_open_file));
        }

        try {
            activityResultLauncher.launch(chooserIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.label_no_file_manager), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty path shows the required-fields toast. With the permission held, the task starts at
     * once; otherwise the system dialog is shown, and the import continues only from
     * onRequestPermissionsResult.
     */
    private void importData() throws IOException {
        if (!(selectFile.getText().toString().equals(""))) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                importDataFromFileExecute();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            Toast.makeText(this, getString(R.string.required_fields), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE:
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading index 0; a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importDataFromFileExecute();
                }
        }
    }

    private void importDataFromFileExecute() {
        new ImportDatabaseCSVTask(this, selectFile.getText().toString()).execute();
    }

    /**
     * Runs the import off the main thread. Its result is -1 when the row loop sees a cancel or the
     * provider rejects the batch, 1 when a batch was applied, and 0 when no row qualified or the
     * file could not be read or parsed.
     */
    private class ImportDatabaseCSVTask extends AsyncTask<String, Void, Integer> {
        private Context context;
        private String url;
        private AlertDialog alertDialogProcess;
        // A provider failure is reported from the worker thread, where a Toast has no looper.
        private final Runnable showWrongError = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ImportActivity.this, getString(R.string.wrong_error), Toast.LENGTH_LONG).show();
            }
        };

        public ImportDatabaseCSVTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            AlertDialog.Builder progressDialog = new AlertDialog.Builder(context);
            progressDialog.setTitle(R.string.pref_backup_import_title);
            progressDialog.setView(R.layout.progress_data);
            progressDialog.setCancelable(false);
            // Dismisses the dialog and asks the task to stop without interrupting it; the worker
            // checks isCancelled before reading the file and before each row.
            progressDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(false);
                }
            });
            alertDialogProcess = progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Waits one second before any work, so a cancel pressed within that time is caught
                // by the isCancelled check below and the file is never read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            int resultImport = 0;
            try {
                if (!isCancelled()) {
                    try {
                        resultImport = importDataFromFile(url);
                    } catch (RemoteException e) {
                        // Provider errors are toasted on the UI thread and mapped to -1, so
                        // onPostExecute adds no result dialog on top of the toast.
                        runOnUiThread(showWrongError);
                        resultImport = -1;
                    } catch (OperationApplicationException e) {
                        runOnUiThread(showWrongError);
                        resultImport = -1;
                    }
                }
            } catch (IOException | NumberFormatException e) {
                // Reached when the file can't be read or a category column isn't an integer;
                // resultImport is still 0 here, so the failure message is shown.
                return resultImport;
            }

            return resultImport;
        }

        @Override
        protected void onPostExecute(Integer importResult) {
            // A result of -1 shows no dialog, 0 gives the failure message and 1 the success
            // message; the progress dialog is dismissed in every case.
            if (importResult != -1) {
                final AlertDialog.Builder alertDialogResult = new AlertDialog.Builder(context);
                alertDialogResult.setTitle(R.string.pref_backup_import_title);
                if (importResult > 0) {
                    alertDialogResult.setMessage(getString(R.string.backup_import_successful));
                } else {
                    alertDialogResult.setMessage(getString(R.string.backup_import_failed));
                }
                alertDialogResult.setCancelable(true);
                alertDialogResult.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogResult.show();
            }

            alertDialogProcess.dismiss();
        }

        /**
         * Reads the whole file into memory with ';' as the separator, then sorts rows by column
         * count: 9 columns are field rows, 5 are value rows, and any other count is skipped.
         * Header rows with "_id" first, rows with a required empty cell and rows of another
         * category are skipped too. Example: with appCategory 2, the value row "7;...;13;80;2" is
         * queued for insert, while "8;...;13;81;3" is not.
         */
        private int importDataFromFile(String url) throws IOException, RemoteException, OperationApplicationException {
            int result = 0;
            Uri uriFile = Uri.parse(url);
            InputStream inputStream = getContentResolver().openInputStream(uriFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            CSVReader csvReader = new CSVReader(inputStreamReader, ';');
            List<String[]> inputData = csvReader.readAll();
            csvReader.close();

            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // The two deletes come first in the same batch as the inserts, so the app category's
            // old rows are removed only when the new rows are applied with them, and other
            // categories stay. If no row qualifies, the batch is never applied and nothing is deleted.
            String[] categoryArgs = {String.valueOf(appCategory)};
            batch.add(ContentProviderOperation.newDelete(ContractClass.Fields.CONTENT_URI).withSelection("field_category = ?", categoryArgs).build());
            batch.add(ContentProviderOperation.newDelete(ContractClass.Values.CONTENT_URI).withSelection("field_category = ?", categoryArgs).build());

            boolean isImport = false;
            for (String[] row : inputData) {
                if (isCancelled()) {
                    return -1;
                }

                if (row.length == 9) {
                    if (row[0].equals("_id")) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    // Column 4 (the description) is the only field column allowed to be empty;
                    // below it is stored as SQL NULL rather than as an empty string.
                    if (row[0].equals("") || row[1].equals("") || row[2].equals("") || row[3].equals("")
                            || row[5].equals("") || row[6].equals("") || row[7].equals("") || row[8].equals("")) {
                        continue;
                    }

                    // parseInt throws NumberFormatException on a non-numeric category, which ends
                    // the whole import rather than skipping the row.
                    if (appCategory != Integer.parseInt(row[3])) {
                        continue;
                    }

                    values.put("_id", row[0]);
                    values.put("field_name",row[1]);
                    values.put("field_type", row[2]);
                    values.put("field_category", row[3]);
                    values.put("field_removable", row[5]);
                    values.put("field_archive", row[6]);
                    values.put("field_visible", row[7]);
                    values.put("field_order", row[8]);

                    if (row[4].equals("")) {
                        values.putNull("field_description");
                    } else {
                        values.put("field_description", row[4]);
                    }

                    batch.add(ContentProviderOperation.newInsert(ContractClass.Fields.CONTENT_URI).withValues(values).build());

                    // Records that at least one insert was queued; the two leading deletes alone
                    // never set it.
                    if (!isImport) {
                        isImport = true;
                    }

                } else if (row.length == 5) {
                    if (row[0].equals("_id")) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    if (row[0].equals("") || row[1].equals("") || row[2].equals("") || row[3].equals("") || row[4].equals("")) {
                        continue;
                    }

                    if (appCategory != Integer.parseInt(row[4])) {
                        continue;
                    }

                    values.put("_id",row[0]);
                    values.put("date",row[1]);
                    values.put("field_id", row[2]);
                    values.put("field_value", row[3]);
                    values.put("field_category", row[4]);

                    batch.add(ContentProviderOperation.newInsert(ContractClass.Values.CONTENT_URI).withValues(values).build());

                    if (!isImport) {
                        isImport = true;
                    }
                }
            }

            // applyBatch runs the deletes and inserts in list order. result becomes 1 only after
            // it returns, and a failure reaches doInBackground as RemoteException or
            // OperationApplicationException.
            if (isImport) {
                // The batch goes to the provider's own authority.
                getContentResolver().applyBatch(ContractClass.AUTHORITY, batch);
                result =  1;
            }

            return result;
        }
    }
}
