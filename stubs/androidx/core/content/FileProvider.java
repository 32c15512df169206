// Stand-in for androidx.core.content.FileProvider (not served on Maven Central): hands out
// content:// URIs for the app's own files (files, cache and external storage directories) so that
// another app can read a shared file, as getUriForFile and the manifest's <provider> need.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * URIs name a root by its index, 0 to 2, and ignore the provider's paths meta-data, unlike
 * androidx, which builds them from the named paths in that XML.
 */
public class FileProvider extends ContentProvider {
	private static File[] roots(Context context) {
		return new File[] {context.getFilesDir(), context.getCacheDir(), Environment.getExternalStorageDirectory()};
	}

	/** content://authority/<root index>/<path below that root> */
	public static Uri getUriForFile(Context context, String authority, File file) {
		File[] roots = roots(context);
		String path = file.getAbsolutePath();
		for (int i = 0; i < roots.length; i++) {
			String root = roots[i].getAbsolutePath() + File.separator;
			if (path.startsWith(root)) {
				return new Uri.Builder().scheme("content").authority(authority).appendPath(String.valueOf(i))
						.appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
			}
		}
		throw new IllegalArgumentException("Not below a shared root: " + file);
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		try {
			String root = uri.getPathSegments().get(0);
			String rest = uri.getPath().substring(root.length() + 2);
			File file = new File(roots(getContext())[Integer.parseInt(root)], rest);
			if (!file.getCanonicalPath().startsWith(roots(getContext())[Integer.parseInt(root)].getCanonicalPath()))
				throw new FileNotFoundException(uri.toString());
			return file;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = fileFor(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		// The projection is ignored here, while androidx returns only the requested columns.
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String name = uri.getLastPathSegment();
		String type = name == null || name.lastIndexOf('.') < 0 ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Throws here, unlike androidx, whose delete removes the file and returns 1 or 0.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
