/*
 * Resolves a picked image Uri to a file path. A file: Uri yields its own path, and any other Uri
 * is queried for the MediaStore DATA column, giving null when the query returns no cursor or no
 * row.
 */
package sgn.sangganet;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** 선택한 이미지 Uri의 실제 파일 경로를 구하는 클래스 */
public class RealPathUtil {
    public static String getRealPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // getColumnIndexOrThrow throws if the provider's cursor lacks the DATA column, rather
            // than returning null.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
