/*
 * Holds three roles in one class, chosen by the constructor and recorded in kind: marker icon
 * rendering, an HTTP RequestDirector, and a version-info record printed by toString. In the icon
 * role, the constructor loads scaled drawables for four sizes into icons. getMarker draws a tinted
 * icon centred on a white circle and caches up to 15 results per size. The static helpers map a
 * marker's type and existence to a status code, the code to a category, and the category to a
 * colour. getMarker uses these both for the tint and for the cache key.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import app.map.util.PathUtil;
import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthState;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The constructor picks one of several unrelated roles and records it in kind (0 marker icons, 1
 * request director, 2 version info). The Object fields are cast according to
 * that role, so members for one role only work on an instance built for it.
 */
public final class MarkerIconCache implements RequestDirector {

	/**
	 * Version-info role: null arguments become "UNAVAILABLE", which toString treats as absent.
	 */
	public MarkerIconCache(String groupId, String artifactId,
			String version, String release) {
		super();
		kind = 2;
		this.data       = "org.apache.http.client";
		this.icons      = (groupId != null) ? groupId : "UNAVAILABLE";
		this.cache      = (artifactId != null) ? artifactId : "UNAVAILABLE";
		this.circlePaint = (version != null) ? version : "UNAVAILABLE";
		this.filterPaint = (release != null) ? release : "UNAVAILABLE";
	}

    /**
     * 0 icon cache, 1 request director, 2 version info. Only toString checks it; the other members
     * just cast the fields.
     */
    public final int kind;

    /**
     * Role 0: the Paint that tints icons; role 1: proxy AuthState; role 2: release string.
     */
    public final Object filterPaint;

	/**
	 * Role 0: AppService used to load drawables; role 1: connection manager; role 2: package name.
	 */
	public final Object data;

	/**
	 * Role 0: base bitmaps by size and status code; role 1: route planner; role 2: group id.
	 */
	public final Object icons;

	/**
	 * Role 0: white anti-aliased fill for the backdrop circle; role 1: target AuthState; role 2:
	 * version.
	 */
	public final Object circlePaint;

	/**
	 * Role 0: drawn bitmaps by size, keyed by code and category; role 1: default HttpParams; role
	 * 2: artifact id.
	 */
	public Object cache;

	/**
	 * An existing marker gets the x00 code and a new one the x01 code. Types 3 and 6 share the 500
	 * codes, and 5 and 7 share the 600 codes. Unknown types give -1. Example: type 4 with exists
	 * false gives 701.
	 */
	public static int statusCodeFor(Marker mapObject, boolean exists) {
		switch (mapObject.type) {
			case 0: return exists ? 200 : 201;
			case 1: return exists ? 300 : 301;
			case 2: return exists ? 400 : 401;
			case 3:
			case 6: return exists ? 500 : 501;
			case 4: return exists ? 700 : 701;
			case 5:
			case 7: return exists ? 600 : 601;
			default: return -1;
		}
	}

	/**
	 * Every x00 marker code plus 801 is category 0, and every x01 code plus 802 is category 3. 100
	 * and 803 give 2, 101 gives 3, 800 gives 1, and anything else gives -1.
	 */
	public static int categoryOf(int statusCode) {
		switch (statusCode) {
			case 100: return 2;
			case 101: return 3;
			case 200:
			case 300:
			case 400:
			case 500:
			case 600:
			case 700:
			case 801: return 0;
			case 201:
			case 301:
			case 401:
			case 501:
			case 601:
			case 701:
			case 802: return 3;
			case 800: return 1;
			case 803: return 2;
			default: return -1;
		}
	}

	/**
	 * Opaque ARGB per category: 0 black, 1 blue, 2 green, 3 red. -1 gives 0, fully transparent.
	 * Example: 301 is category 3, so it is drawn red.
	 */
	public static int colorFor(int statusCode) {
		switch (categoryOf(statusCode)) {
			case 0: return 0xFF000000;
			case 1: return 0xFF0000FF;
			case 2: return 0xFF00FF00;
			case 3: return 0xFFFF0000;
			default: return 0;
		}
	}

