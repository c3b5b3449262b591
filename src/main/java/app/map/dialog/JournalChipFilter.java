package app.map.dialog;

import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;

import app.journal.JournalDate;
import app.journal.SpanStyle;
import app.journal.SyncScheduler;
import app.util.ColorResources;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.JournalFragment;

import java.util.Iterator;
import java.util.Objects;

/**
 * Four calendar decorators in one class. The mode selects both the chip drawable in apply and the
 * date test in matches, so each mode pairs one look with one rule.
 */
public final class JournalChipFilter implements SpanStyle {

    public final JournalFragment fragment;
    public final LinearLayout layout;
    public final int mode;

    public JournalChipFilter(JournalFragment journalFragment, LinearLayout linearLayout, int i2) {
        this.mode = i2;
        this.fragment = journalFragment;
        this.layout = linearLayout;
    }

    @Override
    public final void apply(SyncScheduler style) {
        switch (this.mode) {
            case 0:
                // -1 is 0xFFFFFFFF, so every chip gets opaque white text.
                style.addSpan(new ForegroundColorSpan(-1));
                Drawable drawable = ColorResources.getDrawable(this.layout.getContext(), R.drawable.chip_unselected);
                // A missing drawable throws NullPointerException here rather than later while
                // drawing.
                Objects.requireNonNull(drawable);
                style.setIcon(drawable);
                return;
            case 1:
                style.addSpan(new ForegroundColorSpan(-1));
                Drawable drawable2 = ColorResources.getDrawable(this.layout.getContext(), R.drawable.chip_unselected_checked);
                Objects.requireNonNull(drawable2);
                style.setIcon(drawable2);
                return;
            case 2:
                style.addSpan(new ForegroundColorSpan(-1));
                Drawable drawable3 = ColorResources.getDrawable(this.layout.getContext(), R.drawable.chip_selected);
                Objects.requireNonNull(drawable3);
                style.setIcon(drawable3);
                return;
            default:
                style.addSpan(new ForegroundColorSpan(-1));
                Drawable drawable4 = ColorResources.getDrawable(this.layout.getContext(), R.drawable.chip_selected_checked);
                Objects.requireNonNull(drawable4);
                style.setIcon(drawable4);
                return;
        }
    }

    @Override
    public final boolean matches(JournalDate date) {
        int comparison;
        boolean matched;
        switch (this.mode) {
            // Mode 0 matches a date that has any journal entry.
            case 0:
                Iterator it = this.fragment.entries.iterator();
                matched = false;
                while (it.hasNext()) {
                    if (((JournalDate) it.next()).value().compareTo(date.value()) == 0) {
                        return true;
                    }
                }
                return matched;
            case 1:
                Iterator it2 = this.fragment.entries.iterator();
                matched = false;
                while (it2.hasNext()) {
                    // Mode 1 matches a date that has an entry and also equals noneDate.
                    if (((JournalDate) it2.next()).value().compareTo(date.value()) == 0 && date.value().compareTo(JournalDate.noneDate().value()) == 0) {
                        return true;
                    }
                }
                return matched;
            case 2:
                // Mode 2 matches today, whether or not it has entries.
                comparison = date.value().compareTo(this.fragment.today.value());
                break;
            default:
                Iterator it3 = this.fragment.entries.iterator();
                matched = false;
                while (it3.hasNext()) {
                    JournalDate entry = (JournalDate) it3.next();
                    // Mode 3, and any other value, needs the entry, noneDate and today all on the
                    // same date.
                    if (entry.value().compareTo(date.value()) == 0 && date.value().compareTo(JournalDate.noneDate().value()) == 0 && date.value().compareTo(this.fragment.today.value()) == 0) {
                        return true;
                    }
                }
                return matched;
        }
        return comparison == 0;
    }
}
