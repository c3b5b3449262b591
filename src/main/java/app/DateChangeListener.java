package app;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.ralmerel.fieldmate.ui.JournalFragment;

import java.util.ArrayList;

/**
 * Day tap in the journal calendar: the note of the day being edited is stored, the tapped day
 * becomes the edited day and its note is loaded. mode 1 is the journal.
 */
public final class DateChangeListener implements OnDateSelectedListener {

    public final JournalFragment fragment;
    public final ArrayList decorators;
    public final int mode;

    public DateChangeListener(JournalFragment fragment, ArrayList decorators, int mode) {
        this.fragment = fragment;
        this.decorators = decorators;
        this.mode = mode;
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        JournalFragment journalFragment = this.fragment;
        // The text changes made here are not the user's, so JournalSearchWatcher skips them.
        journalFragment.isLoading.set(true);
        // Stores the text under the previous day and empties the editor, as loadNote leaves it
        // unchanged for a day without a note.
        journalFragment.saveNote(true);
        journalFragment.today = date;
        widget.removeDecorators();
        // Single selection cleared the marked entry days; they are marked again.
        journalFragment.loadDates();
        widget.setDateSelected(date, true);
        widget.addDecorators(this.decorators);
        journalFragment.loadNote();
        journalFragment.isLoading.set(false);
    }
}
