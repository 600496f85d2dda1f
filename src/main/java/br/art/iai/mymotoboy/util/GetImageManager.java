/*
 * Lets the user pick or take one picture and hands it back scaled down. The constructor dispatches
 * at once either a chooser with gallery and camera, where the camera writes to a new file, or the
 * gallery alone. The owner must then pass its onActivityResult to this same instance, which
 * decodes from the returned Uri or from that file and calls gotImage. The instance must stay alive
 * between the two calls, since it holds the photo file.
 */
package br.art.iai.mymotoboy.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import br.art.iai.mymotoboy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gets one picture: from the gallery or the camera, in one chooser, when the device has a camera,
 * else from the gallery. Picking starts in the constructor; the activity forwards its
 * onActivityResult here, and the picture comes back through gotImage, scaled down to fit
 * maxWidth x maxHeight.
 */
public class GetImageManager {

    /**
     * Implemented by the owner: dispatchActivityForResult starts the intent on the owner's behalf,
     * and gotImage receives the decoded picture.
     */
    public interface GetImageManagerResponse {
        void gotImage(Bitmap bm);
        void dispatchActivityForResult(Intent i, int reqCode);
    }

    private static final String TAG = "GetImageManager";

    /**
     * Must differ from the codes the activities handle themselves (PreCadastroActivity: 3 and 31
     * to 36), or the same picture would be sent twice. REQ_CAMERA is the chooser's, gallery or
     * camera; REQ_GALLERY the gallery's alone.
     */
    public static final int REQ_CAMERA = 61;
    public static final int REQ_GALLERY = 62;

    private Activity mActivity;
    private int mMaxWidth;
    private int mMaxHeight;
    private GetImageManagerResponse mResponse;
    // Arquivo onde a camera grava a foto
    private File mPhotoFile;

    public GetImageManager(Activity activity, int maxWidth, int maxHeight, GetImageManagerResponse response) {
        mActivity = activity;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mResponse = response;

        // Built first because both the chooser and the gallery-only path use it.
        Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getPictureIntent.setType("image/*");

        PackageManager pm = activity.getPackageManager();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Either check is enough: the camera feature, or any app that answers
        // ACTION_IMAGE_CAPTURE.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || takePictureIntent.resolveActivity(pm) != null) {
            try {
                // The file must exist before dispatch so the camera has a path. On IOException the
                // code goes on to the gallery-only intent below.
                mPhotoFile = createImageFile();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                // One chooser offers both, as PreCadastroActivity.requestDocument does.
                Intent chooserIntent = Intent.createChooser(getPictureIntent, activity.getText(R.string.mmtboy_tt_escolha));
                // The camera intent is added as an extra choice next to the gallery apps the
                // chooser lists.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
                mResponse.dispatchActivityForResult(chooserIntent, REQ_CAMERA);
                // Skips the gallery-only dispatch below; without it both intents would start.
                return;
            } catch (IOException e) {
                // Sem arquivo para a foto, vai para a galeria
                Log.e(TAG, "Não foi possível criar arquivo para foto: " + e);
            }
        }

        // Reached when there is no camera or when the photo file could not be created.
        mResponse.dispatchActivityForResult(getPictureIntent, REQ_GALLERY);
    }

    /**
     * Other request codes and cancelled results are ignored, so every result can be passed in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick never calls gotImage.
        if (resultCode != Activity.RESULT_OK)
            return;

        try {
            // A REQ_GALLERY result without a Uri, or any other request code, returns without a
            // callback.
            Bitmap bm;
            // The gallery answers with a Uri; the camera writes its file and answers with none.
            if ((requestCode == REQ_CAMERA || requestCode == REQ_GALLERY) && data != null && data.getData() != null)
                bm = decode(mActivity.getContentResolver().openInputStream(data.getData()));
            else if (requestCode == REQ_CAMERA)
                bm = decode(new FileInputStream(mPhotoFile));
            else
                return;

            // decodeByteArray gives null for bytes that are not an image, and gotImage is then
            // skipped.
            if (bm != null)
                mResponse.gotImage(bm);
        } catch (IOException e) {
            // An unreadable Uri or a missing photo file throws an IOException subclass and ends
            // here with a log.
            Log.e(TAG, "Não foi possível ler a foto: " + e);
        }
    }

    /**
     * A new empty file in the app's pictures dir, or in its cache dir when there is no external
     * storage.
     */
    public File createImageFile() throws IOException {
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null)
            storageDir = mActivity.getCacheDir();
        // createTempFile puts a unique part between prefix and suffix, so each call makes a new
        // file.
        return File.createTempFile("IMG_", ".jpeg", storageDir);
    }

    /**
     * The bytes are read once, the size decoded first, then the picture with the power of two
     * inSampleSize that fits it in the limits: 3000x4000 in 800x800 gives 8, so 375x500.
     */
    private Bitmap decode(InputStream is) throws IOException {
        // Buffered in memory because a content stream can't be read twice, and both decodes need
        // the bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((n = is.read(buf)) > 0)
            bos.write(buf, 0, n);
        is.close();
        byte[] bytes = bos.toByteArray();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // built.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

        opts.inSampleSize = 1;
        // For bytes that are not an image, outWidth and outHeight come back as -1, so the loop
        // never runs and the second decode returns null.
        while (opts.outWidth / opts.inSampleSize > mMaxWidth || opts.outHeight / opts.inSampleSize > mMaxHeight)
            opts.inSampleSize *= 2;

        // Reset so the second decode returns pixels.
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }
}
