/*
 * Calendar decorator that gives one day a red chip with white text; the library calls
 * shouldDecorate for each visible day and applies decorate to the days that pass.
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

import java.util.Objects;

/**
 * Red chip for the single date equal to CalendarDay.today(), whatever the journal entries are.
 */
public final class DefaultJournalFilter implements DayViewDecorator {

    public final LinearLayout layout;

    public DefaultJournalFilter(LinearLayout linearLayout) {
        this.layout = linearLayout;
    }

    @Override
    public final void decorate(DayViewFacade style) {
        // White text, as in JournalChipFilter.
        style.addSpan(new ForegroundColorSpan(Color.WHITE));
        // The drawable is loaded from the layout's context, and requireNonNull throws
        // NullPointerException if the resource cannot be resolved rather than passing null to the
        // facade.
        Drawable drawable = ContextCompat.getDrawable(this.layout.getContext(), R.drawable.chip_red);
        Objects.requireNonNull(drawable);
        style.setBackgroundDrawable(drawable);
    }

    @Override
    public final boolean shouldDecorate(CalendarDay date) {
        // Only the underlying dates are compared, so the match is by calendar day: any CalendarDay
        // for today's date matches, even a different instance.
        return date.getDate().compareTo(CalendarDay.today().getDate()) == 0;
    }
}
