/*
 * Builds a journal screen with a note editor above a calendar, placed in a SplitterView that keeps
 * its slider position under "journal_slider_position". On creation it marks each stored diary date
 * on the calendar, selects today, loads today's note and attaches five calendar decorators. Notes
 * are keyed by a yyyymmdd integer built from the today field, read in loadNote and written in
 * saveNote, which onStop calls without clearing the text. Date changes and text edits go to
 * DateChangeListener and JournalSearchWatcher, both given this fragment and the shared filter
 * list.
 */
package com.ralmerel.fieldmate.ui;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.ralmerel.fieldmate.R;

import app.ui.AppManager;
import app.DateChangeListener;

import app.map.dialog.JournalChipFilter;
import app.map.dialog.DefaultJournalFilter;
import app.map.dialog.JournalSearchWatcher;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import app.compat.FontCompatBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class JournalFragment extends Fragment {

    public SplitterView splitter;
    public MaterialCalendarView calendar;
    public EditText noteInput;
    /**
     * The day whose note is loaded and saved; onCreateView sets it from CalendarDay.today().
     */
    public CalendarDay today;
    public CalendarDay pendingDate;
    /**
     * Filled by loadDates with one CalendarDay per stored diary date and cleared at the start of
     * each load.
     */
    public ArrayList entries;
    public AtomicBoolean isLoading;

    /**
     * Rebuilds entries from the data store. Each non-null date is cut down to year, month and day
     * of month, then selected on the calendar.
     */
    public final synchronized void loadDates() {
        entries.clear();

        ArrayList<Date> dates = (ArrayList<Date>) AppManager.instance.dataStore.getDiaryDates();

        for (Date d : dates) {
            // mark the day of each journal entry as selected
            CalendarDay day;
            if (d == null) {
                day = null;
            }
            else {
                Calendar instance = Calendar.getInstance();
                instance.setTime(d);
                int year = instance.get(Calendar.YEAR);
                int month = instance.get(Calendar.MONTH);
                int dayOfMonth = instance.get(Calendar.DAY_OF_MONTH);
                // clear() drops the hour, minute, second and millisecond, so entries at 09:15 and
                // 21:40 on the same date map to the same CalendarDay.
                instance.clear();
                instance.set(year, month, dayOfMonth);
                day = CalendarDay.from(instance);
            }
            if (day != null) {
                calendar.setDateSelected(day, true);
            }
            // entries gets one element for each returned date, built directly from the Date rather
            // than from the trimmed day.
            entries.add(new CalendarDay(d));
        }
    }

    public final synchronized void saveNote(boolean reset) {
        String text = noteInput.getText().toString();

        // Month is treated as zero-based, so year Y, month index 0 and day 5 give Y*10000 + 1*100
        // + 5, which is Y*10000 + 105.
        int time = today.getYear() * (100 * 100) + today.getDay() +
            (today.getMonth() + 1) * 100;

        // Stored under the key of the day being edited (today, until a day is picked).
        AppManager.instance.dataStore.saveDiary(time, text);

        // Passing true clears the editor and moves the cursor to the start; onStop passes false so
        // the text stays.
        if (reset) {
            noteInput.setText("");
            noteInput.setSelection(0);
        }
    }

    public final synchronized void loadNote() {
        int time = today.getYear() * (100 * 100) + today.getDay() +
            (today.getMonth() + 1) * 100;

        String note = AppManager.instance.dataStore.loadDiary(time);

        // An empty stored note leaves the editor as it is, so text already shown is not replaced.
        if (note.isEmpty()) {
            return;
        }

        noteInput.setText(note);
        // Puts the cursor after the last character of the loaded note.
        noteInput.setSelection(note.length());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout)inflater.inflate(R.layout.fragment_journal, container, false);

        // create calendar and text boxes
        isLoading = new AtomicBoolean(false);

        calendar = new MaterialCalendarView(root.getContext());
        calendar.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.journal_background));
        calendar.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);

        int topPadding = root.getResources().getDimensionPixelSize(R.dimen.note_padding_top);
        int horizontalPadding = root.getResources().getDimensionPixelSize(R.dimen.note_padding_horizontal);

        noteInput = new EditText(root.getContext());
        noteInput.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.note_background));

        String hint = "Text";
        noteInput.setHint(FontCompatBase.translateString(hint));
        noteInput.setGravity(Gravity.TOP | Gravity.START);
        noteInput.setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
        noteInput.setSingleLine(false);

        // splitter between note input and calendar
        splitter = root.findViewById(R.id.journal_splitter);
        splitter.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.journal_background));
        splitter.setSliderPos("journal_slider_position");

        splitter.setTopView(noteInput);
        splitter.setBottomView(calendar);

        // entries must exist before loadDates runs, because loadDates clears it first.
        entries = new ArrayList<>();

        // load calendar data
        loadDates();

        // select today in calendar
        today = CalendarDay.today();
        // loadNote below builds its key from today, so today must be set before it runs.
        if (today != null) {
            calendar.setDateSelected(today, true);
        }

        // update note text input
        loadNote();

        // journal filters
        ArrayList filters = new ArrayList<>();
        // The integers 0 to 3 select each chip filter's behaviour; the same list, in this order,
        // is passed to both listeners below.
        filters.add(new JournalChipFilter(this, root, 0));
        filters.add(new DefaultJournalFilter(root));
        filters.add(new JournalChipFilter(this, root, 1));
        filters.add(new JournalChipFilter(this, root, 2));
        filters.add(new JournalChipFilter(this, root, 3));

        // add event filters to calendar; the calendar reloads its decorators so they draw at once
        calendar.addDecorators(filters);

        // DateChangeListener gets this fragment, the filter list and code 1.
        calendar.setOnDateChangedListener(new DateChangeListener(this, filters, 1));
        noteInput.addTextChangedListener(new JournalSearchWatcher(this, filters));

        return root;
    }

    @Override
    public final void onStop() {
        // Saves under today's key without clearing, so leaving the screen keeps both the stored
        // note and the editor text.
        saveNote(false);
        super.onStop();
    }
}
