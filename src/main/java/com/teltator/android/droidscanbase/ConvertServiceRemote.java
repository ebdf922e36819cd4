/*
 * Runs a background service that turns captured photos into perspective-corrected, color-filtered
 * JPEG scans. Bound clients send Messages to RemoteHandler, which either parses a request with
 * readTask and stores the resulting ConvertTask in TaskStore under its capture path, or answers a
 * status request with a Bundle. A single looper thread, ConvertThread, walks the store and calls
 * runConversion for each waiting task. runConversion decodes the source at a chosen sample size,
 * settles corners and output dimensions, and hands off to convertDirect or convertTiled; every
 * path ends in saveResult or failTask. The Bitmap fields belong to whichever conversion is
 * running, and delayed idle checks stop the service once no task is pending and a minute has
 * passed without activity.
 */
package com.teltator.android.droidscanbase;

import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import a.b.i.a.Helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.scan.Angles;
import app.scan.ColorSegmenter;
import app.scan.OriginAngleComparator;
import app.scan.DrawableIds;
import app.scan.FilterConstants;
import app.scan.ImageRecord;
import app.scan.Marker;
import app.scan.PaperSize;
import app.scan.Point;
import app.scan.ProgressInputStream;
import app.scan.ScanDatabase;
import app.scan.StringIds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Service that converts captured images into scans.
 * Clients queue conversions and request their status through a Messenger.
 */
public class ConvertServiceRemote  extends Service {
    /**
     * Holds serviceIdle, serviceWorking or servicePaused. The client handler and the convert
     * thread both write it, and updateNotification reads it to choose between the paused text and
     * the working text.
     */
    public int serviceState;
    private static final int serviceIdle = 0;
    private static final int serviceWorking = 1;
    private static final int servicePaused = 2;

    /**
     * Pending-task count recorded when the convert thread handles message 4. updateNotification
     * uses it as the progress maximum and shows queueSize minus the current pending count as done.
     */
    public int queueSize;
    /**
     * Wall-clock milliseconds of the latest client message or conversion step. The idle check
     * stops the service only once now minus this value exceeds stopTimeout.
     */
    public long lastActivity;
    public String lastLogMessage = null;
    /**
     * The 60000 ms value is used twice: as the delay between idle checks and as the minimum idle
     * time before stopSelf.
     */
    private static final long stopTimeout = 60000L;
    public TaskStore tasks;
    public ConvertThread thread;

    /**
     * Failure texts loaded once in onCreate. Each failure path appends a parenthesized code to one
     * of them to build the task's stateInfo.
     */
    public String databaseExitMsg;
    public String fileExitMsg;
    public String valuesExitMsg;
    public String memoryExitMsg;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set by Angles.initPaths in onCreate. saveThumbnail reads its density, and saveResult reads
     * its directories and passes it to Helpers.uriKind.
     */
    public Angles.PathConfig pathConfig;
    public ScanDatabase database;
    /**
     * SRC replaces destination pixels outright, while SRC_ATOP draws the source only where the
     * destination already has coverage; applyFilterPaint chooses between them.
     */
    public static final PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    public static final PorterDuffXfermode srcAtopMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    /**
     * Bitmaps of the running conversion, held service-wide. sourceBitmap is the decoded input,
     * outBitmap is the result or the current tile, and scratchBitmap is only a probe allocation.
     * Because they are fields, only one conversion can use them at a time.
     */
    public Bitmap sourceBitmap;
    public Bitmap outBitmap;
    public Bitmap scratchBitmap;
    public ProgressListener progressListener;
    /**
     * Its binder is returned from onBind. The handler is created while the service object is
     * constructed, so client messages are handled on the main looper rather than on the convert
     * thread.
     */
    public final Messenger messenger = new Messenger(new RemoteHandler());

