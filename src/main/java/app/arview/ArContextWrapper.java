/*
 * Wraps the AR activity as a context and prepares what the AR view needs when it is constructed:
 * toponym storage, default data sources, an initial location, and the static bitmaps and label
 * colour used to draw points of interest. The data source provider, location controller and query
 * manager are each built the first time they are requested and then kept in fields. The
 * constructor itself requests the first two. When the query manager is first built, it is handed
 * to the location listener.
 */
package app.arview;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import ar.brasalor.LocationCache;
import ar.brasalor.QueryManager;
import app.datasource.DataSourceManager;
import app.datasource.DataSourceProvider;
import app.location.LocationController;
import app.location.LocationFinder;
import app.toponym.ToponymDatabaseOpener;
import app.toponym.ToponymSource;
import sources.DataSourceEntry;
import com.evmerex.tabaccomapp.MyTabaccoApplication;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.augmentedreality.ArPointOfInterest;
import com.evmerex.tabaccomapp.augmentedreality.AugmentedRealityActivity;
import geometry.camera.Matrix3;
import reporting.ErrorReporter;

public class ArContextWrapper extends ContextWrapper
{

    public AugmentedRealityActivity activity;
    public DataSourceProvider dataSourceProvider;
    public LocationCache queryManager;
    public LocationController locationTracker;
    /**
     * Database from which to load toponyms
     */
    public ToponymSource database;
    public ToponymDatabaseOpener dataStore;

    public ArContextWrapper(AugmentedRealityActivity activity)
    {
        super(activity);
        this.activity = activity;
        if (database == null)
        {
            database = ((MyTabaccoApplication) getApplicationContext()).storage;
        }
        dataStore = new ToponymDatabaseOpener(activity.getApplicationContext());

        ((DataSourceManager) getDataSourceProvider()).loadDefaultSources();

        boolean anyEnabled = false;
        for (DataSourceEntry source : ((DataSourceManager) getDataSourceProvider()).entries)
        {
            if (source.enabled)
            {
                anyEnabled = true;
            }
        }
        if (!anyEnabled)
        {
            // orientation is set by a field initialiser, which Java runs right after super(), so
            // it already exists here even though it is declared further down.
            orientation.setIdentity();
        }
        ((LocationFinder) getLocationController()).initLocationManager();

        LocationFinder finder = (LocationFinder) getLocationController();
        // used when no last known location can be read
        Location fallbackLocation = new Location("reverseGeocoded");
        fallbackLocation.setLatitude(46.480302);
        fallbackLocation.setLongitude(11.296005);
        fallbackLocation.setAltitude(300);

        try
        {
            finder.startProviderSearch();
            LocationManager locationManager = finder.locationManager;
            // Passing true limits getBestProvider to enabled providers. A null from
            // getLastKnownLocation is stored as is; the fixed fallback location is used only when
            // something in this block throws.
            finder.bestLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(new Criteria(), true));
        }
        catch (Exception ex)
        {
            ErrorReporter.getInstance().report(ex);
            Log.e("LocationMgrImpl", "hardfix");
            finder.bestLocation = fallbackLocation;
        }

        Resources res = getResources();

        ArPointOfInterest.markerIcon = BitmapFactory.decodeResource(res, R.drawable.ar_filetto);
        // The offsets are the icon's full height and width in pixels. For example, a 40x60 icon
        // gives markerOffsetX 40 and markerOffsetY 60.
        ArPointOfInterest.markerOffsetY = ArPointOfInterest.markerIcon.getHeight();
        ArPointOfInterest.markerOffsetX = ArPointOfInterest.markerIcon.getWidth();

        ArPointOfInterest.categoryIcon3 = BitmapFactory.decodeResource(res, R.drawable.ar_abitati);
        ArPointOfInterest.categoryIcon0 = BitmapFactory.decodeResource(res, R.drawable.ar_cime);
        ArPointOfInterest.categoryIcon2 = BitmapFactory.decodeResource(res, R.drawable.ar_passi);
        ArPointOfInterest.categoryIcon1 = BitmapFactory.decodeResource(res, R.drawable.ar_rifugi);

        ArPointOfInterest.labelStyle = res.getColor(R.color.TabaccoBlue);
    }

    public AugmentedRealityActivity getActivity()
    {
        // Locks on this wrapper, as onResume does when it sets the resumed activity.
        synchronized (this)
        {
            return activity;
        }
    }

    public DataSourceProvider getDataSourceProvider()
    {
        // The constructor casts this result to DataSourceManager, which holds while the field is
        // left null until this method fills it.
        if (dataSourceProvider == null)
        {
            dataSourceProvider = new DataSourceManager(this);
        }
        return dataSourceProvider;
    }

    public LocationController getLocationController()
    {
        if (locationTracker == null)
        {
            locationTracker = new LocationFinder(this);
        }
        return locationTracker;
    }

    public  final Matrix3  orientation = new Matrix3();

    public  LocationCache getQueryManager()
    {
        if (queryManager == null)
        {
            // The listener's cache is set only on this first build, so it holds the same instance
            // that every later call returns.
            queryManager = new QueryManager(this);

            LocationFinder tracker = (LocationFinder) getLocationController();
            tracker.getLocationListener().cache = queryManager;
        }
        return queryManager;
    }

    @Override
    public ContentResolver getContentResolver()
    {
        // If the base context has no resolver, the activity's resolver is used instead, read
        // through getActivity under this wrapper's lock.
        ContentResolver contentResolver = super.getContentResolver();
        if (super.getContentResolver() == null)
        {
            contentResolver = getActivity().getContentResolver();
        }
        return contentResolver;
    }
}
