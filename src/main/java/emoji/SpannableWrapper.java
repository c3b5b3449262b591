package emoji;

import android.text.Spannable;

/**
 * The spannable text that emoji spans are added to.
 */
public final class SpannableWrapper
{
	public final Spannable text;

	public SpannableWrapper( Spannable text )
	{
		this.text = text;
	}

	public void setSpan( Object what, int start, int end, int flags )
	{
		this.text.setSpan( what, start, end, flags );
	}
}
