/*
 * Collects compatibility helpers around an abstract typeface factory: subclasses build typefaces
 * from font families or font infos, and the base class adds a temp-file route for font resources
 * and a picker for the closest font style. The companion holds state shared by every caller in the
 * process: a cached osmdroid configuration provider, one-time reflection results used in key
 * dispatch, and the language code that switches on the Finnish text lookups. Key events go through
 * dispatchKeyEventCompat. Below API 28 it rebuilds activity and dialog dispatch by hand and offers
 * unconsumed events to unhandled-key listeners, while trackKeyEvent delivers captured keys to the
 * listeners kept in view tags. The rest are small helpers for lists, hashing, failure results,
 * resource names, picked-image URIs and view tags.
 */
package app.compat

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.Window

import androidx.activity.OnBackPressedDispatcherOwner
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat

import app.ui.AppManager

import app.geo.GeoUtils

import com.ralmerel.fieldmate.R

import androidx.core.provider.FontsContractCompat.FontInfo

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry

import fontstyle.FontStyleReader

import androidx.core.view.KeyEventDispatcher
import keyevents.UnhandledKeyEventManager
import keyevents.UnhandledKeyDispatch

import org.osmdroid.config.Configuration
import org.osmdroid.config.IConfigurationProvider

import owners.OwnerTag

import results.FailureResult

import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

/**
 * Subclasses supply the two abstract factories. The open methods give a default route that copies
 * a font resource to a temporary file, and a default choice of the face closest by weight and
 * italic flag. The companion members depend on no instance and can be called on their own.
 */
abstract class FontCompatBase {
    constructor() {
        // the map is created but not kept
        ConcurrentHashMap<Any, Any>()
    }

    constructor(flags: Int)

    /**
     * Each subclass decides how to turn a parsed font family entry into a typeface for the
     * requested style; the nullable return type is how it reports that nothing was built.
     */
    abstract fun createFromFontFamily(
        context: Context,
        family: FontFamilyFilesResourceEntry,
        resources: Resources,
        style: Int
    ): Typeface?

    abstract fun createFromFontInfo(
        context: Context,
        fonts: Array<FontInfo>?,
        style: Int
    ): Typeface?