    @Override
    public void onCreate() {
        super.onCreate();
        tasks = new TaskStore();
        lastActivity = System.currentTimeMillis();
        serviceState = serviceWorking;
        // The thread's handler field is assigned inside run on the new thread, so it can still be
        // null just after start; onUnbind and the queueing case test it before posting.
        thread = new ConvertThread();
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        databaseExitMsg = getResources().getString(StringIds.generic_database_exit);
        fileExitMsg = getResources().getString(StringIds.generic_file_exit);
        valuesExitMsg = getResources().getString(StringIds.generic_values_exit);
        memoryExitMsg = getResources().getString(StringIds.generic_memory_exit);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        pathConfig = Angles.initPaths(this);
        database = new ScanDatabase(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to re-create the service after it is killed. The intent and
        // the start id are not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logStatus("on bind");
        // Every bind resets lastActivity, which pushes back the idle stop.
        lastActivity = System.currentTimeMillis();
        return messenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        logStatus("on rebind");
        lastActivity = System.currentTimeMillis();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logStatus("on unbind");
        // Starts an idle-check chain: message 6 reaches the convert thread after stopTimeout and
        // keeps re-posting itself until the service can stop. Each unbind starts another chain.
        if(thread != null && thread.handler != null) {
            Message tmsg = thread.handler.obtainMessage();
            tmsg.what = 6;
            thread.handler.sendMessageDelayed(tmsg, stopTimeout);
        }
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends ConvertThread's loop and drops its queued messages, including
        // pending idle checks. This happens before the bitmaps are recycled and the database is
        // closed.
        thread.handler.getLooper().quit();
        shutdownWork();
    }

    /**
     * Configures a paint for drawing through a color matrix: bitmap filtering and dithering on,
     * antialiasing off. Color mode index 1 gets SRC_ATOP, because the convert methods paint the
     * canvas white first in that mode; every other mode gets SRC.
     */
    public static void applyFilterPaint(Paint paint, ConvertTask ctask) {
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(false);
        paint.setXfermode(FilterConstants.indexOfColorMode(ctask.colorMode) != 1 ? srcMode : srcAtopMode);
    }

    /**
     * Builds the task's filter when no colorMatrix was supplied. A ColorSegmenter is loaded from
     * the decoded source, 64 and the capture points, then a ChannelFilter is configured from the
     * color mode index, contrast, brightness and threshold and builds its paint. The convert
     * methods call this before they rescale capturePoints by adjfactor.
     */
    public static void prepareChannelFilter(ConvertTask ctask, Bitmap sourceImage) {
        ctask.loadedSegmenter = new ColorSegmenter();
        ctask.loadedSegmenter.loadBitmap(sourceImage, 64, ctask.capturePoints);
        ctask.channelFilter = new ColorSegmenter.ChannelFilter();
        ctask.channelFilter.configure(FilterConstants.indexOfColorMode(ctask.colorMode), ctask.contrast, ctask.brightness, ctask.threshold);
        ctask.channelFilter.buildPaint(ctask.loadedSegmenter);
    }

    /**
     * Returns the pixel corners (0,0), (w-1,0), (w-1,h-1) and (0,h-1), sorted by compareByAngle
     * around the image center. The comparator passes its arguments swapped, so the order is the
     * reverse of what compareByAngle alone gives.
     */
    public static Point[] defaultCorners(Bitmap sourceImage) {
        Point[] corners = new Point[]{
                new Point(0.0F, 0.0F),
                new Point(sourceImage.getWidth() - 1, 0.0F),
                new Point(sourceImage.getWidth() - 1, sourceImage.getHeight() - 1),
                new Point(0.0F, sourceImage.getHeight() - 1)
        };

        // The division happens in int before widening, so an odd size rounds down: a width of 1001
        // gives a center x of 500.
        final float centerx = sourceImage.getWidth() / 2;
        final float centery = sourceImage.getHeight() / 2;

        Arrays.sort(corners, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((Point)o2).compareByAngle((Point)o1, centerx, centery);
            }
        });
        return corners;
    }

    /**
     * Fills capturePoints with the eight coordinates of ctask.corners, shifted by the quarter
     * turns in orientation so each corner lands in the slot of the rotated output. If anything
     * throws, for instance because corners is null, the image corners from defaultCorners are used
     * instead.
     */
    public static void setCapturePoints(ConvertTask ctask, Bitmap sourceImage) {
        //to map input points to output points rotated by 0,90,180 or 270 degrees
        //set output point as: original + (orientation / 90)
        ctask.capturePoints = new float[8];

        try {
            // Integer division truncates, then the sign is dropped and the count is folded into
            // 0..3: both -90 and 90 give 1, and 450 gives 5 and then 1.
            int discreteAngle = ctask.orientation / 90;
            if(discreteAngle < 0)
                discreteAngle = -discreteAngle;
            discreteAngle = discreteAngle % 4;
            // With four corners and one quarter turn, i runs from 1 to 4 and j takes 1, 2, 3, 0.
            // So corner 0 goes to slot 1, corner 1 to slot 2, corner 2 to slot 3 and corner 3 to
            // slot 0. Slots above 3 are skipped, so at most four points are written.
            for(int i = discreteAngle; i < ctask.corners.length + discreteAngle; i++) {
                int j = i % ctask.corners.length;
                if(j <= 3) {
                    ctask.capturePoints[j * 2] = ctask.corners[i - discreteAngle].x;
                    ctask.capturePoints[j * 2 + 1] = ctask.corners[i - discreteAngle].y;
                }
            }
        } catch(Exception ex) {
            ctask.capturePoints = Point.toFloatArray(defaultCorners(sourceImage));
        }
    }

    /**
     * Re-creates the database helper only when the field is null; each database access below calls
     * this first.
     */
    public void ensureDatabase() {
        if(database == null)
            database = new ScanDatabase(this);
    }

    /**
     * Encodes a JPEG thumbnail of the result, sized by Angles.scaleBitmapToJpeg from the screen
     * density times 85 (a density of 2.0 passes 170), and stores it against the scan URI. Nothing
     * is stored when encoding returns null.
     */
    public void saveThumbnail(Bitmap resultImage, Uri scanUri) {
        ImageRecord irec = new ImageRecord();
        irec.uri = scanUri;
        //scaled jpeg copy of the result image for the thumbnail
        byte[] thumbBytes = Angles.scaleBitmapToJpeg(resultImage, pathConfig.density * 85.0F);
        irec.imageId = -1L;
        if(thumbBytes != null) {
            ensureDatabase();
            database.updateThumbnail(irec, thumbBytes);
        }
    }


    /**
     * Ends a task that the caller has already set to STATE_ERROR with a stateInfo. It removes the
     * task's database rows and destination entry, frees the bitmaps and the probe, refreshes the
     * notification, and may broadcast a refresh. The task stays in the store, so status requests
     * keep reporting the error until prune removes it.
     */
    public void failTask(ConvertTask ctask) {
        Angles.doNothingPair("convert service error", ctask.stateInfo);
        Uri saveUri = Uri.parse(ctask.scanUri);
        ensureDatabase();
        // Single quotes in the URI are doubled so the value stays one SQL string literal. The
        // statement removes every row whose _data equals the scan URI.
        database.execute("delete from solveto where _data = '" + ctask.scanUri.replace("'", "''") + "'");
        Cursor c = getContentResolver().query(saveUri, null, null, null, null);
        if(c != null) {
            // The destination is deleted only when the resolver query returns exactly one row; an
            // empty or multi-row result leaves it in place.
            if(c.getCount() == 1)
                getContentResolver().delete(saveUri, null, null);
            c.close();
        }
        releaseImages();
        recycleScratch();
        updateNotification();
        broadcastRefresh(ctask);
    }

    /**
     * Runs one task on the convert thread. It sets pixel budgets, reads the source bounds and byte
     * size, picks a decode sample size, decodes with retries, settles corners and dimensions, then
     * hands off to a convert method. Each early exit sets STATE_ERROR and a message and calls
     * failTask, so callers need not check a result.
     */
    public void runConversion(ConvertTask ctask) {
        ctask.state = ConvertTask.STATE_BUSY;
        //pixel limits for the conversion, adjusted by screen class
        if(ctask.screenClass > 256000.0) {
            ctask.maxPixels = 6000000;
            ctask.limitPixels = 1000000;
            ctask.areaLimit = 9000000;
        } else {
            ctask.maxPixels = 2000000;
            ctask.limitPixels = 1000000;
            ctask.areaLimit = 5100000;
        }

        ctask.qualityLevel = 1;
        ctask.jpegQuality = 84;
        // scanSizeIndex caps maxPixels further, and only index 3 raises qualityLevel to 9, which
        // later selects the tiled path. An index outside 0..3 keeps the screen-class budget,
        // quality level 1 and JPEG quality 84.
        switch(ctask.scanSizeIndex) {
            case 0:
                ctask.maxPixels = Math.min(ctask.maxPixels, 200000);
                ctask.qualityLevel = 1;
                ctask.jpegQuality = 80;
                break;
            case 1:
                ctask.maxPixels = Math.min(ctask.maxPixels, 1400000);
                break;
            case 2:
                ctask.maxPixels = Math.min(ctask.maxPixels, 1600000);
                break;
            case 3:
                ctask.maxPixels = Math.min(ctask.maxPixels, 1600000);
                ctask.qualityLevel = 9;
                ctask.jpegQuality = 84;
                break;
        }

        BitmapFactory.Options justBoundsOptions = Angles.getImageBounds(Uri.parse(ctask.path), this);
        // The bounds read yields only the source's dimensions; a null result means the source
        // could not be measured, and the task fails.
        if(justBoundsOptions == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = valuesExitMsg + " (002).";
            failTask(ctask);
            return;
        }

        // osize estimates the full-resolution area of the requested output. With dim 1000 by 1500
        // supplied at sampling 2, it is 1000 x 1500 x 2 x 2 = 6,000,000 pixels; without dim it is
        // the stored image area.
        float boundsSize = justBoundsOptions.outWidth * justBoundsOptions.outHeight;
        float osize = boundsSize;
        if(ctask.dim != null)
            osize = ctask.dim[0] * ctask.dim[1] * ctask.sampling * ctask.sampling;

        float tsize = osize / ctask.qualityLevel;
        //see BitmapFactory.decodeStream() doc for behavior of inSampleSize
        if(ctask.qualityLevel > 1) {
            if(osize > ctask.limitPixels * 16 * ctask.qualityLevel)
                ctask.sampleSize = 4;
            else if(osize > ctask.limitPixels * 4 * ctask.qualityLevel)
                ctask.sampleSize = 2;
            else
                ctask.sampleSize = 1;
        } else {
            // Direct path: with maxPixels 1,400,000, a 4000 by 3000 source without dim gives osize
            // 12,000,000. That is not above 12,600,000 but is above 4,200,000, so sampleSize
            // becomes 2. A stored image larger than areaLimit also forces at least 2.
            if(osize > ctask.maxPixels * 9)
                ctask.sampleSize = 4;
            else if(osize > ctask.maxPixels * 3 ||
                    boundsSize > ctask.areaLimit)
                ctask.sampleSize = 2;
            else
                ctask.sampleSize = 1;
        }
        ctask.retries = 0;

        releaseImages();

        // The source is opened and closed once only to prove it is readable before sizing and
        // allocation. Any failure here ends the task with the file message.
        BufferedInputStream scanStream = null;
        try {
            scanStream = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(ctask.path)));
        } catch(Exception ex) {
        }
        if(scanStream == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = fileExitMsg + " (003).";
            failTask(ctask);
            return;
        }
        try {
            scanStream.close();
        } catch(IOException ioex) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = fileExitMsg + " (003).";
            failTask(ctask);
            return;
        }

        // The byte size comes from the provider's OpenableColumns.SIZE column, with
        // Angles.getStreamSize as a fallback. A zero size fails the task; ProgressListener divides
        // by fileSize, so it must be nonzero.
        ctask.fileSize = 0;
        Cursor returnCursor = getContentResolver().query(Uri.parse(ctask.path), null, null, null, null);
        if(returnCursor != null && returnCursor.moveToFirst()) {
            int sizeIndex = returnCursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
            ctask.fileSize = (int)returnCursor.getLong(sizeIndex);
            returnCursor.close();
        } else if(returnCursor != null) {
            returnCursor.close();
        }
        if(ctask.fileSize == 0)
            ctask.fileSize = (int)Angles.getStreamSize(Uri.parse(ctask.path), this);
        if(ctask.fileSize == 0) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = fileExitMsg + " (003).";
            failTask(ctask);
            return;
        }
        progressListener = new ProgressListener();
        progressListener.task = ctask;

        //trial scratch allocation to check that memory is available
        int sdim = Math.max((int)(tsize / 64.0F), 64);

        // The probe is sized from tsize: the width is tsize/64 with a minimum of 64, by 48 rows.
        // For a tsize of 12,000,000 that is 187,500 by 48, or 9,000,000 pixels; if it cannot be
        // allocated, the task fails before decoding.
        if(!allocateScratch(sdim, 48)) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = fileExitMsg + " (003).";
            failTask(ctask);
            return;
        }
        lastActivity = System.currentTimeMillis();

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Each pass reopens the source because the previous decode consumed the stream, and wraps
        // it so progressListener sees the read progress. A failed pass doubles sampleSize and
        // counts a retry. The loop ends at 8, so a start at 1 tries 1, 2 and 4, and a start at 4
        // tries only 4.
        while(ctask.sampleSize < 8) {
            try {
                scanStream = new BufferedInputStream(getContentResolver().openInputStream(Uri.parse(ctask.path)));
            } catch(Exception ex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = fileExitMsg + " (003).";
                failTask(ctask);
                return;
            }

            ProgressInputStream pstream = new ProgressInputStream(scanStream);
            pstream.listener = progressListener;

            decodeOptions.inSampleSize = ctask.sampleSize;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inScaled = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeStream returning null or throwing, out of memory included, leaves sourceBitmap
            // null, which moves the loop on to the next sample size.
            try {
                //unless jpeg decode errors out, sourceBitmap should never be null
                sourceBitmap = BitmapFactory.decodeStream(pstream, null, decodeOptions);
            } catch(Throwable ex) {
                //we usually catch out of memory here
                releaseImages();
            }
            try {
                pstream.close();
            } catch(IOException ioex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = fileExitMsg + " (003).";
                failTask(ctask);
                return;
            }
            if(sourceBitmap != null)
                break;
            else {
                ctask.sampleSize *= 2;
                ++ctask.retries;
            }
        }
        if(sourceBitmap == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = "Conversion stopped because of a low memory condition (001).";
            failTask(ctask);
            return;
        }
        // The probe is no longer needed once a source bitmap exists, so its memory is returned
        // before conversion.
        recycleScratch();

        // Corners are computed only when the client sent no capture points. Setting sampling to
        // sampleSize makes the later factor sampling/sampleSize equal 1, because these corners are
        // already in decoded-image coordinates.
        if(ctask.capturePoints == null &&
                ctask.edgeMode == 0) {
            ctask.sampling = ctask.sampleSize;
            ctask.corners = defaultCorners(sourceBitmap);
            setCapturePoints(ctask, sourceBitmap);
        } else if(ctask.capturePoints == null &&
                ctask.edgeMode == 1) {
            // Automatic edge mode: segmentImage with mode 284 finds the corners, which are then
            // sorted around the image center by OriginAngleComparator. Fewer than four corners
            // falls back to the whole image and switches edgeMode to 0, which also changes how dim
            // is derived below.
            ctask.sampling = ctask.sampleSize;
            //set corner points using color segmenter
            Bitmap chosenBitmap = sourceBitmap;
            boolean extraSafe = false;
            if(ctask.segmenter == null)
                ctask.segmenter = new ColorSegmenter();
            int cmode = 284;
            ctask.corners = ColorSegmenter.segmentImage(ctask.segmenter, chosenBitmap, cmode, extraSafe).toArray(new Point[0]);
            //center of image
            if(ctask.corners.length > 0) {
                float centerx = chosenBitmap.getWidth() / 2;
                float centery = chosenBitmap.getHeight() / 2;
                Arrays.sort(ctask.corners, new OriginAngleComparator(centerx, centery));
            }
            if(ctask.corners == null || ctask.corners.length < 4) {
                //set default corners
                ctask.edgeMode = 0;
                ctask.corners = defaultCorners(sourceBitmap);
            }
            setCapturePoints(ctask, sourceBitmap);
        }

        // When the client sent no dim, edge mode 1 derives it from the capture points and other
        // modes use the decoded bitmap size. A client-supplied dim is kept.
        if(ctask.dim == null && ctask.edgeMode == 1) {
            ctask.dim = PaperSize.toDimensions(ctask.capturePoints);
        } else if(ctask.dim == null) {
            ctask.dim = new float[]{sourceBitmap.getWidth(), sourceBitmap.getHeight()};
        }

        if(ctask.edgeMode == 1 &&
                ctask.snapToSize) {
            //corrections: match the dimensions to the document aspect ratio,
            //taking it from the selected standard paper size when not given
            float daspect = ctask.dim[0] / ctask.dim[1];
            // A negative docAspect, the readTask default of -1, means no aspect was given. It
            // starts from the measured ratio and is replaced by the ratio of whichever standard
            // size PaperSize marks as selected.
            if(ctask.docAspect < 0) {
                ctask.docAspect = daspect;
                PaperSize[] paperSizes = PaperSize.matchStandardSizes(ctask.capturePoints, !ctask.lockLayout);
                for(int i=0;i<paperSizes.length;++i) {
                    if(paperSizes[i].selected)
                        ctask.docAspect = paperSizes[i].getRatio();
                }
            }
            // Each flag is true when its ratio is below 1 (below or equal for docAspect). When the
            // flags disagree, the measured ratio is inverted before comparing, and the output is
            // turned 90 degrees unless lockLayout is set.
            boolean daspectLandscape = daspect < 1.0f;
            boolean docAspectLandscape = ctask.docAspect <= 1.0f;

            ctask.correctionRotate = 0;

            float daspectCorrectionRatio;
            if(daspectLandscape != docAspectLandscape) {
                daspectCorrectionRatio = (1.0f / daspect) / ctask.docAspect;
                if(!ctask.lockLayout)
                    ctask.correctionRotate = 90;
            } else {
                daspectCorrectionRatio = ctask.docAspect / daspect;
            }

            // Width is multiplied and height divided by the same square root, so the area is kept
            // while the aspect moves to the target. For example, 800 by 1200 with docAspect 0.707
            // gives a ratio of 1.06, a scale of 1.03 and about 824 by 1165. For 1500 by 1000, the
            // ratio is (1/1.5)/0.707 = 0.943, which gives an aspect of 1.414, the inverse of
            // 0.707.
            float cvtScale = (float)Math.sqrt(daspectCorrectionRatio);
            ctask.dim[0] = ctask.dim[0] * cvtScale;
            ctask.dim[1] = ctask.dim[1] * 1.0f / cvtScale;
        }

        //map captured image to final image
        logStatus("execute convert part 3");
        // Only scanSizeIndex 3 sets qualityLevel above 1, so every other size is converted in a
        // single bitmap.
        if(ctask.qualityLevel > 1)
            convertTiled(ctask);
        else
            convertDirect(ctask);
    }

    public void logStatus(String msg) {
        // The message is passed to Angles.doNothingPair only when it differs from the previous
        // one, so identical consecutive status lines are logged once.
        if(lastLogMessage == null || !lastLogMessage.equals(msg)) {
            Angles.doNothingPair("DS", "convert service: " + msg);
            lastLogMessage = msg;
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    public class RemoteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages without a replyTo Messenger are ignored entirely, including notification
            // refresh and cleanup requests. Each accepted message updates lastActivity, which
            // pushes back the idle stop.
            if(msg != null &&
                    msg.replyTo != null) {
                lastActivity = System.currentTimeMillis();
                switch(msg.what) {
                    // Status request: the capture path is read from the bundle, and the reply,
                    // also of type 3, carries TaskStore.statusBundle for it. A missing bundle or
                    // path sends no reply, and a RemoteException from a vanished client is
                    // dropped.
                    case 3:
                        logStatus("get convert status");
                        Bundle gbundle = msg.getData();
                        if(gbundle == null)
                            return;
                        String pathlookup = gbundle.getString("com.teltator.android.solveto.todoPath");
                        if(pathlookup == null)
                            return;
                        gbundle = tasks.statusBundle(pathlookup);
                        Message reply = Message.obtain(null, 3);
                        reply.setData(gbundle);
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            //ignore
                        }
                        break;
                    case 4:
                        logStatus("execute convert");
                        Bundle bundle = msg.getData();
                        if(bundle == null)
                            return;
                        if(tasks == null)
                            return;

                        String capturePath = bundle.getString("com.teltator.android.solveto.todoPath");
                        if(capturePath == null)
                            return;

                        // readTask parses the bundle, and the task is stored under its capture
                        // path, replacing any earlier task for the same path.
                        ConvertTask ctask = readTask(bundle);
                        tasks.put(capturePath, ctask);

                        // A task already in error is stored but never posted, so the status reply
                        // below reports the error at once.
                        if(ctask.state == ConvertTask.STATE_ERROR) {
                            //fail quick without attempting a retry
                        } else if(thread != null && thread.handler != null) {
                            // Batch tasks are posted to the convert thread at once. Other tasks
                            // are only stored while the service is marked paused; they run when a
                            // later message 4 or 7 reaches the convert thread, since both run
                            // every task still in STATE_TODO.
                            if(ctask.batch) {
                                Message tmsg = thread.handler.obtainMessage();
                                tmsg.what = 4;
                                tmsg.obj = ctask;
                                thread.handler.sendMessage(tmsg);
                            } else {
                                if(serviceState != servicePaused) {
                                    serviceState = servicePaused;
                                    updateNotification();
                                }
                            }
                        }

                        //the client (that sent us this message)
                        //now needs a reply with the status of this path
                        if(msg.replyTo == null) {
                            return;
                        }
                        // The client receives the status of the path it just queued, the same
                        // reply a status request would get.
                        gbundle = tasks.statusBundle(capturePath);
                        reply = Message.obtain(null, 3);
                        reply.setData(gbundle);
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            //ignore
                        }

                        break;
                    case 5:
                        updateNotification();
                        break;
                    case 7:
                        // Cleanup is forwarded so that it runs on the convert thread, in sequence
                        // with conversions.
                        Message tmsg = thread.handler.obtainMessage();
                        tmsg.what = 7;
                        tmsg.obj = null;
                        thread.handler.sendMessage(tmsg);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Runs a looper so conversions and idle checks are handled one at a time on this thread.
     * runConversion blocks the thread until its task finishes or fails.
     */
    public class ConvertThread extends Thread {
        public Handler handler;

        @Override
        public void run() {
            // The looper must exist before the handler is created so the handler binds to this
            // thread. Looper.loop then blocks until onDestroy quits it.
            Looper.prepare();
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int nextJobCount = 0;
                    switch(msg.what) {
                        case 4:
                            //execute convert
                            lastActivity = System.currentTimeMillis();
                            if(serviceState != serviceWorking) {
                                serviceState = serviceWorking;
                                updateNotification();
                            }
                            TaskStore.Summary msum = tasks.summarize(null);
                            nextJobCount = msum.count;
                            queueSize = nextJobCount;
                            if(nextJobCount > 0) {
                                // The snapshot is a copy taken under the map lock, so the main
                                // thread can keep adding tasks while conversions run; tasks added
                                // meanwhile wait for the next message. Iteration follows the
                                // Hashtable's order, not the task timestamps.
                                ArrayList<ConvertTask> snapshottasks = tasks.snapshot();
                                for(ConvertTask tj : snapshottasks) {
                                    switch(tj.state) {
                                        case ConvertTask.STATE_ERROR:
                                            //fail without attempting a retry
                                            break;
                                        case ConvertTask.STATE_TODO:
                                            runConversion(tj);
                                            break;
                                        default:
                                    }
                                }
                            }
                            break;
                        // Idle check: the service becomes idle when nothing is pending, and it
                        // stops only after more than stopTimeout without activity. For example, a
                        // check 45 s after the last activity re-posts itself, and the next check,
                        // at 105 s, stops the service if no task is pending.
                        case 6:
                            //check if its time to stop the service
                            long now = System.currentTimeMillis();
                            //time since the last activity
                            long idleTime = now - lastActivity;
                            TaskStore.Summary summary = tasks.summarize(null);
                            nextJobCount = summary.count;
                            if(nextJobCount == 0 && serviceState != serviceIdle)
                                serviceState = serviceIdle;
                            if(idleTime > stopTimeout &&
                                    nextJobCount == 0) {
                                // Id 1 is the notification that updateNotification posts.
                                notificationManager.cancel(1);
                                stopSelf();
                            } else {
                                //too soon, postpone with another message
                                Message pm = thread.handler.obtainMessage();
                                pm.what = 6;
                                thread.handler.sendMessageDelayed(pm, stopTimeout);
                            }
                            break;
                        // Runs every waiting task the same way message 4 does, but does not reset
                        // queueSize.
                        case 7:
                            //cleanup
                            lastActivity = System.currentTimeMillis();
                            if(serviceState != serviceWorking) {
                                serviceState = serviceWorking;
                                updateNotification();
                            }
                            // hadTasks becomes true for a stored task in any state, so the local
                            // cleanup broadcast goes out only when the store is completely empty.
                            boolean hadTasks = false;
                            ArrayList<ConvertTask> snapshottasks = tasks.snapshot();
                            for(ConvertTask tj : snapshottasks) {
                                hadTasks = true;
                                switch(tj.state) {
                                    case ConvertTask.STATE_ERROR:
                                        //fail without attempting a retry
                                        break;
                                    case ConvertTask.STATE_TODO:
                                        runConversion(tj);
                                        break;
                                    default:
                                }
                            }
                            if(hadTasks == false) {
                                Intent broadcastIntent = new Intent("com.teltator.android.solveto.cleanup_in_process");
                                LocalBroadcastManager.getInstance(ConvertServiceRemote.this).sendBroadcast(broadcastIntent);
                            }
                            break;
                    }
                }
            }; // handleMessage()
            Looper.loop();
        }
    }

    public ConvertTask readTask(Bundle bundle) {
        ConvertTask ctask = new ConvertTask();
        ctask.state = ConvertTask.STATE_TODO;
        ctask.timestamp = System.currentTimeMillis();

        ctask.path = bundle.getString("com.teltator.android.solveto.todoPath");
        ctask.date = bundle.getLong("com.teltator.android.solveto.todoDate", ctask.timestamp);
        ctask.orientation = bundle.getInt("com.teltator.android.solveto.todoOrientation", 0);
        ctask.latitude = bundle.getDouble("com.teltator.android.solveto.todoLatitude", 0.0);
        ctask.longitude = bundle.getDouble("com.teltator.android.solveto.todoLongitude", 0.0);
        ctask.capturePoints = bundle.getFloatArray("com.teltator.android.solveto.capturePoints");
        ctask.dim = bundle.getFloatArray("com.teltator.android.solveto.dim");

        //corrections
        ctask.docAspect = bundle.getFloat("com.teltator.android.solveto.docAsp", -1);
        // Edge mode 1 asks runConversion to find corners with the segmenter when no capture points
        // are sent; mode 0 keeps the whole image.
        ctask.edgeMode = bundle.getInt("com.teltator.android.solveto.edgeMode", 0);

        // sampling tells how far capturePoints and dim are scaled down from the full-resolution
        // source; the default of 1 means they are full-resolution coordinates.
        ctask.sampling = bundle.getInt("com.teltator.android.solveto.sampling", 1);
        ctask.manualRotate = bundle.getInt("com.teltator.android.solveto.manualRotate", 0);
        ctask.correctionRotate = bundle.getInt("com.teltator.android.solveto.correctionRotate", 0);

        ctask.deleteOriginal = bundle.getBoolean("com.teltator.android.solveto.deleteOriginal", false);
        ctask.scanSizeIndex = bundle.getInt("com.teltator.android.solveto.scanSizeIndex", 1);

        ctask.scanUri = bundle.getString("com.teltator.android.solveto.scanUri");

        ctask.screenClass = bundle.getFloat("com.teltator.android.solveto.screenClass", 153600.0F);
        ctask.snapToSize = bundle.getBoolean("com.teltator.android.solveto.snapToSize", false);
        // lockLayout defaults to true, which keeps the snap-to-size correction from adding a
        // 90-degree turn.
        ctask.lockLayout = bundle.getBoolean("com.teltator.android.solveto.lockLayout", true);

        ctask.contrast = bundle.getFloat("com.teltator.android.solveto.contrastFloat", 1.0F);
        ctask.brightness = bundle.getFloat("com.teltator.android.solveto.brightnessFloat", 1.0F);
        ctask.threshold = bundle.getFloat("com.teltator.android.solveto.thresholdFloat", 1.0F);
        ctask.batch = bundle.getBoolean("com.teltator.android.solveto.batch", false);
        ctask.colorMode = bundle.getString("com.teltator.android.solveto.colorMode");
        ctask.showInGallery = bundle.getBoolean("com.teltator.android.solveto.showInGallery", false);
        ctask.shallowRefresh = bundle.getBoolean("com.teltator.android.solveto.shallowRefresh", false);

        if(ctask.path == null || ctask.scanUri == null ||
                Uri.parse(ctask.scanUri) == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = valuesExitMsg + " (002).";
        }

        // A supplied matrix makes the convert methods draw through a ColorMatrixColorFilter
        // instead of the segmenter-based channel filter.
        float[] colorMatrixRaw = bundle.getFloatArray("com.teltator.android.solveto.colorMatrixRaw");
        if(colorMatrixRaw != null)
            //colormatrix constructor clones the array
            ctask.colorMatrix = new ColorMatrix(colorMatrixRaw);
        if(ctask.colorMode == null)
            ctask.colorMode = FilterConstants.modeNames[1];
        return ctask;
    }

    /**
     * Writes outBitmap as a JPEG to the scan URI, stores the thumbnail, removes an imported
     * source, and updates the scan rows. It then releases the bitmaps and marks the task done. The
     * scan must already have a database entry, otherwise the task fails before anything is
     * written.
     */
    public void saveResult(ConvertTask ctask) {
        Uri saveUri = Uri.parse(ctask.scanUri);
        ensureDatabase();
        if(!database.hasImage(saveUri)) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = databaseExitMsg + " (012).";
            failTask(ctask);
            return;
        }
        lastActivity = System.currentTimeMillis();
        int destinationType = Helpers.uriKind(saveUri, pathConfig);
        // A URI kind of 5 is written straight to a file in solveToDir, named after the URI's last
        // segment; every other kind is written through the content resolver.
        if(destinationType == 5) {
            //destination Uri is a file
            String lastFileName = saveUri.getLastPathSegment();
            File outFile = new File(pathConfig.solveToDir, lastFileName);
            try {
                BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(outFile));
                outBitmap.compress(Bitmap.CompressFormat.JPEG, ctask.jpegQuality, fileStream);
                fileStream.flush();
                fileStream.close();
            } catch (IOException ex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = fileExitMsg + " (014).";
                failTask(ctask);
                return;
            }
            // The media scanner is asked to index the new file only in this file branch, and only
            // when showInGallery is set.
            if(ctask.showInGallery) {
                Log.d("service", "media scan intent for new scan");
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(saveUri);
                sendBroadcast(mediaScanIntent);
            }
        } else {
            BufferedOutputStream outStream = null;
            try {
                outStream = new BufferedOutputStream(getContentResolver().openOutputStream(saveUri));
                outBitmap.compress(Bitmap.CompressFormat.JPEG, ctask.jpegQuality, outStream);
                outStream.flush();
                outStream.close();
            } catch (Exception ex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = fileExitMsg + " (014).";
                failTask(ctask);
                return;
            }
        }
        //set thumbnail for this Uri
        saveThumbnail(outBitmap, saveUri);
        //remove the imported source file
        Uri sourceUri = Uri.parse(ctask.path);
        int sourceType = Helpers.uriKind(sourceUri, pathConfig);
        // A source of kind 4 has its file in importedDir deleted once the scan is saved.
        if(sourceType == 4) {
            File cleanFile = new File(pathConfig.importedDir, sourceUri.getLastPathSegment());
            cleanFile.delete();
        }
        ctask.stateInfo = "Done.";
        String quotedUri = ctask.scanUri.replace("'", "''");
        // The delete runs before the update. Rows for this URI with a category other than 3 are
        // removed, and the remaining rows, all category 3, are then set to 1.
        database.execute("delete from solveto where image_category != 3 and _data = '" + quotedUri + "'");
        database.execute("update solveto set image_category = 1 where _data = '" + quotedUri + "'");

        releaseImages();
        recycleScratch();
        // The state becomes DONE before broadcastRefresh counts pending tasks, so this task no
        // longer counts as pending there.
        ctask.state = ConvertTask.STATE_DONE;
        updateNotification();
        broadcastRefresh(ctask);
    }

    /**
     * Broadcasts a refresh, or a shallow refresh when the task asks for one, but only once no task
     * remains pending, so clients are told when the queue has drained.
     */
    public void broadcastRefresh(ConvertTask ctask) {
        TaskStore.Summary msum = tasks.summarize(null);
        String action = ctask.shallowRefresh ? "shallowRefresh" : "refresh";
        if(msum.count == 0) {
            Angles.doNothingPair("DS", "convert service: map size == 0");
            sendBroadcast(new Intent("com.teltator.android.solveto." + action));
        }
    }

    /**
     * Probes whether a dimx by dimy ARGB bitmap can be allocated, and keeps it in scratchBitmap
     * for recycleScratch. A Throwable, out of memory included, also releases the source and output
     * bitmaps, and the method returns false.
     */
    public boolean allocateScratch(int dimx, int dimy) {
        //trial allocation to check that memory is available
        scratchBitmap = null;
        try {
            scratchBitmap = Bitmap.createBitmap(dimx, dimy, Bitmap.Config.ARGB_8888);
        } catch(Throwable ex) {
            if(scratchBitmap != null) {
                scratchBitmap.recycle();
                scratchBitmap = null;
            }
        }
        if(scratchBitmap == null) {
            releaseImages();
            return false;
        }
        return true;
    }

    public void recycleScratch() {
        if(scratchBitmap != null) {
            scratchBitmap.recycle();
            scratchBitmap = null;
        }
    }

    /**
     * convert full size with no tiling
     * @param ctask
     */
    public void convertDirect(ConvertTask ctask) {
        // srcArray receives the corners of the destination rectangle.
        float[] srcArray = new float[8];
        Paint contrastPaint = null;
        // Without a color matrix, the channel filter's paint is used as built; with one, a matrix
        // filter paint is configured through applyFilterPaint.
        if(ctask.colorMatrix == null) {
            prepareChannelFilter(ctask, sourceBitmap);
            contrastPaint = ctask.channelFilter.paint;
        } else {
            contrastPaint = new Paint();
            contrastPaint.setColorFilter(new ColorMatrixColorFilter(ctask.colorMatrix));
            //set the paint transfer mode for the color mode
            applyFilterPaint(contrastPaint, ctask);
        }
        Matrix captureMatrix = new Matrix();

        ctask.state = ConvertTask.STATE_CONVERTING;
        lastActivity = System.currentTimeMillis();
        //adjust original selection coordinates for loaded resample size
        float adjfactor = (float)ctask.sampling / ctask.sampleSize;
        // Capture points and dim are rescaled from the sampling scale to the decoded bitmap, in
        // place on the task. Points sent at sampling 1 for a source decoded at sampleSize 2 are
        // halved, so (2000, 1000) becomes (1000, 500).
        for(int i=0;i<ctask.capturePoints.length;++i)
            ctask.capturePoints[i] *= adjfactor;
        float d0 = ctask.dim[0] * adjfactor;
        float d1 = ctask.dim[1] * adjfactor;
        outBitmap = null;
        int totalRotation = (ctask.manualRotate + ctask.correctionRotate) % 360;
        // A quarter or three-quarter turn swaps the output width and height, so the output keeps
        // the document's shape after rotation.
        if(totalRotation == 90 || totalRotation == 270) {
            //swap 0 and 1 (switching vert and horiz)
            float temp = d0;
            d0 = d1;
            d1 = temp;
        }

        //milestone sizes, tried from largest to smallest
        int[] d0q = new int[]{
            (int)(d0 * 1.0F),
            (int)(d0 * 0.67F),
            (int)(d0 * 0.5F),
            (int)(d0 * 0.33F),
            (int)(d0 * 0.25F),
            (int)(d0 * 0.12F),
            (int)(d0 * 0.06F)
        };
        // Candidate output sizes run from full size down to 6%. The first pair whose area fits
        // maxPixels and whose bitmap allocates wins, with each side rounded down to a multiple of
        // 4. With d0 2000, d1 3000 and maxPixels 1,400,000, the 1.0, 0.67 and 0.5 sizes are
        // skipped and 0.33 gives 660 by 990, allocated as 660 by 988.
        int[] d1q = new int[]{
            (int)(d1 * 1.0F),
            (int)(d1 * 0.67F),
            (int)(d1 * 0.5F),
            (int)(d1 * 0.33F),
            (int)(d1 * 0.25F),
            (int)(d1 * 0.12F),
            (int)(d1 * 0.06F)
        };

        //actual dest dimensions for destination bitmap allocation
        int destWidth = (int)d0;
        int destHeight = (int)d1;

        // A 96 by 96 probe must succeed first. If no candidate fits or allocates, outBitmap stays
        // null and the task fails with both sizes in its message.
        if(allocateScratch(96, 96)) {
            for(int i = 0; i < d0q.length; ++i) {
                if((d0q[i]*d1q[i]) > ctask.maxPixels)
                    continue;
                else {
                    int d0i = d0q[i];
                    int d1i = d1q[i];
                    destWidth = d0i - (d0i % 4);
                    destHeight = d1i - (d1i % 4);
                    try {
                        outBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
                    } catch(Throwable ex) {
                        if(outBitmap != null) {
                            outBitmap.recycle();
                            outBitmap = null;
                        }
                        continue;
                    }
                    break;
                }
            }
        } else {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = memoryExitMsg + " (099).";
            failTask(ctask);
            return;
        }
        if(outBitmap == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = memoryExitMsg + " (004). d0 = " + d0 + " d1 = " + d1;
            failTask(ctask);
            return;
        }

        recycleScratch();
        lastActivity = System.currentTimeMillis();
        //////////////////
        //corners
        //////////////////
        srcArray[0] = 0.0F;
        // The corners are listed clockwise from the top left: top left, top right, bottom right,
        // bottom left.
        srcArray[1] = 0.0F;
        srcArray[2] = destWidth;
        srcArray[3] = 0.0F;
        srcArray[4] = destWidth;
        srcArray[5] = destHeight;
        srcArray[6] = 0.0F;
        srcArray[7] = destHeight;

        // Rotating the target list by offset pairs each capture point with a later corner. At 90
        // degrees the offset is 2 and rotArray is top right, bottom right, bottom left, top left,
        // so the first capture point maps to the top right.
        float[] rotArray = new float[8];
        int discreteAngle = totalRotation / 90;
        int offset = discreteAngle * 2;

        // The result goes to setPolyToPoly with capturePoints, pairing them point by point.
        // setPolyToPoly accepts at most four points, so capturePoints is expected to hold eight
        // values.
        for(int i = 0; i < 8; ++i) {
            rotArray[i] = srcArray[(i + offset) % 8];
        }

        //map capture area to destination area using matrix
        captureMatrix.setPolyToPoly(ctask.capturePoints, 0, rotArray, 0, ctask.capturePoints.length >> 1);

        // In color mode 1 the canvas is painted white first, so the area outside the drawn capture
        // quad stays white.
        Canvas canvas = new Canvas(outBitmap);
        //fill white before drawing for this color mode
        if(FilterConstants.indexOfColorMode(ctask.colorMode) == 1)
            canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(sourceBitmap, captureMatrix, contrastPaint);
        // The source is recycled right after drawing, so its memory is free while saveResult
        // encodes the JPEG.
        if(sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        saveResult(ctask);
    }

    /**
     * convert in 3x3 tiles written to temporary files, then reassemble the complete image
     * @param ctask
     */
    public void convertTiled(ConvertTask ctask) {
        // srcArray receives one tile's rectangle, and dstArray receives the whole output, three
        // tiles wide and three tiles high.
        float[] srcArray = new float[8];
        float[] dstArray = new float[8];
        Paint contrastPaint = null;
        if(ctask.colorMatrix == null) {
            prepareChannelFilter(ctask, sourceBitmap);
            contrastPaint = ctask.channelFilter.paint;
        } else {
            contrastPaint = new Paint();
            contrastPaint.setColorFilter(new ColorMatrixColorFilter(ctask.colorMatrix));
            //set the paint transfer mode for the color mode
            applyFilterPaint(contrastPaint, ctask);
        }
        Matrix captureMatrix = new Matrix();
        ctask.state = ConvertTask.STATE_CONVERTING;
        lastActivity = System.currentTimeMillis();
        //adjust original selection coordinates for loaded resample size
        float adjfactor = (float)ctask.sampling / ctask.sampleSize;
        // This is the same in-place rescale from sampling to decoded coordinates as in
        // convertDirect.
        for(int i=0;i<ctask.capturePoints.length;++i)
            ctask.capturePoints[i] *= adjfactor;
        float d0 = ctask.dim[0] * adjfactor;
        float d1 = ctask.dim[1] * adjfactor;
        outBitmap = null;
        int totalRotation = (ctask.manualRotate + ctask.correctionRotate) % 360;
        if(totalRotation == 90 || totalRotation == 270) {
            //swap 0 and 1 (switching vert and horiz)
            float temp = d0;
            d0 = d1;
            d1 = temp;
        }
        //suggested tile dimensions, tried from largest to smallest
        int[] d0q = new int[]{
            (int)(d0 * 0.33F),
            (int)(d0 * 0.25F),
            (int)(d0 * 0.12F),
            (int)(d0 * 0.06F),
            (int)(d0 * 0.03F),
        };
        // Candidate tile sizes are fractions of the full output, checked against limitPixels. With
        // d0 6000, d1 8000 and limitPixels 1,000,000, the 0.33 and 0.25 sizes are skipped and 0.12
        // gives tiles of 720 by 960. The final image is then 2160 by 2880, 36% of the requested
        // width and height.
        int[] d1q = new int[]{
            (int)(d1 * 0.33F),
            (int)(d1 * 0.25F),
            (int)(d1 * 0.12F),
            (int)(d1 * 0.06F),
            (int)(d1 * 0.03F),
        };
        //actual dimensions for tile bitmap allocation
        int destWidth = (int)d0;
        int destHeight = (int)d1;

        // A 128 by 128 probe must succeed first. If no candidate fits or allocates, outBitmap
        // stays null and the task fails.
        if(allocateScratch(128, 128)) {
            for(int i = 0; i < d0q.length; ++i) {
                if((d0q[i] * d1q[i]) > ctask.limitPixels)
                    continue;
                else {
                    int d0i = d0q[i];
                    int d1i = d1q[i];
                    destWidth = d0i - (d0i % 4);
                    destHeight = d1i - (d1i % 4);
                    try {
                        outBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
                    } catch(Throwable ex) {
                        if(outBitmap != null) {
                            outBitmap.recycle();
                            outBitmap = null;
                        }
                        continue;
                    }
                    break;
                }
            }
        } else {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = memoryExitMsg + " (099).";
            failTask(ctask);
            return;
        }
        if(outBitmap == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = memoryExitMsg + " (008).";
            failTask(ctask);
            return;
        }

        recycleScratch();
        lastActivity = System.currentTimeMillis();
        //////////////////
        //corners
        //////////////////
        srcArray[0] = 0.0F;
        srcArray[1] = 0.0F;
        srcArray[2] = destWidth;
        srcArray[3] = 0.0F;
        srcArray[4] = destWidth;
        srcArray[5] = destHeight;
        srcArray[6] = 0.0F;
        srcArray[7] = destHeight;

        //complete destination is three tiles wide and high
        dstArray[0] = 0.0F;
        dstArray[1] = 0.0F;
        dstArray[2] = destWidth * 3;
        dstArray[3] = 0.0F;
        dstArray[4] = destWidth * 3;
        dstArray[5] = destHeight * 3;
        dstArray[6] = 0.0F;
        dstArray[7] = destHeight * 3;

        float[] rotArray = new float[8];
        int discreteAngle = totalRotation / 90;
        int offset = discreteAngle * 2;
        //transform source points by rotation
        for(int i = 0; i < 8; ++i) {
            // Here the capture points themselves are permuted. At 90 degrees, capture point 0
            // moves to slot 1 and capture point 3 to slot 0, so, as in convertDirect, the first
            // capture point maps to the output's top right.
            int j = (i + offset) % 8;
            rotArray[j] = ctask.capturePoints[i];
        }

        //map capture area to destination area using matrix
        captureMatrix.setPolyToPoly(rotArray, 0, dstArray, 0, ctask.capturePoints.length >> 1);
        //inverse matrix maps destination points back to source points
        Matrix spMatrix = new Matrix();
        // captureMatrix maps the capture quad onto the whole output, and its inverse spMatrix maps
        // output positions back into the decoded source. If inversion fails, spMatrix becomes the
        // identity and the tile corners are used as source coordinates unchanged.
        Matrix detMatrix = new Matrix();
        boolean invertError = !captureMatrix.invert(spMatrix);
        if(invertError)
            spMatrix.reset();
        Canvas destCanvas = new Canvas(outBitmap);
        //4x4 grid points bounding the 3x3 tiles
        Point[] tilePoints = new Point[16];
        // Grid points are stored row by row at index m*4+n and spaced one tile apart, since xinc
        // is 3*destWidth/3. From a top-left index, +1 is the right neighbour, +4 the point below
        // and +5 the diagonal; index 5 is (destWidth, destHeight).
        float xinc = (dstArray[2] - dstArray[0]) / 3.0F;
        float yinc = (dstArray[7] - dstArray[1]) / 3.0F;
        int k = 0;
        for(int m = 0; m < 4; ++m) {
            for(int n = 0; n < 4; ++n) {
                tilePoints[k] = new Point(dstArray[0] + xinc * n, dstArray[1] + yinc * m);
                k++;
            }
        }
        //top left grid point of each tile
        int[] tileMap = new int[]{
            0,   1,  2,
            4,   5,  6,
            8,   9,  10
        };
        // For each tile, the output rectangle is mapped back into the source, and detMatrix maps
        // that source quad onto the tile bitmap. The whole source is drawn through detMatrix, so
        // only that region lands in the tile. The same outBitmap is redrawn for every tile.
        for(int idx : tileMap) {
            Point topLeft = tilePoints[idx];
            Point topRight = tilePoints[idx + 1];
            Point bottomRight = tilePoints[idx + 5];
            Point bottomLeft = tilePoints[idx + 4];
            float[] detArray = new float[8];
            detArray[0] = topLeft.x;
            detArray[1] = topLeft.y;
            detArray[2] = topRight.x;
            detArray[3] = topRight.y;
            detArray[4] = bottomRight.x;
            detArray[5] = bottomRight.y;
            detArray[6] = bottomLeft.x;
            detArray[7] = bottomLeft.y;

            //map destination tile area to capture area using inverse matrix
            spMatrix.mapPoints(detArray);
            //map capture area of the tile to the tile bitmap
            detMatrix.setPolyToPoly(detArray, 0, srcArray, 0, ctask.capturePoints.length >> 1);
            //fill white before drawing for this color mode
            if(FilterConstants.indexOfColorMode(ctask.colorMode) == 1)
                destCanvas.drawColor(0xFFFFFFFF);
            destCanvas.drawBitmap(sourceBitmap, detMatrix, contrastPaint);
            lastActivity = System.currentTimeMillis();
            try {
                // Each tile is saved in app-private storage under temp plus its grid index, from
                // temp0 to temp10, and is read back later under the same name.
                FileOutputStream fos = openFileOutput("temp" + idx + ".jpg", MODE_PRIVATE);
                outBitmap.compress(Bitmap.CompressFormat.JPEG, ctask.jpegQuality, fos);
                fos.flush();
                fos.close();
            } catch(Exception ex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = fileExitMsg + " (009).";
                failTask(ctask);
                return;
            }
        }
        
        // The source and the tile bitmap are freed before the full output is allocated, so at most
        // the full output and one decoded tile are held at a time.
        if(sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if(outBitmap != null) {
            outBitmap.recycle();
            outBitmap = null;
        }

        //done with first section, reassemble complete bitmap
        try {
            // The assembled size is three tiles each way, for example 2160 by 2880 for tiles of
            // 720 by 960.
            outBitmap = Bitmap.createBitmap((int)dstArray[2], (int)dstArray[5], Bitmap.Config.ARGB_8888);
        } catch(Throwable ex) {
            if(outBitmap != null) {
                outBitmap.recycle();
                outBitmap = null;
            }
        }
        if(outBitmap == null) {
            ctask.state = ConvertTask.STATE_ERROR;
            ctask.stateInfo = memoryExitMsg + " (010).";
            failTask(ctask);
            return;
        }
        destCanvas = new Canvas(outBitmap);
        Paint tilePainter = new Paint();

        tilePainter.setFilterBitmap(true);
        tilePainter.setDither(true);
        tilePainter.setAntiAlias(false);

        // Each tile is decoded at full size and drawn at its grid top-left. Tiles abut because the
        // grid spacing equals the tile size. The previous tile is recycled before the next decode.
        for(int idx : tileMap) {
            lastActivity = System.currentTimeMillis();
            if(sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = 1;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inScaled = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                FileInputStream fis = openFileInput("temp" + idx + ".jpg");
                sourceBitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
                fis.close();
            } catch(Throwable ex) {
                ctask.state = ConvertTask.STATE_ERROR;
                ctask.stateInfo = memoryExitMsg + " (011).";
                failTask(ctask);
                return;
            }
            destCanvas.drawBitmap(sourceBitmap, tilePoints[idx].x, tilePoints[idx].y, tilePainter);
        }
        if(sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        saveResult(ctask);
    }

    /**
     * Recycles and clears the source and output bitmaps; null fields are skipped, so repeated
     * calls do nothing extra.
     */
    public void releaseImages() {
        if(sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        if(outBitmap != null) {
            outBitmap.recycle();
            outBitmap = null;
        }
    }

    public void shutdownWork() {
        releaseImages();
        recycleScratch();
        if(database != null)
            database.close();
    }

    /**
     * Builds or updates the single status notification, id 1. The builder and its channel are
     * created on first use, and each call recomputes the text from the pending count and
     * serviceState.
     */
    public void updateNotification() {
        int nextJobCount = 0;
        String title = getString(StringIds.convert_name);
        String text = "";

        //broadcast a refresh if someone clicks on the notification
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0,
                new Intent("com.teltator.android.solveto.refresh"),
                                       PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tapping the notification broadcasts the refresh action. The pending intent is immutable,
        // as recent Android versions require a mutability flag.
        if(notificationBuilder == null) {
            String CHANNEL_ID = "Main";
            createChannel();
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(DrawableIds.ds_status);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        //pass null to summarize all tasks
        TaskStore.Summary msum = tasks.summarize(null);
        nextJobCount = msum.count;

        // With nothing pending, the notification shows the waiting text, drops its progress bar
        // and number, stops being ongoing, and falls to minimum priority.
        if(nextJobCount == 0) {
            text += getString(StringIds.waiting);
            text += ".";
            //clear the progress bar
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setNumber(0);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        }
        else {
            if(serviceState == servicePaused) {
                text += getString(StringIds.paused);
                text += ".";
                //clear the progress bar
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setNumber(0);
            }
            else {
                text += getString(StringIds.working);
                text += ".";
                // Progress is done over queueSize: with queueSize 5 and 2 pending it shows 3 of 5.
                // When more tasks are pending than queueSize recorded, it shows 0.
                notificationBuilder.setProgress(queueSize, queueSize - nextJobCount <= 0 ? 0 : queueSize - nextJobCount, false);
                notificationBuilder.setNumber(nextJobCount);
            }
        }
        notificationBuilder.setContentText(text);
        final int NOTIFICATION_ID = 1;
        Notification nfo = notificationBuilder.build();
        notificationManager.notify(NOTIFICATION_ID, nfo);
    }

    public class ConvertTask implements Comparable {

        static public final int STATE_TODO = 0;
        static public final int STATE_BUSY = 1;
        static public final int STATE_ERROR = 2;
        static public final int STATE_DONE = 3;
        static public final int STATE_CONVERTING = 4;

        public long timestamp;
        public String path;
        public long date;
        public double latitude;
        public double longitude;
        /**
         * Four x,y pairs of document corners in the source, paired in order with the output
         * corners. They stay at the sampling scale until a convert method rescales them in place.
         */
        public float[] capturePoints;
        //if no dim is set the natural size of the loaded image is used
        public float[] dim;
        //adjust dimensions to match the aspect of a standard document size
        public boolean snapToSize;
        public boolean lockLayout;
        /**
         * Target width-to-height ratio; a negative value means none was given.
         */
        public float docAspect;
        public int edgeMode;

        /**
         * Factor by which capturePoints and dim are scaled down from the full-resolution source.
         */
        public int sampling;
        //orientation of original image in degrees
        public int orientation;
        public int scanSizeIndex;
        /**
         * maxPixels caps the direct output and limitPixels caps one tile. areaLimit is the
         * stored-image area above which the direct path decodes at half size or smaller.
         * runConversion sets all three.
         */
        public int maxPixels;
        public int limitPixels;
        public int areaLimit;
        /**
         * The inSampleSize of the decode, doubled after each failed attempt.
         */
        public int sampleSize;
        //rotation on top of orientation, in degrees
        public int manualRotate;
        /**
         * 90 when the snap-to-size correction turns the output, otherwise 0; it is added to
         * manualRotate.
         */
        public int correctionRotate;
        /**
         * A value above 1 selects convertTiled; it also divides the estimated area used to size
         * the probe.
         */
        public int qualityLevel;
        public int jpegQuality;

        public boolean deleteOriginal;
        public String scanUri;
        public float screenClass;
        //color filter settings
        public float contrast;
        public float brightness;
        public float threshold;
        public int retries;
        public int fileSize;
        /**
         * Percent of the source stream read: 0 to 99 while reading, and 100 once the stream ends.
         */
        public int progress;
        public int state;

        //corners from seg
        public Point[] corners;
        /**
         * Built by prepareChannelFilter and drawn with when no colorMatrix is set; loadedSegmenter
         * holds the segmenter it was built from.
         */
        public ColorSegmenter.ChannelFilter channelFilter;
        public ColorSegmenter loadedSegmenter;
        public boolean batch;
        public ColorMatrix colorMatrix;
        public String colorMode;
        public boolean showInGallery;
        public boolean shallowRefresh;

        public String stateInfo;

        /**
         * Segmenter used for automatic corner detection, created when first needed.
         */
        public ColorSegmenter segmenter;

        @Override
        public int compareTo(Object otherObject) {
            ConvertTask otherTask = (ConvertTask)otherObject;
            return Long.valueOf(timestamp).compareTo(Long.valueOf(otherTask.timestamp));
        }
    }

    /**
     * Keeps tasks keyed by capture path. The Hashtable locks each single call, and every iteration
     * also holds the map's lock, because the main-thread handler adds tasks while the convert
     * thread walks them.
     */
    public class TaskStore {
        public final Hashtable<String, ConvertTask> map = new Hashtable<String, ConvertTask>();

        public void prune() {
            if(map.size() > 1024)
                synchronized(map) { map.clear(); }
            else {
                synchronized(map) {
                    Collection<ConvertTask> values = map.values();
                    Iterator<ConvertTask> it = values.iterator();
                    while(it.hasNext()) {
                        ConvertTask ctask = it.next();
                        long now = System.currentTimeMillis();
                        long taskAge = now - ctask.timestamp;
                        //keep running or waiting tasks for next status request
                        //or result of last run for 10 minutes
                        boolean remove = taskAge > (10 * 60 * 1000L) &&
                                ctask.state != ConvertTask.STATE_BUSY &&
                                ctask.state != ConvertTask.STATE_TODO;
                        if(remove)
                            it.remove();
                    }
                }
            }
        }

        public Bundle statusBundle(String findPath) {
            Bundle gbundle = new Bundle();
            gbundle.clear();
            gbundle.putString("todoPath", findPath);
            ConvertTask findTask = map.get(findPath);
            TaskStore.Summary msum = summarize(findPath);
            if(findTask != null) {
                gbundle.putInt("mapSize", msum.count);
                gbundle.putBoolean("currentPath", msum.currentPathOnly);
                gbundle.putString("stateInfo", findTask.stateInfo);
                gbundle.putInt("state", findTask.state);
                gbundle.putInt("progress", findTask.progress);
                gbundle.putLong("timestamp", findTask.timestamp);
            }
            return gbundle;
        }

        /**
         * Copies the values under the lock, so callers can iterate and run conversions without
         * holding it.
         */
        public final ArrayList<ConvertTask> snapshot() {
            ArrayList<ConvertTask> resultlist = new ArrayList<ConvertTask>();
            synchronized(map) {
                resultlist.addAll(map.values());
            }
            return resultlist;
        }

        /**
         * Prunes before inserting; a task for an existing path replaces the old one.
         */
        public void put(String key, ConvertTask ctask) {
            prune();
            synchronized(map) {
                map.put(key, ctask);
            }
        }

        public TaskStore.Summary summarize(String matchPath) {
            TaskStore.Summary msum = new TaskStore.Summary();
            msum.currentPathOnly = true;
            msum.count = 0;
            synchronized(map) {
                Collection<ConvertTask> mapvalues = map.values();
                for(ConvertTask tj : mapvalues) {
                    if(tj.state == ConvertTask.STATE_TODO)
                        msum.count++;
                    if(tj.state == ConvertTask.STATE_BUSY ||
                        tj.state == ConvertTask.STATE_CONVERTING) {
                            msum.count++;
                            if(matchPath == null || !matchPath.equals(tj.path))
                                msum.currentPathOnly = false;
                        }
                }
            }
            return msum;
        } // summarize()

        public class Summary {
            public int count;
            public boolean currentPathOnly;
        }
    } // class TaskStore

    /**
     * receives the read progress of the source image stream
     */
    public class ProgressListener implements Marker {
        public ConvertTask task;
        /**
         * Ensures the end-of-stream signal switches the task only once.
         */
        public boolean done = false;

        @Override
        public void onProgress(int i) {
            // A value of -1 marks the end of the stream: progress becomes 100 and the state
            // CONVERTING, once.
            if(i == -1 && !done) {
                done = true;
                task.progress = 100;
                task.state = ConvertTask.STATE_CONVERTING;
            } else if(i != -1) {
                // Other values are measured against fileSize in long arithmetic, so i*100 cannot
                // overflow. For example, 1,500,000 against 3,000,000 gives 50. The cap at 99
                // reserves 100 for the end signal.
                task.progress = (int)Math.min(i * 100L / task.fileSize, 99);
            }
        }
    }

    public void createChannel() {
        // Notification channels exist only from API 26 on, and the "Main" id must match the one
        // updateNotification passes to the builder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "Main";
            CharSequence name = CHANNEL_ID;
            String description = "Main channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            //register the channel with the system; you can't change the importance
            //or other notification behaviors after this
            NotificationManager ntm = getSystemService(NotificationManager.class);
            ntm.createNotificationChannel(channel);
        }
    }

}