	@SuppressWarnings("unchecked")
	public Bitmap getMarker(int statusCode, SizeCategory category) {
		// A hit returns the stored bitmap; a miss draws and stores a new one. Only a role-0
		// instance has the maps these casts expect.
		int cat = categoryOf(statusCode);
		HashMap<SizeCategory, LinkedHashMap<Long, Bitmap>> cacheMap = (HashMap<SizeCategory, LinkedHashMap<Long, Bitmap>>) cache;
		LinkedHashMap<Long, Bitmap> cachedMap = cacheMap.get(category);
		// The key packs the code into the high 32 bits and the category into the low bits: code
		// 200 with category 0 gives 858993459200.
		Bitmap cached = (cachedMap == null) ? null : cachedMap.get((long) statusCode << 32 | cat);
		if (cached != null) { return cached; }

		// A size or code that loadIcons never stored makes this throw NullPointerException, from
		// get or from requireNonNull.
		Bitmap baseBitmap = ((HashMap<SizeCategory, Map<Integer, Bitmap>>) icons).get(category).get(statusCode);
		Objects.requireNonNull(baseBitmap);
		int color = colorFor(statusCode);

		// The canvas is 1.5 times the icon on each side, so a 40 px icon sits centred on a 60 px
		// canvas filled by a circle of radius 30.
		Bitmap drawn = Bitmap.createBitmap((int) (baseBitmap.getWidth() * 1.5f), (int) (baseBitmap.getHeight() * 1.5f), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawn);
		canvas.drawCircle(drawn.getWidth() / 2.0f, drawn.getHeight() / 2.0f, drawn.getWidth() / 2.0f, (Paint) circlePaint);

		// The shared Paint gets a new SRC_IN filter on every draw, so the icon's opaque pixels
		// take the category colour and its transparent ones stay clear.
		Paint paint = (Paint) filterPaint;
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(baseBitmap, drawn.getWidth() / 2.0f - baseBitmap.getWidth() / 2.0f, drawn.getHeight() / 2.0f - baseBitmap.getHeight() / 2.0f, paint);

		LinkedHashMap<Long, Bitmap> bucket = cacheMap.get(category);
		if (bucket == null) {
			bucket = new LinkedHashMap<>();
		}

		// the key combines the status code and its category
		bucket.put((long) statusCode << 32 | cat, drawn);
		// Past 15 entries the first-inserted key is removed, because LinkedHashMap iterates in
		// insertion order; a cache hit never refreshes an entry's place.
		if (bucket.size() > 15) {
			bucket.remove(bucket.entrySet().iterator().next().getKey());
		}

		// This put stores a newly created bucket; for an existing one it puts back the same map.
		cacheMap.put(category, bucket);
		return drawn;
	}

	/**
	 * Icon role: fills icons for Tiny, Small, Medium and Large, and leaves the render cache empty.
	 */
	public MarkerIconCache(AppService appService) {
		kind = 0;
		data = appService;
		icons = new HashMap<SizeCategory, Map<Integer, Bitmap>>();
		cache = new HashMap<SizeCategory, LinkedHashMap<Long, Bitmap>>();
		circlePaint = new Paint();
		((Paint)circlePaint).setStyle(Paint.Style.FILL);
		((Paint)circlePaint).setColor(Color.WHITE);
		((Paint)circlePaint).setAntiAlias(true);
		filterPaint = new Paint();
		((Paint)filterPaint).setAntiAlias(true);
		// Pixel sizes come from dimension resources; each call replaces that size's entry in
		// icons.
		loadIcons(appService.getResources().getDimensionPixelSize(R.dimen.marker_icon_tiny), SizeCategory.Tiny);
		loadIcons(appService.getResources().getDimensionPixelSize(R.dimen.marker_icon_small), SizeCategory.Small);
		loadIcons(appService.getResources().getDimensionPixelSize(R.dimen.marker_icon_medium), SizeCategory.Medium);
		loadIcons(appService.getResources().getDimensionPixelSize(R.dimen.marker_icon_large), SizeCategory.Large);
	}

