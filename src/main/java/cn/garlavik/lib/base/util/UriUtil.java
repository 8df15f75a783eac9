/*
 * Turns a Uri into a filesystem path by trying a chain of sources and returning the first one that
 * yields a path. file Uris return their own path. On API 19 and above, document Uris are resolved
 * from their document id according to their authority. Content Uris are then tried against the
 * _data column, the installed FileProviders and the Uri's own path, and a candidate is kept only
 * if it names an existing, non-empty file. When all of these fail, the content is copied into the
 * app cache and the copy's path is returned; below API 19 only the _data query is tried.
 */
package cn.garlavik.lib.base.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Uri工具类
 */
public class UriUtil {

    /**
     * 根据URI找到真实路径，需要处理各种五花八门的情况
     */
    public static String getFilePath(Context context, Uri uri) {
        String filePath = null;

        // Checked before the API level, so file Uris work on every version. The scheme match
        // ignores case.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        // DocumentsContract exists only from API 19, so older versions go straight to the _data
        // query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                if (isExternalStorageDocument(uri)) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // An id such as "primary:DCIM/a.jpg" gives the external storage directory plus
                    // "/DCIM/a.jpg". The volume name before the colon is not used, and an id
                    // without a colon falls through to the content stages.
                    final String[] split = docId.split(":");
                    if (split.length > 1) {
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                        return filePath;
                    }

                } else if (isDownloadsDocument(uri)) {
                    // 如果uri是这种形式：content://com.android.providers.downloads.documents/document/136
                    String id = DocumentsContract.getDocumentId(uri);
                    // A "raw:" id carries the path after the colon; other prefixed ids, such as
                    // "msf:136", carry a numeric id and are left to the stages below. A bare numeric
                    // id such as "136" is appended to the public downloads URI and looked up
                    // there; when that finds nothing the stages below are tried.
                    String[] split = id.split(":");
                    if (split.length > 1) {
                        if ("raw".equals(split[0])) {
                            filePath = split[1];
                        }
                    } else {
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        filePath = queryDataColumn(context, contentUri, null, null);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        return filePath;
                    }
                } else if (isMediaDocument(uri)) {
                    // MediaProvider
                    final String docId = DocumentsContract.getDocumentId(uri);
                    final String[] split = docId.split(":");
                    if (split.length > 1) {
                        // The part before the colon picks the MediaStore table and the part after
                        // it is the row _id. Any other type leaves contentUri null, so the query
                        // finds nothing.
                        final String type = split[0];

                        Uri contentUri = null;
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }

                        final String selection = "_id=?";
                        final String[] selectionArgs = new String[]{
                                split[1]
                        };

                        filePath = queryDataColumn(context, contentUri, selection, selectionArgs);
                        // A found path returns directly, skipping the file validity checks; when
                        // nothing is found the stages below are tried.
                        if (!TextUtils.isEmpty(filePath)) {
                            return filePath;
                        }
                    }
                } else if (isLocalStorageDocument(uri)) {
                    // For this authority and the next one, the document id itself is returned as
                    // the path, without any file check.
                    return DocumentsContract.getDocumentId(uri);
                } else if (isPluginStorageDocument(uri)) {
                    return DocumentsContract.getDocumentId(uri);
                }
            } else if (isRootUri(uri)) {
                // 截取掉"/root"前缀即为文件路径
                filePath = uri.getPath().substring(5);
                return filePath;
            }

            // Reached by any content URI not returned above, including document URIs whose id had
            // no colon or whose lookup found nothing. A candidate path is kept only if it names an
            // existing, non-empty regular file; otherwise the next source is tried.
            if (isContentUri(uri)) {
                filePath = queryDataColumn(context, uri, null, null);

                // 查询到了还要再判断文件是否有效
                if (!TextUtils.isEmpty(filePath) && (!new File(filePath).exists() || !new File(filePath).isFile() || new File(filePath).length() <= 0)) {
                    filePath = null;
                }

                // 尝试从FileProvider中查找
                if (TextUtils.isEmpty(filePath)) {
                    // Runs only when the _data column gave no usable path.
                    filePath = getPathFromProvider(context, uri);

                    if (!TextUtils.isEmpty(filePath) && (!new File(filePath).exists() || !new File(filePath).isFile() || new File(filePath).length() <= 0)) {
                        filePath = null;
                    }
                }

                // 尝试用getPath提取路径
                if (TextUtils.isEmpty(filePath)) {
                    // Last direct attempt: the Uri's path is read as a file path, and it is kept
                    // only if such a file exists and is non-empty.
                    filePath = uri.getPath();

                    if (!TextUtils.isEmpty(filePath) && (!new File(filePath).exists() || !new File(filePath).isFile() || new File(filePath).length() <= 0)) {
                        filePath = null;
                    }
                }
            }
        } else {
            // Below API 19 the _data query result is returned as it is, null included, and no copy
            // is attempted.
            return queryDataColumn(context, uri, null, null);
        }

        // 还是不行的话只能考虑拷贝文件，然后再获取存储路径，代价实在是高
        if (TextUtils.isEmpty(filePath)) {
            // Reached only on API 19 and above when no earlier stage returned or kept a path. This
            // includes Uris whose scheme is neither file nor content.
            try {
                // 把文件写到应用的缓存路径下
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                // The copy is named after the current time in milliseconds, so each call writes a
                // new file in the cache directory. Any failure is printed, and the method then
                // returns null.
                File sdFile = new File(context.getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis());
                FileUtil.writeFile(sdFile, inputStream);

                filePath = sdFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return filePath;
    }

    /**
     * Reads the _data column of the first matching row. A null cursor, an empty result or any
     * exception yields null, and once a cursor is obtained it is closed in every case.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};

        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndexOrThrow(column);
                    return cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isContentUri(Uri uri) {
        // A null Uri gives false.
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Looks through the providers of every installed package for one whose authority equals the
     * Uri's. It then calls FileProvider's getPathStrategy and PathStrategy.getFileForUri through
     * reflection, with access checks turned off, to map the Uri to a File. A Uri without an
     * authority matches nothing. Reflection failures are printed, and the break leaves only the
     * current package's provider list, so a later package with the same authority is still tried.
     */
    private static String getPathFromProvider(Context context, Uri uri) {
        try {
            List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(
                    PackageManager.GET_PROVIDERS);
            if (packInfos != null) {
                for (PackageInfo info : packInfos) {
                    ProviderInfo[] providers = info.providers;
                    if (providers == null)
                        continue;

                    for (ProviderInfo provider : providers) {
                        if (uri.getAuthority() != null && uri.getAuthority().equals(provider.authority)) {
                            try {
                                Method m = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                                m.setAccessible(true);
                                Object pathStrategy = m.invoke(null, context, uri.getAuthority());
                                if (pathStrategy != null) {
                                    Method getFileForUriMethod = Class.forName(FileProvider.class.getName() + "$PathStrategy").getDeclaredMethod("getFileForUri", Uri.class);
                                    getFileForUriMethod.setAccessible(true);
                                    Object file = getFileForUriMethod.invoke(pathStrategy, uri);
                                    if (file instanceof File) {
                                        return ((File) file).getAbsolutePath();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isRootUri(Uri uri) {
        return isContentUri(uri) && uri.getPathSegments().size() >= 2 && "root".equals(uri.getPathSegments().get(0));
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isLocalStorageDocument(Uri uri) {
        return "com.crypho.localstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isPluginStorageDocument(Uri uri) {
        return "cn.com.crc.mango.droidplugin_stub.localstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
