/*
 * Describes one tile by zoom, row and column, with its size, view, bitmap and the name mapper used
 * for its file; the decode options are static and shared by every tile.
 */
package app.maptiles;

import android.graphics.Bitmap;
import android.widget.ImageView;

import android.util.LruCache;

public abstract class MapTile {

	public int zoom;
	public int row;
	public int column;
	public int width;
	public int height;
	public ImageView imageView;
	public Bitmap bitmap;
	public boolean hasBitmap;
	public NameMapper nameMapper;
	
	public static DecodeOptions decodeOptions;

	public MapTile() {
	}

	public MapTile(int zoom, int row, int column, int w, int h,
			NameMapper nameMapper) {
		this.zoom = zoom;
		this.row = row;
		this.column = column;
		this.width = w;
		this.height = h;
		this.nameMapper = nameMapper;
	}

	public Bitmap getHalfSizeBitmap() {
		// Integer halving drops odd remainders, so a 257 by 256 tile gives 128 by 128; bitmap must
		// be loaded first.
		return Bitmap.createScaledBitmap(this.bitmap, this.width / 2,
				this.height / 2, true);
	}

	public boolean loadFromCache(String key, BitmapCache cache) {
		// The cache result replaces bitmap even on a miss, leaving it null.
		this.bitmap = cache.lruCache.get(key);
		return bitmap != null;
	}

	@Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object instanceof MapTile) {
        	MapTile t = (MapTile) object;
            // Only position and zoom decide equality; size, bitmap and mapper are ignored.
            sameSame = t.row == this.row && t.column == this.column && t.zoom == this.zoom;
        }

        return sameSame;
    }
	
	@Override
	public String toString() {
		return "MapTile [zoom=" + zoom + ", row=" + row + ", column=" + column
				+ ", width=" + width + ", height=" + height + ", imageView="
				+ imageView + ", bitmap=" + bitmap + ", hasBitmap="
				+ hasBitmap + ", nameMapper=" + nameMapper + "]";
	}
}
