/*
 * Fragment with no view of its own that opens a date picker as soon as it is created, then writes
 * the chosen date into the activity's calendar EditText. The first date shown comes from the
 * birthday argument, given as Unix seconds in a string. The static selectedDate takes its place
 * once a date has been picked.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.evterex.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class DatePickerFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Chosen date in Unix seconds. It is static, so it outlives this fragment and overrides the
     * birthday on later openings.
     */
    public  static long selectedDate;

    String birthday;
    long birthdayTime;

    public static DatePickerFragment newInstance(String birthday){

        Bundle params = new Bundle();
        params.putString("birthday", birthday);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        if (extras != null) {
            birthday = extras.getString("birthday");

            if(birthday != null && !birthday.equals("")) {
                // Long.valueOf throws if the argument is not a plain number.
                birthdayTime = Long.valueOf(birthday);
            }
        }

        Calendar c = Calendar.getInstance();

        // Zero means unset, and the stored seconds are multiplied by 1000 to give milliseconds.
        if(birthdayTime > 1){
            c.setTimeInMillis(birthdayTime * 1000);
        }

        if(selectedDate > 1){
            c.setTimeInMillis(selectedDate * 1000);
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, year, month, day);
       datePickerDialog.show(getActivity().getFragmentManager(), "DatePikerFragment");

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        EditText textCalendar = (EditText)getActivity().findViewById(R.id.editTextCalendarPersonalData);
        // Calendar months start at zero. For example, picking 5 March 2001 gives monthOfYear 2 and
        // the text "5/3/2001".
        String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
        textCalendar.setText(date);

        Calendar calendar = Calendar.getInstance();

        // set(year, month, day) keeps the current time of day, so selectedDate includes it.
        calendar.set(year, monthOfYear, dayOfMonth);

        selectedDate = calendar.getTimeInMillis()/1000;

    }
}
