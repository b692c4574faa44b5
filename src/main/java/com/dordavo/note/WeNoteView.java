/*
 * Draws pen and eraser input onto an off-screen ink bitmap (noteBitmap) that onDraw copies to the
 * screen, while a native layer reached through WeNoteJNI draws the same input on its own side.
 * Points arrive as messages on pointHandler, which noteJni receives at start. dispatchPoint maps
 * each point into canvas coordinates and appends it to a shared list. PointDispatchThread drains
 * that list and draws it, and every pen-up snapshots the ink into a BitmapHistory of 11 entries
 * that unDo and reDo redraw from. initNative must run before anything is drawn, and exitNative
 * stops native and the thread and frees the bitmaps. Flags such as redrawing, clearing, undoing
 * and showingPage make calls return early while another operation is running.
 */
package com.dordavo.note;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.RkDisplayOutputManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.wetao.View;
import android.wetao.FlashPoint;
import android.wetao.WeNoteJNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WeNoteView  extends View{
    /**
     * The what of each message sent to touchHandler, whose obj is a WePoint with the raw, unmapped
     * coordinates.
     */
    public static final int TOUCH_EVENT = 1001;
    public static final int BG_UPDATE_OK = 1002;
    public static final int PAGE_LOADED = 1003;

    /**
     * handler msg flag
     */
    public static final int MSG_FLAG_UPDATE_BG = 20001;

    /**
     * pointHandler runs drawNoteImage for this message, and notifyPageLoaded sends it only while a
     * page show is pending.
     */
    public static final int MSG_FLAG_LOAD_PAGE = 20002;

    // screen size
    private int viewHeight;
    /**
     * Set from the display rect in startNative; pageBitmap is made this size and every draw into
     * noteCanvas targets this area.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Ratio of canvas size to the loaded image's size, e.g. a 600-pixel-wide image on a 1200-pixel
     * canvas gives 2.0; a blank page sets both to 1.
     */
    private float scaleX;
    private float scaleY;

    private Paint strokePaint;
    private Paint eraserPaint;

    /**
     * End of the previous segment in the current stroke; pen-up sets both to 0, which the next
     * move reads as "no previous point".
     */
    private float lastX = 0;
    private float lastY = 0;
    private int touchCount = 0;
    /**
     * noteBitmap holds the ink that onDraw shows, pageBitmap holds the loaded page at canvas size,
     * and snapshotBitmap holds the ink saved by clearScreen so restoreSnapshot can put it back.
     */
    private Bitmap noteBitmap = null;
    private Bitmap pageBitmap = null;
    private Bitmap snapshotBitmap = null;
    private Canvas noteCanvas = null;
    private static  RkDisplayOutputManager displayManager = RkDisplayOutputManager.getInstance();
    private Rect displayRect;
    private Drawable background = null;
    private int drawableId = -1;
    private String notePath = null;
    public static final int PEN_MODE_DRAW = 0;
    public static final int PEN_MODE_ERASE = 1;
    //pen attributes
    private int penWidth = 3;
    private int eraserWidth = 15;
    private boolean strokesEnabled = false;
    private boolean eraserEnabled = false;
    private boolean initialized = false;
    private boolean exited = false;
    /**
     * While set by setReDrawEnable, setEnable, clear, unDo, reDo, showExistPage and savePicture
     * all return early.
     */
    private boolean redrawing = false;
    private boolean clearing = false;
    private boolean updatingBackground = false;
    private boolean undoing = false;
    /**
     * False until the first move of a stroke has drawn its dot; pen-up resets it.
     */
    private boolean drawingStarted = false;
    private boolean handwritingExists = false;
    /**
     * True from showExistPage until notifyPageLoaded's runnable picks it up; it blocks clear and
     * further page shows.
     */
    private boolean showingPage = false;
    /**
     * Path of the page being shown, or null for a blank page; prepareBitmaps and drawNoteImage
     * read it.
     */
    private String currentPagePath = null;
    private PointDispatchThread drawThread = null;
    private UiModeTimer uiModeTimer;
    /**
     * Static, so each new view replaces it; Handler() binds to the constructing thread's Looper,
     * and the delayed runnables run there.
     */
    private static Handler delayHandler;
    private BitmapHistory bitmapHistory;
    /**
     * Static and replaced by initView, so all views use the list of the last view constructed; it
     * is also the lock shared by adds, clears and the dispatch pass.
     */
    private static ArrayList<FlashPoint> flashPoints;
    private Context context;
    private WeNoteJNI noteJni;

    private RectF dirtyRect;
    /**
     * dispatchIndex is the next list position the dispatch thread will draw, and pointCount counts
     * points added; clearPointQueue resets both to 0 with the list.
     */
    private int dispatchIndex = 0;
    private int pointCount = 0;

    /**
     * Runs on the constructing thread's Looper. A what of 10000 carries a FlashPoint to map and
     * queue, 10001 only requests a redraw, and MSG_FLAG_LOAD_PAGE finishes a page show; other
     * values are ignored.
     */
    private Handler pointHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 10000) {
                FlashPoint origPoint = (FlashPoint) msg.obj;
                // An arg1 of 1 keeps dispatchPoint from echoing the point to touchHandler.
                boolean fromHandler = msg.arg1 == 1;
                dispatchPoint(origPoint, fromHandler);
            } else if (msg.what == 10001) {
                invalidate();
            } else if (msg.what == MSG_FLAG_LOAD_PAGE) {
                Log.d("WeNoteView_jar", "Flash test : +++++ call drawNoteImage()");
                drawNoteImage();
            }
        }
    };
    /**
     * Static, so the handler set through any view gets the touch events of every view.
     */
    private static Handler touchHandler = null;

    /**
     * A null argument is replaced by an empty ColorDrawable, so after any call the background
     * field is not null.
     */
    public void setBackground(Drawable background) {
        if(background == null) {
            ColorDrawable colorDrawable = new ColorDrawable();
            super.setBackground(colorDrawable);
            this.background = colorDrawable;
        } else {
            super.setBackground(background);
            this.background = background;
        }
    }

    /**
     * Does nothing while an update is in progress, because updatingBackground stays true until
     * restoreSnapshot's runnable runs 200 ms later. Input is disabled first. clearScreen then
     * saves the ink and erases it, so the new background is shown with the display in EPD_BG mode
     * before the ink is drawn back.
     */
    public void updateBackground(int resId) {
        if(updatingBackground) {
            return;
        }
        updatingBackground = true;
        setEnable(false);
        setUIMode(1);
        clearScreen();
        displayManager.setEpdModeNoneArea(View.EINK_MODE.EPD_BG.getValue());

        if(resId == -1) {
            setBackground(null);
        } else {
            setBackground(this.context.getDrawable(resId));
        }
        invalidate();
        // Stores -1 when the background was cleared; getCurrentDrawableId returns this value.
        this.drawableId = resId;
        restoreSnapshot(200);
    }

    /**
     * After the delay, on delayHandler's thread, draws the saved ink back into the canvas area,
     * returns the display to EPD_NULL, then clears updatingBackground and re-enables input. With
     * no snapshot, only the mode and the flags are reset.
     */
    private void restoreSnapshot(int delayMillis) {
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (snapshotBitmap != null) {
                    noteCanvas.drawBitmap(snapshotBitmap, null, new Rect(
                                    0, 0, canvasWidth, canvasHeight), strokePaint);
                }
                displayManager.setEpdModeNoneArea(View.EINK_MODE.EPD_NULL.getValue());
                invalidate();
                updatingBackground = false;
                setEnable(true);
            }
        }, delayMillis);
    }

    public void setShowEnable(boolean enable) {
    }


    public WeNoteView(Context context) {
        super(context);
        this.context = context;
        this.initView();
    }

    public WeNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initView();
    }

    /**
     * The eraser paint uses alpha 0 with SRC_IN, so the result's alpha is the source's 0 times the
     * destination's alpha, and any pixel it covers becomes transparent.
     */
    private void initView() {
        this.setDrawingCacheEnabled(true);
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.strokePaint.setStrokeWidth(this.penWidth);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setColor(Color.BLACK);
        this.eraserPaint = new Paint();
        this.eraserPaint.setAlpha(0x00);
        this.eraserPaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        this.eraserPaint.setAntiAlias(true);
        this.eraserPaint.setDither(true);
        this.eraserPaint.setStyle(Paint.Style.STROKE);
        this.eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        this.eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        this.eraserPaint.setStrokeWidth(this.eraserWidth);

        // A fresh list on each construction; see the static field's note.
        flashPoints = new ArrayList<FlashPoint>();

        this.dirtyRect = new RectF();
        this.noteJni = new WeNoteJNI();

        // This thread is never started; startNative builds and starts a new one each time.
        this.drawThread = new PointDispatchThread();
        this.uiModeTimer = new UiModeTimer();
        delayHandler = new Handler();
        // Holds up to 11 snapshots; older ones are dropped and recycled by trimToCapacity.
        this.bitmapHistory = new BitmapHistory(11);

        invalidate();
    }

    /**
     * Loads the current page when none is loaded yet, draws it into the ink bitmap, and records
     * that as the first history entry, which unDo never goes below.
     */
    private void prepareBitmaps() {
        if (pageBitmap == null) {
            loadPage(currentPagePath);
        }
        drawPageToNote();
        addToHistory();
    }

    /**
     * Replaces the page with a blank transparent one and records the ink, already erased by
     * clearState, as the new history base; the blank page is not drawn into noteBitmap here.
     */
    private void clearPage() {
        loadPage(null);
        addToHistory();
    }

    /**
     * noteBitmap is made lazily at the view's size, while the page is drawn stretched into the
     * canvas-size area starting at 0,0.
     */
    private void drawPageToNote() {
        if (noteBitmap == null) {
            noteBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        if (noteCanvas == null) {
            noteCanvas = new Canvas(noteBitmap);
        }
        noteCanvas
                .drawBitmap(pageBitmap, null,
                        new Rect(0, 0, canvasWidth, canvasHeight), strokePaint);
    }

    /**
     * A null path makes a transparent bitmap at canvas size with scale 1. A file path is decoded
     * and scaled to exactly canvas size, e.g. 600x800 into 1200x1600 gives scale 2 on both axes.
     * On IOException, pageBitmap and the scales keep their previous values.
     */
    private void loadPage(String page) {
        if(page == null) {
            pageBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(pageBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            this.scaleX = 1f;
            this.scaleY = 1f;
        } else {
            try (FileInputStream in = new FileInputStream(page)) {
                Bitmap tmp = BitmapFactory.decodeStream(in);
                int w = tmp.getWidth();
                int h = tmp.getHeight();
                this.scaleX = (float) canvasWidth / w;
                this.scaleY = (float) canvasHeight / h;
                Matrix matrix = new Matrix();
                matrix.postScale(this.scaleX, this.scaleY);
                pageBitmap = Bitmap.createBitmap(tmp, 0, 0, w, h, matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike drawPageToNote, this always wraps noteBitmap in a new Canvas; it draws the page over
     * whatever ink is already there.
     */
    private void redrawPage() {
        if (noteBitmap == null) {
            noteBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        noteCanvas = new Canvas(noteBitmap);
        noteCanvas
                .drawBitmap(pageBitmap, null,
                        new Rect(0, 0, canvasWidth, canvasHeight), strokePaint);
    }


    /**
     * get the note bitmap
     */
    public Bitmap getCurrentNoteBitmap() {
        return this.noteBitmap;
    }

    public int getCurrentDrawableId() {
        return this.drawableId;
    }


    /**
     * True switches to UI mode 1 at once; false blocks the calling thread for 400 ms and then sets
     * mode 0.
     */
    public void setSleepMode(boolean flag) {
        if (flag) {
            this.setUIMode(1);
        } else {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.setUIMode(0);
        }
    }

    public static ClassLoader getClassLoader() {
        Log.d("WeNoteView_jar", "xy add getClassLoader");
        return WeNoteView.class.getClassLoader();
    }

    /**
     * Ignored before initNative and while redrawing; otherwise passes 1 or 0 to native.
     */
    public void setEnable(boolean value) {
        if (!initialized) {
            return;
        }
        if (redrawing) {
            return;
        }
        this.noteJni.native_enable(value ? 1 : 0);
    }

    public boolean isHandwritingExist() {
        return handwritingExists;
    }

    /**
     * Ignored while redrawing, clearing or showing a page; the clearing flag covers resetNote so
     * overlapping calls return early.
     */
    public void clear() {
        if (redrawing || clearing) {
            return;
        }
        if (showingPage) {
            return;
        }

        handwritingExists = false;
        clearing = true;

        resetNote();
        clearing = false;

    }

    /**
     * The order matters: clearState disables input and wipes native state, ink, queue and history,
     * then clearPage records the blank base entry before input is re-enabled.
     */
    private void resetNote() {
        this.clearState();
        this.clearPage();
        invalidate();
        this.setEnable(true);
    }

    /**
     * Clearing the history recycles every stored snapshot, and clearing the queue resets
     * dispatchIndex, so the dispatch thread starts again from the list's start.
     */
    private void clearState() {
        this.noteJni.native_clear();
        this.setEnable(false);
        if (noteBitmap != null) {
            noteBitmap.eraseColor(Color.TRANSPARENT);
        }
        clearPointQueue();
        if (bitmapHistory != null) {
            bitmapHistory.clear();
        }
        this.handwritingExists = false;
    }

    /**
     * Empties the shared point queue and resets its counts, under the lock the dispatch pass holds.
     */
    private void clearPointQueue() {
        if (flashPoints != null) {
            synchronized (flashPoints) {
                flashPoints.clear();
                pointCount = 0;
                dispatchIndex = 0;
            }
        }
    }

    public void initNative(Rect rect) {
        Log.d("WeNoteView_jar", "Flash test : +++++++++ initNative() rect = "
                + rect);
        startNative(rect);
    }

    /**
     * Runs only while not initialized, so repeated calls do nothing until exitNativeOnly. The
     * canvas size is set first because prepareBitmaps uses it, and the queue is cleared so
     * dispatching starts at index 0. Native gets the rect and pointHandler before a new dispatch
     * thread starts; after a 20 ms sleep, UI mode 1 is set.
     */
    private void startNative(Rect rect) {
        if (!initialized) {
            this.displayRect = rect;
            canvasWidth = this.displayRect.left - this.displayRect.right;
            // Height is the display rect's bottom minus its top.
            canvasHeight = this.displayRect.bottom - this.displayRect.top;

            clearPointQueue();
            prepareBitmaps();
            this.noteJni.init(rect);
            initialized = true;
            exited = false;
            this.noteJni.setPointEventHandler(this.pointHandler);
            // A new thread is built on each start, because a Java Thread can be started only once.
            drawThread = new PointDispatchThread();
            drawThread.start();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.setUIMode(1);
            invalidate();
        }
    }

    /**
     * Stops native and the dispatch thread, then recycles the bitmaps and the history.
     */
    public void exitNative() {
        this.exitNativeOnly();
        this.exit();
    }

    /**
     * Runs once per start; the dispatch thread leaves its loop at its next check of running, and
     * the bitmaps are kept.
     */
    public void exitNativeOnly() {
        if (!exited) {
            initialized = false;
            drawThread.setRunning(false);
            this.noteJni.native_exit();
            exited = true;
        }
    }

    /**
     * release
     */
    public void exit() {
        // Each bitmap is recycled and nulled; a later move event finds noteBitmap null and
        // rebuilds everything through prepareBitmaps.
        if (noteBitmap != null) {
            noteBitmap.recycle();
            noteBitmap = null;
            noteCanvas = null;
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }
        clearPointQueue();
        if (bitmapHistory != null) {

            bitmapHistory.clear();
        }
    }

    /**
     * refresh Screen
     */
    public void refreshScreen() {
        requestEpdMode(View.EINK_MODE.EPD_FULL, true);
    }

    /**
     * The value goes straight to native; this class passes 1 after start, while the display is
     * being changed, when sleeping and when the pen-up timer ends, and passes 0 when waking.
     */
    public void setUIMode(int mode) {
        this.noteJni.native_set_display_mode(mode);
    }

    private int getUIMode() {
        return this.noteJni.native_get_display_mode();
    }

    /**
     * After the delay, the runnable sleeps a further 100 ms on delayHandler's thread and resets
     * the display mode. It sends MSG_FLAG_LOAD_PAGE only if a page show is pending and clears that
     * flag; otherwise the message keeps what 0, which pointHandler ignores.
     */
    private void notifyPageLoaded(int delayMillis) {
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                displayManager.setEpdModeNoneArea(View.EINK_MODE.EPD_NULL.getValue());
                Message msg = pointHandler.obtainMessage();
                if(showingPage) {
                    msg.what = MSG_FLAG_LOAD_PAGE;
                    showingPage = false;
                }
                msg.sendToTarget();
            }
        }, delayMillis);
    }

    /**
     * Unlike updateBackground, this blocks the calling thread for 200 ms, saves no ink, and leaves
     * input disabled; in showExistPage, drawNoteImage re-enables it.
     */
    private void applyBackground(int resId) {
        setEnable(false);
        setUIMode(1);
        if(resId == -1) {
            setBackground(null);
        } else {
            setBackground(this.context.getDrawable(resId));
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        displayManager.setEpdModeNoneArea(View.EINK_MODE.EPD_BG.getValue());
        invalidate();
        drawableId = resId;
    }

    /**
     * Ignored while busy. The page load message is scheduled before loadPage runs. When called on
     * delayHandler's thread, pageBitmap is therefore ready before drawNoteImage. A null or
     * missing path loads a blank page.
     */
    public void showExistPage(final String page, int resId) {
        if (redrawing || clearing || showingPage) {
            return;
        }
        // Set before any other step, so calls made meanwhile return early and notifyPageLoaded
        // knows to send the load message.
        showingPage = true;
        // Wipes native state, ink, queue and history, so the shown page starts a new undo chain.
        clearState();
        applyBackground(resId);
        // Only scheduled here; the message that draws the page is sent at least 300 ms later.
        notifyPageLoaded(200);

        currentPagePath = null;
        if (page != null && fileExists(page)) {
            currentPagePath = page;
        }
        loadPage(currentPagePath);
    }

    /**
     * Has native show the page file, or clear when there is none, draws the page into the ink
     * bitmap, and records it as the history base. It then resets the display mode, clears the
     * clearing flag and re-enables input.
     */
    private void drawNoteImage() {
        Log.d("WeNoteView_jar", "Flash test : +++++ drawNoteImage()");
        if(currentPagePath != null) {
            this.noteJni.native_show_image(this.currentPagePath);
        } else {
            this.noteJni.native_clear();
        }
        redrawPage();
        addToHistory();
        displayManager.setEpdModeNoneArea(View.EINK_MODE.EPD_NULL.getValue());
        invalidate();
        clearing = false;
        this.setEnable(true);
    }

    /**
     * Recycles any previous snapshot, keeps a bitmap made from the current ink, then erases the
     * ink; restoreSnapshot draws that snapshot back.
     */
    private void clearScreen() {
        Log.d("WeNoteView_jar", "Flash test : +++++ clearScreen()");
        if (snapshotBitmap != null && !snapshotBitmap.isRecycled()) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }
        if(noteBitmap != null) {
            snapshotBitmap = Bitmap.createBitmap(noteBitmap);
            noteBitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * BitmapHistory.add drops and recycles any redo entries past the current index, appends this
     * one, trims the oldest past 11, and moves the index to the end.
     */
    private void addToHistory() {
        Bitmap history = Bitmap.createBitmap(noteBitmap);
        bitmapHistory.add(history);
        int current = bitmapHistory.getCurrentIndex();
        Log.d("WeNoteView_jar",
                "Flash test : ++++ addCacheBitmap() mBmpCache current bmp id = "
                        + current);
    }

    /**
     * The stored bitmap is read over the view's width and height and drawn into the canvas area;
     * native gets the same bitmap. Afterwards undoing is cleared and input is re-enabled.
     */
    private void drawBitmapToNote(Bitmap bitmap) {
        if(bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        noteCanvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, canvasWidth, canvasHeight), strokePaint);
        invalidate();
        this.noteJni.native_draw_bitmap(bitmap);
        undoing = false;
        setEnable(true);
    }


    /**
     * Runs only when the index is above 0, so the base entry from the page load or clear stays the
     * floor. For example, index 3 erases the ink and draws entry 2, with input disabled while it
     * works.
     */
    public void unDo() {
        if (redrawing || clearing || undoing) {
            return;
        }
        int current = bitmapHistory.getCurrentIndex();
        if (current > 0) {
            setEnable(false);
            undoing = true;
            noteBitmap.eraseColor(Color.TRANSPARENT);
            drawBitmapToNote(bitmapHistory.undo());
        }
        Log.d("WeNoteView_jar", "Flash test : ++++ unDo() end");
    }

    /**
     * Runs only when newer entries remain after an undo, e.g. index 1 of 4 entries draws entry 2;
     * a new stroke's addToHistory drops those newer entries.
     */
    public void reDo() {
        if (redrawing || clearing || undoing) {
            return;
        }
        int current = bitmapHistory.getCurrentIndex();
        int last = bitmapHistory.size() - 1;
        if (current < last) {
            setEnable(false);
            undoing = true;
            noteBitmap.eraseColor(Color.TRANSPARENT);
            drawBitmapToNote(bitmapHistory.redo());
        }
    }



    /**
     * Only the stored flag and native change here; the Java drawing path reads each point's own
     * eraserEnable instead.
     */
    public void setEraserEnable(boolean set) {
        this.eraserEnabled = set;
        this.noteJni.native_set_eraser_enable(set ? 1 : 0);
    }

    public boolean isEraserEnable() {
        return this.eraserEnabled;
    }

    /**
     * Turning pressure off restores the fixed penWidth; while it is on, each move point sets the
     * width to its press times its penWidth.
     */
    public void setStrokesEnable(boolean set) {
        this.strokesEnabled = set;
        if(!this.strokesEnabled) {
            this.strokePaint.setStrokeWidth(this.penWidth);
        }
        this.noteJni.native_set_strokes_enable(set ? 1 : 0);
    }

    /**
     * Scales the stored pen width by pressure, e.g. 3 × 0.5 gives 1.5.
     */
    private void setStrokesWidth(float press) {
        float penWidth = this.penWidth * press;
        strokePaint.setStrokeWidth(penWidth);
    }

    public boolean isStrokesEnable() {
        return this.strokesEnabled;
    }

    /**
     * Non-positive or unchanged widths are ignored; otherwise the paint and native both get the
     * new width.
     */
    public void setPenWidth(int width) {
        if(width > 0 && this.penWidth != width) {
            this.penWidth = width;
            this.strokePaint.setStrokeWidth(this.penWidth);
            this.noteJni.native_set_pen_width(this.penWidth);
        }
    }

    /**
     * Same rule as setPenWidth, applied to the eraser paint and native.
     */
    public void setEraserWidth(int width) {
        if(width > 0 && this.eraserWidth != width) {
            this.eraserWidth = width;
            this.eraserPaint.setStrokeWidth(this.eraserWidth);
            this.noteJni.native_set_eraser_width(this.eraserWidth);
        }
    }

    public int getPenWidth() {
        return this.penWidth;
    }

    public int getEraserWidth() {
        return this.eraserWidth;
    }

    /**
     * Returns false while redrawing or when the file can't be opened for writing.
     */
    public boolean savePicture(String path, boolean hasBackground) {
        if (redrawing) {
            return false;
        }
        // Without a background requested, or with none ever set, only the ink is written.
        if (!hasBackground) {
            return saveToFile(path);
        }
        if (this.background == null) {
            return saveToFile(path);
        }
        // The composite is made at canvas size, as ARGB_8888 when the background isn't opaque so
        // its transparency is kept, and as RGB_565 otherwise.
        int w = canvasWidth;
        int h = canvasHeight;
        Bitmap newBitmap = Bitmap
                .createBitmap(
                        w,
                        h,
                        (this.background.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
        Canvas newCanvas = new Canvas(newBitmap);

        this.background.setBounds(0, 0, w, h);
        this.background.draw(newCanvas);
        // Ink from the canvas-size region is drawn over the background, unscaled, since both rects
        // are the same size.
        newCanvas
                .drawBitmap(noteBitmap, new Rect(0, 0, canvasWidth,
                        canvasHeight), new Rect(0, 0, w, h), null);

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so Bitmap.compress ignores the quality of 90.
            newBitmap.compress(Bitmap.CompressFormat.PNG, 90,
                    fileOutputStream);
            try {
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The composite is a temporary copy, recycled once it has been written.
        if (newBitmap != null && !newBitmap.isRecycled()) {
            newBitmap.recycle();
            newBitmap = null;
        }
        System.gc();
        // True once the stream opened, even if writing, flushing or closing failed afterwards.
        return fileOutputStream != null;
    }

    /**
     * Writes only noteBitmap, which is transparent where there is no ink. Returns false when the
     * file can't be opened for writing.
     */
    private boolean saveToFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            noteBitmap.compress(Bitmap.CompressFormat.PNG, 90,
                    fileOutputStream);
            try {
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileOutputStream != null;
    }

    private List<FlashPoint> getFlashPointList() {

        return null;
    }

    public void receiveEMREvent(int type, int code, int value, int paint) {
    }

    /**
     * Stored in a static field, so it replaces the handler for every view.
     */
    public void setTouchEventHander(Handler handler) {
        touchHandler = handler;
    }

    /**
     * Since viewHeight cancels out, dx is displayRect.left minus the raw y and dy is the raw x
     * minus displayRect.top, both clamped to the canvas. For example, with left 1200 and top 100,
     * the raw point (300, 200) maps to (1000, 200).
     */
    private void dispatchPoint(FlashPoint origPoint, boolean fromHandler) {
        float dx = (viewHeight - origPoint.y) - (viewHeight - displayRect.left);
        float dy = origPoint.x - displayRect.top;
        if (dx < 0) {
            dx = 0;
        }
        if (dx > canvasWidth) {
            dx = canvasWidth;
        }
        if (dy < 0) {
            dy = 0;
        }
        if (dy > canvasHeight) {
            dy = canvasHeight;
        }
        FlashPoint point = new FlashPoint(dx, dy, origPoint.penWidth, origPoint.press,
                origPoint.eraserEnable, origPoint.strokesEnable, origPoint.action);
        // The add takes the list's lock, so it waits while the dispatch thread is drawing.
        synchronized (flashPoints) {
            if (flashPoints.add(point)) {
                ++pointCount;
            }
        }
        // Points that came through pointHandler with arg1 of 1 are queued but not echoed.
        if (fromHandler) {
            return;
        }
        // The echoed WePoint keeps the raw coordinates, not the mapped ones.
        WePoint wePoint = new WePoint(origPoint.x, origPoint.y, origPoint.penWidth, origPoint.press,
                origPoint.eraserEnable, origPoint.strokesEnable, origPoint.action);
        sendTouchEvent(wePoint);
    }

    private void sendTouchEvent(WePoint point) {
        // With no handler set, the event is logged and dropped.
        if (touchHandler == null) {
            Log.i("WeNoteView_jar",
                    "Flash test : ++++ handPointEvent() mTouchHandler is null");
            return;
        }
        Message msg = touchHandler.obtainMessage();
        msg.what = TOUCH_EVENT;
        msg.obj = point;
        msg.sendToTarget();
    }

    /**
     * Polls the shared queue every 5 ms. When new points have arrived, it waits 5 ms, then draws
     * every point from dispatchIndex up to the queue's size, holding the queue's lock, which its
     * adds and clears take too.
     */
    private class PointDispatchThread extends Thread {
        /**
         * Volatile, so the false written by exitNativeOnly from another thread is seen by the
         * loop.
         */
        public volatile boolean running = true;

        public void setRunning(boolean flag) {
            running = flag;
        }

        @Override
        public void run() {
            while (running) {
                // This unlocked read only decides whether to sleep and take the lock; the size is
                // read again under the lock.
                int total = flashPoints.size();
                if (total > dispatchIndex) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (flashPoints) {
                        total = flashPoints.size();
                        int rest = total - dispatchIndex;
                        while (rest > 0) {
                            // Points are only appended between clears, so each index from
                            // dispatchIndex up to the locked size holds a point not yet drawn.
                            FlashPoint point = flashPoints.get(dispatchIndex);
                            if (point != null) {
                                drawPointEvent(point);
                            }
                            ++dispatchIndex;
                            rest = total - dispatchIndex;
                        }
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * A down resets the start point, cancels the UI-mode timer, and sets a fixed width when
     * pressure is off. The first move of a stroke draws a dot, and later moves draw a line from
     * the last point. An up saves a history snapshot and starts the timer, and action -1 moves the
     * last point without drawing.
     */
    private void drawPointEvent(FlashPoint point) {
        float x = point.x;
        float y = point.y;

        if(point.action == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
            uiModeTimer.cancel();
            if(point.strokesEnable == 0) {
                this.strokePaint.setStrokeWidth(point.penWidth);
            }
        } else if(point.action == MotionEvent.ACTION_MOVE) {
            if(this.noteBitmap == null) {
                // Rebuilds the bitmaps if exit freed them; this also adds a history entry.
                prepareBitmaps();
            }
            if(!drawingStarted) {
                if(point.eraserEnable == 1) {
                    this.noteCanvas.drawPoint(x, y,this.eraserPaint);
                } else {
                    if(point.strokesEnable == 1) {
                        this.strokePaint.setStrokeWidth(point.press * point.penWidth);
                    }
                    this.noteCanvas.drawPoint(x, y, this.strokePaint);
                }
                lastX = x;
                lastY = y;
                drawingStarted = true;
                handwritingExists = true;
                return;
            }
            // A last point of 0 on either axis means pen-up reset it, so a dot is drawn instead of
            // a line; a point lying exactly on the 0 edge takes this path too.
            if(lastX == 0 || lastY == 0) {
                if(x != 0 || y != 0) {
                    if(point.eraserEnable == 1) {
                        this.noteCanvas.drawPoint(x, y, this.eraserPaint);
                    } else {
                        if(point.strokesEnable == 1) {
                            this.strokePaint.setStrokeWidth(point.press * point.penWidth);
                        }
                        this.noteCanvas.drawPoint(x, y, this.strokePaint);
                    }
                    handwritingExists = true;
                }
            } else {
                if(point.eraserEnable == 1) {
                    this.noteCanvas.drawLine(lastX, lastY, x, y, this.eraserPaint);
                } else {
                    if(point.strokesEnable == 1) {
                        this.strokePaint.setStrokeWidth(point.press * point.penWidth);
                    }
                    this.noteCanvas.drawLine(lastX, lastY, x, y, this.strokePaint);
                }
                handwritingExists = true;
            }
            expandDirtyRect(x, y);
            lastX = x;
            lastY = y;
        } else if(point.action == MotionEvent.ACTION_UP) {
            lastX = 0;
            lastY = 0;
            invalidate();
            drawingStarted = false;
            // One snapshot per stroke, so each undo removes exactly one stroke.
            addToHistory();
            // Unless the next pen-down cancels it, the timer sets UI mode 1 after 1.5 s.
            uiModeTimer.start();
        }
        else if(point.action == -1) {
            lastX = x;
            lastY = y;
        }
    }


    /**
     * Consumes every touch without drawing, since strokes arrive through pointHandler instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }

    /**
     * Grows the rect to hold the segment from the last point to (x, y). Starting from (0,0,0,0),
     * last (10,20) and new (30,5) give right 30 and bottom 20, and left and top stay 0.
     */
    private void expandDirtyRect(float x, float y) {
        this.dirtyRect.left = Math.min(this.dirtyRect.left,
                Math.min(this.lastX, x));
        this.dirtyRect.right = Math.max(this.dirtyRect.right,
                Math.max(this.lastX, x));
        this.dirtyRect.top = Math.min(this.dirtyRect.top,
                Math.min(this.lastY, y));
        this.dirtyRect.bottom = Math.max(this.dirtyRect.bottom,
                Math.max(this.lastY, y));
    }

    /**
     * The ink is drawn unscaled at 0,0 over the background that the base View draws.
     */
    protected void onDraw(Canvas canvas) {
        if (this.noteBitmap != null && !noteBitmap.isRecycled()) {
            canvas.drawBitmap(this.noteBitmap, 0, 0, null);
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Any exception, such as a null path, yields false.
     */
    private boolean fileExists(String path) {
        try {
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Order matters because setEnable is ignored while redrawing. Enabling disables input before
     * the flag is set, and disabling clears the flag first so the re-enable reaches native.
     */
    public void setReDrawEnable(boolean enable) {
        if(enable) {
            this.setEnable(!enable);
            redrawing = enable;
        } else {
            redrawing = enable;
            this.setEnable(!enable);
        }
    }

    public boolean isReDrawDoing() {
        return redrawing;
    }

    public void drawPoint(WePoint wePoint) {

        // Points are dropped until initNative has run.
        if (!initialized) {
            return;
        }
        // Cancel, outside and pointer-down actions are dropped. Others go to native unchanged.
        if (wePoint.action == MotionEvent.ACTION_CANCEL || wePoint.action == MotionEvent.ACTION_OUTSIDE
                || wePoint.action == MotionEvent.ACTION_POINTER_DOWN) {
            return;
        }

        this.noteJni.native_draw_point(wePoint.x, wePoint.y, wePoint.penWidth,
                wePoint.press, wePoint.eraserEnable, wePoint.strokesEnable, wePoint.action);
    }

    /**
     * A one-shot 1.5 s countdown whose 100 ms ticks do nothing; onFinish sets UI mode 1.
     */
    public class UiModeTimer extends CountDownTimer {

        public UiModeTimer() {
            super(1500, 100);
        }

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            setUIMode(1);
            this.cancel();
        }
    }
}