    open fun createFromFontInfoWithFallback(
        context: Context,
        fonts: List<Any?>,
        style: Int
    ): Typeface? {
        // The base version fails every call with IllegalStateException, so this path works only
        // through a subclass that overrides it.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Builds a typeface by copying the raw resource into a temporary file and loading it from
     * there, since Typeface.createFromFile takes a path rather than a resource id. Once the file
     * exists it is deleted on every exit: after a successful load, after a failed copy, and when
     * an exception is thrown.
     */
    open fun createFromCachedFile(
        context: Context,
        resources: Resources,
        resId: Int,
        path: String,
        style: Int
    ): Typeface? {
        // When no temporary file can be created the method returns null before reading the
        // resource, so there is nothing to delete.
        val tempFile = GeoUtils.createTempFontFile(context) ?: return null
        var result: Typeface? = null
        try {
            // If the copy reports failure, result stays null and control falls through to the
            // delete, so the caller sees null, the same as after a runtime failure.
            if (GeoUtils.writeResourceToFile(tempFile, resources, resId)) {
                result = Typeface.createFromFile(tempFile.path)
            }
        } catch (e: RuntimeException) {
            tempFile.delete()
            return null
        } catch (e: Throwable) {
            tempFile.delete()
            throw e
        }
        // On the normal path the file is removed only after createFromFile has returned, so the
        // typeface is built while the file still exists.
        tempFile.delete()
        return result
    }

    /**
     * Picks the face whose weight and italic flag are closest to the style bits. Worked example
     * for style 3 (target 700, italic): a face at 600 italic scores 2*100+0 = 200, and a face at
     * 700 upright scores 0+1 = 1, so the upright 700 wins. The weight gap is doubled and the
     * italic penalty is at most 1, so any difference in weight outweighs italic. Italic only
     * decides between faces with equal weight gaps.
     */
    open fun findBestFont(
        fonts: Array<FontInfo>?,
        style: Int
    ): FontInfo? {
        FontStyleReader(0, false)
        // Bit 1 is Typeface.BOLD and bit 2 is Typeface.ITALIC. Style 0 asks for 400 upright, 1 for
        // 700 upright, 2 for 400 italic and 3 for 700 italic.
        val targetWeight = if ((style and 1) != 0) 700 else 400
        val isItalic = (style and 2) != 0
        var currentBest: FontInfo? = null
        var smallestDistance = Int.MAX_VALUE
        for (font in fonts!!) {
            val italicPenalty = if (font.isItalic == isItalic) 0 else 1
            val weightDistance = Math.abs(font.weight - targetWeight)
            val distance = (weightDistance * 2) + italicPenalty
            // The comparison is strict, so on equal scores the earlier face in the array is kept.
            // The null check makes the first face the starting best whatever its score.
            if (currentBest == null || smallestDistance > distance) {
                smallestDistance = distance
                currentBest = font
            }
        }
        // An empty array leaves currentBest null, so the caller gets null rather than a default
        // face.
        return currentBest
    }

    /**
     * Everything here is static and shared by every caller in the process. Each pair of lookup
     * flag and reflection result is written on the first dispatch that needs it and only read
     * afterwards. getInstance is the one synchronized member.
     */
    companion object {
        /**
         * Cached configuration provider. It stays null until getInstance first runs, and every
         * call after that returns this same object. The field is public and mutable, so a value
         * assigned here before the first getInstance call is the one getInstance returns.
         */
        @JvmField
        var instance: IConfigurationProvider? = null
        /**
         * Set to true after the first attempt to find onMenuKeyEvent, whether or not it was found.
         * A missing method is therefore not searched for again on later menu key presses.
         */
        @JvmField
        var methodLookupDone = false
        /**
         * Holds the method found on the action bar class of the first activity that took the
         * menu-key path. It stays null when that class had no such public method, and the menu key
         * then always goes on to the window.
         */
        @JvmField
        var onMenuKeyEventMethod: Method? = null
        /**
         * Same one-shot pattern for the dialog key listener field: true once the lookup has run,
         * even if the field was not found.
         */
        @JvmField
        var fieldLookupDone = false
        /**
         * Accessible handle to the dialog's mOnKeyListener field, or null when Dialog declares no
         * such field. When it is null, dialogs go straight to their window.
         */
        @JvmField
        var onKeyListenerField: Field? = null
        /**
         * Language code read by translateText and translateString. While it holds anything other
         * than "fi", both return their input unchanged. It starts empty, so no text is replaced
         * until something assigns it.
         */
        @JvmField
        var language = ""

        /**
         * Adds element unless equals already finds it in the list. A null list counts as empty and
         * a new list is created, so the caller must keep the returned list; a non-null list is
         * changed in place and returned as is. Example: addIfAbsent(x, null) returns [x], and
         * calling it again with that list and x returns the same list, still [x].
         */
        @JvmStatic
        fun addIfAbsent(element: Any?, list: ArrayList<Any?>?): ArrayList<Any?> {
            val copy = list ?: ArrayList()
            if (!copy.contains(element)) {
                copy.add(element)
            }
            return copy
        }

        /**
         * Wraps the throwable so it can travel as an ordinary value; throwIfFailure is the
         * matching step that turns it back into an exception.
         */
        @JvmStatic
        fun failure(exception: Throwable): FailureResult {
            return FailureResult(exception)
        }

        /**
         * Routes a key event to the listeners of a view that has captured its key code, keeping
         * per-view state in a tag on the given view. Returns true whenever a capture exists for
         * the key, whether or not a listener took the event. Returns false when there is no
         * capture, when the same event object arrives a second time, and on API 28 and later.
         */
        @JvmStatic
        fun trackKeyEvent(view: View, event: KeyEvent): Boolean {
            // read only so that the holder class is initialized
            val registry = UnhandledKeyDispatch.viewRegistry
            val sdkInt = Build.VERSION.SDK_INT
            // From API 28 on the method steps aside and reports the event as not tracked.
            if (sdkInt >= 28) return false
            // The manager lives in a tag on this view and is created with every field null the
            // first time the view sees an event. Later calls share the same capture table and
            // last-event reference.
            var storage = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventManager?
            if (storage == null) {
                storage = UnhandledKeyEventManager()
                storage.listenerViews = null
                storage.capturedKeyViews = null
                storage.lastKeyEvent = null
                view.setTag(R.id.tag_unhandled_key_event_manager, storage)
            }
            val lastEvent = storage.lastKeyEvent
            // This is an identity check, not equals. The same KeyEvent object arriving again, for
            // example through a second dispatch path, is ignored and returns false, so it is not
            // delivered twice. A different object with equal contents is handled normally.
            if (lastEvent != null && lastEvent.get() === event) {
                return false
            }
            // The reference is weak, so storing the event does not keep the KeyEvent reachable.
            // Once it is collected, get() returns null and the identity check no longer matches.
            storage.lastKeyEvent = WeakReference(event)
            // The table maps key codes to weak references of the capturing views and is created
            // here on first use. A table created here starts empty, so that event finds no capture
            // and returns false.
            if (storage.capturedKeyViews == null) {
                storage.capturedKeyViews = SparseArray()
            }
            val keyViewMap = storage.capturedKeyViews
            var viewRef: WeakReference<View>? = null
            // For ACTION_UP the capture is removed as it is read, so it is used only once. For any
            // other action it is only looked up and stays in place.
            if (event.action == KeyEvent.ACTION_UP) {
                val index = keyViewMap.indexOfKey(event.keyCode)
                if (index >= 0) {
                    viewRef = keyViewMap.valueAt(index)
                    keyViewMap.removeAt(index)
                }
            }
            if (viewRef == null) {
                // For actions other than ACTION_UP, or an ACTION_UP with no entry, the capture is
                // only read. SparseArray.get returns null for a missing key, which leads to the
                // false result at the end.
                viewRef = keyViewMap.get(event.keyCode)
            }
            if (viewRef != null) {
                val targetView = viewRef.get()
                // A collected or detached capturing view gets no callback, yet the method still
                // returns true below, so the event counts as consumed. The same holds when the
                // view has no listener list in its tag.
                if (targetView != null && targetView.isAttachedToWindow) {
                    val listeners = targetView.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                    if (listeners != null) {
                        val last = listeners.size - 1
                        // Listeners are offered the event last registered first until one takes it.
                        for (i in last downTo 0) {
                            // Every entry in the tag list must be an
                            // OnUnhandledKeyEventListenerCompat, since each is cast before the
                            // call.
                            if ((listeners[i] as ViewCompat.OnUnhandledKeyEventListenerCompat).onUnhandledKeyEvent(targetView, event)) break
                        }
                    }
                }
                return true
            }
            return false
        }

        /**
         * Dispatches a key event the way an activity, dialog or other owner would, with an added
         * step that offers unconsumed events to unhandled-key listeners. From API 28 it hands the
         * event to the owner's superDispatchKeyEvent. Below that, activities and dialogs are
         * dispatched by hand in a fixed order: a first-chance handler, then the window's view
         * tree, then the unhandled-key listeners on the decor view, and last the callback's own
         * key methods. Any other callback offers the event to the unhandled-key listeners on view
         * before the owner's dispatch.
         */
        @JvmStatic
        fun dispatchKeyEventCompat(
            owner: KeyEventDispatcher.Component?,
            view: View?,
            callback: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            // Without an owner the event is reported as not handled, even for an activity or
            // dialog callback.
            if (owner == null) return false
            // From API 28 the event goes straight to the owner's superDispatchKeyEvent, and none
            // of the steps below run for any kind of callback.
            if (Build.VERSION.SDK_INT >= 28) {
                return owner.superDispatchKeyEvent(event)
            } else if (callback is Activity) {
                val activity = callback
                // Called before any handler sees the event, so every key press counts as user
                // interaction even when a later step consumes it.
                activity.onUserInteraction()
                val window = activity.window
                if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    val actionBar = activity.actionBar
                    // Only KEYCODE_MENU, on a window with FEATURE_ACTION_BAR and an action bar
                    // present, reaches the reflective hook. Every other key goes straight to the
                    // window.
                    if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        var handled = false
                        // The reflective lookup runs at most once in the process. Its result,
                        // found or not, is reused for every later menu key press.
                        if (!methodLookupDone) {
                            try {
                                // getMethod finds only public methods, inherited ones included. A
                                // NoSuchMethodException just leaves the cached method null.
                                onMenuKeyEventMethod = actionBar.javaClass.getMethod(
                                    "onMenuKeyEvent",
                                    KeyEvent::class.java
                                )
                            } catch (_: NoSuchMethodException) {
                            }
                            methodLookupDone = true
                        }
                        val method = onMenuKeyEventMethod
                        if (method != null) {
                            try {
                                // A true result from the action bar consumes the menu key and ends
                                // dispatch. A null or false result lets the key continue to the
                                // window.
                                val result = method.invoke(actionBar, event)
                                if (result != null) {
                                    handled = result as Boolean
                                }
                            } catch (_: IllegalAccessException) {
                            } catch (_: InvocationTargetException) {
                            }
                        }
                        // Reflection failures are swallowed above and count as not handled, so a
                        // failing hook never stops the key from reaching the window.
                        if (handled) {
                            return true
                        }
                    }
                }
                // The window's view tree gets the event next. A true result means a view consumed
                // it, and nothing later runs.
                if (window.superDispatchKeyEvent(event)) {
                    return true
                } else {
                    val decorView = window.decorView
                    // Unhandled-key listeners on the decor view get their chance only after every
                    // view has declined the event, and before the activity's own key methods. A
                    // true result there ends dispatch as handled.
                    return if (!UnhandledKeyDispatch.dispatchBeforeCallback(decorView, event)) {
                        // KeyEvent.dispatch calls the activity's onKeyDown, onKeyUp,
                        // onKeyLongPress or onKeyMultiple. Passing the decor view's
                        // KeyEvent.DispatcherState lets long presses and key tracking work across
                        // events.
                        event.dispatch(
                            callback,
                            decorView?.keyDispatcherState,
                            callback
                        )
                    } else {
                        true
                    }
                }
            } else if (callback is Dialog) {
                val dialog = callback
                // Dialog keeps its key listener in a private field. The field is looked up on the
                // Dialog class once, made accessible, and cached with its flag for every later
                // dialog.
                if (!fieldLookupDone) {
                    try {
                        val field = Dialog::class.java.getDeclaredField("mOnKeyListener")
                        onKeyListenerField = field
                        field.isAccessible = true
                    } catch (_: NoSuchFieldException) {
                    }
                    fieldLookupDone = true
                }
                val field = onKeyListenerField
                var listener: DialogInterface.OnKeyListener? = null
                if (field != null) {
                    try {
                        // The listener is read from this dialog on every call, since each dialog
                        // holds its own. An access failure leaves it null, and the dialog goes on
                        // to its window.
                        listener = field.get(dialog) as DialogInterface.OnKeyListener?
                    } catch (_: IllegalAccessException) {
                    }
                }
                // The dialog's OnKeyListener gets the first chance, before the window's view tree.
                if (listener != null && listener.onKey(dialog, event.keyCode, event)) {
                    return true
                } else {
                    val window = dialog.window
                    // From here dialogs follow the same order as activities: window, then
                    // unhandled-key listeners, then the callback's key methods.
                    if (window!!.superDispatchKeyEvent(event)) {
                        return true
                    } else {
                        val decorView = window.decorView
                        return if (!UnhandledKeyDispatch.dispatchBeforeCallback(decorView, event)) {
                            event.dispatch(
                                callback,
                                decorView?.keyDispatcherState,
                                callback
                            )
                        } else {
                            true
                        }
                    }
                }
            } else {
                // For other callbacks the unhandled-key listeners on the given view come first,
                // and only an unconsumed event reaches the owner. A null view skips that step.
                if (view != null && UnhandledKeyDispatch.dispatchBeforeCallback(view, event)) {
                    return true
                }
                return owner.superDispatchKeyEvent(event)
            }
        }

