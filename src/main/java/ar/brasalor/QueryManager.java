/*
 * Runs point-of-interest queries on a worker loop. enqueue wraps a request in a RequestKey and
 * puts it on requestQueue; run polls that queue, calls executeQuery, and stores each QueryResult
 * in resultCache under its request id for callers to collect. executeQuery builds a square search
 * area around the device's last known location, splits it across UTM zones 32 and 33 with
 * getBoundingRects, queries the toponym database, and has the registered provider turn the rows
 * into places. workerState tracks where the loop is.
 */
package ar.brasalor;

import app.arview.ArContextWrapper;
import app.arview.ToponymDatabase;
import app.location.LocationFinder;
import app.toponym.NameCursor;
import app.toponym.ToponymCursor;

import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import sources.DataSourceEntry.FilterType;
import app.provider.ProviderRegistry;
import app.provider.ResultProvider;
import geo.CoordinateConverter;
import geo.UtmPoint;
import poi.PointOfInterest;
import reporting.ErrorReporter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueryManager implements Runnable, LocationCache {

	public final LinkedBlockingQueue<RequestKey> requestQueue = new LinkedBlockingQueue<RequestKey>();
	public final ConcurrentHashMap<String, QueryResult> resultCache = new ConcurrentHashMap<String, QueryResult>();
	public final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Both loops in run check this flag, so setting it ends run after the current poll, which can
	 * take up to two seconds.
	 */
	public volatile boolean stopped = false;
	/**
	 * The constructor sets IDLE. It is RUNNING while waiting, BUSY once a poll returns, and IDLE
	 * again when run exits.
	 */
	public int workerState = QueryManager.UNINITIALIZED;
	public final ArContextWrapper arContext;

	public final static int RUNNING = 1;
	public final static int IDLE = 2;
	public final static int BUSY = 3;
	public final static int UNINITIALIZED = 4;
	
	
	public QueryManager(ArContextWrapper ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("ARContext IS NULL");
		}
		arContext = ctx;
		workerState = IDLE;
	}

	/**
	 * Returns two entries: index 0 for zone 32 and index 1 for zone 33. An entry is null when the
	 * square does not reach that zone, and both are null for any other zone. Rects are built as
	 * (west, north, east, south), so top holds the larger northing.
	 */
	public static RectF[] getBoundingRects(Location last, float queryRange) {
		final UtmPoint point = CoordinateConverter.toUtm(last.getLatitude(), last.getLongitude());
		float north = point.northing + queryRange;
		float sud = point.northing - queryRange;
		float west = point.easting - queryRange;
		float est = point.easting + queryRange;
		RectF BoundingRectL32 = null;
		RectF BoundingRectL33 = null;

		if (point.zone == 32) {
			BoundingRectL32 = new RectF(west, north, est, sud);
		} else if (point.zone == 33) {
			BoundingRectL33 = new RectF(west, north, est, sud);
		} else {
			Log.e("QueryMgrImpl", " wrong zone number: " + point.zone);
		}

		// the part past the east edge of zone 32 continues at the west edge of zone 33
		float temp = est - 736446.0F;
		// Example: zone 32, easting 730000 and range 20000 give east 750000 and temp 13554, so the
		// zone 33 rect spans eastings 263554 to 277108.
		if (((point.zone == 32) && temp > 0)) {
			BoundingRectL33 = new RectF(263554.0F, north, 263554.0F + temp, sud);
		}

		// the part past the west edge of zone 33 continues at the east edge of zone 32
		temp = 263554.0F - west;
		if ((point.zone == 33) && temp > 0) {
			BoundingRectL32 = new RectF(736446.0F - temp, north, 736446.0F, sud);
		}
		return new RectF[] { BoundingRectL32, BoundingRectL33 };
	}

	/**
	 * Any exception raised inside the try, including a null request, is caught. It yields a result
	 * with failed set and the request kept, so the caller gets a result instead of an exception.
	 */
	public final QueryResult executeQuery(RequestKey requestKey) {
		QueryResult result = new QueryResult();
		QueryRequest request = requestKey.request;
		List<PointOfInterest> places = null;
		try {
			if (request == null) {
				throw new Exception("Request is null");
			}
			
			Location deviceLocation = ((LocationFinder)arContext.getLocationController() ).getLastLocation();
			
			FilterType filterType = request.place.type;
			// half side of the query square, in UTM metres
			double radius = 0;
			// Settlements and huts get a 5050 m half side, a square about 10 km wide; every other
			// type gets 20000 m, about 40 km.
			if ((filterType == FilterType.ABITATO || filterType == FilterType.RIFUGIO)) {
				radius = 5050.0;
			} else {
				radius = 20000.0;
			}
			ToponymDatabase db = (ToponymDatabase) arContext.database;

			
			
			// This is passed as the last queryByZone argument, after 1. RIFUGIO narrows it from 2
			// to 1.
			int maxPriority = 2;
			if (filterType== FilterType.RIFUGIO) {
				maxPriority = 1;
			}
			
			long t = System.currentTimeMillis();
				
			RectF[] rects = getBoundingRects(deviceLocation, (float) radius);

			ToponymCursor toponyms = (db.queryByZone(request.place.type, rects,1 , maxPriority ));
			
			
			NameCursor names = null;

			
			
			// Only ABITATO and CIMA also fetch names, keyed by the filter type's code; for any
			// other type, buildPlaces receives null names.
			if ((filterType == FilterType.ABITATO || filterType == FilterType.CIMA)) {
				names = arContext.dataStore.queryNames((short) filterType
						.code());	
			}
			
			t = System.currentTimeMillis() - t;

			request.place.type.name();
			toponyms.getCount();
			
			ProviderRegistry registry = ProviderRegistry.getInstance();
			ResultProvider p = registry.getProvider(request.place);

			// With no provider places stays null and the result is not marked failed; when
			// buildPlaces throws, the outer catch marks it failed.
			if (p != null) {
				try {
					places = p.buildPlaces(toponyms, names);
				} catch (Exception e) {
					ErrorReporter.getInstance().report(e);
					throw e;
				}
			}
			result.requestId = requestKey.id;
			result.places = places;
			result.place = request.place;
			result.failed = false;
			result.request = null;
		} catch (Exception e) {
			result.failed = true;
			e.getMessage();
			// kept under its request id, so the view counts the answer and asks again
			result.requestId = requestKey.id;
			result.request = request;
			Log.w("AugemntedReality", "ERROR ON QUERY REQUEST", e);
		}

		return result;
	}

	public String enqueue(QueryRequest r) {
		// Duplicates are found through RequestKey.equals, which compares only the place key. A
		// second request for a place already waiting is therefore refused with null.
		if (r == null || requestQueue.contains(new RequestKey(r))) {
			return null;
		}
		RequestKey key = new RequestKey(r);
		requestQueue.add(key);
		String DEBUG_r = r.toString();

		return key.id;

	}

	@Override
	public void run() {
		stopped = false;
		while (!stopped) {
			workerState = QueryManager.RUNNING;
			while (!stopped) {
				QueryResult result = new QueryResult();
				RequestKey request = null;
				try {
					// The two-second wait lets stopped be rechecked. On timeout, request is null
					// and a default QueryResult, still marked failed, is stored under its default
					// requestId.
					request = requestQueue.poll(2L, TimeUnit.SECONDS);
					workerState = QueryManager.BUSY;

					if (request != null) {
						result = executeQuery(request);
					}
				} catch (InterruptedException e) {
					result.failed = true;
					e.getMessage();
					result.request = null;
				}

				resultCache.put(result.requestId, result);
				workerState = QueryManager.RUNNING;
			}
		}
		workerState = QueryManager.IDLE;
	}

}
