package app.geo

import app.anim.AnimationListener
import androidx.core.provider.FontsContractCompat.FontInfo
import io.reactivex.rxjava3.internal.operators.completable.CompletableObserveOn
import io.reactivex.rxjava3.internal.operators.completable.CompletableTimer
import io.reactivex.rxjava3.core.Scheduler
import androidx.core.content.FileProvider
import app.compat.FontCompatBase
import app.map.Offset
import app.map.TrackImporter
import app.bounds.GeoBounds
import androidx.navigation.NavGraph
import io.reactivex.rxjava3.core.CompletableSource
import androidx.navigation.NavDestination
import app.util.DialogHelper
import org.osmdroid.util.GeoPoint
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.internal.observers.EmptyCompletableObserver
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalCoroutinesApi
import android.content.Context
import android.content.res.Resources
import android.graphics.RectF
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.TextView
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

abstract class GeoUtils : CompletableSource, AnimationListener
{
	override fun subscribe(observer: CompletableObserver)
	{
		try
		{
			// A NullPointerException comes out as it is. Any other error that is not fatal is
			// logged and wrapped, so callers see only NullPointerException.
			subscribeActual(observer)
		}
		catch (e: NullPointerException)
		{
			throw e
		}
		catch (e: Throwable)
		{
			// Non-fatal errors are reported and passed on wrapped in a NullPointerException
			FontCompatBase.rethrowIfFatal(e)
			RxJavaPlugins.onError(e)
			val npe: NullPointerException  =  NullPointerException("Actually not, but can't pass out an exception otherwise...")
			npe.initCause(e)
			throw npe
		}
	
	}
	
	abstract fun subscribeActual(observer: CompletableObserver)
	
	fun observeOn(scheduler: Scheduler): CompletableObserveOn
	{
		// Fails at once with a named message instead of later inside the source.
		Objects.requireNonNull(scheduler, "scheduler is null")
		return CompletableObserveOn(this, scheduler)
	}
	
	fun newSubscriber(): EmptyCompletableObserver
	{
		val subscriber: EmptyCompletableObserver  =  EmptyCompletableObserver()
		// Subscribes at once, so the returned subscriber is already receiving.
		subscribe(subscriber)
		return subscriber
	}
	
	abstract fun loadFont(path: String): FontInfo
	
	override fun onAnimationStart()
	{
	}
	
	override fun onAnimationCancel()
	{
	}
	
