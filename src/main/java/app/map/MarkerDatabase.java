/*
 * Keeps map markers, diary text and event filter flags in a SQLite database with three tables.
 * Marker "files" exist only as groups of marker rows sharing a fileId, and each row repeats the
 * file's guid and name. Path points are packed into a blob on insert and unpacked on query. Every
 * method opens its own database handle with try-with-resources. insertMarker and queryMarkers are
 * not synchronized and are reached here from synchronized callers.
 */
package app.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.osmdroid.util.GeoPoint;

import com.ralmerel.fieldmate.AppService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MarkerDatabase extends SQLiteOpenHelper
{
	public final StoragePaths store;

	public MarkerDatabase( AppService app, StoragePaths store )
	{
		// The database is named "data" at schema version 2. A fresh install runs onCreate, and a
		// version-1 database runs onUpgrade.
		super( app, "data", null, 2 );
		this.store = store;
	}

	public synchronized void saveDiary( int date, String text )
	{
		// Existence is checked on a read handle first. An existing date is then written with
		// replace and a new one with insert, so the date primary key never collides.
		boolean exists;
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			try( Cursor cursor = database.rawQuery( "SELECT * FROM diary WHERE date = ?", new String[]{ String.valueOf( date ) } ) )
			{
				exists = cursor.moveToNext();
			}
		}

		try( SQLiteDatabase database = getWritableDatabase() )
		{
			ContentValues values = new ContentValues();
			values.put( "date", Integer.valueOf( date ) );
			values.put( "text", text );
			if( exists ) database.replace( "diary", null, values );
			else database.insert( "diary", null, values );
		}
	}

	public synchronized void addMarker( int fileId, Marker marker )
	{
		// Reuses the guid and name already stored for fileId. If the file has no rows or an empty
		// guid, the method only prints a stack trace and inserts nothing. A null guid throws on
		// isEmpty and lands in the same catch.
		try
		{
			String guid = "";
			String name = "";
			try( SQLiteDatabase database = getReadableDatabase() )
			{
				try( Cursor cursor = database.rawQuery( "SELECT DISTINCT fileGuid, fileName FROM markers WHERE fileId = ?", new String[]{ Integer.toString( fileId ) } ) )
				{
					if( cursor.moveToNext() )
					{
						guid = cursor.getString( 0 );
						name = cursor.getString( 1 );
					}
				}
			}
			if( ! guid.isEmpty() )
			{
				insertMarker( fileId, guid, name, marker );
			}
			else throw new Exception( "GUID missing for marker file" );
		}
		catch( Exception e ) { e.printStackTrace(); }
	}

	public void insertMarker( int fileId, String guid, String fname, Marker marker )
	{
		// Writes one markers row. Because the file guid and name are copied into every row,
		// renameFile has to update all rows of a file.
		try( SQLiteDatabase database = getWritableDatabase() )
		{
			// marker properties
			String id = marker.name;
			long time = marker.timestamp;
			int type = marker.type;
			double latitude = marker.latitude;
			double longitude = marker.longitude;
			// area stays null unless hasMinPoints accepts the path for this marker type, which
			// leaves the blob column NULL.
			byte[] area = null;
			String title = marker.description;
			String description = marker.comment;
			int color = marker.style;
			boolean hasImage = marker.hasImage;
			boolean hasAudio = marker.hasAudio;
			TrackImporter path = marker.path;
			if( path != null )
			{
				ArrayList<GeoPoint> points = path.points;
				if( path.hasMinPoints( Marker.isPathType( type ) ) )
				{
					// each point is stored as two little-endian doubles
					ByteBuffer buffer = ByteBuffer.allocate( points.size() * 16 );
					buffer.order( ByteOrder.LITTLE_ENDIAN );
					for( GeoPoint point : points )
					{
						buffer.putDouble( point.getLatitude() );
						buffer.putDouble( point.getLongitude() );
					}
					area = buffer.array();
				}
			}

			ContentValues values = new ContentValues();
			values.put( "fileId", Integer.valueOf( fileId ) );
			values.put( "fileGuid", guid );
			values.put( "fileName", fname );
			// The marker's name is stored in the guid column, which updateMarkerLocation matches
			// on.
			values.put( "guid", id );
			values.put( "time", Long.valueOf( time ) );
			values.put( "type", Integer.valueOf( type ) );
			values.put( "latitude", Double.valueOf( latitude ) );
			values.put( "longitude", Double.valueOf( longitude ) );
			values.put( "area", area );
			values.put( "title", title );
			values.put( "description", description );
			values.put( "color", Integer.valueOf( color ) );
			values.put( "hasImage", Integer.valueOf( hasImage ? 1 : 0 ) );
			values.put( "hasAudio", Integer.valueOf( hasAudio ? 1 : 0 ) );
			database.insert( "markers", null, values );
		}
	}

	public synchronized void updateMarkerLocation( int fileId, Marker marker )
	{
		// Matches the row by fileId plus marker name and changes only the coordinates; the stored
		// path blob is left as is.
		try( SQLiteDatabase database = getWritableDatabase() )
		{
			ContentValues values = new ContentValues();
			values.put( "latitude", Double.valueOf( marker.latitude ) );
			values.put( "longitude", Double.valueOf( marker.longitude ) );
			database.update( "markers", values, "fileId = ? AND guid = ?", new String[]{ String.valueOf( fileId ), marker.name } );
		}
	}

	public synchronized void renameFile( int fileId, String name )
	{
		try( SQLiteDatabase database = getWritableDatabase() )
		{
			ContentValues values = new ContentValues();
			values.put( "fileName", name );
			// Every row of the file is updated because each row carries its own copy of the name.
			database.update( "markers", values, "fileId = ?", new String[]{ String.valueOf( fileId ) } );
		}
	}

	public synchronized void deleteMarkers( int fileId )
	{
		try( SQLiteDatabase database = getWritableDatabase() )
		{
			// Removing every row also removes the file from getMarkerFiles and getLastFileId.
			database.delete( "markers", "fileId = ?", new String[]{ String.valueOf( fileId ) } );
		}
	}

	public synchronized int getLastFileId()
	{
		// Returns one more than the highest fileId, which is the next free id. For example, ids 0,
		// 1 and 4 give 5. With no rows, count stays -1 and the method returns 0.
		int count = -1;
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			try( Cursor cursor = database.rawQuery( "SELECT DISTINCT fileId FROM markers ORDER BY fileId ASC", null ) )
			{
				if( cursor.moveToLast() )
				{
					count = cursor.getInt( 0 ) + 1;
				}
			}
		}
		return ( count >= 0 ) ? count : 0;
	}

	public synchronized LinkedHashMap<Integer,Note> getMarkerFiles()
	{
		// The map keeps the ascending fileId order. If rows of one file disagree on guid or name,
		// the later distinct row overwrites the earlier one under the same key.
		LinkedHashMap<Integer,Note> files = new LinkedHashMap<Integer,Note>();
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			try( Cursor cursor = database.rawQuery( "SELECT DISTINCT fileId, fileGuid, fileName FROM markers ORDER BY fileId ASC", null ) )
			{
				while( cursor.moveToNext() )
				{
					int num = cursor.getInt( 0 );
					String guid = cursor.getString( 1 );
					String name = cursor.getString( 2 );
					files.put( Integer.valueOf( num ), new Note( num, guid, name ) );
				}
			}
		}
		return files;
	}

	public synchronized ArrayList<Marker> getMarkers( int fileId )
	{
		// Rows come back oldest first by time.
		String sql = "SELECT guid, time, type, latitude, longitude, area, title, description, color, hasImage, hasAudio FROM markers WHERE fileId = " + fileId + " ORDER BY time ASC";
		return queryMarkers( sql );
	}

	public ArrayList<Marker> queryMarkers( String sql )
	{
		// Runs any SQL that selects these eleven columns in this order.
		ArrayList<Marker> markers = new ArrayList<Marker>();
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			try( Cursor cursor = database.rawQuery( sql, null ) )
			{
				while( cursor.moveToNext() )
				{
					String id = cursor.getString( 0 );
					// Rows with an empty guid, such as the placeholder written by
					// ensureDefaultFile, are skipped.
					if( id.isEmpty() ) continue;

					// marker properties
					long time = cursor.getLong( 1 );
					int type = cursor.getInt( 2 );
					double latitude = cursor.getDouble( 3 );
					double longitude = cursor.getDouble( 4 );
					byte[] area = cursor.getBlob( 5 );
					String title = cursor.getString( 6 );
					String description = cursor.getString( 7 );
					int color = cursor.getInt( 8 );
					boolean hasImage = cursor.getInt( 9 ) == 1;
					boolean hasAudio = cursor.getInt( 10 ) == 1;

					TrackImporter path = null;
					if( area != null )
					{
						// The point count is the blob length divided by 16. Fewer than two points
						// gives no path, and bytes beyond a multiple of 16 are ignored.
						int size = area.length / 16;
						if( size >= 2 )
						{
							ByteBuffer buffer = ByteBuffer.wrap( area );
							buffer.order( ByteOrder.LITTLE_ENDIAN );
							path = new TrackImporter( 0 );
							for( int n = 0; n < size; n++ )
							{
								double plat = buffer.getDouble();
								double plong = buffer.getDouble();
								path.points.add( new GeoPoint( plat, plong ) );
							}
						}
					}

					Marker marker = new Marker( id, time, type, latitude, longitude, path, title, description, color, hasImage, hasAudio );
					markers.add( marker );
				}
			}
		}
		return markers;
	}

	public synchronized ArrayList<Date> getDiaryDates()
	{
		ArrayList<Date> dates = new ArrayList<Date>();
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			try( Cursor cursor = database.rawQuery( "SELECT * FROM diary WHERE text IS NOT NULL", null ) )
			{
				while( cursor.moveToNext() )
				{
					// Column 1 is text because SELECT * returns the table's order, which is date
					// then text.
					if( cursor.getString( 1 ).isEmpty() ) continue;

					int date = cursor.getInt( 0 );
					// For an eight-digit value yyyymmdd, date / 10000 gives yyyy. The month
					// expression clears the day, drops the year and leaves mm, and date % 100
					// gives dd.
					int year = date / 10000;
					int month = ( ( date - ( date % 100 ) ) % 10000 / 100 );
					int day = date % 100;
					Calendar calendar = Calendar.getInstance();
					// Calendar months are zero-based, hence month - 1. The hour and minute keep
					// the current time of day, because only year, month and day are set.
					calendar.set( year, month - 1, day );
					dates.add( calendar.getTime() );
				}
			}
		}
		return dates;
	}

	public synchronized String loadDiary( long time )
	{
		try( SQLiteDatabase database = getReadableDatabase() )
		{
			// The long is bound as a string against the integer date column. If no row matches,
			// the method returns "".
			try( Cursor cursor = database.rawQuery( "SELECT text FROM diary WHERE date = ?", new String[]{ String.valueOf( time ) } ) )
			{
				if( cursor.moveToNext() )
				{
					return cursor.getString( 0 );
				}
			}
		}
		return "";
	}

	/**
	 * With deleteTable true, existing ids are overwritten through replace. With it false, insert
	 * fails for an existing id, returns -1, and that entry is not stored.
	 */
	public void saveEvents( LinkedHashMap<Integer,Boolean> events, boolean deleteTable )
	{
		try( SQLiteDatabase database = getWritableDatabase() )
		{
			for( Map.Entry<Integer,Boolean> entry : events.entrySet() )
			{
				Integer id = entry.getKey();
				boolean filtered = entry.getValue().booleanValue();
				ContentValues values = new ContentValues();
				values.put( "id", id );
				values.put( "filtered", Integer.valueOf( filtered ? 1 : 0 ) );
				if( deleteTable ) database.replace( "events", null, values );
				else database.insert( "events", null, values );
			}
		}
	}

	@Override
	public final void onCreate( SQLiteDatabase database )
	{
		// The markers table's autoincrement id is separate from the marker guid used for lookups.
		database.execSQL( "CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT, fileId INTEGER, fileGuid TEXT, fileName TEXT, guid TEXT, time BIGINT, type INTEGER, latitude DOUBLE, longitude DOUBLE, area BLOB, title TEXT, description TEXT, color INTEGER, hasImage INTEGER, hasAudio INTEGER)" );
		database.execSQL( "CREATE TABLE diary (date INTEGER PRIMARY KEY, text TEXT)" );
		database.execSQL( "CREATE TABLE events (id INTEGER PRIMARY KEY, filtered INTEGER)" );
	}

	@Override
	public final void onUpgrade( SQLiteDatabase database, int oldver, int newver )
	{
		// Version-1 databases lack the events table; the upgrade adds it and leaves markers and
		// diary untouched.
		if( oldver < 2 )
		{
			database.execSQL( "CREATE TABLE events (id INTEGER PRIMARY KEY, filtered INTEGER)" );
		}
	}

	public final synchronized void ensureDefaultFile()
	{
		// getLastFileId is 0 or less only when the markers table has no rows. In that case file 0,
		// named Default, is created with a random UUID guid, through a placeholder row with an
		// empty name. getMarkerFiles and addMarker then find the file, while queryMarkers never
		// returns the placeholder.
		if( getLastFileId() <= 0 )
		{
			String guid = UUID.randomUUID().toString();
			// This lock is already held by the synchronized method and is reentrant. The second
			// getLastFileId call returns 0.
			synchronized( this )
			{
				insertMarker( getLastFileId(), guid, "Default", new Marker( "", 0, 0, 0, 0, null, "", "", 0, false, false ) );
			}
		}
	}
}
