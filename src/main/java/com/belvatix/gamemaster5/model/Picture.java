package com.belvatix.gamemaster5.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.belvatix.gamemaster5.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Class representing a picture/image with a cached bitmap and thumbnail
 */
public class Picture implements Serializable {
    /**
     * Both bitmaps are transient, so neither survives serialization while loaded does. A
     * deserialized Picture can therefore report loaded with both bitmaps null; getBitmap and
     * getThumbnail reload them on demand.
     */
    public transient Bitmap bitmap = null;
    public transient Bitmap thumbnail = null;
    /**
     * 0 means no stored image; otherwise the file read is saveImage<imageId>.png in the app files
     * directory.
     */
    public Integer imageId = 0;
    public Boolean loaded = false;
    public Boolean cacheable = true;


    public Picture() {
    }

    /**
     * The bitmaps are shared, not copied, so calling recycle() on either copy recycles them for
     * both.
     */
    public Picture(Picture rhs) {
        bitmap = rhs.bitmap;
        thumbnail = rhs.thumbnail;
        imageId = rhs.imageId;
        loaded = rhs.loaded;
        cacheable = rhs.cacheable;
    }

    /**
     * Calculates a sample size in the form of a power of 2
     *
     * @param options   An options instance used to hold information about bitmap being loaded
     * @param reqWidth  Width you'd like to load bitmap into.
     * @param reqHeight Height you'd like to load bitmap into.
     * @return A sample size in the form of a power of 2
     */
    public static int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = 0;
        int width = 0;
        // Keeps doubling while halving still leaves both sides at or above the request, so the
        // image is not scaled below what was asked for. For example, 4000x3000 with a 1000x1000
        // request gives 2 (2000x1500), because 4 would give 1000x750, which is too short. Null
        // options gives 1.
        int inSampleSize = 1;

        if (options != null) {
            height = options.outHeight;
            width = options.outWidth;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeFromBase64(String encoded) {
        // encoded must be non-null. An empty string returns null without decoding.
        if (!encoded.isEmpty()) {
            byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } else
            return null;
    }

    public static String encodeToBase64(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps near-full detail but drops any transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArray = baos.toByteArray();
            // Both this and decodeFromBase64 use the DEFAULT flags, so decodeFromBase64 reads this
            // output.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        } else
            return "";
    }

    /**
     * Checks whether the image has any data.
     */
    public Boolean hasData() {
        return (imageId != 0 || bitmap != null);
    }

    /**
     * Gets the bitmap associated with the image in question.
     */
    public Bitmap getBitmap() {
        // Lookup order is the field, then the database cache by imageId, then disk. A failed load
        // leaves bitmap null, so each later call tries again.
        if (bitmap == null) {
            //see if the data store has a cached copy of the bitmap
            Picture cached = AppManager.getDatabase().findToken(imageId);
            if (cached != null && cached.bitmap != null)
                bitmap = cached.bitmap;
            else {
                //load it from disk
                DisplayMetrics metrics = AppManager.getAppContext().getResources().getDisplayMetrics();
                // This is the screen size in scaled pixels, and loadScaled multiplies it back by
                // scaledDensity. For example, 1080x1920 at 3.0 gives 360x640, which becomes
                // 1080x1920 pixel bounds again. The shorter side is passed as width, so the bounds
                // do not depend on rotation.
                int w = (int) (metrics.widthPixels / metrics.scaledDensity);
                int h = (int) (metrics.heightPixels / metrics.scaledDensity);
                bitmap = loadScaled(Math.min(w, h), Math.max(w, h));
                AppManager.getDatabase().addToken(this);
            }
        }
        // This is set even when no bitmap could be loaded.
        loaded = true;
        return bitmap;
    }

    /**
     * Load image scaled to a particular size
     *
     * @param maxWidth  Width to scale to, in scaled pixels
     * @param maxHeight Height to scale to, in scaled pixels
     * @return The loaded bitmap, or null if it could not be loaded
     */
    public Bitmap loadScaled(int maxWidth, int maxHeight) {
        Bitmap result = null;
        if (imageId != 0) {
            String filename = "saveImage" + imageId.toString() + ".png";
            try {
                File file = new File(AppManager.getAppContext().getFilesDir(), filename);
                if (file.exists()) {
                    InputStream stream;
                    stream = new FileInputStream(file);
                    // Either bound being positive triggers subsampling, and a bound of 0 does not
                    // limit its side. With both at 0 or less, the image is decoded at full size.
                    if (maxWidth > 0 || maxHeight > 0) {
                        DisplayMetrics metrics = AppManager.getAppContext().getResources().getDisplayMetrics();
                        int w = (int) (maxWidth * metrics.scaledDensity);
                        int h = (int) (maxHeight * metrics.scaledDensity);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // The bounds-only decode consumes the stream without allocating pixels, so
                        // the file is reopened before the real decode. openFileInput resolves to
                        // the same files directory.
                        BitmapFactory.decodeStream(stream, null, options);
                        options.inSampleSize = calcSampleSize(options, w, h);
                        options.inJustDecodeBounds = false;
                        stream.close();
                        stream = AppManager.getAppContext().openFileInput(filename);
                        result = BitmapFactory.decodeStream(stream, null, options);
                        stream.close();
                    } else {
                        result = BitmapFactory.decodeStream(stream);
                        stream.close();
                    }

                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Gets the thumbnail associated with this bitmap.
     */
    public Bitmap getThumbnail() {
        if (thumbnail == null) {
            // The cache is consulted only when no full bitmap is held. When one is held, the
            // thumbnail is made from it directly.
            if (bitmap == null) {
                //see if the data store has a cached copy of the image
                Picture cached = AppManager.getDatabase().findToken(imageId);
                if (cached != null && cached.thumbnail != null)
                    thumbnail = cached.thumbnail;
                else {
                    // Subsampling keeps both sides at least 48 scaled pixels, so this thumbnail is
                    // not exactly 48x48. The branch below is exactly 48x48 and ignores aspect
                    // ratio.
                    thumbnail = loadScaled(48, 48);
                    AppManager.getDatabase().addToken(this);
                }
            } else
                thumbnail = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
        }
        loaded = true;
        return thumbnail;
    }

    /**
     * A recycled bitmap is unusable by anything else holding it, including copies from the copy
     * constructor and Pictures that took it from the cache.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
        loaded = false;
    }

    /**
     * Converts picture into xml tag
     */
    public String toXml() {
        return toXmlEncoded(false);
    }

    public String toXmlEncoded(boolean encode) {
        // A bitmap with no id gets a fresh uid here, so writing XML can change imageId.
        if (imageId == 0 && bitmap != null) {
            imageId = DataStore.nextUid();
        }
        if (imageId != 0) {
            StringBuilder result = new StringBuilder();

            result.append("<imageData>");
            result.append("<uid>" + imageId.toString() + "</uid>");
            if (encode) {
                // This captures the state before getBitmap, which always sets loaded to true.
                Boolean loaded = this.loaded;
                 if ((bitmap = getBitmap()) != null) {
                    result.append("<encoded>" + encodeToBase64(bitmap) + "</encoded>");
                    // If the bitmap was loaded only to encode it, the reference is dropped and
                    // loaded is reset, so the call leaves the prior state.
                    if (!loaded) {
                        if (bitmap != null) {
                            // the cache and other pictures may share this bitmap: let go of it, not recycle it
                            bitmap = null;
                        }
                        this.loaded = false;
                    }
                }
            }
            result.append("</imageData>");

            return result.toString();
        }
        // Still having no id after the step above means there is nothing to write.
        return "";
    }
}
