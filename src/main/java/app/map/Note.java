/*
 * Holds one marker file's numeric id, fixed guid and renamable title.
 */
package app.map;

public final class Note {

	public final String guid;

	public final int id;
	public String text;

	public Note( final int id, final String guid, final String text) {
		this.guid = guid;
		this.id = id;
		this.text = text;
	}
}
