/*
 * Describes a purchasable map product, its purchase and download flags, and the tile archives it
 * is built from. setPurchased and setDownloaded change the flags and persist them through
 * ProductPrefs. download fetches each archive over HTTP in list order, with up to three attempts
 * each. For the "Toponimi" product it replaces the toponym database, and for any other product it
 * unpacks the zip into a folder under filesDir. It then marks the product downloaded and returns 0
 * on success, or a step number telling where it stopped.
 */
package app.catalog;

import android.content.Context;
import android.util.Log;

import app.restore.ProgressAwareTask;
import app.toponym.ToponymDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;
import reporting.ErrorReporter;

public class Product {

	public final String code;
	public final int status;
	public final int version;
	public final List<TileArchive> archives;

	public boolean purchased;
	public int versionPurchased;
	public int totalSize;

	public boolean downloaded;
	public int versionDownloaded;

	/**
	 * Purchase and download state start as false, with -1 versions and size meaning not yet known;
	 * the setters or the public fields change them later.
	 */
	public Product(String code, int status, int version, List<TileArchive> archives) {
		this.code = code;
		this.status = status;
		this.version = version;
		this.archives = archives;
		this.purchased = false;
		this.versionPurchased = -1;
		this.totalSize = -1;
		this.downloaded = false;
		this.versionDownloaded = -1;
	}

	/**
	 * Status 2 counts as available; toString reports this flag.
	 */
	public boolean isAvailable() {
		return status == 2;
	}

	/**
	 * Status 3 lets setDownloaded change state even when purchased is false.
	 */
	public boolean isPaid() {
		return status == 3;
	}

	/**
	 * Any archive whose size is still -1 or zero aborts with -1 and leaves totalSize partly
	 * summed. For example, sizes 100 and 200 give 300, while 100 and -1 return -1 with totalSize
	 * left at 100.
	 */
	public int refreshSize() {
		totalSize = 0;
		for (TileArchive archive : archives) {
			if (archive.size > 0)
				totalSize += archive.size;
			else {
				Log.e("c", "refreshSize: size not ready for archive " + archive.fileName);
				return -1;
			}
		}
		return totalSize;
	}

	public void setDownloaded(boolean downloaded, int downloadedVersion) {

		// Only purchased or paid products may change; otherwise the call is logged and nothing is
		// saved.
		if (!purchased && !isPaid()) {
			Log.e("c", "Cannot change downloaded state of non-purchased item " + code);
		} else {
			this.downloaded = downloaded;
			if (downloaded) {
				this.versionDownloaded = downloadedVersion;
				// A successful download also records its version as the purchased one; clearing
				// the flag keeps both versions.
				this.versionPurchased = downloadedVersion;
			}

			ProductPrefs.savePreferences(this);
		}
	}

	public void setPurchased(boolean purchased, int versionPurchased) {

		this.purchased = purchased;
		// Unpurchasing resets the version to -1, so a stale version is never saved.
		this.versionPurchased = (purchased) ? versionPurchased : -1;
		ProductPrefs.savePreferences(this);
	}