        /**
         * Null-safe equality. Two nulls are equal, a null and a non-null are not, and otherwise
         * the first object's equals decides.
         */
        @JvmStatic
        fun objectsEqual(first: Any?, second: Any?): Boolean {
            return if (first == null) second == null else first == second
        }

        /**
         * Returns a Uri for the file pickImageResult.jpeg, and every call names the same file. On
         * API 29 and later the file sits in the app's external Pictures directory and is shared
         * through a FileProvider. Below API 29 it sits in the external cache directory and is
         * returned as a plain file Uri.
         */
        @JvmStatic
        fun createPickImageUri(context: Context): Uri {
            if (Build.VERSION.SDK_INT >= 29) {
                val directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                try {
                    // The authority is built from the package name, so it must match a
                    // FileProvider declared with that same authority. FileProvider.getUriForFile
                    // throws when no provider or path configuration matches, which sends the call
                    // to the catch below.
                    val authority: String = context.packageName + ".cropper.fileprovider"
                    return FileProvider.getUriForFile(
                        context,
                        authority,
                        File(directory!!.path, "pickImageResult.jpeg")
                    )
                } catch (_: Exception) {
                    // When the content Uri cannot be built, the same file is returned as a file
                    // Uri instead.
                    return Uri.fromFile(File(directory!!.path, "pickImageResult.jpeg"))
                }
            } else {
                val externalCacheDir = context.externalCacheDir
                return Uri.fromFile(
                    File(externalCacheDir!!.path, "pickImageResult.jpeg")
                )
            }
        }

        /**
         * Gives a readable label for an id: the full resource name when the id resolves, otherwise
         * the id as a decimal string. Example: 5 is below the limit and comes back as "5". A
         * larger id that resolves comes back in the package:type/entry form that
         * Resources.getResourceName returns, and one that does not resolve comes back as its
         * digits.
         */
        @JvmStatic
        fun getResourceNameOrId(context: Context, id: Int): String {
            // 16777215 is 0xFFFFFF, so only ids with a nonzero top byte are looked up. Smaller
            // values, including 0 and negative numbers, are printed directly.
            return if (id > 16777215) {
                try {
                    context.resources.getResourceName(id)
                } catch (_: Resources.NotFoundException) {
                    java.lang.String.valueOf(id)
                }
            } else {
                java.lang.String.valueOf(id)
            }
        }

        /**
         * Loads the drawable through AppCompatResources, which can also inflate vector drawables
         * on older API levels. This method itself applies no tint.
         */
        @JvmStatic
        fun getTintedDrawable(context: Context, drawableId: Int): Drawable? {
            return AppCompatResources.getDrawable(context, drawableId)
        }

        /**
         * Creates the instance lazily. It is synchronized so that concurrent first calls create
         * only one configuration provider, osmdroid's own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): IConfigurationProvider {
            if (instance == null) {
                instance = Configuration.getInstance()
            }
            return instance!!
        }

        /**
         * Folds one hash into an accumulator by multiplying by 37 and adding. Example:
         * combineHash(17, 5) = 17*37+5 = 634. Int arithmetic wraps on overflow, so long chains
         * stay within Int without error.
         */
        @JvmStatic
        fun combineHash(acc: Int, hash: Int): Int {
            return (acc * 37) + hash
        }

        @JvmStatic
        fun hashObject(acc: Int, obj: Any?): Int {
            // A null object contributes 0, so hashObject(17, null) gives 629; otherwise the
            // object's own hashCode is folded in.
            return combineHash(acc, obj?.hashCode() ?: 0)
        }

