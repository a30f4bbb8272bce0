package o6;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductsLoader;
import app.catalog.TileArchive;

/**
 * Reads the catalog file ProductsAndroid.xml:
 *
 * <pre>
 * &lt;products version="20240101"&gt;                  catalog version (loader.assetsVersion)
 *     &lt;toponyms version="20240101"/&gt;            toponym database version (loader.toponymsVersion)
 *     &lt;product code="RQE02G" status="2" version="1"&gt;
 *         &lt;archive file="RQE02G.zip"/&gt;           one or more archives on the download server
 *     &lt;/product&gt;
 * &lt;/products&gt;
 * </pre>
 *
 * Status 2 is on sale, 3 is free, any other value is not available. Unknown elements are skipped.
 */
public final class ProductsParser {

	private ProductsParser() {
	}

	/**
	 * Sets loader.assetsVersion and loader.toponymsVersion as it reads. Throws on a missing or
	 * non-numeric attribute, on an <archive> outside a <product>, and on a file with no <products>
	 * or no closing </products>.
	 */
	public static ProductList parse(InputStream input, ProductsLoader loader)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// With namespaces off, names are matched exactly as written, prefix included.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding makes the parser take it from the XML declaration.
		parser.setInput(input, null);

		ProductList products = new ProductList();
		boolean catalogFound = false;
		// The parser does not fail on a file cut short, so the closing </products> marks it complete.
		boolean catalogClosed = false;
		String code = null;
		int status = 0;
		int version = 0;
		List<TileArchive> archives = null;

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				switch (parser.getName()) {
					case "products":
						loader.assetsVersion = intAttribute(parser, "version");
						catalogFound = true;
						break;
					case "toponyms":
						loader.toponymsVersion = intAttribute(parser, "version");
						break;
					case "product":
						// The attributes are read before the archive list is made, so a bad
						// attribute throws before any archives are collected.
						code = attribute(parser, "code");
						status = intAttribute(parser, "status");
						version = intAttribute(parser, "version");
						archives = new ArrayList<>();
						break;
					case "archive":
						if (archives == null)
							throw new XmlPullParserException("<archive> outside <product>", parser, null);
						archives.add(new TileArchive(attribute(parser, "file")));
						break;
					default:
						break;
				}
			} else if (event == XmlPullParser.END_TAG && "product".equals(parser.getName())) {
				// A product with no <archive> gets an empty list. Setting archives back to null
				// makes a later <archive> outside a <product> fail.
				products.add(new Product(code, status, version, archives));
				code = null;
				archives = null;
			} else if (event == XmlPullParser.END_TAG && "products".equals(parser.getName())) {
				catalogClosed = true;
			}
		}
		// Checked first, so a file with no root at all reports that rather than truncation.
		if (!catalogFound)
			throw new XmlPullParserException("No <products> element");
		if (!catalogClosed)
			throw new XmlPullParserException("Catalog file is incomplete: no </products>");
		return products;
	}

	private static String attribute(XmlPullParser parser, String name) throws XmlPullParserException {
		String value = parser.getAttributeValue(null, name);
		if (value == null || value.trim().isEmpty())
			throw new XmlPullParserException("Missing attribute " + name + " of <" + parser.getName() + ">",
					parser, null);
		// Values come back trimmed; a blank value counts as missing.
		return value.trim();
	}

	private static int intAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
		String value = attribute(parser, name);
		try {
			// Only plain decimal ints: "1.0" and values beyond the int range are rejected.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new XmlPullParserException("Attribute " + name + " of <" + parser.getName()
					+ "> is not a number: " + value, parser, e);
		}
	}
}
