package esa.co.za.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

    /**
     * Decodes the file twice: once for bounds only, then the pixels at the chosen sample size. An
     * undecodable file makes the second pass return null.
     */
    public static Bitmap decodeSampledBitmapFromResource(String file, int reqWidth, int reqHeight)
    {
        //Get appropriate screen sample
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this set, decodeFile allocates no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file, options);
        return bitmap;
    }

    /**
     * Returns 1 when the image already fits. Example: for 4000x3000 and a 1000x750 request, the
     * halves are 2000x1500; the size goes 1, 2, 4, then stops, decoding to 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Double inSampleSize (a power of 2) while either half dimension
            // still reaches the requested height or width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    || (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
