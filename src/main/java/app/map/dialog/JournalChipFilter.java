/*
 * Decorates the journal calendar's days with chips based on the fragment's entry dates and its
 * edited day, both read afresh on each shouldDecorate call. The four modes form a ladder: 0 marks
 * any day with an entry, 1 adds the current-day condition, 2 marks the edited day alone, and 3
 * requires all three at once. The fragment is read only by shouldDecorate, and the layout only
 * supplies a Context for loading drawables.
 */
package app.map.dialog;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import androidx.core.content.ContextCompat;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.JournalFragment;

import java.util.Iterator;
import java.util.Objects;

/**
 * Four calendar decorators in one class. The mode selects both the chip drawable in decorate and the
 * date test in shouldDecorate, so each mode pairs one look with one rule.
 */
public final class JournalChipFilter implements DayViewDecorator {

    public final JournalFragment fragment;
    public final LinearLayout layout;
    /**
     * Values 0 to 2 are distinct; every other value behaves as 3 in both methods.
     */
    public final int mode;

    public JournalChipFilter(JournalFragment journalFragment, LinearLayout linearLayout, int mode) {
        this.mode = mode;
        this.fragment = journalFragment;
        this.layout = linearLayout;
    }

    @Override
    public final void decorate(DayViewFacade style) {
        switch (this.mode) {
            case 0:
                // Every chip gets opaque white text.
                style.addSpan(new ForegroundColorSpan(Color.WHITE));
                // The cases differ only in the drawable; a missing resource makes requireNonNull
                // throw before the background is set.
                Drawable drawable = ContextCompat.getDrawable(this.layout.getContext(), R.drawable.chip_unselected);
                Objects.requireNonNull(drawable);
                style.setBackgroundDrawable(drawable);
                return;
            case 1:
                style.addSpan(new ForegroundColorSpan(Color.WHITE));
                Drawable drawable2 = ContextCompat.getDrawable(this.layout.getContext(), R.drawable.chip_unselected_checked);
                Objects.requireNonNull(drawable2);
                style.setBackgroundDrawable(drawable2);
                return;
            case 2:
                style.addSpan(new ForegroundColorSpan(Color.WHITE));
                Drawable drawable3 = ContextCompat.getDrawable(this.layout.getContext(), R.drawable.chip_selected);
                Objects.requireNonNull(drawable3);
                style.setBackgroundDrawable(drawable3);
                return;
            default:
                style.addSpan(new ForegroundColorSpan(Color.WHITE));
                Drawable drawable4 = ContextCompat.getDrawable(this.layout.getContext(), R.drawable.chip_selected_checked);
                Objects.requireNonNull(drawable4);
                style.setBackgroundDrawable(drawable4);
                return;
        }
    }

    @Override
    public final boolean shouldDecorate(CalendarDay date) {
        // comparison is set only by mode 2, which breaks out of the switch; every other case
        // returns from inside it.
        int comparison;
        boolean matched;
        switch (this.mode) {
            case 0:
                // This is a linear scan of the entries, and with an empty collection the loop
                // never runs and false is returned. Example: with entries on the 3rd and 9th,
                // asking about the 9th returns true at the second element.
                Iterator it = this.fragment.entries.iterator();
                matched = false;
                while (it.hasNext()) {
                    if (((CalendarDay) it.next()).getDate().compareTo(date.getDate()) == 0) {
                        return true;
                    }
                }
                return matched;
            case 1:
                // The today check does not depend on the entry, so for a date other than the
                // current day the scan runs to the end and returns false.
                Iterator it2 = this.fragment.entries.iterator();
                matched = false;
                while (it2.hasNext()) {
                    // Mode 1 matches a date that has an entry and also is the current day.
                    if (((CalendarDay) it2.next()).getDate().compareTo(date.getDate()) == 0 && date.getDate().compareTo(CalendarDay.today().getDate()) == 0) {
                        return true;
                    }
                }
                return matched;
            case 2:
                // Mode 2 matches fragment.today, the day being edited, whether or not it has entries.
                comparison = date.getDate().compareTo(this.fragment.today.getDate());
                break;
            default:
                Iterator it3 = this.fragment.entries.iterator();
                matched = false;
                // Example for mode 3: if the current day is the 5th, the edited day is the 5th and
                // an entry exists on the 5th, only the 5th passes; if the edited day moves to the
                // 6th, no date passes.
                while (it3.hasNext()) {
                    CalendarDay entry = (CalendarDay) it3.next();
                    // Mode 3, and any other value, needs the entry, the current day and today all on the
                    // same date.
                    if (entry.getDate().compareTo(date.getDate()) == 0 && date.getDate().compareTo(CalendarDay.today().getDate()) == 0 && date.getDate().compareTo(this.fragment.today.getDate()) == 0) {
                        return true;
                    }
                }
                return matched;
        }
        return comparison == 0;
    }
}
