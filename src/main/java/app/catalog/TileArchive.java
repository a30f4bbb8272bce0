/*
 * Builds HTTP requests for one tile archive by file name and can look up its size from the
 * response length.
 */
package app.catalog;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import reporting.ErrorReporter;

/**
 * Information about a single tiles archive (hosted as a .zip).
 */
public class TileArchive {

	/** archive file name */
	public final String fileName;
	/** archive size (bytes) */
	public long size;


	public TileArchive(String fileName) {
		this.fileName = fileName;
		this.size = -1;
	}

	/**
	 * Each call uses the client from ProductsLoader; the URL is a fixed base path plus fileName.
	 */
	public Call newCall(Context context) {
		Request.Builder builder = new Request.Builder();
		builder.url("https://download.example/media/tiles/" + fileName);
		Request request = builder.build();
		return ProductsLoader.getClient(context).newCall(request);
	}

	/**
	 * Strips a trailing .zip, e.g. tiles1.zip becomes tiles1; other names are returned unchanged.
	 */
	public String getBaseName() {
		if (fileName.endsWith(".zip"))
			return fileName.substring(0, fileName.length() - 4);
		else
			return fileName;
	}

	/** query server for file size */
	public long querySize(Context context) {
		// On any failure the error is reported and the previous size, -1 if never set, is
		// returned; the body is closed unread.
		Call call = newCall(context);
		try {
			Response response = call.execute();
			try {
				if (!response.isSuccessful()) {
					throw new IOException("Unexpected code " + response);
				}
				size = response.body().contentLength();
			} finally {
				if (response != null) {
					response.close();
				}
			}
		} catch (IOException e) {
			e = new IOException("Error querySize archive " + fileName, e);
			ErrorReporter.getInstance().report(e);
		}
		return size;
	}

}
