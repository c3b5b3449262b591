/*
 * A single Runnable carries a payload and an integer kind, and run switches on the kind to cast
 * the payload and perform one unrelated job with it. The jobs range from view invalidation and
 * toast posting, through track import and edge-scrolling a timeline, to loading an emoji font into
 * a MetadataRepo, process lifecycle dispatch and activity recreation. No state is kept in this
 * class beyond the two constructor values. Any shared state lives in the payload objects, which
 * some branches guard with their own locks.
 */
package app.dispatch

import android.app.Activity
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import androidx.activity.ComponentActivity
import androidx.emoji2.text.MetadataRepo
import app.compat.FontCompatBase
import app.emoji.FontLoader
import org.greenrobot.eventbus.EventBus
import androidx.core.graphics.TypefaceCompat
import app.geo.GeoUtils
import app.map.ExportController
import app.map.FileUtils
import app.map.MapImporter
import app.map.ToastMessage
import app.map.TrackImporter
import app.map.dialog.ActionCompletionObserver
import app.map.dialog.MapController
import app.map.dialog.MapTileCompleteObserver
import app.map.dialog.RefreshTask
import app.recreate.RecreateCallback
import app.recreate.RecreateReflection
import io.reactivex.rxjava3.schedulers.Schedulers
import app.support.PostAction
import app.ui.AppManager
import org.osmdroid.views.MapView
import com.ralmerel.fieldmate.ui.SplitterView
import java.io.File
import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Runs one of several actions chosen by kind. The payload must have the type that kind casts it
 * to, or run throws ClassCastException. Kinds 16 and above treat the payload as an Activity.
 */
class TaskRunnable(val payload: Any, val kind: Int) : Runnable {

