/*
 * Combines many unrelated roles in one class and picks the role with the kind value, which is set
 * once per constructor. Each constructor puts that role's state into the two untyped fields, first
 * and second. Each method casts those fields to the types its own role expects and does not check
 * kind, so a method called on an instance built for another role fails with a ClassCastException
 * or NullPointerException. Among the roles are a layered HTTP attribute lookup, a synchronized
 * node queue, a parameter table read from XML, billing event logging through a transport,
 * window-inset merging for a ViewPager and the position bookkeeping for full-span items.
 */
package core

import actionmode.ActionModeCallback
import androidx.appcompat.view.ActionMode as SupportActionMode

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.preference.Preference
import androidx.preference.PreferenceGroup

import appcompat.AppCompatDelegateImpl
import appcompat.DelegateAction

import app.ui.AppManager
import app.ui.UpdateCheckListener
import app.ui.ViewClickListener

import billing.Subscriber
import billing.Transformer

import callbacks.CallbackWrapper


import com.google.android.datatransport.Encoding
import com.google.android.datatransport.cct.CCTDestination
import com.google.android.datatransport.runtime.TransportRuntime
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzlk
import com.google.android.gms.internal.play_billing.zzlq
import com.ralmerel.fieldmate.AppService
import com.ralmerel.fieldmate.R

import androidx.core.content.ContextCompat

import io.reactivex.rxjava3.disposables.Disposable

import emoji.GlyphInfo
import emoji.GlyphSpan
import emoji.SpanFilter
import emoji.SpannableWrapper

import emojiedit.EditTextWatcher
import emojiedit.SpanEditableFactory

import enums.EnumValues

import io.reactivex.rxjava3.exceptions.CompositeException

import java.util.concurrent.Executor

import app.font.FailureDispatch
import app.font.SuccessDispatch
import app.font.TypefaceResult

import gc.CollectorTask

import org.apache.http.protocol.HttpContext
import org.apache.http.util.Args

import app.map.CheckChangeListener
import model.ParameterInfo

import app.geo.GeoUtils

import androidx.navigation.NavDestination
import androidx.navigation.NavGraph

import io.reactivex.rxjava3.core.CompletableObserver

import androidx.viewpager.widget.ViewPager

import io.reactivex.rxjava3.functions.Predicate

import preference.PreferenceRefresher

import queue.QueueNode

import tasks.QueueHost

import transport.TransportHolder

import androidx.core.provider.FontsContractCompat

import app.compat.FontCompatBase

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.lang.ref.ReferenceQueue
import java.util.Arrays
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.xmlpull.v1.XmlPullParser

/**
 * Multi-purpose holder: [kind] selects the role an instance plays, and
 * [first] and [second] hold the state that role works on.
 */
