package scd.lcex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import android.support.v4.content.FileProvider;

import java.io.File;

public class CustomFileProvider extends FileProvider {

    // Check if running under API24 or higher.
    // For less recent Android versions, a file:// URI is returned instead of a content:// URI.

    public static Uri getUriFromFilePath(Context context, String path, Intent intent) {

        Uri fileUri;

        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        int sdkVersion = Build.VERSION.SDK_INT;

        if (targetSdkVersion >= Build.VERSION_CODES.N && sdkVersion >= Build.VERSION_CODES.N) {

            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Needed by viewers to read the content://
            }

            // Provides a content:// URI for use.
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));

        } else {

            // Provides a absolute file:// URI for use, with the path encoded.
            fileUri = Uri.fromFile(new File(path));

        }

        return fileUri;

    }


}
