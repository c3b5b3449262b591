package emojiedit;

import android.text.Editable;

/**
 * The one editable factory shared by all edit texts of AppHelper kind 6 (emoji2's
 * EmojiEditableFactory, package-private there).
 */
public final class SpanEditableFactory extends Editable.Factory
{
	public static final Object lock = new Object();
	public static volatile SpanEditableFactory instance;
	public static Class<?> watcherClass;
}
