package app.catalog;

import android.content.Context;

import java.io.IOException;

import u6.c0_2;
import u6.e_2;
import u6.y_2;
import u6.z_2;
import z2.f_2;

/**
 * Information about a single tiles archive (hosted as a .zip).
 */
public class TileArchive {

	/** archive file name */
	public final String fileName;
	/** archive size (bytes) */
	public long size;


	/**
	 * Size stays -1 until querySize succeeds; Product.refreshSize treats any value of zero or
	 * below as not yet known.
	 */
	public TileArchive(String fileName) {
		this.fileName = fileName;
		this.size = -1;
	}

	public e_2 newCall(Context context) {
		z_2.a_2 builder = new z_2.a_2();
		char[] cl = ProductsLoader.CODE_LETTERS;
		builder.d("https://download.example/media/tiles/" + fileName);
		z_2 request = builder.a();
		e_2 call = ProductsLoader.getClient(context).a(request);
		return call;
	}

	public String getBaseName() {
		// Strips a trailing ".zip" (four characters); other names are returned as they are.
		if (fileName.endsWith(".zip"))
			return fileName.substring(0, fileName.length() - 4);
		else
			return fileName;
	}

	/** query server for file size */
	public long querySize(Context context) {
		e_2 call = newCall(context);
		try {
			c0_2 response = ((y_2) call).c();
			try {
				if (!response.A()) {
					throw new IOException("Unexpected code " + response);
				}
				// On a failed request or non-success code the error is only reported and the
				// previous size, initially -1, is returned unchanged.
				size = response.p.w();
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} catch (IOException e) {
			e = new IOException("Error querySize archive " + fileName, e);
			f_2.a().c(e);
		}
		return size;
	}

}
