/*
 * Turns each detected step into an updated daily count: onStep reads today's stored value through
 * the content resolver, adds one, passes the new total to every registered Listener and inserts it
 * back under today's date. setSteps passes a given value to the listeners without touching stored
 * data. Listeners are called in the order they were added, on the thread that calls onStep or
 * setSteps.
 */
package com.soldevio.bodytracker.accelerometer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.soldevio.bodytracker.MyApp;
import com.soldevio.bodytracker.model.TrackerLab;
import com.soldevio.bodytracker.provider.ContractClass;
import com.soldevio.bodytracker.provider.DatabaseHelper;

import java.util.ArrayList;

public class StepDisplayer implements StepListener {

    private ArrayList<Listener> mListeners = new ArrayList<Listener>();
    private Context mContext;

    public StepDisplayer(Context context)
    {
        mContext = context;
    }

    public void setSteps(int steps) {
        notifyListener(steps);
    }

    @Override
    public void onStep() {
        String date = TrackerLab.todayDateToStore();

        int value = getCurrentSteps(date);

        // The pre-increment changes value itself, so the listeners and the inserted row get the
        // same number: a stored 41 becomes 42 in both.
        notifyListener(++value);

        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("field_id", DatabaseHelper.STEP_DEFAULT_ID);
        values.put("field_value", value);
        values.put("field_category", MyApp.CATEGORY_STEP);
        mContext.getContentResolver().insert(ContractClass.Values.CONTENT_URI, values);
    }

    public interface Listener {
        void stepsChanged(int value);
    }

    public int getCurrentSteps(String date) {
        ContentResolver resolver = mContext.getContentResolver();
        // Selection args: date and step field id
        Cursor cursor = resolver.query(ContractClass.Values.CONTENT_URI, null, null,
                new String[]{date, "14"}, null);

        // Only the first row is read. With no cursor or no rows the count is 0, so the first step
        // of a day yields 1.
        int result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("field_value"));
            }
            cursor.close();
        }

        return result;
    }

    public void addListener(Listener l) {
        mListeners.add(l);
    }

    public void notifyListener(int value) {
        for (Listener listener : mListeners)
            listener.stepsChanged(value);
    }
}
