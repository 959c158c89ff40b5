package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.lookspanel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a preview for holder.photo off the main thread. path and holder must be set before
 * execute. A null result shows the placeholder.
 */
class LookImageViewHolder$1 extends AsyncTask<Void, Void, Bitmap> {
    String path;
    LookImageViewHolder holder;

    @Override
    protected Bitmap doInBackground(Void... Void) {
        Bitmap output = null;
        if (0 == path.indexOf("assets://")) {
            try {
                InputStream is = new BufferedInputStream(holder.context.getAssets().open(path.substring(9)));
                output = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            output = BitmapFactory.decodeFile(path);
        }
        return output;
    }

    @Override
    protected void onPostExecute(Bitmap output) {
        if (output != null) {
            holder.photo.setImageBitmap(output);
        } else {
            holder.showPlaceholder();
        }
    }

}
