// Stand-in for the file chooser library's FileUtils: the file path behind a picked Uri.
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
	/** A file: Uri gives its path, a content: Uri the DATA column of its row; otherwise null. */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] cols = { MediaStore.MediaColumns.DATA };
			Cursor c = context.getContentResolver().query(uri, cols, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst())
						return c.getString(0);
				} finally {
					c.close();
				}
			}
		}
		return null;
	}
}
