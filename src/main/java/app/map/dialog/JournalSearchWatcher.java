/*
 * Watches the journal's search text. When the text switches between empty and non-empty, it resets
 * the fragment's pending date to its edited day and rebuilds the calendar. beforeTextChanged
 * records the old text and onTextChanged compares it with the new one, so the two must run in that
 * order for each edit. Both skip their work while the fragment reports loading.
 */
package app.map.dialog;

import android.text.Editable;
import android.text.TextWatcher;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.ralmerel.fieldmate.ui.JournalFragment;

import java.util.ArrayList;

public final class JournalSearchWatcher implements TextWatcher {

    public final JournalFragment fragment;
    public final ArrayList dates;
    /**
     * Holds the text as it was just before the current edit; it starts empty.
     */
    public String previousText;

    public JournalSearchWatcher(JournalFragment journalFragment, ArrayList arrayList) {
        this.fragment = journalFragment;
        this.dates = arrayList;
        this.previousText = "";
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (this.fragment.isLoading.get()) {
            return;
        }
        this.previousText = charSequence.toString();
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        JournalFragment journalFragment = this.fragment;
        if (journalFragment.isLoading.get()) {
            return;
        }
        String text = charSequence.toString();
        // Example: going from "" to "a", or from "a" to "", clears pendingDate, while going from
        // "a" to "ab" does not.
        if ((text.isEmpty() && !this.previousText.isEmpty()) || (this.previousText.isEmpty() && !text.isEmpty())) {
            journalFragment.pendingDate = null;
        }
        CalendarDay pendingDate = journalFragment.pendingDate;
        if (pendingDate == null || pendingDate.getDate().compareTo(journalFragment.today.getDate()) != 0) {
            // A fresh CalendarDay is built from today's date, so pendingDate is a separate object;
            // when pendingDate already equals today, nothing below runs.
            journalFragment.pendingDate = new CalendarDay(journalFragment.today.getDate());
            // Rebuild the calendar selection when the search text was cleared or started
            if (this.previousText.isEmpty() || text.isEmpty()) {
                journalFragment.calendar.removeDecorators();
                // The decorators are removed before saving and reloading, then re-added from the
                // list given at construction.
                journalFragment.saveNote(false);
                journalFragment.loadDates();
                journalFragment.calendar.addDecorators(this.dates);
            }
        }
    }
}
