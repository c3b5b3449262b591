/*
 * Exercises the field journal screen in the running app. It covers the day note saved when leaving
 * the screen or picking another day, the coloured chips behind calendar days, which stored days
 * count as entries, and the draggable divider whose split is kept. Helpers use reflection to find
 * the visible, enabled calendar cell for a date and to read its background drawable, then compare
 * that drawable's centre pixel with the app's chip drawables. Notes are checked in the store that
 * AppManager holds, keyed by an eight-digit day number. Native graphics mode gives drawn bitmaps
 * real pixels to read.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.ralmerel.fieldmate.ui.JournalFragment;
import com.ralmerel.fieldmate.ui.SplitterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.map.MarkerDatabase;
import app.ui.AppManager;

/** The field journal (H1–H4): drawer → Field Journal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JournalTest {
    static Fragment open(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(id, 0));
        AppLauncher.idle();
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static JournalFragment openJournal(MainActivity main) {
        // The journal is reached through the drawer item whose id is check_for_app_update.
        return (JournalFragment) open(main, R.id.check_for_app_update);
    }

    /** The diary key of a day: yyyymmdd with a 1-based month. */
    static int key(CalendarDay day) {
        // CalendarDay months are 0-based here, hence the +1. CalendarDay.from(2024, 0, 1) gives
        // 2024*10000 + 1*100 + 1 = 20240101.
        return day.getYear() * 10000 + (day.getMonth() + 1) * 100 + day.getDay();
    }

    /** Another day of the month shown, not today. */
    static CalendarDay otherDay() {
        CalendarDay today = CalendarDay.today();
        // Picks day 1, or day 2 when today is the 1st, so the day is always in the shown month and
        // never today.
        return CalendarDay.from(today.getYear(), today.getMonth(), today.getDay() == 1 ? 2 : 1);
    }

    static void collect(View v, List<View> out) {
        // Day cells are found by their simple class name, since that class belongs to the calendar
        // library.
        if (v.getClass().getSimpleName().equals("DayView")) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The calendar cell a user sees for the day in the month shown. */
    static View cell(JournalFragment journal, CalendarDay day) throws Exception {
        List<View> all = new ArrayList<>();
        collect(journal.calendar, all);
        for (View v : all) {
            Method date = v.getClass().getMethod("getDate");
            date.setAccessible(true);
            // Only a visible, enabled cell with the same date is returned; the date is read
            // through the reflectively found getDate method.
            if (v.getVisibility() == View.VISIBLE && v.isEnabled() && day.equals(date.invoke(v))) return v;
        }
        throw new AssertionError("no cell for " + day);
    }

    static void tap(JournalFragment journal, CalendarDay day) throws Exception {
        assertTrue(cell(journal, day).performClick());
        AppLauncher.idle();
    }

    static int color(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Reads the centre pixel, so each chip is compared by its colour at that point only.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The colour of the chip drawn behind the day's number (0 = no chip). */
    static int chip(JournalFragment journal, CalendarDay day) throws Exception {
        View v = cell(journal, day);
        // customBackground is a private field of the cell, read by reflection.
        Field field = v.getClass().getDeclaredField("customBackground");
        field.setAccessible(true);
        Drawable background = (Drawable) field.get(v);
        return background == null ? 0 : color(background);
    }

    static int chipOf(MainActivity main, int drawable) {
        return color(ContextCompat.getDrawable(main, drawable));
    }

    @Test
    public void dayNoteIsSavedWhenLeavingAndShownOnReturn() {
        MainActivity main = new AppLauncher().start();
        JournalFragment journal = openJournal(main);
        assertEquals("", journal.noteInput.getText().toString());
        journal.noteInput.setText("Sprayed the north field");

        // Leaving for settings saves the note, which the store then holds under today's key.
        open(main, R.id.settings);
        MarkerDatabase diary = AppManager.instance.dataStore;
        assertEquals("Sprayed the north field", diary.loadDiary(key(CalendarDay.today())));

        journal = openJournal(main);
        assertEquals("Sprayed the north field", journal.noteInput.getText().toString());
    }

    @Test
    public void pickingAnotherDayKeepsEachDaysNote() throws Exception {
        MainActivity main = new AppLauncher().start();
        JournalFragment journal = openJournal(main);
        CalendarDay today = CalendarDay.today();
        CalendarDay other = otherDay();
        journal.noteInput.setText("Fence repaired");

        // Tapping another day saves the current note first, then loads the other day's note, which
        // is empty here. journal.today follows the day picked.
        tap(journal, other);
        MarkerDatabase diary = AppManager.instance.dataStore;
        assertEquals("Fence repaired", diary.loadDiary(key(today)));
        assertEquals("", journal.noteInput.getText().toString());
        assertEquals(other, journal.today);
        journal.noteInput.setText("Seeds ordered");

        tap(journal, today);
        assertEquals("Fence repaired", journal.noteInput.getText().toString());
        assertEquals("Seeds ordered", diary.loadDiary(key(other)));
    }

    @Test
    public void dayChipsShowEntriesTodayAndTheEditedDay() throws Exception {
        MainActivity main = new AppLauncher().start();
        CalendarDay today = CalendarDay.today();
        CalendarDay other = otherDay();
        AppManager.instance.dataStore.saveDiary(key(other), "Harvest started");
        JournalFragment journal = openJournal(main);
        // The expected colours are read from the chip drawables themselves, so the test does not
        // fix any colour values.
        int entry = chipOf(main, R.drawable.chip_unselected);
        int edited = chipOf(main, R.drawable.chip_selected);
        assertEquals(entry, chip(journal, other));
        assertEquals(edited, chip(journal, today));

        // A first-written note marks today as an edited day with an entry at once.
        journal.noteInput.setText("Rain");
        assertEquals(chipOf(main, R.drawable.chip_selected_checked), chip(journal, today));

        tap(journal, other);
        // Once the user has moved on, today keeps its entry but loses the edit mark, which shows
        // as the unselected-checked chip.
        assertEquals(edited, chip(journal, other));
        assertEquals(chipOf(main, R.drawable.chip_unselected_checked), chip(journal, today));

        // Emptying today's note takes its entry chip away at once; without the edit mark it is red.
        tap(journal, today);
        assertEquals(entry, chip(journal, other));
        journal.noteInput.setText("");
        assertEquals(edited, chip(journal, today));
        tap(journal, other);
        assertEquals(chipOf(main, R.drawable.chip_red), chip(journal, today));
    }

    @Test
    public void entryDaysComeFromTheStoredKeysAndEmptiedNotesAreNone() {
        MainActivity main = new AppLauncher().start();
        MarkerDatabase diary = AppManager.instance.dataStore;
        // The keys cross a year boundary, so the day is rebuilt from the stored key with the month
        // back to 0-based: 20231231 becomes (2023, 11, 31).
        diary.saveDiary(20231231, "Year closed");
        diary.saveDiary(20240101, "Year opened");
        diary.saveDiary(key(CalendarDay.today()), "");
        JournalFragment journal = openJournal(main);
        // Today's empty note is not counted, which leaves two entries.
        assertEquals(2, journal.entries.size());
        assertTrue(journal.entries.contains(CalendarDay.from(2023, 11, 31)));
        assertTrue(journal.entries.contains(CalendarDay.from(2024, 0, 1)));
        assertEquals("", journal.noteInput.getText().toString());
    }

    /** Draws one frame of the window, as the screen would. */
    static void frame(MainActivity main) {
        View root = main.getWindow().getDecorView();
        // The bitmap has the decor view's full size, so the whole window is drawn. After that the
        // divider's rectangle is expected to be non-empty.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        AppLauncher.idle();
    }

    static void touch(MainActivity main, SplitterView splitter, int action, float x, float y) {
        int[] at = new int[2];
        // The x and y values are relative to the splitter. Its window position is added because
        // the event is dispatched through the whole window.
        splitter.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        main.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheDividerResizesAndTheSplitIsKept() {
        MainActivity main = new AppLauncher().start();
        JournalFragment journal = openJournal(main);
        frame(main);
        SplitterView splitter = journal.splitter;
        float x = splitter.dividerRect.centerX(), y = splitter.dividerRect.centerY();
        assertTrue(splitter.dividerRect.width() > 0);

        touch(main, splitter, MotionEvent.ACTION_DOWN, x, y);
        // Dragging to y = 150 in splitter coordinates should make the note input, the top pane,
        // about 150 px high.
        touch(main, splitter, MotionEvent.ACTION_MOVE, x, 150);
        touch(main, splitter, MotionEvent.ACTION_UP, x, 150);
        // Two frames are drawn before the heights are read.
        frame(main);
        frame(main);
        int height = splitter.getHeight();
        // A difference of up to 16 px from the target height is accepted.
        assertTrue(Math.abs(journal.noteInput.getHeight() - 150) <= 16);

        open(main, R.id.settings);
        // The split is stored as "top,bottom" in pixels: for a splitter 900 px high it reads
        // "150,750".
        assertEquals("150," + (height - 150), AppManager.instance.prefs.getString("journal_slider_position", ""));
        journal = openJournal(main);
        frame(main);
        frame(main);
        assertTrue(Math.abs(journal.noteInput.getHeight() - 150) <= 16);
    }
}
