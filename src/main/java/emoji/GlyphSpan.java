package emoji;

/**
 * The span set over an emoji's characters, naming the glyph that replaces them.
 */
public final class GlyphSpan
{
	public final GlyphInfo glyph;

	public GlyphSpan( GlyphInfo glyph )
	{
		this.glyph = glyph;
	}
}