	/**
	 * Director role. The given parameters are changed in place: the redirect limit is set to 100.
	 * They must be an AbstractHttpParams, or the cast throws ClassCastException.
	 */
	public MarkerIconCache(HttpRequestExecutor requestExecutor, ClientConnectionManager connectionManager,
			ConnectionReuseStrategy reuseStrategy, ConnectionKeepAliveStrategy keepAlivePolicy, HttpRoutePlanner routePlanner,
			HttpProcessor processor, HttpRequestRetryHandler retryHandler, RedirectStrategy redirectPolicy,
			AuthenticationStrategy targetAuthPolicy, AuthenticationStrategy proxyAuthPolicy, UserTokenHandler userTokenPolicy,
			HttpParams parameters) {
		kind = 1;
		Args.notNull(null, "Log");
		Args.notNull(requestExecutor, "Request executor");
		Args.notNull(connectionManager, "Client connection manager");
		Args.notNull(reuseStrategy, "Connection reuse strategy");
		Args.notNull(keepAlivePolicy, "Connection keep alive strategy");
		Args.notNull(routePlanner, "Route planner");
		Args.notNull(processor, "HTTP protocol processor");
		Args.notNull(retryHandler, "HTTP request retry handler");
		Args.notNull(redirectPolicy, "Redirect strategy");
		Args.notNull(targetAuthPolicy, "Target authentication strategy");
		Args.notNull(proxyAuthPolicy, "Proxy authentication strategy");
		Args.notNull(userTokenPolicy, "User token handler");
		Args.notNull(parameters, "HTTP parameters");
		// Only the connection manager, route planner and params are kept; the other strategies are
		// null-checked and then dropped.
		data = connectionManager;
		icons = routePlanner;
		cache = parameters;
		// Two AuthState objects, target then proxy, which execute places in the context.
		circlePaint = new AuthState();
		filterPaint = new AuthState();
		((AbstractHttpParams) parameters).setIntParameter("http.protocol.max-redirects", 100);
	}

