/*
 * Looks up raw resources by file name through a lazily created single instance, stripping the
 * extension before resolving the identifier in the given package.
 */
package tw.edu.pu.resource;

import android.content.res.Resources;

import java.io.InputStream;

public class RawResource {

	private static RawResource instance;

	public static RawResource getInstance() {
		if (instance == null) {
			instance = new RawResource();
		}
		return instance;
	}

	private RawResource() {
		
	}

	/**
	 * txt資源取得
	 * @param txtFileName 文字檔名
	 * @param r 資源物件
	 * @param packageName 專案名
	 * @return
	 */
	public InputStream getTxt(String txtFileName , Resources r , String packageName) {
		// For example, "intro.txt" resolves "intro". Resources.getIdentifier returns 0 when no
		// match exists, and openRawResource(0) then throws Resources.NotFoundException.
		int id = r.getIdentifier(txtFileName.replaceAll("\\.txt", ""), "raw", packageName);
		return r.openRawResource(id);
	}
	
	public int getMusic(String musicFileName , Resources r , String packageName) {
		// Returns 0 when no raw resource with that name exists, so callers should check for 0
		// before use.
		int id = r.getIdentifier(musicFileName.replaceAll("\\.mp3", ""), "raw", packageName);
		return id;
	}


}