    /**
     * Each branch casts the payload before any side effect, so a payload of the wrong type fails
     * at once without partial work.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // The task is handed back to the object recorded as its owner.
                val task = payload as QueuedTask
                task.owner.release(task)
            }
            1 -> {
                val exportController = payload as ExportController
                // Exporters are prepared in list order. An exception from one stops the loop and
                // propagates out of run.
                for (exporter in exportController.list) {
                    exporter.prepare()
                }
            }
            2 -> {
                val orphanFile = payload as File
                try {
                    // Only files whose "type" info attribute equals "map" are imported. Any
                    // exception from reading the attribute or importing is printed and swallowed,
                    // so this branch never throws.
                    if (FileUtils.readInfoAttribute(orphanFile, "type").equals("map")) {
                        TrackImporter.importTrack(MapImporter(orphanFile))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            3 -> {
                (payload as MapView).postInvalidate()
            }
            4 -> {
                val trackImporter = payload as TrackImporter
                // Tracks are imported one by one in list order.
                val tracks = trackImporter.items
                for (track in tracks) {
                    TrackImporter.importTrack(track)
                }
                // The list is cleared only after every track has been imported.
                tracks.clear()
            }
            5 -> {
                val mapController = (payload as ActionCompletionObserver).payload as MapController
                val gpsHolder = mapController.locationHolder
                // The provider check runs while holding the holder's monitor, serializing it with
                // other code that synchronizes on the same holder.
                val isGpsEnabled = synchronized(gpsHolder) {
                    gpsHolder.locationManager.isProviderEnabled("gps")
                }
                // With GPS off, an 8000 ms toast is posted and the timer is delayed by the same
                // 8000 ms. With GPS on, the delay is 0.
                val delay = if (!isGpsEnabled) {
                    EventBus.getDefault().post(ToastMessage(FontCompatBase.translateString("GPS is disabled. Enable GPS in Android settings to get route updates"), 8000, 1))
                    8000
                } else {
                    0
                }
                // The timer runs on the io scheduler. Its observer joins the controller's
                // disposables, so the controller holds it next to its other subscriptions.
                val timer = GeoUtils.timer(delay.toLong(), TimeUnit.MILLISECONDS, Schedulers.io())
                val onComplete = MapTileCompleteObserver()
                timer.subscribe(onComplete)
                mapController.disposables.add(onComplete)
            }
            // Kinds 6 and 7 take the same path.
            6, 7 -> {
                val counterController = (payload as ActionCompletionObserver).payload as MapController
                val importer = counterController.trackImporter
                // With no importer nothing is updated. Otherwise the reported count is the size of
                // the importer's points, read through an unmodifiable view.
                if (importer != null) {
                    MapController.updatePointCount(Collections.unmodifiableList(importer.points).size)
                }
            }
            8 -> {
                // The payload string is shown with the same duration and flag as the GPS warning.
                EventBus.getDefault().post(ToastMessage(payload as String, 8000, 1))
            }
            9 -> {
                val splitterView = payload as SplitterView
                // Both edges are reset to -1 before the view is redrawn via postInvalidate, which
                // can be called off the UI thread.
                splitterView.topEdge = -1
                splitterView.bottomEdge = -1
                splitterView.postInvalidate()
            }
            10 -> {
                // Scrolls the timeline while the cursor sits at one of its edges
                val refreshTask = payload as RefreshTask
                // Edge scrolling happens only while the timeline clock is not enabled, the chart
                // is touched and a forward curve exists.
                if (!AppManager.instance.timelineClock.isEnabled()) {
                    val chartView = refreshTask.chart
                    if (chartView.touchDown && chartView.forwardCurve != null) {
                        val currentTime = System.currentTimeMillis()
                        // The step is a tenth of timelinePeriod, but never 0. A period of 5 gives
                        // 0, which becomes 1, and a period of 60000 gives 6000.
                        var step = (chartView.timelinePeriod * 0.1f).toLong()
                        if (step == 0L) {
                            step = 1L
                        }
                        val pixel = chartView.eventPoint
                        // The clock's current time goes through forwardCurve into pixel
                        // coordinates, and only the x value is used.
                        chartView.forwardCurve!!.transform(doubleArrayOf(AppManager.instance.timelineClock.getTime().toDouble(), 0.0), pixel)
                        val targetX = pixel[0].toFloat()
                        val bounds = chartView.bounds
                        val leftEdge = bounds.left
                        // With bounds 0..1000 and touchSlop 40, x ≤ 40 scrolls backward and x ≥
                        // 960 scrolls forward.
                        val rightEdge = bounds.right - chartView.touchSlop
                        val timeValue = chartView.valueBuffer
                        // A cursor within touchSlop of either side scrolls the view toward it.
                        // Anywhere between the edges, scrolling stops.
                        if (targetX <= leftEdge + chartView.touchSlop) {
                            chartView.dragEdge = true
                            // timelineTime may not fall below now minus 10800000 ms plus one
                            // period.
                            val minTime = currentTime - 10800000L + chartView.timelinePeriod
                            chartView.timelineTime -= step
                            if (chartView.timelineTime < minTime) chartView.timelineTime = minTime
                            chartView.updateCurves()
                            // After the curves are rebuilt, pixel x 0 maps back to a time, and the
                            // clock moves to the time now shown at the left edge.
                            chartView.inverseCurve.transform(doubleArrayOf(0.0, 0.0), timeValue)
                            AppManager.instance.timelineClock.setTime(timeValue[0].toLong())
                            chartView.postInvalidate()
                        } else if (targetX >= rightEdge) {
                            chartView.dragEdge = true
                            // timelineTime may not pass now plus 10800000 ms.
                            val futureTime = currentTime + 10800000L
                            chartView.timelineTime += step
                            if (chartView.timelineTime > futureTime) chartView.timelineTime = futureTime
                            chartView.updateCurves()
                            // The right-hand branch maps the full width back to a time, so the
                            // clock follows the right edge.
                            chartView.inverseCurve.transform(doubleArrayOf(bounds.width().toDouble(), 0.0), timeValue)
                            AppManager.instance.timelineClock.setTime(timeValue[0].toLong())
                            chartView.postInvalidate()
                        } else {
                            // Leaving both edge zones clears dragEdge, so scrolling stops until
                            // the cursor returns to an edge.
                            chartView.dragEdge = false
                        }
                    }
                }
            }
            11 -> {
                val loader = payload as FontLoader
                synchronized(loader.lock) {
                    // A callback that is already null means nobody waits for the font, so loading
                    // is skipped entirely.
                    if (loader.callback == null) return
                }
                try {
                    val fontResult = loader.retrieveFontInfo()
                    val resultCode = fontResult.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any nonzero code, including 2, ends in this exception. The catch below
                    // reports it through onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    // The outer finally ends the trace section opened at the top of this block,
                    // whether building the repo succeeds or throws.
                    val metadataRepo = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        GeoUtils.beginTraceSection("TypefaceCompat.createFromFontInfo")
                        val typeface: Typeface? = try {
                            TypefaceCompat.createFromFontInfo(loader.context, null, arrayOf(fontResult), 0)
                        } finally {
                            Trace.endSection()
                        }
                        val mmap: MappedByteBuffer? = GeoUtils.mapFontFile(loader.context, fontResult.uri)
                        // A missing typeface or file mapping fails the load through the same catch
                        // path.
                        if (mmap == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo.create(typeface, mmap)
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, since it may have been cleared
                    // while the font loaded. A null callback silently drops the result.
                    synchronized(loader.lock) {
                        val present = loader.callback
                        if (present != null) present.onLoaded(metadataRepo)
                    }
                    // cleanUp runs on both the success path and the failure path.
                    loader.cleanUp()
                } catch (e: Throwable) {
                    synchronized(loader.lock) {
                        val present = loader.callback
                        if (present != null) present.onFailed(e)
                    }
                    loader.cleanUp()
                }
            }
            12 -> {
                (payload as ComponentActivity).invalidateOptionsMenu()
            }
            13 -> {
                val executor = payload as FullyDrawnExecutor
                val action = executor.pendingRunnable
                // The pending action runs once and is then cleared. If it throws, pendingRunnable
                // stays set.
                if (action != null) {
                    action.run()
                    executor.pendingRunnable = null
                }
            }
            14 -> {
                FullyDrawnReporter.report(payload as FullyDrawnReporter)
            }
            15 -> {
                val tracker = payload as ProcessLifecycleTracker
                val noneResumed = tracker.resumedCounter == 0
                val dispatcher = tracker.registry
                // ON_PAUSE is sent only when resumedCounter is 0. ON_STOP below also needs
                // pauseSent, which is set here, so a stop never goes out without that pause step.
                if (noneResumed) {
                    tracker.pauseSent = true
                    dispatcher.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                // A stop needs startedCounter at 0 and a pause already sent, either in this run or
                // in an earlier one.
                if (tracker.startedCounter == 0 && tracker.pauseSent) {
                    dispatcher.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    tracker.stopSent = true
                }
            }
            else -> {
                val activityToRecreate = payload as Activity
                // Activities that are already finishing are left alone.
                if (!activityToRecreate.isFinishing) {
                    val version = Build.VERSION.SDK_INT
                    // From API 28 the public recreate is used directly.
                    if (version >= 28) {
                        activityToRecreate.recreate()
                    } else {
                        // On API 26 and 27 the reflected relaunch method is required. Earlier
                        // versions need only a resolved stop method before the reflective path is
                        // tried.
                        val needsRelaunch = version == 26 || version == 27
                        val relaunchMethod = RecreateReflection.relaunchMethod
                        if ((!needsRelaunch || relaunchMethod != null) &&
                            (RecreateReflection.stopMethodCompat != null || RecreateReflection.stopMethod != null)
                        ) {
                            try {
                                // The token and thread are read reflectively. If either is null,
                                // control drops to the plain recreate at the end.
                                val token = RecreateReflection.tokenField.get(activityToRecreate)
                                if (token != null) {
                                    val activityThread = RecreateReflection.threadField.get(activityToRecreate)
                                    if (activityThread != null) {
                                        val activityApp = activityToRecreate.application
                                        val callbacks = RecreateCallback(activityToRecreate)
                                        // The lifecycle callbacks are registered, and a PostAction
                                        // of kind 11 carrying the token is queued on the main
                                        // handler before the relaunch.
                                        activityApp.registerActivityLifecycleCallbacks(callbacks)
                                        val handler = RecreateReflection.mainHandler
                                        handler.post(PostAction(callbacks, token, 11))
                                        try {
                                            if (needsRelaunch) {
                                                // The relaunch receives the token with fixed null,
                                                // zero and false arguments.
                                                relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activityToRecreate.recreate()
                                            }
                                        } finally {
                                            // This second PostAction is posted whether or not the
                                            // relaunch throws.
                                            handler.post(PostAction(activityApp, callbacks, 12))
                                        }
                                        // Returning here skips the fallback. Any Throwable in the
                                        // reflective path ends in the plain recreate instead.
                                        return
                                    }
                                }
                            } catch (e: Throwable) {
                                // falls back to a plain recreate below
                            }
                        }
                        activityToRecreate.recreate()
                    }
                }
            }
        }
    }
}