@Suppress("UNCHECKED_CAST")
class AppHelper : SpanFilter,
    CompletableObserver,
    HttpContext,
    ActionModeCallback,
    Preference.OnPreferenceClickListener,
    OnApplyWindowInsetsListener,
    Subscriber {
    /**
     * Read only by toString; no other method looks at it, so the role is fixed by which
     * constructor built the instance.
     */
    @JvmField
    val kind: Int

    /**
     * Untyped state whose meaning depends on the role; several methods create it lazily when it is
     * still null.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second slot of role state, cast by each method to the type its role expects.
     */
    @JvmField
    var second: Any? = null

    /**
     * The boolean only tells this overload apart from the other constructors. Both fields stay
     * null, which handleSpan, ensureSize and the queue methods treat as empty.
     */
    constructor(kind: Int, overloadMarker: Boolean) {
        this.kind = kind
    }

    /**
     * Takes its arguments in a different order from the (first, second, kind) constructor; the
     * trailing boolean only selects this overload.
     */
    constructor(secondValue: Any?, kind: Int, firstValue: Any?, overloadMarker: Boolean) {
        this.kind = kind
        second = secondValue
        first = firstValue
    }

    /**
     * fromSavedFolder uses this with kind 2 to hold a folder id in first and a folder name in
     * second.
     */
    constructor(firstValue: Any?, secondValue: Any?, kind: Int) {
        this.kind = kind
        first = firstValue
        second = secondValue
    }

    /**
     * Any throwable from runtime setup or transport creation is caught, so construction does not
     * fail; the holder is marked unavailable instead. The client info kept in first is added to
     * every message the log methods build.
     */
    constructor(context: Context, clientInfo: zzku) {
        kind = 19
        val transportHolder = TransportHolder()
        try {
            TransportRuntime.initialize(context)
            transportHolder.transport = TransportRuntime.getInstance().newFactory(CCTDestination.INSTANCE)
                .getTransport("PLAY_BILLING_LIBRARY", zzlk::class.java, Encoding.of("proto"), Transformer())
        } catch (e: Throwable) {
            transportHolder.unavailable = true
        }
        second = transportHolder
        first = clientInfo
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 2 starts with two empty strings, matching the empty result of fromSavedFolder; kind
        // 8 gets two SparseIntArrays, and invalidateSpanIndexCache clears the first one. Every
        // other kind gets a concurrent map and a reference queue.
        when (kind) {
            2 -> {
                first = ""
                second = ""
            }
            8 -> {
                first = SparseIntArray()
                second = SparseIntArray()
            }
            else -> {
                first = ConcurrentHashMap<Any, Any>()
                second = ReferenceQueue<Any>()
            }
        }
    }

    constructor(service: AppService) {
        kind = 3
        first = HashMap<Int, ParameterInfo>()
        second = ArrayList<Int>()
        // An exception from loading is printed and swallowed, so the table keeps the entries
        // parsed before the failure and getParameter returns defaults for the rest.
        try {
            loadParameters(service)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(task: Runnable) {
        kind = 15
        // The flag lets startCollector start its thread at most once per instance.
        first = AtomicBoolean(false)
        second = task
    }

    constructor(local: HttpContext, defaults: HttpContext) {
        kind = 10
        // Only local is checked; defaults is consulted only when local has no value for an id.
        Args.notNull(local, "HTTP context")
        first = local
        second = defaults
    }

    /**
     * Kind 6 registers a watcher on the field and then gives the field the shared span-aware
     * editable factory.
     */
    constructor(editText: EditText) {
        kind = 6
        first = editText
        val watcher = EditTextWatcher(editText)
        second = watcher
        editText.addTextChangedListener(watcher)
        // Double-checked locking creates the factory once per process. A failed class lookup is
        // ignored, and the factory is still installed with watcherClass left unset.
        if (SpanEditableFactory.instance == null) {
            synchronized(SpanEditableFactory.lock) {
                if (SpanEditableFactory.instance == null) {
                    val factory = SpanEditableFactory()
                    try {
                        SpanEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher", false,
                            SpanEditableFactory::class.java.classLoader
                        )
                    } catch (e: Throwable) {
                    }
                    SpanEditableFactory.instance = factory
                }
            }
        }
        editText.setEditableFactory(SpanEditableFactory.instance)
    }

    constructor(layout: ViewPager) {
        kind = 17
        second = layout
        // The Rect is reused as scratch space on every inset pass; onApplyWindowInsets resets it
        // from the incoming insets before use.
        first = Rect()
    }

    constructor(host: QueueHost) {
        kind = 16
        second = host
        // The host is kept in second and a list starts in first.
        first = LinkedList<Any>()
    }

    /**
     * Looks in local first and falls back to defaults only when local returns null. setAttribute
     * and removeAttribute change only local, so defaults never change through this object.
     */
    override fun getAttribute(id: String): Any? {
        val value = (first as HttpContext).getAttribute(id)
        if (value == null) {
            return (second as HttpContext).getAttribute(id)
        }
        return value
    }

    /**
     * Setting the count to Int.MAX_VALUE shows every child. Removing the pending sync before
     * posting keeps only one queued sync, even after repeated clicks.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        (first as PreferenceGroup).initialExpandedChildrenCount = Int.MAX_VALUE
        val refresher = second as PreferenceRefresher
        val handler = refresher.handler
        val syncRunnable = refresher.syncRunnable
        handler.removeCallbacks(syncRunnable)
        handler.post(syncRunnable)
        return true
    }

    override fun handleSpan(text: CharSequence, start: Int, end: Int, glyph: GlyphInfo): Boolean {
        // A glyph with the 4 bit set in its flags gets no span, and the method still returns true.
        if ((glyph.flags and 4) > 0) {
            return true
        }
        // The wrapper is created only when the first span is added, so text with no spans leaves
        // getResult returning null. Text that is not already Spannable is copied into a
        // SpannableString.
        if (first == null) {
            first = SpannableWrapper(if (text is Spannable) text else SpannableString(text))
        }
        val span = GlyphSpan(glyph)
        (first as SpannableWrapper).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    override fun setAttribute(id: String, value: Any?) {
        (first as HttpContext).setAttribute(id, value)
    }

    override fun removeAttribute(id: String): Any? {
        return (first as HttpContext).removeAttribute(id)
    }

    override fun onSubscribe(d: Disposable) {
        (first as CompletableObserver).onSubscribe(d)
    }

    /** Appends [node] to the queue kept as head in [first] and tail in [second]. */
    @Synchronized
    fun enqueue(node: QueueNode) {
        // Keeps the rule that head and tail are both null or both set. A head without a tail
        // throws, and the notifyAll at the end wakes threads waiting on this instance's monitor,
        // which poll also locks.
        val tail = second as QueueNode?
        if (tail != null) {
            tail.next = node
            second = node
        } else {
            if (first as QueueNode? != null) {
                throw IllegalStateException("Head present, but no tail")
            }
            second = node
            first = node
        }
        (this as java.lang.Object).notifyAll()
    }

    /** Grows the position array in [first] so it covers [position]; new entries hold -1. */
    fun ensureSize(position: Int) {
        // Example: with no array and position 3, the size is max(3, 10) + 1 = 11 and every entry
        // is -1. With size 11 and position 25, the length doubles 11 → 22 → 44, indexes 0–10 are
        // copied and 11–43 are filled with -1.
        val data = first as IntArray?
        if (data == null) {
            val newData = IntArray(Math.max(position, 10) + 1)
            first = newData
            Arrays.fill(newData, -1)
        } else if (position >= data.size) {
            // Doubling keeps growth amortized; the loop stops at the first length above position.
            var length = data.size
            while (length <= position) {
                length *= 2
            }
            val newData = IntArray(length)
            first = newData
            System.arraycopy(data, 0, newData, 0, data.size)
            val resized = first as IntArray
            Arrays.fill(resized, data.size, resized.size, -1)
        }
    }

    /**
     * The spanned wrapper built by handleSpan, or null if no glyph produced a span.
     */
    override fun getResult(): Any? {
        return first as SpannableWrapper?
    }

    fun startCollector() {
        // getAndSet checks and sets the flag in one atomic step, so concurrent callers still start
        // only one collector thread.
        if ((first as AtomicBoolean).getAndSet(true)) {
            return
        }
        val thread = Thread(CollectorTask(this))
        thread.name = "GarbageCollector"
        // The lowest priority lets the collector yield to other work.
        thread.priority = Thread.MIN_PRIORITY
        thread.start()
    }

    /**
     * A missing id returns a new default ParameterInfo, which is not stored in the table.
     */
    fun getParameter(id: Int): ParameterInfo {
        val info = (first as HashMap<Int, ParameterInfo>)[id]
        return info ?: ParameterInfo()
    }

    fun invalidateSpanIndexCache() {
        (first as SparseIntArray).clear()
    }

    fun isTipChecked(tip: Int): Boolean {
        // The ordinals 0–4 map to the same preference keys that setTipChecked writes, so the two
        // tables must change together. Any other ordinal reads as unchecked.
        val index = EnumValues.ordinal(tip)
        val prefs = second as SharedPreferences
        return when (index) {
            0 -> prefs.getBoolean("background_restriction_tip_checked", false)
            1 -> prefs.getBoolean("draw_area_tip_checked", false)
            2 -> prefs.getBoolean("points_area_tip_checked", false)
            3 -> prefs.getBoolean("marker_tip_checked", false)
            4 -> prefs.getBoolean("volume_tip_checked", false)
            else -> false
        }
    }

    /**
     * True when [destination] or one of its parents is in the top-level set; a graph
     * only counts when [destination] is that graph's start destination.
     */
    fun isTopLevelDestination(destination: NavDestination): Boolean {
        // Walks from destination up through its parents; the sequence ends at the first null
        // parent.
        for (item in generateSequence(destination) { it.parent }) {
            if (!(first as HashSet<Int>).contains(item.id)) {
                continue
            }
            if (item !is NavGraph) {
                return true
            }
            // The check compares the original destination, not the current ancestor, with the
            // graph's start destination.
            if (destination.id == GeoUtils.findLast(item).id) {
                return true
            }
        }
        return false
    }

    /**
     * Opens a gap of itemCount slots at positionStart. Example: size 20, start 5, count 3 moves
     * entries 5–16 to 8–19, drops the old 17–19 off the end and fills 5–7 with -1. Full-span items
     * at position 5 or later move up by 3. Nothing happens when there is no array or the start
     * lies past its end.
     */
    fun offsetForAddition(positionStart: Int, itemCount: Int) {
        val data = first as IntArray?
        if (data != null && positionStart < data.size) {
            val end = positionStart + itemCount
            // Grows the array first if the gap's end reaches past it.
            ensureSize(end)
            val resized = first as IntArray
            System.arraycopy(resized, positionStart, resized, end, resized.size - positionStart - itemCount)
            Arrays.fill(first as IntArray, positionStart, end, -1)
            val fullSpanItems = second as ArrayList<FullSpanItem>?
            if (fullSpanItems != null) {
                // Walks backwards to match offsetForRemoval, where removing items shifts the later
                // indexes.
                for (i in fullSpanItems.size - 1 downTo 0) {
                    val item = (second as ArrayList<FullSpanItem>)[i]
                    val position = item.mPosition
                    if (position >= positionStart) {
                        item.mPosition = position + itemCount
                    }
                }
            }
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The pager handles the insets first; if it consumes them, they are returned as they are
        // and the children get nothing.
        val applied = ViewCompat.onApplyWindowInsets(view, insets)
        if (applied.isConsumed) {
            return applied
        }
        // The rect starts at the pager's insets, and each side then keeps the smallest value any
        // child reports. Example: a top of 24 and two children reporting 0 and 24 give a top of 0.
        val rect = first as Rect
        rect.left = applied.systemWindowInsetLeft
        rect.top = applied.systemWindowInsetTop
        rect.right = applied.systemWindowInsetRight
        rect.bottom = applied.systemWindowInsetBottom
        val pager: ViewGroup = second as ViewPager
        val childCount = pager.childCount
        // Every child gets the same full insets rather than what an earlier child left, so one
        // child's consumption cannot starve its siblings.
        for (i in 0 until childCount) {
            val childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), applied)
            rect.left = Math.min(childInsets.systemWindowInsetLeft, rect.left)
            rect.top = Math.min(childInsets.systemWindowInsetTop, rect.top)
            rect.right = Math.min(childInsets.systemWindowInsetRight, rect.right)
            rect.bottom = Math.min(childInsets.systemWindowInsetBottom, rect.bottom)
        }
        return applied.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom)
    }

    override fun onComplete() {
        (first as CompletableObserver).onComplete()
    }

    /**
     * A fatal throwable is rethrown by rethrowIfFatal. Otherwise the original error and the new
     * one reach the observer together in one CompositeException. If nothing throws, the error is
     * turned into completion.
     */
    override fun onError(e: Throwable) {
        val observer = first as CompletableObserver
        try {
            (second as Predicate<Throwable>).javaClass
        } catch (e1: Throwable) {
            FontCompatBase.rethrowIfFatal(e1)
            observer.onError(CompositeException(Arrays.asList(e, e1)))
            return
        }
        observer.onComplete()
    }

    /**
     * Closes a gap of itemCount slots at positionStart. Example: size 20, start 5, count 3 moves
     * entries 8–19 to 5–16 and fills 17–19 with -1. Full-span items at positions 5–7 are removed,
     * and those at 8 or later move down by 3.
     */
    fun offsetForRemoval(positionStart: Int, itemCount: Int) {
        val data = first as IntArray?
        if (data != null && positionStart < data.size) {
            val end = positionStart + itemCount
            ensureSize(end)
            val resized = first as IntArray
            System.arraycopy(resized, end, resized, positionStart, resized.size - positionStart - itemCount)
            val current = first as IntArray
            Arrays.fill(current, current.size - itemCount, current.size, -1)
            val fullSpanItems = second as ArrayList<FullSpanItem>?
            if (fullSpanItems != null) {
                // Walking backwards keeps the indexes still to visit valid after removeAt shifts
                // the later items.
                for (i in fullSpanItems.size - 1 downTo 0) {
                    val item = (second as ArrayList<FullSpanItem>)[i]
                    val position = item.mPosition
                    if (position >= positionStart) {
                        if (position < end) {
                            (second as ArrayList<FullSpanItem>).removeAt(i)
                        } else {
                            item.mPosition = position - itemCount
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells the wrapped callback first, then cancels any pending popup show. A running fade is
     * cancelled before a new fade-out starts, so two animations never act on the mode view at
     * once. mActionMode is passed to the finish callback before it is cleared.
     */
    fun onDestroyActionMode(mode: SupportActionMode) {
        val wrapper = first as CallbackWrapper
        val wrappedMode = wrapper.getActionModeWrapper(mode)
        wrapper.mWrappedCallback.onDestroyActionMode(wrappedMode)
        val delegate = second as AppCompatDelegateImpl
        if (delegate.mActionModePopup != null) {
            delegate.mWindow.decorView.removeCallbacks(delegate.mShowActionModePopup)
        }
        if (delegate.mActionModeView != null) {
            val previousAnimation = delegate.mFadeAnim
            previousAnimation?.cancel()
            val fadeOut = ViewCompat.animate(delegate.mActionModeView)
            fadeOut.alpha(0.0f)
            delegate.mFadeAnim = fadeOut
            fadeOut.setListener(DelegateAction(this, 2))
        }
        delegate.mAppCompatCallback.onSupportActionModeFinished(delegate.mActionMode)
        delegate.mActionMode = null
        val subDecor = delegate.mSubDecor
        ViewCompat.requestApplyInsets(subDecor)
        delegate.updateBackInvokedCallbackState()
    }

    fun onPrepareActionMode(mode: SupportActionMode, menu: Menu): Boolean {
        // Insets are requested before the wrapped callback prepares the menu.
        val subDecor = (second as AppCompatDelegateImpl).mSubDecor
        ViewCompat.requestApplyInsets(subDecor)
        val wrapper = first as CallbackWrapper
        val wrappedMode = wrapper.getActionModeWrapper(mode)
        val menus = wrapper.mMenus
        // Each framework menu gets its wrapper once; later calls reuse the cached wrapper from
        // mMenus.
        var wrappedMenu = menus.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(wrapper.mContext, menu as MenuBuilder)
            menus.put(menu, wrappedMenu)
        }
        return wrapper.mWrappedCallback.onPrepareActionMode(wrappedMode, wrappedMenu)
    }

    /**
     * A result code of 0 sends the typeface to the callback as a success; any other code sends
     * that code as a failure. Both run on the executor held in second.
     */
    fun deliverResult(result: TypefaceResult) {
        val resultCode = result.resultCode
        val executor = second as Executor
        val callback = first as FontsContractCompat.FontRequestCallback
        if (resultCode == 0) {
            executor.execute(SuccessDispatch(callback, result.typeface, 0))
        } else {
            executor.execute(FailureDispatch(callback, resultCode))
        }
    }

    /** Reads the parameter definitions from the bundled XML resource. */
    @Throws(Exception::class)
    fun loadParameters(service: AppService) {
        // Each parameter tag adds one entry to the map and its id to the ordered list in second. A
        // bad number in id, min or max throws NumberFormatException, and the constructor's catch
        // then ends loading at that tag.
        val xml = service.resources.getXml(R.xml.parameters)
        xml.next()
        // Because next() runs before each check, the event reached by the first next() (the root
        // tag) is never matched.
        while (xml.eventType != XmlPullParser.END_DOCUMENT) {
            xml.next()
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "parameter") {
                // A tag with no id attribute keeps ParameterInfo's default id. A repeated id
                // replaces the map entry but appears in the list twice.
                val info = ParameterInfo()
                val id = xml.getAttributeValue(null, "id")
                if (id != null) {
                    info.id = Integer.parseInt(id)
                }
                xml.getAttributeValue(null, "name")
                val shortName = xml.getAttributeValue(null, "short_name")
                if (shortName != null) {
                    info.shortName = shortName
                }
                val unit = xml.getAttributeValue(null, "unit")
                if (unit != null) {
                    info.unit = unit
                }
                val type = xml.getAttributeValue(null, "type")
                if (type != null) {
                    // The six type names map to codes 1–6; any other name throws and ends loading.
                    val typeCode = when (type) {
                        "real_array" -> 5
                        "string" -> 3
                        "int" -> 1
                        "real" -> 2
                        "int_array" -> 4
                        "string_array" -> 6
                        else -> throw Exception("Invalid type")
                    }
                    info.type = typeCode
                }
                // min and max are parsed only to check them; their values are not stored.
                val min = xml.getAttributeValue(null, "min")
                if (min != null) {
                    Integer.parseInt(min)
                }
                val max = xml.getAttributeValue(null, "max")
                if (max != null) {
                    Integer.parseInt(max)
                }
                (first as HashMap<Int, ParameterInfo>)[info.id] = info
                (second as ArrayList<Int>).add(info.id)
            }
        }
        xml.close()
    }

    override fun toString(): String {
        // Only kind 10 prints its two contexts; every other kind uses the default form.
        return when (kind) {
            10 -> "[local: " + (first as HttpContext) + "defaults: " + (second as HttpContext) + "]"
            else -> super.toString()
        }
    }

    /** Removes and returns the head of the queue, or null when it is empty. */
    @Synchronized
    fun poll(): QueueNode? {
        // Clearing the tail when the last node leaves keeps the head and tail rule that enqueue
        // checks.
        val head = first as QueueNode?
        if (head != null) {
            first = head.next
            if (first == null) {
                second = null
            }
        }
        return head
    }

    fun setTipChecked(tip: Int, checked: Boolean) {
        // An unknown ordinal returns before apply, so nothing is written; apply writes in the
        // background.
        val editor = (second as SharedPreferences).edit()
        when (EnumValues.ordinal(tip)) {
            0 -> editor.putBoolean("background_restriction_tip_checked", checked)
            1 -> editor.putBoolean("draw_area_tip_checked", checked)
            2 -> editor.putBoolean("points_area_tip_checked", checked)
            3 -> editor.putBoolean("marker_tip_checked", checked)
            4 -> editor.putBoolean("volume_tip_checked", checked)
            else -> return
        }
        editor.apply()
    }

    /**
     * Uses an AppService in first as the context and the preferences in second. Shows nothing when
     * no activity is current.
     */
    fun showTip(tip: Int) {
        val activity = AppManager.instance.activity ?: return
        val context: Context = first as AppService
        val title = FontCompatBase.translateString(context.resources.getString(R.string.tip_title))
        val dontShowAgain = FontCompatBase.translateString("Don't show this again")
        val message: String
        var details = ""
        val drawable: Drawable?
        val action: UpdateCheckListener?
        var actionText = ""
        // Tips 0 and 4 use Finnish images when the language is "fi". Only tip 0 has an action
        // link; tips 1 and 4 have no details text.
        when (EnumValues.ordinal(tip)) {
            0 -> {
                message = FontCompatBase.translateString(context.resources.getString(R.string.tip_background_restriction_message))
                details = FontCompatBase.translateString(context.resources.getString(R.string.tip_background_restriction_details))
                actionText = FontCompatBase.translateString("Go to app's settings")
                action = UpdateCheckListener(activity, 2)
                drawable = if (FontCompatBase.language == "fi") {
                    ContextCompat.getDrawable(context, R.drawable.tip_background_restriction_fi)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.tip_background_restriction)
                }
            }
            1 -> {
                message = FontCompatBase.translateString(context.resources.getString(R.string.tip_draw_area_message))
                drawable = ContextCompat.getDrawable(context, R.drawable.tip_draw_area)
                action = null
            }
            2 -> {
                message = FontCompatBase.translateString(context.resources.getString(R.string.tip_points_area_message))
                details = FontCompatBase.translateString(context.resources.getString(R.string.tip_points_area_details))
                drawable = ContextCompat.getDrawable(context, R.drawable.tip_points_area)
                action = null
            }
            3 -> {
                message = FontCompatBase.translateString(context.resources.getString(R.string.tip_marker_message))
                details = FontCompatBase.translateString(context.resources.getString(R.string.tip_marker_details))
                drawable = ContextCompat.getDrawable(context, R.drawable.tip_marker)
                action = null
            }
            4 -> {
                message = FontCompatBase.translateString(context.resources.getString(R.string.tip_volume_message))
                drawable = if (FontCompatBase.language == "fi") {
                    ContextCompat.getDrawable(context, R.drawable.tip_volume_fi)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.tip_volume)
                }
                action = null
            }
            else -> return
        }
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tip, null)
        view.findViewById<TextView>(R.id.tip_message)!!.text = message
        val imageView = view.findViewById<ImageView>(R.id.tip_image)!!
        if (drawable == null) {
            // Hidden parts are GONE, so they take no space in the layout.
            imageView.visibility = View.GONE
        } else {
            imageView.setImageDrawable(drawable)
        }
        val detailsView = view.findViewById<TextView>(R.id.tip_details)!!
        if (details.isEmpty()) {
            detailsView.visibility = View.GONE
        } else {
            detailsView.text = details
        }
        val actionView = view.findViewById<TextView>(R.id.tip_link)!!
        if (action == null) {
            actionView.visibility = View.GONE
        } else {
            actionView.text = actionText
            // The underline makes the action look like a link.
            actionView.paintFlags = actionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            actionView.setOnClickListener(ViewClickListener(action, 1))
        }
        val checkBox = view.findViewById<CheckBox>(R.id.tip_dont_show)!!
        checkBox.text = dontShowAgain
        // Showing a tip resets its stored flag to false, and the listener, given the tip and this
        // instance, records a new choice when the box changes.
        checkBox.setOnCheckedChangeListener(CheckChangeListener(tip, 0, this))
        checkBox.isChecked = false
        setTipChecked(tip, false)
        // The dialog cannot be cancelled with back or an outside tap, so the button is the way the
        // user leaves it; its listener receives the dialog.
        val dialog: Dialog = AlertDialog.Builder(activity).setTitle(title).setView(view).setCancelable(false).create()
        val button = view.findViewById<Button>(R.id.tip_dismiss)!!
        button.text = FontCompatBase.translateString("Ok, thanks!")
        button.setOnClickListener(ViewClickListener(dialog, 2))
        dialog.show()
    }

    /**
     * A null event logs nothing. Any throwable from building or sending is caught and logged under
     * "BillingLogger", so a logging failure never reaches the caller.
     */
    fun logFailure(event: zzjz?) {
        if (event == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zza(event)
            (second as TransportHolder).send(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Same flow as logFailure, but the event goes into the builder through zzm.
     */
    fun logSuccess(event: zzkd?) {
        if (event == null) {
            return
        }
        try {
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zzm(event)
            (second as TransportHolder).send(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    /**
     * Unlike the other two log methods, this has no null check, and any failure, including one
     * from the event, is caught by the same handler.
     */
    fun logDetails(event: zzlq) {
        try {
            val transportHolder = second as TransportHolder
            val builder = zzlk.zzc()
            builder.zzo(first as zzku)
            builder.zzp(event)
            transportHolder.send(builder.zzf() as zzlk)
        } catch (e: Throwable) {
            zze.zzm("BillingLogger", "Unable to log.", e)
        }
    }

    companion object {
        /** Builds a holder from the saved "id:name" Google Drive folder, or an empty one. */
        @JvmStatic
        fun fromSavedFolder(): AppHelper {
            // A stored value such as "abc:Reports" gives the folder id "abc" and the name
            // "Reports". dropLastWhile removes trailing empty parts, so "abc:" leaves one part. A
            // name containing ":" gives more than two parts, and both of these cases fall back to
            // the empty holder.
            val saved = AppManager.instance.prefs.getString("google_drive_folder", "")!!
            if (!saved.isEmpty()) {
                val parts = saved.split(Regex(":")).dropLastWhile { it.isEmpty() }
                if (parts.size == 2) {
                    val folderId = parts[0]
                    val folderName = parts[1]
                    return AppHelper(folderId, folderName, 2)
                }
            }
            return AppHelper(2)
        }

        @JvmStatic
        fun countRows(itemCount: Int, perRow: Int): Int {
            var filled = 0
            var rows = 0
            for (i in 0 until itemCount) {
                if (++filled == perRow) {
                    rows++
                    filled = 0
                } else if (filled > perRow) {
                    rows++
                    filled = 1
                }
            }
            return if (filled + 1 > perRow) rows + 1 else rows
        }
    }
}
