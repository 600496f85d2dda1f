/*
 * A singleton queue loads images for callers, either from a cache folder on external storage or
 * over HTTP, and returns each result on the caller's UI thread. Requests are pushed onto the head
 * of a shared list, so the newest is served first. Two worker threads started by the constructor
 * take requests from that list while holding its lock, and sleep 200 ms when it is empty. A
 * downloaded image is rounded if narrow enough, saved as PNG under the requested file name, and
 * handed to the callback; a failure hands back null. Each request's Context is cast to Activity to
 * reach runOnUiThread, so it must be an Activity.
 */
package br.art.iai.mymotoboy.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import br.art.iai.mymotoboy.services.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyImageDownloader {

    public interface GetImageResult {
        void imageReceived(String fileName, String url, Bitmap bitmap);
    }

    /**
     * An inner class, so each request is tied to the downloader instance. The useCache argument
     * arrives as a Boolean and is unboxed into the field.
     */
    public class ImageDownloaderRequest {
        public String fileName;
        public String url;
        public GetImageResult gir;
        public Context c;
        public boolean useCache;

        public ImageDownloaderRequest(String fileName, String url, GetImageResult gir, Context c, Boolean useCache) {
            this.fileName = fileName;
            this.url = url;
            this.gir = gir;
            this.c = c;
            this.useCache = useCache;
        }
    }

    public static final String PATH_IMAGENS_CACHE = "/MyMotoboy/ImageCache/";

    private static MyImageDownloader sharedInstance = null;

    /**
     * With two workers, up to two requests run at once. Their loops never end, so both threads
     * live as long as the process.
     */
    Thread t1 = null;
    Thread t2 = null;
    private List<ImageDownloaderRequest> requests = null;

    private MyImageDownloader() {
        requests = new ArrayList<>();

        t1 = new Thread(new MyRunnable());
        t2 = new Thread(new MyRunnable());

        t1.start();
        t2.start();
    }

    /**
     * The first call creates the instance and so starts both worker threads; later calls return
     * that same instance.
     */
    public static MyImageDownloader getInstace() {
        if (sharedInstance == null) {
            sharedInstance = new MyImageDownloader();
        }

        return sharedInstance;
    }

    /**
     * This overload always allows the cache. Inserting at index 0 makes the queue
     * last-in-first-out: if A and then B are queued before a worker polls, B is served first.
     */
    public void getImageForUrl(String fileName, String url, GetImageResult gir, Context c) {
        synchronized (requests) {
            requests.add(0, new ImageDownloaderRequest(fileName, url, gir, c, true));
        }
    }

    public void getImageForUrl(String fileName, String url, GetImageResult gir, Context c, boolean useCache) {
        synchronized (requests) {
            requests.add(0, new ImageDownloaderRequest(fileName, url, gir, c, useCache));
        }
    }

    private class MyRunnable implements Runnable {
        File fDir = null;

        /**
         * This creates the bare cache path as given. The worker loop separately prefixes the
         * external storage directory and creates that folder on each request.
         */
        public MyRunnable() {
            //Cria o diretorio se não estiver criado
            fDir = new File(PATH_IMAGENS_CACHE);
            fDir.mkdirs();
        }

        @Override
        public void run() {
            while (true) {
                ImageDownloaderRequest req = null;

                // The request is read and removed under the list's lock, so the two workers never
                // take the same request.
                synchronized (requests) {
                    if (requests.size() > 0) {
                        req = requests.get(0);
                        requests.remove(0);
                    }
                }

                if (req != null) {
                    //Monta o caminho completo
                    String path = String.format("%s%s", Environment.getExternalStorageDirectory().toString(), PATH_IMAGENS_CACHE);

                    File pathFile = new File(path);
                    pathFile.mkdirs();

                    File imgFile = new File(path + req.fileName);
                    Log.d("getImageForFuncionario", path + req.fileName);

                    //Se o arquivo existe na pasta, faz o load dele.
                    if (imgFile.exists() && req.useCache) {
                        final Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                        final ImageDownloaderRequest reqF = req;
                        ((Activity) req.c).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reqF.gir.imageReceived(reqF.fileName, reqF.url, bitmap);
                            }
                        });
                    } else {
                        //Se não existe, baixa da Internet
                        try {
                            Bitmap bitmap = Http.doGetBitmap(req.url);

                            bitmap = MyImageDownloader.getRoundedCornerBitmap(bitmap);

                            //Salva na pasta
                            FileOutputStream fOut = new FileOutputStream(imgFile);
                            try {
                                // PNG is lossless, so the quality value 85 is ignored by compress.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                                fOut.flush();
                            } finally {
                                // Closing in finally releases the file even when compress or flush
                                // throws; that exception still reaches the catch below.
                                fOut.close();
                            }

                            //Chamada UI Thread
                            final Bitmap bitmapF = bitmap;
                            final ImageDownloaderRequest reqF = req;
                            ((Activity) req.c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reqF.gir.imageReceived(reqF.fileName, reqF.url, bitmapF);
                                }
                            });

                        } catch (Exception e) {
                            // Any failure in download, rounding or writing is logged, and the
                            // callback gets no bitmap.
                            Log.d("motoboyuser", e.toString());
                            final ImageDownloaderRequest reqF = req;
                            ((Activity) req.c).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reqF.gir.imageReceived(reqF.fileName, reqF.url, null);
                                }
                            });
                        }
                    }
                } else //Nenhuma imagem na lista
                {
                    try {
                        // The idle poll interval is 200 ms. An interrupt is only printed, and the
                        // loop keeps running.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only bitmaps at most 500 px wide are rounded; a 501 px wide bitmap is returned unchanged. An
     * opaque rounded rectangle with a 20 px corner radius is drawn on a transparent ARGB_8888
     * canvas. The source is then drawn with SRC_IN, which keeps source pixels only where that
     * rectangle is opaque. A 400×300 image therefore comes back 400×300 with its corners cut away.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {

        if (bitmap.getWidth() <= 500) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            Log.d("ImageSize", "W=" + width + "; H=" + height);

            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                    .getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            float roundPx = 20;
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);

            //Fundo da imagem redonda
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            bitmap = output;
        }
        return bitmap;
    }
}