	@SuppressWarnings("unchecked")
	public void loadIcons(int size, SizeCategory category) {
		Map<Integer, Bitmap> bitmaps = new HashMap<>();
		bitmaps.put(100, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_fix, size, size, false));
		bitmaps.put(101, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_fix_lost, size, size, false));
		bitmaps.put(200, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_general, size, size, false));
		bitmaps.put(201, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_general, size, size, false));
		bitmaps.put(300, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_warning, size, size, false));
		bitmaps.put(301, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_warning, size, size, false));
		bitmaps.put(400, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_info, size, size, false));
		bitmaps.put(401, PathUtil.loadScaledBitmap((AppService)data, R.drawable.marker_info, size, size, false));
		bitmaps.put(500, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_area, size, size, false));
		bitmaps.put(501, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_area, size, size, false));
		bitmaps.put(600, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_path, size, size, false));
		bitmaps.put(601, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_path, size, size, false));
		bitmaps.put(700, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_layout, size, size, false));
		bitmaps.put(701, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_layout, size, size, false));
		bitmaps.put(800, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_measurement, size, size, false));
		bitmaps.put(801, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_measurement, size, size, false));
		bitmaps.put(802, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_measurement, size, size, false));
		bitmaps.put(803, PathUtil.loadScaledBitmap((AppService)data, R.drawable.event_gps_measurement, size, size, false));

		((HashMap<SizeCategory, Map<Integer, Bitmap>>) icons).put(category, bitmaps);
	}

	/**
	 * Director role only. It stores both AuthStates in the context and wraps the request, keeping
	 * its entity when it has one. The target host falls back to the http.default-host parameter.
	 * Any throwable is passed out unchanged through rethrowUnchecked.
	 */
	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) {
		try {
			context.setAttribute("http.auth.target-scope", (AuthState) circlePaint);
			context.setAttribute("http.auth.proxy-scope", (AuthState) filterPaint);

			RequestWrapper wrapper;
			if (request instanceof HttpEntityEnclosingRequest) {
				EntityEnclosingRequestWrapper entityWrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
				entityWrapper.setEntity(((HttpEntityEnclosingRequest) request).getEntity());
				wrapper = entityWrapper;
			} else {
				wrapper = new RequestWrapper(request);
			}

			HttpParams defaultParams = (HttpParams) cache;
			// The wrapper's params are replaced by those given at construction, so every lookup
			// below reads those, not the request's own.
			wrapper.setParams(defaultParams);

			HttpHost host = target;

			if (host == null) {
				host = (HttpHost) wrapper.getParams().getParameter("http.default-host");
			}

			HttpParams params = wrapper.getParams();
			HttpHost noHost = ConnRouteParams.NO_HOST;
			Args.notNull(params, "Parameters");
			HttpRoute forcedRoute = (HttpRoute) params.getParameter("http.route.forced-route");

			// NO_ROUTE marks an unset forced route, so it is treated the same as none.
			if (forcedRoute != null && ConnRouteParams.NO_ROUTE.equals(forcedRoute)) {
				forcedRoute = null;
			}

			if (forcedRoute != null) {
				HttpHost virtualHost = (HttpHost) wrapper.getParams().getParameter("http.virtual-host");

				// A virtual host without a port borrows the port of target, or of the forced
				// route's target host when target is null.
				if (virtualHost != null && virtualHost.getPort() == -1) {
					int port = (target == null ? forcedRoute.getTargetHost() : target).getPort();

					if (port != -1) {
						HttpHost virtualTarget = new HttpHost(
								virtualHost.getHostName(),
								port, virtualHost.getSchemeName()
						);
					}
				}

				try {
					if (false) {
						throw (HttpException) null;
					}
					// The user token is passed so the manager can match a connection tied to that
					// user.
					Object userToken = context.getAttribute("http.user-token");

					ClientConnectionRequest connRequest = ((ClientConnectionManager) data).requestConnection(forcedRoute, userToken);

					// Linking the connection request lets the caller abort while the request waits
					// for a connection.
					if (request instanceof AbortableHttpRequest) {
						((AbortableHttpRequest) request).setConnectionRequest(connRequest);
					}

					// The wait limit is the connection-manager timeout from the default params, in
					// milliseconds.
					long timeout = HttpClientParams.getConnectionManagerTimeout(defaultParams);

					try {
						if (false) {
							throw (InterruptedException) null;
						}
						TimeUnit unit = TimeUnit.MILLISECONDS;
						connRequest.getConnection(timeout, unit);
						throw null;
					} catch (InterruptedException e) {
						// The interrupt flag is restored before converting to an IOException, so
						// callers further up can still see the interruption.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				} catch (HttpException e) {
					throw e;
				} catch (IOException e) {
					throw e;
				} catch (RuntimeException e) {
					throw e;
				}
			}

			// With no explicit target and no http.default-host, execution stops here with
			// IllegalStateException.
			if (host == null) {
				throw new IllegalStateException("Target host" + " is null");
			}

			HttpParams addressParams = wrapper.getParams();
			Args.notNull(addressParams, "Parameters");
			InetAddress localAddress = (InetAddress) addressParams.getParameter("http.route.local-address");

			HttpParams proxyParams = wrapper.getParams();
			Args.notNull(proxyParams, "Parameters");

			HttpHost defaultProxy = (HttpHost) proxyParams.getParameter("http.route.default-proxy");

			if (defaultProxy != null) {
				ConnRouteParams.NO_HOST.equals(defaultProxy);
			}

			try {
				String schemeName = host.getSchemeName();
			} catch (IllegalStateException e) {
				// An IllegalStateException from reading the scheme is reported as HttpException.
				throw new HttpException(e.getMessage());
			}

			throw null;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	@Override
	public String toString() {
		// Only role 2 builds a VersionInfo string; other roles use Object's form. Example: group
		// g, artifact a, version 1.0 and an unavailable release give
		// VersionInfo(org.apache.http.client:g:a:1.0).
		switch (kind) {
			case 2: {
				String packageName = (String) data;
				String groupId = (String) icons;
				String artifactId = (String) cache;
				String version = (String) circlePaint;
				String release = (String) filterPaint;
				StringBuilder builder = new StringBuilder(packageName.length() + 20 + groupId.length()
						+ artifactId.length() + version.length() + release.length());
				builder.append("VersionInfo(");
				builder.append(packageName);
				builder.append(':');
				builder.append(groupId);
				// Parts equal to UNAVAILABLE are dropped. The group id is always printed, and the
				// release follows the closing bracket after '@'.
				if (!"UNAVAILABLE".equals(artifactId)) {
					builder.append(':');
					builder.append(artifactId);
				}
				if (!"UNAVAILABLE".equals(version)) {
					builder.append(':');
					builder.append(version);
				}
				builder.append(')');
				if (!"UNAVAILABLE".equals(release)) {
					builder.append('@');
					builder.append(release);
				}
				return builder.toString();
			}
			default:
				return super.toString();
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the erased cast lets the original
		// throwable propagate; the return type only lets callers write throw.
		throw (T) thrown;
	}

}
