/*
 * Checks ProductsParser against the catalog bundled in the assets and against malformed catalog
 * strings. Parsing fills a ProductList and records the catalog and toponym versions on the
 * ProductsLoader it is given. Failure shows up as XmlPullParserException. The last test checks
 * that when a truncated stored catalog is reloaded while offline, the reload fails and the update
 * manager keeps the products it already has.
 */
package o6;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evmerex.tabaccomapp.catalog.CatalogTestBase;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductsLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ProductsParserTest extends CatalogTestBase {

    /** The bundled catalog gives every product with its status, version and archives, and the catalog and toponym versions. */
    @Test
    public void bundledCatalogParses() throws Exception {
        ProductsLoader loader = new ProductsLoader(app);
        ProductList products;
        try (InputStream in = app.getAssets().open("ProductsAndroid.xml")) {
            products = ProductsParser.parse(in, loader);
        }
        // These figures depend on the contents of the bundled ProductsAndroid.xml. Editing that
        // asset means updating them here and the count of 14 in the last test.
        assertEquals(14, products.size());
        assertEquals(20240101, loader.assetsVersion);
        assertEquals(20240101, loader.toponymsVersion);
        Product free = products.findByCode("RQ001A");
        assertTrue(free.isPaid());
        assertEquals("RQ001A.zip", free.archives.get(0).fileName);
        assertEquals(2, products.findByCode("RQW07H").version);
        assertTrue(products.findByCode("RQE02G").isAvailable());
        Product unavailable = products.findByCode("RQW16B");
        assertFalse(unavailable.isAvailable() || unavailable.isPaid());
        Product road = products.findByCode("STW100");
        assertEquals(2, road.archives.size());
        assertEquals("STW100_2", road.archives.get(1).getBaseName());
    }

    /** A broken catalog file is refused, not half read. */
    @Test
    public void brokenCatalogIsRefused() throws Exception {
        // Each string breaks one rule: the root element is never closed, a product has no code, a
        // status is not a number, an archive sits outside any product, and the root element is the
        // wrong one.
        String[] broken = {
                "<products version=\"1\"><product code=\"RQ001A\" status=\"3\" version=\"1\"></product>",
                "<products version=\"1\"><product status=\"3\" version=\"1\"/></products>",
                "<products version=\"1\"><product code=\"RQ001A\" status=\"free\" version=\"1\"/></products>",
                "<products version=\"1\"><archive file=\"RQ001A.zip\"/></products>",
                "<catalog><product code=\"RQ001A\" status=\"3\" version=\"1\"/></catalog>",
        };
        for (String xml : broken) {
            try {
                ProductsParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new ProductsLoader(app));
                // fail throws an AssertionError, which the catch below does not handle, so a
                // string that parses without error fails the test; so does any other exception
                // type.
                fail("parsed: " + xml);
            } catch (XmlPullParserException expected) {
            }
        }
    }

    /** Offline with a stored catalog cut short (a broken download), the reload fails and the catalog already loaded stays. */
    @Test
    public void brokenStoredCatalogKeepsTheLoadedOne() throws Exception {
        // The 14 products checked at the end are the ones in place at this point.
        awaitCatalog();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which is the case the test's name
        // describes.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The file has the same name as the asset, and it lacks the closing products tag, so it
        // fails to parse just like the first broken case.
        try (FileOutputStream out = app.openFileOutput("ProductsAndroid.xml", Context.MODE_PRIVATE)) {
            out.write(("<products version=\"20240101\"><product code=\"RQ001A\" status=\"3\" version=\"1\">"
                    + "<archive file=\"RQ001A.zip\"/></product>").getBytes(StandardCharsets.UTF_8));
        }
        // loadProducts reports the failure by returning false, and the product list keeps all 14
        // entries it had before.
        assertFalse(app.updateManager.loadProducts());
        assertEquals(14, app.updateManager.products.size());
    }
}
