package app.map.dialog;

import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;

import app.journal.JournalDate;
import app.journal.SpanStyle;
import app.journal.SyncScheduler;
import app.util.ColorResources;
import com.ralmerel.fieldmate.R;

import java.util.Objects;

/**
 * Red chip for the single date equal to JournalDate.noneDate(), whatever the journal entries are.
 */
public final class DefaultJournalFilter implements SpanStyle {

    public final LinearLayout layout;

    public DefaultJournalFilter(LinearLayout linearLayout) {
        this.layout = linearLayout;
    }

    @Override
    public final void apply(SyncScheduler style) {
        // -1 is 0xFFFFFFFF, white text as in JournalChipFilter.
        style.addSpan(new ForegroundColorSpan(-1));
        Drawable drawable = ColorResources.getDrawable(this.layout.getContext(), R.drawable.chip_red);
        Objects.requireNonNull(drawable);
        style.setIcon(drawable);
    }

    @Override
    public final boolean matches(JournalDate date) {
        return date.value().compareTo(JournalDate.noneDate().value()) == 0;
    }
}
