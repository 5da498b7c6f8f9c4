/*
 * A screen with one button that exports the app's two content-provider tables into a single
 * semicolon-separated CSV file under BodyTracker/Backups in external storage. Pressing the button
 * checks the write permission and requests it if it is missing; once granted, it starts
 * ExportDatabaseCSVTask. The task shows a progress dialog with a Cancel button and writes the file
 * off the UI thread. It then dismisses the progress dialog and reports success or failure in a
 * second dialog.
 */
package com.soldevio.bodytracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldevio.bodytracker.provider.ContractClass;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class ExportActivity extends BaseActivity {
    /**
     * The request code matched in onRequestPermissionsResult. Results with any other code are
     * ignored here.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    protected int getLayout() {
        return R.layout.activity_export;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    private void initLayout() {
        ((MaterialToolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExportActivity.this.onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.textTitle)).setTypeface(this.fontLight);
        MaterialButton btnExport = findViewById(R.id.btnExport);
        btnExport.setTypeface(this.fontBold);
        btnExport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ExportActivity.this.exportData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the permission is already granted the export starts at once. Otherwise it starts only
     * from onRequestPermissionsResult, after the user grants it.
     */
    private void exportData() throws IOException {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            exportDataExecute();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // A denied or dismissed request, which gives empty grantResults, does nothing, so the
            // user must press Export again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportDataExecute();
            }
        }
    }

    private void exportDataExecute() {
        new ExportDatabaseCSVTask(this).execute();
    }

    protected int getActivityType() {
        return ACTIVITY_BACK;
    }

    /**
     * The context is this activity and is used both for the dialogs and for the content resolver.
     * An AsyncTask runs only once, so each export creates a new instance.
     */
    private class ExportDatabaseCSVTask extends AsyncTask<String, Void, Integer> {
        private AlertDialog alertDialogProcess;
        private Context context;

        public ExportDatabaseCSVTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.pref_backup_export_title);
            builder.setView(R.layout.progress_data);
            // Back and outside touches cannot dismiss this dialog, so Cancel is the only way to
            // close it while the export runs.
            builder.setCancelable(false);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // cancel(false) does not interrupt the worker thread. queryTable notices the
                    // request through isCancelled before each row.
                    ExportDatabaseCSVTask.this.cancel(false);
                }
            });
            AlertDialog showingDialog = builder.show();
            this.alertDialogProcess = showingDialog;
            showingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialog) {
                }
            });
        }

        // 1 on success, -1 when cancelled, 0 on write error
        protected Integer doInBackground(String... params) {
            try {
                // Keeps the progress dialog up for at least one second before any data is written.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                if (exportTable()) {
                    return 1;
                }
                return -1;
            } catch (IOException e) {
                return 0;
            }
        }

        protected void onPostExecute(Integer result) {
            // A cancelled export shows no result dialog. Result 1 shows the success message with
            // the folder path, and 0 shows the failure message.
            if (result.intValue() != -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(R.string.pref_backup_export_title);
                if (result.intValue() == 1) {
                    builder.setMessage(ExportActivity.this.getString(R.string.backup_export_successful) + "\n\n/BodyTracker/Backups");
                } else {
                    builder.setMessage(ExportActivity.this.getString(R.string.backup_export_failed));
                }
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                    }
                });
                builder.show();
            }
            // The progress dialog is dismissed in every case, after any result dialog has been
            // shown.
            this.alertDialogProcess.dismiss();
        }

        private boolean exportTable() throws IOException {
            // The folder is created if absent. If that fails, the FileWriter below throws and
            // doInBackground returns 0.
            File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BodyTracker/Backups");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            Calendar currentDate = Calendar.getInstance();
            int day = currentDate.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, hence the +1. No part is zero-padded, so minute 7
            // appears as 7. The name goes down to the second, so two exports in the same second
            // target the same file.
            int month = currentDate.get(Calendar.MONTH) + 1;
            int year = currentDate.get(Calendar.YEAR);
            int seconde = currentDate.get(Calendar.SECOND);
            int minute = currentDate.get(Calendar.MINUTE);
            File backupFile = new File(exportDir, "backup_" + year + "_" + month + "_" + day + "_" + currentDate.get(Calendar.HOUR_OF_DAY) + "_" + minute + "_" + seconde + ".csv");
            // Semicolon is the field separator. The Fields table is written first and the Values
            // table after it in the same file, each with its own header row.
            CSVWriter csvWrite = new CSVWriter(new FileWriter(backupFile), ';');
            // If either table stops because of cancellation, the writer is closed and false is
            // returned, leaving a partial file on disk.
            if (!queryTable(csvWrite, ContractClass.Fields.CONTENT_URI, ContractClass.Fields.ALL_COLUMNS_PROJECTION)) {
                csvWrite.close();
                return false;
            } else if (!queryTable(csvWrite, ContractClass.Values.CONTENT_URI, ContractClass.Values.ALL_COLUMNS_PROJECTION)) {
                csvWrite.close();
                return false;
            } else {
                csvWrite.close();
                return true;
            }
        }

        /**
         * Writes the cursor's column names as a header, then every row with each column read as a
         * string. It returns false only when the task has been cancelled, and it closes the cursor
         * first.
         */
        private boolean queryTable(CSVWriter csvWrite, Uri uri, String[] allColumns) throws IOException {
            Cursor curCSV = this.context.getContentResolver().query(uri, allColumns, null, null, null);
            csvWrite.writeNext(curCSV.getColumnNames());
            while (curCSV.moveToNext()) {
                if (isCancelled()) {
                    curCSV.close();
                    return false;
                }
                String[] line = new String[curCSV.getColumnNames().length];
                for (int n = 0; n < curCSV.getColumnNames().length; n++) {
                    line[n] = curCSV.getString(n);
                }
                csvWrite.writeNext(line);
            }
            curCSV.close();
            return true;
        }
    }
}
