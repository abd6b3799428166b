/*
 * Wraps a single DiskLruCache that stores strings, copied files and compressed bitmaps under
 * caller keys. Every public method maps the caller's key through createKey, opens an editor or
 * snapshot for that disk key, and commits or aborts, or closes, it before returning. The shared
 * instance must have init called before anything else, since init is the only place diskCache is
 * assigned; clearCache deletes everything and calls init again. Reads return null, and writes
 * silently give up, when the entry is missing or I/O fails.
 */
package com.duowan.huabao.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.duowan.huabao.util.Common;
import com.duowan.huabao.util.Log;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Editor;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheManager {
	/**
	 * Eagerly built singleton returned by getInstance.
	 */
	private static final CacheManager manager = new CacheManager();
	private static final String TAG = CacheManager.class.getName(); 
	private DiskLruCache diskCache;
	
	/**
	 * 8 MB default; getCacheDir raises it to 15 MB when external storage is mounted.
	 */
	private int diskCacheSize = 1024 * 1024 * 8;
	private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private static int IO_BUFFER_SIZE = 8 * 1024;
    
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int compressQuality = 70;
    
    
	public static CacheManager getInstance(){
		return manager;
	}
	
	public void init(){
		try {
			// Java evaluates arguments left to right, so getCacheDir runs and may raise
			// diskCacheSize before that field is read as the last argument.
			diskCache = DiskLruCache.open(getCacheDir(Common.getAppContext()), APP_VERSION, VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			Log.e(TAG, "硬盘缓存初始化失败");
		}
	}
	
	/**
	 * Compresses with the current format and quality into entry slot 0; a false result means the
	 * caller should abort rather than commit.
	 */
	private boolean writeBitmapToFile(Bitmap bitmap, Editor editor) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            return bitmap.compress(compressFormat, compressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
	public void putString(String key, String data){
		String diskKey = createKey(key);
		Editor editor = null;
		try {
			// edit returns null while another editor holds this key, in which case nothing is
			// written.
			editor = diskCache.edit(diskKey);
			if (editor != null) {
				editor.set(0, data);
				diskCache.flush();
				editor.commit();
            }
		} catch (IOException e) {
			try {
				if (editor != null) {
						editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Returns slot 0 as text, or null on a miss or an I/O error; the snapshot is closed on every
	 * path.
	 */
	public String getString(String key){
		String diskKey = createKey(key);
		Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(diskKey);
			if (snapshot == null) {
				return null;
			}
			return snapshot.getString(0);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(snapshot != null)
				snapshot.close();
		}
		return null;
	}
	
	/**
	 * Streams the file into slot 0 in 8 KB chunks; any I/O failure aborts the edit so no partial
	 * entry is committed.
	 */
	public void putFile(String key, File file){
		String diskKey = createKey(key);
		Editor editor = null;
		FileInputStream fin = null;
		OutputStream out = null;
		try {
			editor = diskCache.edit(diskKey);
			if(editor == null)
				return;
			fin = new FileInputStream(file);
			int len;
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			out = editor.newOutputStream(0);
			while((len = fin.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
			fin.close();
			out.close();
			diskCache.flush();
			editor.commit();
		} catch (IOException e) {
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}finally{
			try {
				if(fin != null)
					fin.close();
				if(out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Commits only if compression succeeded; otherwise the edit is aborted and the key keeps its
	 * previous value, if any.
	 */
	public void putBitmap(String key, Bitmap data){
		String diskKey = createKey(key);
		Editor editor = null;
		try {
			editor = diskCache.edit(diskKey);
			if (editor != null) {
				if (writeBitmapToFile(data, editor)) {
                    diskCache.flush();
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
		} catch (IOException e) {
			try {
				if (editor != null) {
						editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Null results cover a miss, an I/O error, or data that BitmapFactory cannot decode; decoding
	 * finishes before the finally block closes the snapshot.
	 */
	public Bitmap getBitmap(String key){
		String diskKey = createKey(key);
		Bitmap bitmap = null;
		Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(diskKey);
			if (snapshot == null) {
				return null;
			}
			 final InputStream in = snapshot.getInputStream(0);
			 if (in != null) {
				 final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
				 bitmap = BitmapFactory.decodeStream(buffIn);
			 }
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(snapshot != null)
				snapshot.close();
		}
		return bitmap;
	}
	
	/**
	 * Opens and immediately closes a snapshot; only a non-null snapshot counts as present.
	 */
	public boolean containsKey(String key){
		String diskKey = createKey(key);
		boolean containsKey = false;
		Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(diskKey);
			containsKey = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(snapshot != null)
				snapshot.close();
		}
		return containsKey;
	}
	
	/**
	 * delete removes the cache directory and closes the cache, so init must reopen it before
	 * further use.
	 */
	public void clearCache(){
		try {
			diskCache.delete();
			init();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public File getCacheFolder(){
		return diskCache.getDirectory();
	}
	
	private String createKey(String key){
		return Common.md5(key);
	}
	
	/**
	 * Prefers the app's external cache dir when media is mounted, else internal storage, and puts
	 * entries in an "lru" subfolder.
	 */
	private File getCacheDir(Context context){
		File appCacheDir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			diskCacheSize = 1024 * 1024 * 15;
			appCacheDir = context.getExternalCacheDir();
        } else {
        	appCacheDir = context.getCacheDir();
        }
        if (appCacheDir != null && !appCacheDir.exists()) {
        	appCacheDir.mkdirs();
        }
        File lruCacheDir = new File(appCacheDir, "lru");
        if (lruCacheDir != null && !lruCacheDir.exists()) {
        	lruCacheDir.mkdirs();
        }
        
		return lruCacheDir; 
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	public int getCompressQuality() {
		return compressQuality;
	}

	public void setCompressQuality(int compressQuality) {
		this.compressQuality = compressQuality;
	}

}
