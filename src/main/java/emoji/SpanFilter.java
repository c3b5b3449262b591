package emoji;

/**
 * Receives each emoji found in a text (emoji2's EmojiProcessor.EmojiProcessCallback,
 * package-private there) and gives the processed text back.
 */
public interface SpanFilter
{
	boolean handleSpan( CharSequence text, int start, int end, GlyphInfo glyph );

	Object getResult();
}
