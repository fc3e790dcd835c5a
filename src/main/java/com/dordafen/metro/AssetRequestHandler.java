/*
 * Lets Picasso serve images bundled under app_images in the assets, matched by the last segment of
 * the request path. canHandleRequest claims a request only when that asset opens and reports a
 * size above zero. load decodes it and returns the launcher icon if it can't be opened. The
 * context field must be set before Picasso calls either method.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordafen.metro.kyiv.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetRequestHandler extends RequestHandler {

    public Context context;
    @Override
    public boolean canHandleRequest(Request data) {

        // Only the file name is used, so the directories in the URI are dropped, e.g.
        // /a/b/logo.png looks up app_images/logo.png.
        File file = new File(data.uri.getPath());
        String filename = file.getName();

        int size = 0;
        InputStream in = null;
        try {
            in = context.getAssets().open("app_images/" + filename);
            size = in.available();
            in.close();
        } catch (IOException e) {

        }
        // A missing asset throws and leaves size at 0, so the request is declined.
        return size > 0 && size < Integer.MAX_VALUE;
    }

    @Override
    public RequestHandler.Result load(Request data, int networkPolicy) {

        try {
            Bitmap bitmap;

            File file = new File(data.uri.getPath());
            String filename = file.getName();

            InputStream in = context.getAssets().open("app_images/" + filename);

            bitmap = BitmapFactory.decodeStream(in);
            in.close();

            return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Reached when the asset can't be opened; the launcher icon is returned in place of an
        // error.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);
        return new RequestHandler.Result(bm, Picasso.LoadedFrom.DISK);
    }
}