	companion object
	{
		@JvmField
		var traceTagApp: Long  =  0
		@JvmField
		var isTagEnabledMethod: Method?  =  null
		@JvmField
		var layoutSuppressAvailable: Boolean  =  true
		
		@JvmStatic
		fun suppressLayout(parent: ViewGroup, suppress: Boolean)
		{
			if (Build.VERSION.SDK_INT  >=  29)
			{
				parent.suppressLayout(suppress)
			}
			else if (layoutSuppressAvailable)
			{
				try
				{
					parent.suppressLayout(suppress)
				}
				catch (e: NoSuchMethodError)
				{
					// Remembered for the whole process, so the missing method is only probed once.
					layoutSuppressAvailable  =  false
				}
			
			}
		}
		
		@JvmStatic
		fun timer(delay: Long, unit: TimeUnit, scheduler: Scheduler): CompletableTimer
		{
			Objects.requireNonNull(unit, "unit is null")
			Objects.requireNonNull(scheduler, "scheduler is null")
			return CompletableTimer(delay, unit, scheduler)
		}
		
		@JvmStatic
		@OptIn(InternalCoroutinesApi::class)
		fun toListenableFuture(deferred: Deferred<*>): DeferredFuture
		{
			val completer  =  FutureCompleter()
			completer.cancellationFuture  =  CancellationFuture()
			val result  =  DeferredFuture(completer)
			completer.future  =  result
			completer.tag  =  DialogHelper::class.java
			try
			{
				deferred.invokeOnCompletion(false, true, DeferredCompletionHandler(completer, deferred, 3))
				completer.tag  =  "Deferred.asListenableFuture"
			}
			catch (e: Exception)
			{
				// If registering the completion handler throws, the failure is delivered through
				// the returned future instead of being thrown to the caller.
				result.resultFuture.setException(e)
			}
		
			return result
		}
		
		@JvmStatic
		fun beginTraceSection(sectionName: String)
		{
			// Names longer than 127 characters keep only their first 127 because the platform
			// rejects longer section names.
			if (sectionName.length  >  127)
			{
				// Name is too long, truncate it:
				Trace.beginSection(sectionName.substring(0, 127))
			}
			else
			{
				Trace.beginSection(sectionName)
			}
		
		}
		
		@JvmStatic
		fun closeQuietly(closeable: Closeable?)
		{
			if (closeable  !=  null)
			{
				try
				{
					closeable.close()
				}
				catch (ignored: IOException)
				{
				}
		
			}
		}
		
		/**
		 * Creates a file with the contents of an InputStream.
		 *
		 * @param file        the output file
		 * @param inputStream the input stream to copy the contents from
		 * @return true if the copying was successful
		 */
		@JvmStatic
		fun copyStreamToFile(file: File, inputStream: InputStream): Boolean
		{
			// Disk writes are allowed on the calling thread only for this copy. The old policy is
			// restored in finally, whether the copy succeeds or fails.
			val policy: StrictMode.ThreadPolicy  =  StrictMode.allowThreadDiskWrites()
			var outputStream: FileOutputStream?  =  null
			try
			{
				// Overwrites any existing content. On failure the partly written file is left in
				// place.
				outputStream  =  FileOutputStream(file, false)
				val buffer  =  ByteArray(1024)
				var bytesRead: Int
				while (true)
				{
					bytesRead  =  inputStream.read(buffer)
					if (bytesRead  ==  -1)
					{
						break
					}
					outputStream.write(buffer, 0, bytesRead)
				}
				return true
			}
			catch (e: IOException)
			{
				Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
				return false
			}
		
			finally
			{
				closeQuietly(outputStream)
				StrictMode.setThreadPolicy(policy)
			}
		}
		
		/**
		 * Returns the last element of the sequence generated from [source].
		 *
		 * @throws NoSuchElementException if the sequence is empty
		 */
		@JvmStatic
		fun findLast(source: NavGraph): NavDestination
		{
			val iterator  =  generateSequence<NavDestination>(source) { (it as? NavGraph)?.findNode(it.startDestination) }.iterator()
			if (!iterator.hasNext())
			{
				throw NoSuchElementException("Sequence is empty.")
			}
			var last  =  iterator.next()
			while (iterator.hasNext())
			{
				last  =  iterator.next()
			}
			return last
		}
		
		/**
		 * Returns the area of the polygon in square meters, or 0 if it has fewer than 3 points.
		 */
		@JvmStatic
		fun computeArea(polygon: TrackImporter?): Double
		{
			var total  =  0.0
			if (polygon  ==  null)
			{
				return 0.0
			}
			val points  =  Collections.unmodifiableList(polygon.points)
			var size  =  points.size
			if (size  <  3)
			{
				return 0.0
			}
			// Only used as the index of the last point; the loop still visits every point.
			size--
			val last: GeoPoint  =  points[size]
			// Starting from the last point makes the first step of the loop the closing edge from
			// the last point back to the first. The term is tan((π/2 - lat) / 2), which is 1 at
			// the equator and 0 at the north pole.
			var prevTan  =  Math.tan((1.5707963267948966 - Math.toRadians(last.latitude)) / 2.0)
			var prevLng  =  Math.toRadians(last.longitude)
			// Sum of the signed spherical triangle areas of each edge, scaled by the Earth radius squared
			for (point in points)
			{
				val tan  =  Math.tan((1.5707963267948966 - Math.toRadians(point.latitude)) / 2.0)
				val lng  =  Math.toRadians(point.longitude)
				val deltaLng  =  lng - prevLng
				val product  =  prevTan * tan
				total  +=  Math.atan2(Math.sin(deltaLng) * product, Math.cos(deltaLng) * product + 1.0) * 2.0
				prevTan  =  tan
				prevLng  =  lng
			}
			// The absolute value makes clockwise and counter-clockwise outlines give the same
			// area. The radius is in meters, so the result is in square meters.
			return Math.abs(total * 6.371009E06 * 6.371009E06)
		}
		
		/**
		 * Returns the corners of the box enclosing all points, or null if there are none.
		 */
		@JvmStatic
		fun computeBounds(polygon: TrackImporter): GeoBounds?
		{
			// An empty list gives null rather than a box with infinite corners.
			if (Collections.unmodifiableList(polygon.points).size  ==  0)
			{
				return null
			}
			var maxLat  =  -Double.MAX_VALUE
			var minLng  =  Double.MAX_VALUE
			var minLat  =  Double.MAX_VALUE
			var maxLng  =  -Double.MAX_VALUE
			for (point in Collections.unmodifiableList(polygon.points))
			{
				minLng  =  Math.min(Math.toRadians(point.longitude), minLng)
				maxLng  =  Math.max(Math.toRadians(point.longitude), maxLng)
				minLat  =  Math.min(Math.toRadians(point.latitude), minLat)
				maxLat  =  Math.max(Math.toRadians(point.latitude), maxLat)
			}
			val west  =  Math.toDegrees(minLng)
			val north  =  Math.toDegrees(maxLat)
			val east  =  Math.toDegrees(maxLng)
			val south  =  Math.toDegrees(minLat)
			val bounds  =  GeoBounds()
			bounds.northWest  =  GeoPoint(north, west)
			bounds.northEast  =  GeoPoint(north, east)
			bounds.southWest  =  GeoPoint(south, west)
			bounds.southEast  =  GeoPoint(south, east)
			return bounds
		}
		
		/**
		 * Returns a box around the given position extending the given distance in kilometers
		 * in every direction, as (west, north, east, south) in degrees.
		 */
		@JvmStatic
		fun boundsAround(latitude: Double, longitude: Double, distanceKm: Double): RectF
		{
			val latRad  =  Math.toRadians(latitude)
			val lngRad  =  Math.toRadians(longitude)
			val distance  =  distanceKm * 1000.0
			// Earth radius at this latitude on the WGS84 ellipsoid
			val an  =  Math.cos(latRad) * 4.0680631590769E13
			val bn  =  Math.sin(latRad) * 4.040829980355529E13
			val ad  =  Math.cos(latRad) * 6.378137E06
			val bd  =  Math.sin(latRad) * 6.3567523E06
			val radius  =  Math.sqrt((bn * bn + an * an) / (bd * bd + ad * ad))
			// Dividing by cos(lat) widens the longitude span away from the equator, and it grows
			// without bound near the poles.
			val deltaLng  =  distance / (Math.cos(latRad) * radius)
			val deltaLat  =  distance / radius
			val left  =  Math.toDegrees(lngRad - deltaLng).toFloat()
			val top  =  Math.toDegrees(latRad + deltaLat).toFloat()
			val right  =  Math.toDegrees(lngRad + deltaLng).toFloat()
			val bottom  =  Math.toDegrees(latRad - deltaLat).toFloat()
			// Top holds the larger latitude, so top is greater than bottom here.
			return RectF(left, top, right, bottom)
		}
		
		/**
		 * Returns the length of the path through all points in meters.
		 */
		@JvmStatic
		fun computeLength(path: TrackImporter?): Double
		{
			if (path  ==  null)
			{
				return 0.0
			}
			val points  =  Collections.unmodifiableList(path.points)
			val size  =  points.size
			if (size  <  2)
			{
				return 0.0
			}
			val current  =  Location("")
			val previous  =  Location("")
			var total  =  0.0
			for (i in 0 until size)
			{
				val point: GeoPoint  =  points[i]
				// Altitude is zeroed so only horizontal distance is measured. Each segment's
				// distance comes back as a Float in meters and is summed as a Double.
				current.altitude  =  0.0
				current.latitude  =  point.latitude
				current.longitude  =  point.longitude
				if (i  >  0)
				{
					total  +=  previous.distanceTo(current).toDouble()
				}
				previous.altitude  =  0.0
				previous.latitude  =  point.latitude
				previous.longitude  =  point.longitude
			}
			return total
		}
		
		/**
		 * Returns the length of the closed outline through all points in meters.
		 */
		@JvmStatic
		fun computePerimeter(polygon: TrackImporter?): Double
		{
			if (polygon  ==  null)
			{
				return 0.0
			}
			// Copied so that appending the closing point leaves the polygon's own list untouched.
			val points  =  ArrayList(Collections.unmodifiableList(polygon.points))
			// Two points return 0 here even though they have a length.
			if (points.size  <  3)
			{
				return 0.0
			}
			// Repeating the first point adds the closing edge from the last point back to the
			// first.
			points.add(GeoPoint(points[0]))
			val current  =  Location("")
			val previous  =  Location("")
			var total  =  0.0
			for (i in 0 until points.size)
			{
				val point: GeoPoint  =  points[i]
				current.altitude  =  0.0
				current.latitude  =  point.latitude
				current.longitude  =  point.longitude
				if (i  >  0)
				{
					total  +=  previous.distanceTo(current).toDouble()
				}
				previous.altitude  =  0.0
				previous.latitude  =  point.latitude
				previous.longitude  =  point.longitude
			}
			return total
		}
		
		/**
		 * Returns the center of the box enclosing the points, or null if there are fewer than 3.
		 */
		@JvmStatic
		fun computeCenter(polygon: TrackImporter): GeoPoint?
		{
			// This is the center of the enclosing box, not the centroid.
			val points  =  Collections.unmodifiableList(polygon.points)
			val size  =  points.size
			var minLat: Double?  =  null
			if (size  <  3)
			{
				return null
			}
			var maxLat: Double?  =  null
			var minLng: Double?  =  null
			var maxLng: Double?  =  null
			for (point in points)
			{
				minLng  =  if (minLng  !=  null && !(point.longitude  <  minLng)) minLng else point.longitude
				maxLng  =  if (maxLng  !=  null && !(point.longitude  >  maxLng)) maxLng else point.longitude
				minLat  =  if (minLat  !=  null && !(point.latitude  <  minLat)) minLat else point.latitude
				maxLat  =  if (maxLat  !=  null && !(point.latitude  >  maxLat)) maxLat else point.latitude
			}
			// These are non-null because the loop ran at least three times.
			val centerLat  =  (maxLat!! + minLat!!) / 2.0
			val centerLng  =  (maxLng!! + minLng!!) / 2.0
			return GeoPoint(centerLat, centerLng)
		}
		
		/**
		 * Returns true if the point lies inside the polygon or on one of its vertices.
		 */
		@JvmStatic
		fun containsLocation(polygon: TrackImporter, point: GeoPoint): Boolean
		{
			val size  =  Collections.unmodifiableList(polygon.points).size
			if (size  ==  0)
			{
				return false
			}
			val pointLat  =  Math.toRadians(point.latitude)
			val pointLng  =  Math.toRadians(point.longitude)
			val points  =  polygon.points
			val last: GeoPoint  =  Collections.unmodifiableList(points)[size - 1]
			var vertexLat  =  Math.toRadians(last.latitude)
			var vertexLng  =  Math.toRadians(last.longitude)
			// Counts the edges crossed by a ray from the point; an odd count means inside
			var crossings  =  0
			for (vertex in Collections.unmodifiableList(points))
			{
				var lngToPoint  =  pointLng - vertexLng
				if (!(lngToPoint  >=  -Math.PI) || !(lngToPoint  <  Math.PI))
				{
					// Wraps the longitude difference into [-π, π), so a vertex at 170° and a point
					// at -170° give 20° rather than -340°. For example, 3π/2 becomes -π/2.
					lngToPoint  =  ((lngToPoint - -Math.PI) % 6.283185307179586 + 6.283185307179586) % 6.283185307179586 + -Math.PI
				}
				// A point that equals a vertex exactly counts as inside without counting
				// crossings.
				if (pointLat  ==  vertexLat && lngToPoint  ==  0.0)
				{
					return true
				}
				val startLat  =  vertexLat
				vertexLat  =  Math.toRadians(vertex.latitude)
				val endLng  =  Math.toRadians(vertex.longitude)
				var lngToEnd  =  endLng - vertexLng
				if (!(lngToEnd  >=  -Math.PI) || !(lngToEnd  <  Math.PI))
				{
					lngToEnd  =  ((lngToEnd - -Math.PI) % 6.283185307179586 + 6.283185307179586) % 6.283185307179586 + -Math.PI
				}
				// Edges with an end on or beyond a pole are skipped, and so are points whose
				// longitude lies outside the edge's span. A point level with the start of an edge
				// counts for that edge but not for the one ending there, so no vertex is counted
				// twice.
				if ((!(lngToPoint  >=  0.0) || !(lngToPoint  >=  lngToEnd)) && (!(lngToPoint  <  0.0) || !(lngToPoint  <  lngToEnd)) && !(pointLat  <=  -1.5707963267948966)
					&& !(startLat  <=  -1.5707963267948966) && !(vertexLat  <=  -1.5707963267948966)
					&& !(startLat  >=  1.5707963267948966) && !(vertexLat  >=  1.5707963267948966) && !(lngToEnd  <=  -Math.PI))
				{
					val lngRest  =  lngToEnd - lngToPoint
					val crossLat  =  (vertexLat * lngToPoint + startLat * lngRest) / lngToEnd
					if (!(startLat  >=  0.0) || !(vertexLat  >=  0.0) || !(pointLat  <  crossLat))
					{
						if ((!(startLat  <=  0.0) || !(vertexLat  <=  0.0) || !(pointLat  >=  crossLat))
							&& !(pointLat  >=  1.5707963267948966))
						{
							val tanPoint  =  Math.tan(pointLat)
							val tanStart  =  Math.tan(startLat)
							val startTerm  =  Math.sin(lngRest) * tanStart
							val tanEnd  =  Math.tan(vertexLat)
							// Compares tangents of latitude because the edge is a great-circle
							// arc, not a straight line in latitude and longitude.
							if (tanPoint  >=  (Math.sin(lngToPoint) * tanEnd + startTerm) / Math.sin(lngToEnd))
							{
								crossings++
							}
						}
						else
						{
							crossings++
						}
					}
				}
				vertexLng  =  endLng
			}
			return (crossings and 1)  !=  0
		}
		
		/**
		 * Creates a temporary file.
		 *
		 * @param context the context for getting the temporary file directory
		 * @return temporary file or null if the file couldn't be created.
		 */
		@JvmStatic
		fun createTempFontFile(context: Context): File?
		{
			val cacheDir: File?  =  context.cacheDir
			if (cacheDir  ==  null)
			{
				return null
			}
			// Process and thread ids in the name keep concurrent callers from picking the same
			// names. createNewFile succeeds for only one caller per name.
			val prefix: String  =  ".font" + Process.myPid() + "-" + Process.myTid() + "-"
			// Try up to 100 names until one can be created.
			for (i in 0..99)
			{
				val file: File  =  File(cacheDir, prefix + i)
				try
				{
					if (file.createNewFile())
					{
						return file
					}
				}
				catch (ignore: IOException)
				{
				}
		
			}
			// Reached when all 100 names already exist or could not be created.
			return null
		}
		
		/**
		 * Copies a raw resource into the given file.
		 *
		 * @param file      to resource copy to
		 * @param resources to read once
		 * @param resId     of resource
		 * @return true if succeeded
		 */
		@JvmStatic
		fun writeResourceToFile(file: File, resources: Resources, resId: Int): Boolean
		{
			var inputStream: InputStream?  =  null
			try
			{
				inputStream  =  resources.openRawResource(resId)
				// copyStreamToFile does not close its input, so the stream is closed here.
				return copyStreamToFile(file, inputStream)
			}
			finally
			{
				closeQuietly(inputStream)
			}
		}
		
		/**
		 * Returns a Uri for the file, trying the file provider first, then a copy in the cache,
		 * a manually built content Uri, the external cache and finally a file:// Uri.
		 *
		 * @param context
		 * @param file
		 * @return Uri of the file
		 */
		@JvmStatic
		fun getShareableUri(context: Context, file: File): Uri
		{
			val authority: String  =  DialogHelper.concat(context.packageName, ".cropper.fileprovider")
			var uri: Uri
			try
			{
				Log.i("AIC", "Try get URI for scope storage - content://")
				uri  =  FileProvider.getUriForFile(context, authority, file)
			}
			catch (e: Exception)
			{
				try
				{
					Log.e("AIC", e.message.toString())
					Log.w("AIC", "ANR Risk -- Copying the file the location cache to avoid 'external-files-path' bug for N+ devices")
					val destinationFolder  =  File(context.cacheDir, "CROP_LIB_CACHE")
					val outputFile  =  File(destinationFolder, file.name)
					destinationFolder.mkdirs()
					var fis: InputStream?  =  null
					var fos: OutputStream?  =  null
					try
					{
						fis  =  FileInputStream(file)
						fos  =  FileOutputStream(outputFile)
						val buffer  =  ByteArray(8192)
						var r  =  fis.read(buffer)
						while (r  >=  0)
						{
							fos.write(buffer, 0, r)
							r  =  fis.read(buffer)
						}
						Log.i("AIC", "Completed Android N+ file copy. Attempting to return the cached file")
						uri  =  FileProvider.getUriForFile(context, authority, outputFile)
					}
					catch (e2: Exception)
					{
						Log.e("AIC", e2.message.toString())
						Log.i("AIC", "Trying to provide URI manually")
						val uriString  =  "content://" + authority + "/files/my_images/"
						uri  =  Uri.parse(uriString + file.name)
					}
					finally
					{
						fis?.close()
						fos?.close()
					}
				}
				catch (e1: Exception)
				{
					Log.e("AIC", e1.message.toString());
		
					// below API 29 try the external cache directory
					if (Build.VERSION.SDK_INT  <  29)
					{
						// this will get the external file directory
						val externalPath  =  context.externalCacheDir
						if (externalPath  !=  null)
						{
							try
							{
								Log.i("AIC", "Use External storage, do not work for OS 29 and above");
								val tempFile  =  File(externalPath.path, file.name);
								file.copyTo(tempFile, true);
								return Uri.fromFile(tempFile);
							}
							catch (e2: Exception)
							{
								Log.e("AIC", e2.message.toString());
							}
		
						}
					}
					Log.i("AIC", "Try get URI using file://");
					uri  =  Uri.fromFile(file);
				}
		
			}
			return uri
		}
		
		/**
		 * Returns true if {@code s} is null or consists only of whitespace.
		 */
		@JvmStatic
		fun isBlank(s: String?): Boolean
		{
			if (s  ==  null)
			{
				return true
			}
			val length  =  s.length
			// An empty string has no characters to check, so it counts as blank.
			for (i in 0..length - 1)
			{
				if (!Character.isWhitespace(s[i]))
				{
					return false
				}
			}
			return true
		}
		
		@JvmStatic
		fun isTraceEnabled(): Boolean
		{
			if (Build.VERSION.SDK_INT  >=  29)
			{
				return Trace.isEnabled()
			}
		
			var result  =  false
			try
			{
				// The field and method are looked up once and cached in the companion for later
				// calls.
				if (isTagEnabledMethod  ==  null)
				{
					traceTagApp  =  android.os.Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
					isTagEnabledMethod  =  android.os.Trace::class.java.getMethod("isTagEnabled", Long::class.javaPrimitiveType)
				}
		
				result  =  isTagEnabledMethod!!.invoke(null, traceTagApp) as Boolean
			}
			catch (e: Exception)
			{
				// An exception thrown inside isTagEnabled is unwrapped and rethrown. Lookup
				// failures are only logged and give false.
				if (e is InvocationTargetException)
				{
					val cause  =  e.cause
					if (cause is RuntimeException)
					{
						throw cause
					}
					else
					{
						throw RuntimeException(cause)
					}
		
				}
				android.util.Log.v("Trace", "Unable to call isTagEnabled via reflection", e)
			}
		
		
			return result
		}
		
		@JvmStatic
		fun distance(p1: Offset, p2: Offset): Double
		{
			// Plain Euclidean distance. For example, (0,0) and (3,4) give 5.
			return abs(sqrt((p2.x - p1.x).pow(2.0) + (p2.y - p1.y).pow(2.0)))
		}
		
		/**
		 * Normalizes degrees to a reference angle between 0 and 360 degrees.
		 *
		 * @param degrees The angle to normalize in degrees.
		 * @return The normalized angle, between 0 and 360 degrees.
		 */
		@JvmStatic
		fun normalizeDegrees(degrees: Double): Double
		{
			// For example, -450 gives -90 here, which becomes 270, and 720 gives 0.
			val n: Double  =  degrees  %  360.0
			// resulting value is between -360 and 360, exclusive
		
			return if (n  <  0)
				      360 - abs(n)
			    else
				      n
		}
		
		/**
		 * Opens and memory-maps a font file.
		 *
		 * @param context The application context.
		 * @param fileUri The Uri of the font file.
		 * @return A new [java.nio.MappedByteBuffer] containing the font data, or `null` if mapping failed.
		 */
		@JvmStatic
		fun mapFontFile(context: Context, fileUri: Uri): MappedByteBuffer?
		{
			try
			{
				context.contentResolver.openFileDescriptor(fileUri, "r", null)?.use {
					FileInputStream(it.fileDescriptor).use {
						// The mapping stays valid after the descriptor and stream are closed by
						// use.
						return it.channel.run { map(FileChannel.MapMode.READ_ONLY, 0, size()) }
					}
				}
			}
			catch (e: IOException)
			{
			}
		
			// Also reached when the resolver returns no descriptor.
			return null
		}
		
		/**
		 * Walks up the parent views of [v] when an input connection exists and no hint text is set.
		 */
		@JvmStatic
		fun walkParentViews(outAttrs: EditorInfo, ic: InputConnection?, v: TextView)
		{
			if (ic  !=  null && outAttrs.hintText  ==  null)
			{
				var parentViewObj: ViewParent?  =  v.parent
				// If parentViewObj is null, we just bail out.
				while (parentViewObj is View)
				{
					parentViewObj  =  parentViewObj.parent
				}
		
			}
		
		}
	}
}