	/**
	 * @return state of the download
	 */
	public int download(ProgressAwareTask task, File filesDir, Context appContext) {

		// result carries the outcome of the previous archive into the next pass; it starts true so
		// the first archive is tried, and an empty archive list returns 0.
		boolean result = true;
		// last step reached; reported on errors and returned on failure
		int entryCount = 3;
		// Two codes unpack under one base folder and every other code under the other; the toponym
		// product writes to filesDir, but the folder is still created.
		boolean isSt = "STW100".equals(code) || "STE100".equals(code);
		String baseFolderName = (isSt) ? "Stradale/" : "Tabacco/";
		File baseFolder = new File(filesDir, baseFolderName);
		if (!baseFolder.exists())
			if (!baseFolder.mkdirs()) {
				ErrorReporter.getInstance().report(new Exception("Cannot create baseFolder " + baseFolderName));
				return 2;
			}
		for (TileArchive ta : archives) {
			ta.getBaseName();
			// Returns 4 when cancelled between archives or when the previous archive failed all
			// its attempts; a failure of the last archive instead ends the loop and returns
			// entryCount.
			if (task.isCancelled())
				return 4;
			// the previous archive could not be restored
			if (!result)
				return 4;
			int retry = 3;
			result = false;
			// retry-- > 0 allows three attempts: retry is 3, 2 and 1 at the checks and 2, 1 and 0
			// inside, so it is 0 only during the last attempt. A success sets result and breaks
			// out.
			while (!result && retry-- > 0) {
				entryCount = 6;
				if (task.isCancelled())
					return 6;
				FileOutputStream out = null;
				InputStream in = null;
				File extracted = null;
				try {
					// The inner finally closes the response on every path, including continue and
					// return.
					Response response = ta.newCall(appContext).execute();
					try {
						if (!response.isSuccessful()) {
							entryCount = 7;
							ErrorReporter.getInstance().report(new IOException(response.message()));
							// An HTTP error status uses up an attempt without passing through the
							// catch, so it never triggers the max-retries report.
							continue;
						}
						if (task.isCancelled())
							return 6;
						entryCount = 8;
						in = response.body().byteStream();
						entryCount = 9;
						// The body is streamed to a file named after the archive's base name,
						// passed to ToponymDatabaseHelper with this product's version, then
						// deleted.
						if ("Toponimi".equals(code)) {
							String dbName = ta.getBaseName();
							extracted = new File(filesDir, dbName);
							entryCount = 10;
							BufferedInputStream bis = new BufferedInputStream(in);
							entryCount = 11;
							out = new FileOutputStream(extracted);
							entryCount = 12;
							byte[] buffer = new byte[1024];
							int count;
							while ((count = bis.read(buffer)) != -1) {
								entryCount = 13;
								if (task.isCancelled())
									return 13;
								out.write(buffer, 0, count);
								entryCount = 14;
								// Progress is reported in raw bytes read, matching the body
								// length.
								task.reportProgress(count);
								entryCount = 15;
							}
							entryCount = 16;
							out.flush();
							entryCount = 17;
							out.close();
							out = null;
							entryCount = 18;
							bis.close();
							entryCount = 19;
							FileInputStream fis = new FileInputStream(extracted);
							ToponymDatabaseHelper.replaceDatabase(fis, version);
							entryCount = 20;
							if (!extracted.delete()) {
								ErrorReporter.getInstance().report(new Exception("Cannot delete " + extracted.getName()));
							}
							result = true;
							entryCount = 21;
							break;
						}
						else {
							BufferedInputStream bis = new BufferedInputStream(in);
							ZipInputStream zis = new ZipInputStream(bis);
							entryCount = 23;
							ZipEntry entry;
							byte[] buffer;
							int count;
							int maxEntrySize = -1;
							// Entries whose canonical path falls outside baseFolder are reported
							// and not written; directories are created, and a file is written only
							// once its parent exists.
							while ((entry = zis.getNextEntry()) != null) {
								if (task.isCancelled()) {
									return 24;
								}
								extracted = new File(baseFolder, entry.getName());
								entryCount = 24;
								// The separator suffix makes a sibling folder whose name merely
								// begins with the base folder name fail the check.
								if (!extracted.getCanonicalPath().startsWith(baseFolder.getCanonicalPath() + File.separator)) {
									ErrorReporter.getInstance().report(new SecurityException("Path Traversal detected \"" + extracted.getName() + "\""));
								}
								else if (entry.isDirectory()) {
									entryCount = 25;
									if (!extracted.exists() && !extracted.mkdirs()) {
										entryCount = 26;
										ErrorReporter.getInstance().report(new IOException("Cannot create directory " + extracted.getName()));
									}
								}
								else {
									entryCount = 27;
									File parentFile = extracted.getParentFile();
									if (parentFile.exists() || parentFile.mkdirs()) {
										entryCount = 29;
										// Each file entry is read whole into memory, so the output
										// file is opened only after the entry is fully read.
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										entryCount = 30;
										buffer = new byte[4096];
										while ((count = zis.read(buffer)) != -1) {
											maxEntrySize = Math.max(count, maxEntrySize);
											if (task.isCancelled()) {
												return 31;
											}
											baos.write(buffer, 0, count);
											entryCount = 33;
										}
										entryCount = 34;
										byte[] byteArray = baos.toByteArray();
										entryCount = 35;
										out = new FileOutputStream(extracted);
										entryCount = 36;
										out.write(byteArray);
										out.close();
										out = null;
										entryCount = 37;
										baos.reset();
										entryCount = 38;
										// Progress here counts compressed bytes per file entry;
										// directory and rejected entries report nothing.
										task.reportProgress((int) entry.getCompressedSize());
										entryCount = 39;
										zis.closeEntry();
										entryCount = 40;
									}
									else {
										ErrorReporter.getInstance().report(new IOException("Cannot create directory " + parentFile.getName()));
										entryCount = 28;
									}
								}
							}
							result = true;
							break;
						}
					} finally {
						response.close();
					}
				} catch (IOException e) {
					// Reports the step reached, the file being written and, for timeouts, the
					// bytes transferred; the while loop then tries again if attempts remain.
					String desc = "Error " + entryCount + " restoring archive " + ta.getBaseName();
					StringBuilder builder = new StringBuilder(desc);
					if (extracted != null) {
						builder.append(", file: ");
						builder.append(extracted.getAbsolutePath());
					}
					if (e instanceof SocketTimeoutException) {
						builder.append(", bytesTransferred: ");
						builder.append(((SocketTimeoutException) e).bytesTransferred);
					}
					e = new IOException(builder.toString(), e);
					ErrorReporter.getInstance().report(e);
					// retry is 0 only in the third attempt, so this extra report marks that the
					// archive has used all its attempts.
					if (retry == 0) {
						entryCount = 41;
						ErrorReporter.getInstance().report(new Exception("max retries for archive: " + ta.getBaseName(), e));
					}
				} finally {
					// Closes streams left open by an exception or early return; the success paths
					// already set out to null after closing it.
					if (out != null)
						try {
							out.close();
						} catch (IOException e) {
							ErrorReporter.getInstance().report(e);
						}
					if (in != null)
						try {
							in.close();
						} catch (IOException e) {
							ErrorReporter.getInstance().report(e);
						}
				}
			}
		}
		// setDownloaded saves the new state only if the product is purchased or paid.
		if (result) {
			setDownloaded(true, version);
		}
		// On failure the last step reached is returned, e.g. 41 when the last archive's third
		// attempt threw.
		return (result) ? 0 : entryCount;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Product [code=");
		builder.append(code);
		builder.append(", available=");
		builder.append(isAvailable());
		builder.append(", version=");
		builder.append(version);
		builder.append(", archives=");
		builder.append(archives.size());
		builder.append(", purchased=");
		builder.append(purchased);
		builder.append(", versionPurchased=");
		builder.append(versionPurchased);
		builder.append(", totalArchivesSize=");
		builder.append(totalSize);
		builder.append(", downloaded=");
		builder.append(downloaded);
		builder.append(", versionDownloaded=");
		builder.append(versionDownloaded);
		builder.append("]");
		return builder.toString();
	}

}