        /**
         * Returns true only when the storage-read permission is not granted and opening
         * the URI throws. If the permission is granted, or the stream opens or comes back null,
         * the result is false. The stream is closed at once and nothing is read from it.
         */
        @JvmStatic
        fun hasReadableUri(context: Context, uri: Uri): Boolean {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                try {
                    val stream = context.contentResolver.openInputStream(uri)
                    stream?.close()
                } catch (_: Exception) {
                    return true
                }
            }
            return false
        }

        /**
         * Counterpart to addIfAbsent. It removes the first element equal to element and returns
         * null once the list is empty, so a null list stands for an empty one. Example: removing x
         * from [x] returns null, removing x from [x, y] returns the same list, now [y], and a null
         * list stays null.
         */
        @JvmStatic
        fun removeFromList(element: Any?, list: ArrayList<Any?>?): ArrayList<Any?>? {
            if (list != null) {
                list.remove(element)
                if (list.isEmpty()) {
                    return null
                }
            }
            return list
        }

        /**
         * Stores the back-press dispatcher owner in a tag on this view under
         * custom_view_on_back_pressed, replacing any earlier one, so code that holds the view can
         * read it back with getTag. The extension is declared in the companion, so it can be
         * called only where the companion's members are in scope.
         */
        @JvmStatic
        fun View.setBackPressedDispatcher(dispatcher: OnBackPressedDispatcherOwner) {
            setTag(R.id.custom_view_on_back_pressed, dispatcher)
        }

        /**
         * Same tag pattern for the owner tag, kept under custom_view_owner; a second call replaces
         * the first.
         */
        @JvmStatic
        fun View.setOwnerTag(tag: OwnerTag) {
            setTag(R.id.custom_view_owner, tag)
        }

        /**
         * Lets only fatal throwables escape. VirtualMachineError (such as OutOfMemoryError or
         * StackOverflowError), ThreadDeath and LinkageError are thrown again as they are. Anything
         * else, including null, returns quietly so the caller can go on handling it.
         */
        @JvmStatic
        fun rethrowIfFatal(error: Throwable?) {
            if (error !is VirtualMachineError) {
                if (error !is ThreadDeath) {
                    if (error !is LinkageError) {
                        return
                    } else {
                        throw error
                    }
                } else {
                    throw error
                }
            } else {
                throw error
            }
        }

        /**
         * Reverses failure: a FailureResult has its stored exception thrown as is, and any other
         * value, including null, passes without effect.
         */
        @JvmStatic
        fun throwIfFailure(result: Any?) {
            if (result is FailureResult) {
                throw result.exception
            }
        }

        /**
         * Replaces a few UI texts with their Finnish counterparts when language is "fi". The input
         * is compared with equals against resource texts read through the app service, in order,
         * and the first match returns the paired resource text. With no match, or with no
         * AppManager instance, the input comes back unchanged.
         */
        @JvmStatic
        fun translateText(text: CharSequence): CharSequence {
            if (language == "fi") {
                val manager = AppManager.instance
                if (manager != null) {
                    val service = manager.appService
                    // In every pair the replacement is read from the id one above the compared id.
                    // Each comparison reads the resource again on every call.
                    if (text == service.resources.getText(2131951647)) {
                        return service.resources.getText(2131951648)
                    }
                    if (text == service.resources.getText(2131951655)) {
                        return service.resources.getText(2131951656)
                    }
                    if (text == service.resources.getText(2131951653)) {
                        return service.resources.getText(2131951654)
                    }
                    if (text == service.resources.getText(2131951657)) {
                        return service.resources.getText(2131951658)
                    }
                    if (text == service.resources.getText(2131951649)) {
                        return service.resources.getText(2131951650)
                    }
                    if (text == service.resources.getText(2131951645)) {
                        return service.resources.getText(2131951646)
                    }
                    if (text == service.resources.getText(2131951651)) {
                        return service.resources.getText(2131951652)
                    }
                }
            }
            return text
        }

        /**
         * Returns the Finnish text for a known English string when language is "fi", and otherwise
         * the input unchanged. Matching is exact and case-sensitive, checked top to bottom, and
         * the first equal string wins; strings the literal chain does not match are then compared
         * with a further set of resource strings. Example: "Cancel" becomes "Peruuta", while
         * "cancel" or "Cancel " match nothing and come back as given.
         */
        @JvmStatic
        fun translateString(text: String): String {
            if (language == "fi") {
                if (text == "Database")
                    return "Tietokanta"
                else if (text == "Imperial Units")
                    return "Brittiläiset yksiköt"
                else if (text == "General")
                    return "Yleinen"
                else if (text == "Google Drive not activated")
                    return "Google Drive ei ole aktivoitu"
                else if (text == "Google Drive activated")
                    return "Google Drive aktivoitu"
                else if (text == "Changes metric units to imperial")
                    return "Muuttaa metriset yksiköt brittiläiseen yksikköjärjestelmään"
                else if (text == "Reset Maps")
                    return "Karttojen poisto"
                else if (text == "Reset Map")
                    return "Nollaa kartta"
                else if (text == "Removes all maps")
                    return "Poistaa kaikki kartat"
                else if (text == "Remove all maps?")
                    return "Poista kaikki kartat?"
                else if (text == "Remove all map markings?")
                    return "Poista kaikki karttamerkinnät?"
                else if (text == "Remove")
                    return "Poista"
                else if (text == "Cancel")
                    return "Peruuta"
                else if (text == "Reset")
                    return "Nollaa"
                else if (text == "Reset Journal")
                    return "Päiväkirjan nollaus"
                else if (text == "Removes all journal entries")
                    return "Poistaa kaikki päiväkirjamerkinnät"
                else if (text == "Remove all journal entries?")
                    return "Poista kaikki päiväkirjamerkinnät?"
                else if (text == "Optimization")
                    return "Optimointi"
                else if (text == "Performance Optimization")
                    return "Suorituskyvyn optimointi"
                else if (text == "Limits the display of items to radius of 50 km from center screen coordinates")
                    return "Rajoittaa merkintöjen näyttämistä 50 km säteelle näytön keskikoordinaateista"
                else if (text == "Advanced")
                    return "Edistyneet asetukset"
                else if (text == "Local Export")
                    return "Vienti laitteen tallennustilaan"
                else if (text == "Select map files to be exported. Creates files to @sdcard/Download/Field Mate/Exports")
                    return "Valitse vietävät kartat. Tiedostot luodaan polkuun @sdcard/Download/Field Mate/Exports"
                else if (text == "Local Import")
                    return "Tuonti laitteen tallennustilasta"
                else if (text == "Select map files to be imported")
                    return "Valitse tuotavat kartat"
                else if (text == "Import Maps")
                    return "Karttojen tuonti"
                else if (text == "Full Image Quality")
                    return "Täysi kuvatarkkuus"
                else if (text == "Stores images with full quality. Increases storage space consumption")
                    return "Tallentaa kuvat täydellä tarkkuudella. Kasvattaa käytettävän tallennustilan tarvetta"
                else if (text == "Export")
                    return "Vie"
                else if (text == "No data to export. All maps are empty")
                    return "Kaikki kartat ovat tyhjiä. Vienti ei mahdollista"
                else if (text == "Stop measurement?")
                    return "Lopeta mittaus?"
                else if (text == "Stop")
                    return "Lopeta"
                else if (text == "Done")
                    return "Valmis"
                else if (text == "Set Accuracy")
                    return "Määritä tarkkuus"
                else if (text == "Invert")
                    return "Invertoi"
                else if (text == "Normalize")
                    return "Normalisoi"
                else if (text == "Background Colors")
                    return "taustavärit"
                else if (text == "Settings")
                    return "Asetukset"
                else if (text == "Set GPS Accuracy")
                    return "Määritä GPS-tarkkuus"
                else if (text == "Hide")
                    return "Piilota"
                else if (text == "Show")
                    return "Näytä"
                else if (text == "Route Distance")
                    return "reitin pituus"
                else if (text == "GPS Accuracy Circle")
                    return "GPS-tarkkuusympyrä"
                else if (text == "Select Map Type")
                    return "Valitse kartan tyyppi"
                else if (text == "Tools")
                    return "Työkalut"
                else if (text == "Start GPS Area Measurement")
                    return "Aloita pinta-alan GPS-mittaus"
                else if (text == "Start GPS Distance Measurement")
                    return "Aloita etäisyyden GPS-mittaus"
                else if (text == "Draw To Measure Area")
                    return "Mittaa pinta-ala piirtämällä"
                else if (text == "Draw To Measure Distance")
                    return "Mittaa etäisyys piirtämällä"
                else if (text == "Add Points To Measure Area")
                    return "Mittaa pinta-ala asettamalla pisteitä"
                else if (text == "Add Points To Measure Distance")
                    return "Mittaa etäisyys asettamalla pisteitä"
                else if (text == "Select Corners To Make Layout")
                    return "Valitse kulmat pohjakuvalle"
                else if (text == "Reset Route")
                    return "Reitin nollaus"
                else if (text == "Add Marker")
                    return "Lisää merkki"
                else if (text == "Remove the")
                    // "Remove the" and "Remove" both give "Poista". Each branch compares the whole
                    // string, so a phrase that merely starts with "Remove" never matches the
                    // shorter key.
                    return "Poista"
                else if (text == "Area copied to clipboard")
                    return "Pinta-ala kopioitu leikepöydälle"
                else if (text == "Distance copied to clipboard")
                    return "Etäisyys kopioitu leikepöydälle"
                else if (text == "Perimeter copied to clipboard")
                    return "Piiri kopioitu leikepöydälle"
                else if (text == "Coordinates copied to clipboard")
                    return "Koordinaatit kopioitu leikepöydälle"
                else if (text == "Copy Coordinates (lat,lon)")
                    return "Kopioi koordinaatit (lat,lon)"
                else if (text == "Copy Area")
                    return "Kopioi pinta-ala"
                else if (text == "Copy Distance")
                    return "Kopioi etäisyys"
                else if (text == "Copy Perimeter")
                    return "Kopioi piiri"
                else if (text == "Copy seed count")
                    return "Kopioi siementen määrä"
                else if (text == "Show Info")
                    return "Näytä tiedot"
                else if (text == "Select bottom-right corner")
                    return "Valitse oikea alakulma"
                else if (text == "Select bottom-left corner")
                    return "Valitse vasen alakulma"
                else if (text == "Select top-right corner")
                    return "Valitse oikea yläkulma"
                else if (text == "Stop measurement to make modifications")
                    return "Lopeta mittaus tehdäksesi muutoksia"
                else if (text == "Performance optimization setting enabled. Modifications limited to radius of")
                    return "Suorituskyvyn optimointiasetus on päällä. Muutosten tekoa rajoitettu"
                else if (text == "km from center screen coordinates")
                    return "km säteelle näytön keskikoordinaateista"
                else if (text == "Top-left")
                    return "Vasen yläkulma"
                else if (text == "Top-right")
                    return "Oikea yläkulma"
                else if (text == "Bottom-left")
                    return "Vasen alakulma"
                else if (text == "Bottom-right")
                    return "Oikea alakulma"
                else if (text == "Network is disabled. Enable network in Android settings to load map tiles")
                    return "Verkkoyhteys ei ole päällä. Laita verkkoyhteys päälle Androidin asetuksista, jotta kartta päivittyy"
                else if (text == "GPS is disabled. Enable GPS in Android settings to get route updates")
                    return "GPS ei ole päällä. Laita GPS päälle Androidin asetuksista, jotta reitti päivittyy"
                else if (text == "Warning")
                    return "Varoitus"
                else if (text == "Info")
                    return "Tietoa"
                else if (text == "Error: Invalid import files")
                    return "Virhe: Tiedostot eivät kelpaa"
                else if (text == "Import")
                    return "Tuo"
                else if (text == "Failed to query files from Google Drive")
                    return "Tiedostojen haku Google Drivesta epäonnistui"
                else if (text == "Activate Google Drive from settings to use this feature")
                    return "Aktivoi Google Drive asetuksista käyttääksesi tätä ominaisuutta"
                else if (text == "Map")
                    return "Kartta"
                else if (text == "Map File")
                    return "Kartta-tiedosto"
                else if (text == "Create Map")
                    return "Luo kartta"
                else if (text == "Rename Map")
                    return "Nimeä kartta uudelleen"
                else if (text == "Remove Map")
                    return "Poista kartta"
                else if (text == "Rename")
                    return "Nimeä uudelleen"
                else if (text == "Import Files")
                    return "Tuo tiedostoja"
                else if (text == "Export Files")
                    return "Vie tiedostoja"
                else if (text == "Create File")
                    return "Luo tiedosto"
                else if (text == "Default map cannot be removed or renamed")
                    return "Oletuskarttaa ei voi poistaa tai nimetä uudelleen"
                else if (text == "empty")
                    return "tyhjä"
                else if (text == "Third-party Licenses")
                    return "Kolmannen osapuolen lisenssit"
                else if (text == "Author")
                    return "Tekijä"
                else if (text == "Version")
                    return "Versio"
                else if (text == "Error: Failed to play audio")
                    return "Virhe: Audion soitto epäonnistui"
                else if (text == "Create")
                    return "Luo"
                else if (text == "Recording done")
                    return "Nauhoitus valmis"
                else if (text == "Error: Recording failed")
                    return "Virhe: Nauhoitus epäonnistui"
                else if (text == "Started recording")
                    return "Nauhoitus aloitettu"
                else if (text == "Error: Failed to start recording")
                    return "Virhe: Nauhoituksen aloitus epäonnistui"
                else if (text == "Stop recording to type")
                    return "Pysäytä nauhoitus kirjoittaaksesi"
                else if (text == "Saved")
                    return "Tallennettu"
                else if (text == "Title")
                    return "Otsikko"
                else if (text == "Description")
                    return "Kuvaus"
                else if (text == "optional")
                    return "valinnainen"
                else if (text == "Import done")
                    return "Tuonti onnistui"
                else if (text == "Error: Import failed")
                    return "Virhe: Tuonti epäonnistui"
                else if (text == "Error: Export failed")
                    return "Virhe: Vienti epäonnistui"
                else if (text == "Export done")
                    return "Vienti onnistui"
                else if (text == "Area")
                    return "Alue"
                else if (text == "Path")
                    return "Polku"
                else if (text == "Layout")
                    return "Pohjakuva"
                else if (text == "Marker")
                    return "Merkki"
                else if (text == "No files to import")
                    return "Ei tiedostoja mitä tuoda"
                else if (text == "Error: Failed to import file")
                    return "Virhe: Tiedoston tuonti epäonnistui"
                else if (text == "Download failed")
                    return "Lataus epäonnistui"
                else if (text == "Download canceled")
                    return "Lataus peruutettu"
                else if (text == "Download complete")
                    return "Lataus valmis"
                else if (text == "Upload failed")
                    return "Lähetys epäonnistui"
                else if (text == "Upload canceled")
                    return "Lähetys peruutettu"
                else if (text == "Upload complete")
                    return "Lähetys valmis"
                else if (text == "Name")
                    return "Nimi"
                else if (text == "Set name")
                    return "Aseta nimi"
                else if (text == "Saved Maps")
                    return "Tallennetut kartat"
                else if (text == "Field Journal")
                    return "Peltopäiväkirja"
                else if (text == "About")
                    // "About" returns the same text as "Info" above. Keys may share a translation,
                    // but a key repeated further down would never be reached because the first
                    // match returns.
                    return "Tietoa"
                else if (text == "meters")
                    return "metriä"
                else if (text == "Copyright")
                    return "Tekijänoikeus"
                else if (text == "All rights reserved")
                    return "Kaikki oikeudet pidätetään"
                else if (text == "Text")
                    return "Teksti"
                else if (text == "Too few points selected to measure area")
                    return "Liian vähän pisteitä alueen mittaamiseen"
                else if (text == "Too few points selected to measure distance")
                    return "Liian vähän pisteitä etäisyyden mittaamiseen"
                else if (text == "Long press map to select top-left corner")
                    return "Valitse vasen yläkulma painamalla pitkään karttaa"
                else if (text == "Draw area to map")
                    return "Piirrä alue kartalle"
                else if (text == "Draw path to map")
                    return "Piirrä polku kartalle"
                else if (text == "Too few GPS points to measure area")
                    return "Liian vähän GPS pisteitä alueen mittaamiseen"
                else if (text == "Too few GPS points to measure distance")
                    return "Liian vähän GPS pisteitä etäisyyden mittaamiseen"
                else if (text == "Field Mate – Keep track of day-to-day activities at the field.")
                    return "Field Mate – Pidä peltohommat hanskassa."
                else if (text == "GPS area measurement started")
                    return "Pinta-alan GPS-mittaus aloitettu"
                else if (text == "GPS distance measurement started")
                    return "Etäisyyden GPS-mittaus aloitettu"
                else if (text == "Home")
                    return "Koti"
                else if (text == "Exit")
                    return "Sulje"
                else if (text == "Subscribe")
                    return "Aloita tilaus"
                else if (text == "Subscribed")
                    return "Tilattu"
                else if (text == "Error: Couldn't get Google sign-in response. Make sure you have active Google account in the device")
                    return "Virhe: Google-tiliin ei saatu yhteyttä. Varmista että laitteessa on aktiivinen Google-tili"
                else if (text == "Invalid character")
                    return "Merkki ei sallittu"
                else if (text == "Subscribe for monthly plan")
                    return "Tilaa kuukausihintaan"
                else if (text == "Screen captured")
                    return "Ruutukaappaus tehty"
                else if (text == "Failed to sign-in to Google Drive")
                    return "Kirjautuminen Google Driveen epäonnistui"
                else if (text == "Error: Failed to take screenshot")
                    return "Virhe: Ruutukaappaus epäonnistui"
                else if (text == "Share screenshot")
                    return "Jaa ruutukaappaus"
                else if (text == "Remove Screenshots")
                    return "Poista ruutukaappaukset"
                else if (text == "Removes all map screenshots")
                    return "Postaa kaikki kartan ruutukaappaukset"
                else if (text == "Remove all map screenshots?")
                    return "Poista kaikki kartan ruutukaappaukset?"
                else if (text == "Auto Remove Screenshots")
                    return "Automaattinen ruutukaappausten poisto"
                else if (text == "Removes automatically map screenshots older than 7-days")
                    return "Poistaa yli viikon vanhat kartan ruutukaappaukset automaattisesti"
                else if (text == "No app available for sharing")
                    return "Sopivaa sovellusta kuvan jakamiseksi ei saatavilla"
                else if (text == "Not signed-in Google Drive")
                    return "Et ole kirjautuneena Google Driveen"
                else if (text == "Sign-out")
                    return "Kirjaudu ulos"
                else if (text == "Sign-out from Google Drive?")
                    return "Kirjaudu ulos Google Drivesta?"
                else if (text == "Sign-out Google Drive")
                    return "Kirjaudu ulos Google Drivesta"
                else if (text == "Must set folder name")
                    return "Kansion nimi ei saa olla tyhjä"
                else if (text == "Sign-in")
                    return "kirjaudu sisään"
                else if (text == "Set Google Drive Folder Name")
                    return "Aseta Google Drive -kansion nimi"
                else if (text == "Sign-in Google Drive")
                    return "Kirjaudu sisään Google Driveen"
                else if (text == "Google Drive folder creation canceled")
                    return "Kansion luonti Google Driveen peruttiin"
                else if (text == "Google Drive folder creation failed")
                    return "Kansion luonti Google Driveen epäonnistui"
                else if (text == "Signed-in to Google Drive")
                    return "Olet nyt kirjautunut Google Driveen"
                else if (text == "Signed-out from Google Drive")
                    return "Olet nyt kirjautunut ulos Google Drivesta"
                else if (text == "Moved")
                    return "Siirretty"
                else if (text == "Removed")
                    return "Poistettu"
                else if (text == "Long press map to move marker")
                    return "Siirrä merkki painamalla pitkään karttaa"
                else if (text == "Long press map to move point")
                    return "Siirrä piste painamalla pitkään karttaa"
                else if (text == "Move")
                    return "Siirrä"
                else if (text == "Address")
                    return "Osoite"
                else if (text == "Address or coordinates (lat,lon)")
                    return "Osoite tai koordinaatit (lat,lon)"
                else if (text == "Find Location")
                    return "Etsi osoite"
                else if (text == "No addresses found")
                    return "Osoitteita ei löytynyt"
                else if (text == "Select Address")
                    return "Valitse osoite"
                else if (text == "Find")
                    return "Etsi"
                else if (text == "Enable network to find locations")
                    return "Laita verkkoyhteys päälle etsiäksesi osoitteita"
                else if (text == "Map centralized")
                    return "Kartta keskitetty"
                else if (text == "Moved to location")
                    return "Siirretty osoitteeseen"
                else if (text == "Pick Image")
                    return "Valitse kuva"
                else if (text == "Error: Check camera permissions")
                    return "Virhe: Tarkista kameran käyttöoikeudet"
                else if (text == "Error: Check microphone permissions")
                    return "Virhe: Tarkista mikrofonin käyttöoikeudet"
                else if (text == "Error: Failed to start crop activity")
                    return "Virhe: Kuvarajaustoiminnon käynnistäminen epäonnistui"
                else if (text == "Waiting for GPS location...")
                    return "Odottaa GPS-sijaintia..."
                else if (text == "Moved to coordinates")
                    return "Siirretty koordinaatteihin"
                else if (text == "7-day free trial.")
                    return "7 päivän ilmainen kokeilujakso."
                else if (text == "Cancel anytime.")
                    return "Peruuta tilaus milloin tahansa."
                else if (text == "Manage Subscriptions")
                    return "Hallinnoi tilauksia"
                else if (text == "Select Color")
                    return "Valitse väri"
                else if (text == "Color")
                    return "Väri"
                else if (text == "Select Measurement Color")
                    return "Valitse mittauksen väri"
                else if (text == "Red")
                    return "Punainen"
                else if (text == "Green")
                    return "Vihreä"
                else if (text == "Blue")
                    return "Sininen"
                else if (text == "Yellow")
                    return "Keltainen"
                else if (text == "Magenta")
                    return "Purppura"
                else if (text == "Change Color")
                    return "Vaihda väri"
                else if (text == "Field Mate collects location data to enable GPS area measuring even when the app is closed or not in use. The purpose for this permission is convenience, so that you can measure an area with GPS while the mobile device is in pocket with screen off.")
                    return "Field Mate kerää paikannustietoa, vaikka sovellus olisi kiinni tai ei käytössä. Taustapaikannuslupaa käytetään siihen, että sovelluksella voisi tehdä GPS:n avulla pinta-alan mittauksia, vaikka laite olisi taskussa ja näyttö pois päältä."
                else if (text == "Background location disclosure")
                    return "Taustapaikannusluvan tiedonanto"
                else if (text == "Approve background location access")
                    return "Salli taustapaikannuslupa"
                else if (text == "Dismiss")
                    return "Hylkää"
                else if (text == "Field Mate collects location data to enable GPS area measuring even when the app is closed or not in use.")
                    return "Field Mate kerää paikannustietoa, vaikka sovellus olisi kiinni tai ei käytössä. Paikannustietoa kerätään, jotta sovelluksella voisi tehdä GPS:n avulla pinta-alan mittauksia."
                else if (text == "Tips")
                    return "Vinkit"
                else if (text == "Next")
                    return "Jatka"
                else if (text == "Take photo")
                    return "Ota kuva"
                else if (text == "Select image")
                    return "Valitse kuva"
                else if (text == "Area of the field is")
                    return "Pellon pinta-ala on"
                else if (text == "Seed Row Width")
                    return "Kylvörivin leveys"
                else if (text == "Seed Spacing")
                    return "Siementen välimatka"
                else if (text == "Total Seeds Needed" || text == "Seeds Needed")
                    // The one branch with two keys joined by ||; both give the same text.
                    return "Kylvösiemeniä tarvitaan"
                else if (text == "Width of a row of seeds")
                    return "Yksittäisen kylvörivin leveys"
                else if (text == "Spacing between seeds in the row")
                    return "Kylvösiementen välimatka rivissä"
                else if (text == "Calculate")
                    return "Laske"
                else if (text == "Set height or depth")
                    return "Aseta korkeus tai syvyys"
                else if (text == "Set seed row width and seed spacing")
                    return "Aseta kylvörivin leveys ja siementen välimatka"
                else if (text == "Seed count copied to clipboard")
                    return "Kylvösiementen määrä kopioitu leikepöydälle"
                else if (text == "Seed weight copied to clipboard")
                    return "Kylvösiementen paino kopioitu leikepöydälle"
                else if (text == "Estimate Seed Amount")
                    return "Arvioi kylvösiementen määrä"
                else if (text == "Estimate Seed Weight")
                    // Matching is case-sensitive: "Estimate Seed Weight" here and "Estimate seed
                    // weight" just below are separate keys with different results.
                    return "Arvioi kylvösiementen paino"
                else if (text == "Estimate seed weight")
                    return "Arvioi siementen paino"
                else if (text == "Copy")
                    return "Kopioi"
                else if (text == "Move Point")
                    return "Siirrä piste"
                else if (text == "Long press map to move corner")
                    return "Siirrä kulma painamalla pitkään karttaa"
                else if (text == "All corners selected. Press stop button when finished")
                    return "Kaikki kulmat on asetettu. Paina lopetuspainiketta, kun olet valmis"
                else if (text == "Long press map to add points")
                    return "Lisää pisteitä painamalla pitkään karttaa"
                else if (text == "Error: Lines intersect")
                    return "Virhe: Viivat risteävät"
                else if (text == "Error: Intersecting lines in the area. Draw by following the area border")
                    return "Virhe: Alueen viivat risteävät. Piirrä alueen rajoja seuraten"
                else if (text == "Error: Intersecting lines in the area. Fix the points to complete the measurement. Select a point with long press to move it.")
                    return "Virhe: Alueen viivat risteävät. Korjaa pisteiden sijainnit päättääksesi mittauksen. Valitse siirrettävä piste painamalla sitä pitkään."
                else if (text == "Keep screen on to ensure successful measurement. Read more: About > Tips > Measure Screen Off")
                    return "Pidä näyttö päällä varmistaaksesi mittauksen onnistumisen. Lue lisää: Tietoa > Vinkit > Mittaa näyttö sammuksissa"
                else if (text == "Background location restricted. Keep screen on to ensure successful measurement")
                    return "Taustapaikannuslupaa ei ole annettu. Pidä näyttö päällä varmistaaksesi mittauksen onnistumisen"
                else if (text == "Don't show this again")
                    return "Älä näytä tätä enää"
                else if (text == "Ok, thanks!")
                    return "Ok, kiitos!"
                else if (text == "Select Unit")
                    return "Valitse mittayksikkö"
                else if (text == "Select Distance Unit")
                    return "Valitse etäisyyden yksikkö"
                else if (text == "Select Area Unit")
                    return "Valitse pinta-alan yksikkö"
                else if (text == "Surface area is")
                    return "Alueen pinta-ala on"
                else if (text == "Height Or Depth")
                    return "Korkeus tai syvyys"
                else if (text == "Height")
                    return "Korkeus"
                else if (text == "Depth")
                    return "Syvyys"
                else if (text == "Volume")
                    return "Tilavuus"
                else if (text == "Cubic Meter")
                    return "Kuutiometri"
                else if (text == "Cubic Foot")
                    return "Kuutiojalka"
                else if (text == "Litre")
                    return "Litra"
                else if (text == "Gallon")
                    return "Gallona"
                else if (text == "Volume copied to clipboard")
                    return "Tilavuus kopioitu leikepöydälle"
                else if (text == "Calculate Volume")
                    return "Laske tilavuus"
                else if (text == "Default - Any shape where both bases are symmetrical (E.g. flat roof hall or silo)")
                    return "Oletus - Muodot joissa kummatkin päädyt ovat symmetriset (Esim. tasakattoinen halli tai -siilo)"
                else if (text == "Pyramid Or Cone (E.g. sand pile)")
                    return "Pyramidi tai kartio (Esim. hiekkakasa)"
                else if (text == "Hemisphere Or Hemiellipsoid (E.g. pond or hill)")
                    return "Puolipallo tai puoliellipsoidi (Esim. lampi tai kukkula)"
                else if (text == "Paraboloid Or Elliptic Paraboloid (E.g. sand hole)")
                    return "Paraboloidi tai elliptinen paraboloidi (Esim. hiekkamonttu)"
                else if (text == "Unit")
                    return "Yksikkö"
                else if (text == "Shape")
                    return "Muoto"
                else if (text == "Destination removed")
                    return "Määränpää poistettu"
                else if (text == "Remove the destination?")
                    return "Poista määränpää?"
                else if (text == "Destination set")
                    return "Määränpää asetettu"
                else if (text == "DEST")
                    return "KOHDE"
                else if (text == "ROUTE")
                    return "REITTI"
                else if (text == "Go to app's settings")
                    return "Mene sovelluksen asetuksiin tästä"
                else if (text == "Surface")
                    return "Pinta"
                else if (text == "Website")
                    return "Kotisivu"
                else if (text == "Find Map Marking")
                    return "Etsi karttamerkintä"
                else if (text == "Select Type")
                    return "Valitse tyyppi"
                else if (text == "Markers")
                    return "Merkit"
                else if (text == "Areas")
                    return "Alueet"
                else if (text == "Paths")
                    return "Polut"
                else if (text == "Layouts")
                    return "Pohjakuvat"
                else if (text == "No map markings added")
                    return "Karttamerkintöjä ei ole"
                else if (text == "Privacy Policy")
                    return "Tietosuojaseloste"
                else if (text == "Happy measuring!")
                    return "Hyviä mittaushetkiä!"
                else if (text == "No files selected")
                    return "Yhtään tiedostoa ei valittu"
                else if (text == "No formats selected")
                    return "Yhtään formaattia ei valittu"
                else if (text == "Field Mate Map (.map)")
                    return "Field Mate Kartta (.map)"
                else if (text == "Select Format(s)")
                    return "Valitse formaatti"
                else if (text == "Area:")
                    return "Pinta-ala:"
                else if (text == "Perimeter:")
                    return "Piiri:"
                else if (text == "Distance:")
                    return "Pituus:"
                else if (text == "GPS Info")
                    return "GPS-tiedot"
                else if (text == "No GPS fix")
                    return "Ei GPS-signaalia"
                else if (text == "Events")
                    return "Tapahtumat"
                else if (text == "Check All")
                    return "Valitse kaikki"
                else if (text == "Uncheck All")
                    return "Poista valinnat"
                else if (text == "GPS Fix Acquired")
                    return "GPS-signaali vastaanotettu"
                else if (text == "GPS Fix Lost")
                    return "GPS-signaali kadotettu"
                else if (text == "General Marker Added")
                    return "Yleismerkki lisätty"
                else if (text == "General Marker Removed")
                    return "Yleismerkki poistettu"
                else if (text == "Warning Marker Added")
                    return "Varoitusmerkki lisätty"
                else if (text == "Warning Marker Removed")
                    return "Varoitusmerkki poistettu"
                else if (text == "Info Marker Added")
                    return "Tietomerkki lisätty"
                else if (text == "Info Marker Removed")
                    return "Tietomerkki poistettu"
                else if (text == "Area Added")
                    return "Alue lisätty"
                else if (text == "Area Removed")
                    return "Alue poistettu"
                else if (text == "Path Added")
                    return "Polku lisätty"
                else if (text == "Path Removed")
                    return "Polku poistettu"
                else if (text == "Layout Added")
                    return "Pohjakuva lisätty"
                else if (text == "Layout Removed")
                    return "Pohjakuva poistettu"
                else if (text == "Timeline")
                    return "aikajana"
                else if (text == "GPS Measurement Started")
                    return "GPS-mittaus aloitettu"
                else if (text == "GPS Measurement Canceled")
                    return "GPS-mittaus peruutettu"
                else if (text == "GPS Measurement Failed")
                    return "GPS-mittaus epäonnistui"
                else if (text == "GPS Measurement Completed")
                    return "GPS-mittaus valmis"
                else if (text == "Plant species:")
                    return "Kasvilaji:"
                else if (text == "Search")
                    return "Etsi"
                else if (text == "Location permissions")
                    return "Sijaintiluvat"
                else if (text == "For Field Mate to function well, location permissions are needed. Since no location permissions were granted, the app will close... If you wish to grant permissions, go to Settings > Apps > Field Mate > Permissions > Location.")
                    return "Jotta Field Mate toimisi hyvin, tarvitaan sijaintiluvat. Koska sijaintilupia ei myönnetty, sovellus sulkeutuu... Jos haluat myöntää luvat, siirry Asetukset > Sovellukset > Field Mate > Luvat > Sijainti."
                else if (text == "Close")
                    return "Sulje"
                // Strings that matched none of the literals reach this point; without an
                // AppManager instance they come back unchanged.
                val manager = AppManager.instance
                if (manager != null) {
                    val service = manager.appService
                    // Compared with getString, while translateText uses getText. As there, the
                    // replacement comes from the id one above the compared id, and the first match
                    // wins.
                    if (text == service.resources.getString(2131951840)) {
                        return service.resources.getString(2131951841)
                    }
                    if (text == service.resources.getString(2131951871)) {
                        return service.resources.getString(2131951872)
                    }
                    if (text == service.resources.getString(2131951875)) {
                        return service.resources.getString(2131951876)
                    }
                    if (text == service.resources.getString(2131951670)) {
                        return service.resources.getString(2131951671)
                    }
                    if (text == service.resources.getString(2131951726)) {
                        return service.resources.getString(2131951727)
                    }
                    if (text == service.resources.getString(2131951850)) {
                        return service.resources.getString(2131951851)
                    }
                    if (text == service.resources.getString(2131951769)) {
                        return service.resources.getString(2131951770)
                    }
                    if (text == service.resources.getString(2131951659)) {
                        return service.resources.getString(2131951660)
                    }
                    if (text == service.resources.getString(2131951661)) {
                        return service.resources.getString(2131951662)
                    }
                    if (text == service.resources.getString(2131951663)) {
                        return service.resources.getString(2131951664)
                    }
                    if (text == service.resources.getString(2131951882)) {
                        return service.resources.getString(2131951883)
                    }
                }
            }
            // Reached when language is not "fi" or when nothing matched, so unknown strings are
            // returned as given.
            return text
        }
    }
}
