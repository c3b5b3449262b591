package emoji;

/**
 * Metadata of one emoji glyph; flag 4 marks an emoji the system font should draw.
 */
public class GlyphInfo
{
	public int flags;
}
