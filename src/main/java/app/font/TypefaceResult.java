package app.font;

import android.graphics.Typeface;

/**
 * The outcome of a font request: a typeface, or a result code other than 0 on failure.
 */
public final class TypefaceResult
{
	public final Typeface typeface;
	public final int resultCode;

	public TypefaceResult( Typeface typeface, int resultCode )
	{
		this.typeface = typeface;
		this.resultCode = resultCode;
	}
}
