/*
 * Renders one chapter of a book onto a SurfaceView, turns pages with an animated effect, and
 * handles touches, hardware keys and bookmark ribbons. A chapter opens on a worker thread, which
 * builds a BookParser and a BookBodyView and runs initSetting to choose a FlipPage. It then
 * positions the text, loads the chapter's bookmarks and posts the outcome to the activity on the
 * main thread. Every draw goes through repaint and paint: a static page is rendered into
 * currentBitmap and blitted, while during a flip the two page bitmaps go to flipPage.onDraw. A
 * gesture runs onDown, onScroll, onUp, then flipPage(x, y) and createFlipPageBitmap; when no page
 * is left, flipChapter asks the activity for another chapter. Flags such as isFlipPageAnimation,
 * isChapterEnd and bDrawChapterStartTip are shared by these paths and by the worker threads.
 */
package com.milevia.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import com.api.content.BookContentFetcherCollection;
import com.brimeto.base.rank.BaseBook;
import com.brimeto.base.utils.FileHelper;
import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.app.util.ToastUtil;
import com.braletor.base.FlipPageCollection.AutoReadFlipPage;
import com.braletor.base.FlipPageCollection.CurlFlipPage;
import com.braletor.base.FlipPageCollection.FlipPage;
import com.braletor.base.FlipPageCollection.FlipPageCallBack;
import com.braletor.base.FlipPageCollection.HorizontalFlipPage;
import com.braletor.base.FlipPageCollection.NoneFlipPage;
import com.braletor.base.FlipPageCollection.OverlapFlipPage;
import com.braletor.base.FlipPageCollection.VerticalFlipPage;
import com.braletor.base.Tools;
import com.braletor.base.model.BookMarkInfo;
import com.braletor.base.model.ReadBookInfo;
import com.braletor.base.model.setting.FlipType;
import com.braletor.base.model.setting.SettingInfoV1;
import com.braletor.base.parser.BookParser;
import com.braletor.read.R;
import com.braletor.ui.XApp;
import com.braletor.ui.XWNovelReadActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both surfaceCreated and surfaceChanged only call repaint, because the surface canvas is
 * unavailable before creation, and any repaint issued earlier draws nothing.
 */
public class BookView extends SurfaceView implements SurfaceHolder.Callback, Serializable {
    
    public static GradientDrawable edgeLRShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x55000000,
                    0x00000000});
    /**
     * Drawn by drawBodyBackground as a 15 pixel strip down the left edge of every background. It
     * is static and shared by all instances, so its bounds are reset before each draw.
     */
    public static GradientDrawable leftEdgeLRShadowDrawable = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x45000000,
                    0x00000000});
    /**
     * Lays out and draws the chapter text. It is null until a chapter opens, it is replaced on
     * every open, and close releases it.
     */
    public BookBodyView bookBodyView;

    /**
     * Replaced by the application-wide settings object in getSettingInfo, so this initial instance
     * is only used until init runs.
     */
    private SettingInfoV1 settingInfo = new SettingInfoV1();
    /**
     * The background picture path that bgTileBmp was loaded from; setBgBitmap compares it with the
     * configured path so it can skip reloading an unchanged picture.
     */
    private String currentThemeName;
    
    /**
     * Drawing area in pixels, taken from the display in init and updated by onSizeChanged;
     * bitmaps, hit tests and flip pages are all sized from width and height.
     */
    private int height = 0;
    private int width;
    /**
     * Stays 0 unless the status bar setting is on; init then subtracts it from the display height.
     */
    private int titlebarHeight = 0;

    private Bitmap bgTileBmp;
    /**
     * Off-screen page images: currentBitmap holds the page being left and nextBitmap the page
     * arriving. Each is allocated lazily at width by height in ARGB_4444, recycled and nulled by
     * recycleBitmap, and recreated on next use.
     */
    private Bitmap nextBitmap;
    private Bitmap currentBitmap;

    private SurfaceHolder surfaceHolder;

    /**
     * Fixed at 1.0 by init, it multiplies the pixel constants: scrollMin (10), the status bar
     * height (25) and the autoFlip inset (48).
     */
    private float scale = 1.0f;

    /**
     * Chapter name and book name, passed to BookBodyView when it is built.
     */
    private String bottomContent = "";
    private String topContent = "";

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Text offset recorded just before each flip, so that the backPage callback can restore it
     * when a flip animation is cancelled.
     */
    private int currentPagePos = -1;

    private FlipPage flipPage = null;
    /**
     * Set when the BACK key goes down, so that only a matching key up acts on it.
     */
    private boolean isBack = false;
    /**
     * Becomes true once both page bitmaps are prepared for the current gesture, so later onScroll
     * calls do not advance the text again; onDown resets it.
     */
    private boolean isCreatBitmap = false;
    /**
     * While true, paint hands both page bitmaps to flipPage for the animation instead of drawing
     * the static page.
     */
    public boolean isFlipPageAnimation = false;
    
    /**
     * True when a gesture starts in the centre cell (menu) or on the bookmark ribbon; moving
     * farther than scrollMin clears it, and later moves are then treated as a page drag.
     */
    private boolean isTounchMenu = false;
    private boolean isTouchBookMark = false;
    /**
     * Set by drawBookMark when the last rendered page showed a ribbon; isBookMarkArea only
     * hit-tests while it is set.
     */
    private boolean isDrawBookMark = false;
    /**
     * True while an add or delete ribbon animation thread runs; onTouchEvent ignores normal
     * touches meanwhile.
     */
    private boolean isBookMarkAnimation = false;
    /**
     * Becomes true once a move passes scrollMin along the flip axis; from then on every move is
     * forwarded to onScroll.
     */
    private boolean isScroll = false;
    private int scrollMin = 10;
    private float startX = 0;
    private float startY = 0;
    /**
     * Direction recorded when flipPage finds no page to show; onUp passes it to flipChapter.
     */
    private boolean isFlipNextChapter = false;
    private boolean isOnDown = false;
    /**
     * Set when the body has no further page in the requested direction, which blocks further page
     * preparation for the rest of the gesture; onDown clears it.
     */
    private boolean isChapterEnd = false;
    /**
     * Book and chapter identifiers used as the query keys in getAllBookMark.
     */
    private String bookId = "";
    private String chapterId = "";
    private String chapterName = "";
    /**
     * Vertical offset of the ribbon, animated from minus the drawable height to 0 when adding and
     * from 0 upward when deleting.
     */
    private int bookMarkY = 0;
    /**
     * Bookmarks of the open chapter, reloaded by getAllBookMark after every change.
     */
    private List<BookMarkInfo> bookmarkUiList = new ArrayList<BookMarkInfo>();

    public XWNovelReadActivity bookActivity;
    /**
     * Main-thread handler used by the worker threads to post loading and result calls to the
     * activity.
     */
    private Handler mMainHandler;

    /**
     * When true, the page shown is the chapter title page drawn by drawChapterStartTip rather than
     * text. It acts as a virtual page before the first text page.
     */
    private boolean bDrawChapterStartTip;

    private String bookName;

    private BookParser bookParser;
    /**
     * Right shadow width plus 3 pixels; it keeps clipped backgrounds and the bookmark ribbon clear
     * of the right shadow.
     */
    private int mRightShadowWidth = 0;

    boolean deleteFlag = false;

    private Paint startTipPaint = new Paint();

    /**
     * Decoded at construction; recycleBitmap nulls it, so every user recreates it lazily from the
     * same resource.
     */
    private Drawable mBookmarkDrawable = new BitmapDrawable(
            XApp.getInstance().getResources(), BitmapFactory.decodeResource(
                    XApp.getInstance().getResources(),
                    R.drawable.ft_read_top_add_bookmark));

    /**
     * Tiled down the right edge by drawBodyBackground.
     */
    private Bitmap readBgRightShadowBg;


    /**
     * The context is cast to XWNovelReadActivity, so this view can only be built by that activity.
     * The shadow bitmap is decoded before init because init already paints.
     */
    public BookView(Context context) {
        super(context);
        readBgRightShadowBg = BitmapFactory.decodeResource(
                XApp.getInstance().getResources(),
                R.drawable.ft_read_bg_right);
        mRightShadowWidth = readBgRightShadowBg.getWidth() + 3;
        setWillNotDraw(true);
        init((XWNovelReadActivity) context);
    }

    /**
     * Measures the display, registers this view for surface callbacks, loads settings and the
     * background, and tries a first repaint. Before the surface exists lockCanvas yields null and
     * nothing is drawn.
     */
    public void init(XWNovelReadActivity bookActivity) {
        this.bookActivity = bookActivity;
        mMainHandler = new Handler(Looper.getMainLooper());
        scale = 1.0f;
        scrollMin = (int) (scale * 10);
        // At scale 1 the status bar takes 25 pixels; on a 1080 by 1920 display the drawing height
        // becomes 1895.
        if (XApp.getInstance().getAppSetting().isStatebar()) {
            titlebarHeight = (int) (scale * 25);
        }
        width = this.bookActivity.getWindowManager().getDefaultDisplay().getWidth();
        height = this.bookActivity.getWindowManager().getDefaultDisplay().getHeight() - titlebarHeight;
        // The static bookView always refers to the most recently initialised view; close clears
        // it.
        bookView = this;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Reverses the setWillNotDraw(true) made in the constructor before init was called.
        setWillNotDraw(false);

        getSettingInfo();
        setBgBitmap();
        repaint();
    }

    /**
     * Resolves the local cache file for a chapter from the book built from readInfo and the
     * chapter order string.
     */
    private String getChapterPath(ReadBookInfo readInfo, String iorder) {
        return BookContentFetcherCollection.getChapterLocalCachePath(
                BaseBook.createFromReadInfo(readInfo), iorder);
    }

    /**
     * Shows the loading indicator on the main thread, then loads the cached chapter file on a new
     * thread. On success the page is placed at readInfo.readOffset, or at the chapter's end when
     * toEnd is set, and then drawn or auto-read started. The activity always receives
     * dismissLoading and, unless an exception escapes, a success or failure callback.
     */
    public void openBookWithContentCachedReady(final ReadBookInfo readInfo,
            final boolean toEnd) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (bookActivity != null) {
                        bookActivity.showLoading();
                    }
                }
            });
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean result = false;
                    // Cleared first so that no title page from the previous chapter is drawn while
                    // the new one loads.
                    bDrawChapterStartTip = false;
                    String iorder = readInfo.chapterId;
                    bookName = readInfo.name;
                    bookId = readInfo.getId();
                    chapterName = readInfo.chapterName;
                    chapterId = readInfo.chapterId;
                    bottomContent = readInfo.chapterName;
                    topContent = readInfo.name;
                    String bdFileName = getChapterPath(readInfo, iorder + "");
                    // The previous chapter's parser is closed before it is replaced, so only one
                    // chapter file is held open.
                    if (bookParser != null) {
                        bookParser.close();
                    }
                    bookParser = null;
                    bookParser = new BookParser(bdFileName);
                    // A totalSize of 1 or less is treated as an unusable chapter: the parser is
                    // closed, the cached file is deleted and failure is reported.
                    if (bookParser.totalSize > 1) {

                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        bookName = readInfo.name;
                        bookId = readInfo.getId();
                        chapterId = iorder;
                        chapterName = readInfo.chapterName;
                        bottomContent = readInfo.chapterName;
                        topContent = readInfo.name;
                        // The title page appears only when the chapter opens at its beginning:
                        // readOffset 0 with toEnd false shows it, while toEnd true or readOffset
                        // 500 goes straight to text.
                        bDrawChapterStartTip = !toEnd
                                && readInfo.readOffset <= 0;
                        // The old body view is dropped before the new one is built for the new
                        // parser.
                        if (bookBodyView != null) {

                            bookBodyView = null;
                            System.gc();
                            System.gc();
                        }
                        bookBodyView = new BookBodyView(bookActivity,
                                bookParser, topContent, bottomContent);

                        // Must run after bookBodyView exists, because it pushes typography into
                        // it, reflows it and builds flipPage; positioning comes after, on the
                        // reflowed pages.
                        initSetting(false);
                        // toEnd is used when arriving from the next chapter by flipping backward,
                        // so the reader lands on the last page.
                        if (toEnd) {
                            bookBodyView.toChapterEnd();
                        } else {
                            bookBodyView.setPosition(readInfo.readOffset);
                        }

                        // Clears gesture and animation state left over from the previous chapter
                        // so a late move or up event does not continue an old flip.
                        isFlipPageAnimation = false;
                        isOnDown = false;
                        bookActivity.menuAddBookHistory();
                        // Loads bookmarks for the bookId and chapterId just assigned.
                        getAllBookMark();
                        result = true;
                        if (isAutoReadMode()) {
                            doInitAutoRead();
                        } else {
                            repaint();
                        }
                    } else {
                        bookParser.close();
                        FileHelper.deleteFileSafely(new File(bdFileName));
                    }

                    final boolean finalResult = result;
                    // Reported on the main thread; clearing the static flip-chapter flag lets
                    // onTouchEvent accept touches again.
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (bookActivity != null
                                    && !bookActivity.isFinishing()) {
                                XWNovelReadActivity.setIsFlipChapter(false);
                                bookActivity.dismissLoading();
                                if (finalResult) {
                                    bookActivity.doAfterOpenBookContentOk();
                                } else {
                                    bookActivity.doAterOpenBookContentFailed();
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    try {
                        if (bookParser != null) {
                            bookParser.close();
                            bookParser = null;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    e.printStackTrace();
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (bookActivity != null
                                    && !bookActivity.isFinishing()) {
                                bookActivity.dismissLoading();
                            }
                            XWNovelReadActivity.setIsFlipChapter(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Ends any text selection first. The first layout pass, where the old size is 0, only records
     * the new size. Later size changes stop auto reading, drop bitmaps sized for the old
     * dimensions, reload the background and reflow the text at the new size.
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
            int oldHeight) {
        try {
            if (bookBodyView != null && bookBodyView.isSelectText()) {
                bookBodyView.menuSelectText();
            }
            if (newWidth != width || newHeight != height) {
                width = newWidth;
                height = newHeight;

                if (oldWidth == 0 || oldHeight == 0) {
                    return;
                }
                if (isAutoReadMode()) {
                    stopAutoRead();
                }
                recycleBitmap();
                setBgBitmap();
                // A fontHeight of 0 means the body has not been configured yet, so there is
                // nothing to reflow.
                if (bookBodyView != null && bookBodyView.fontHeight != 0) {
                    isFlipPageAnimation = false;
                    bookBodyView.flushPage(width, height);
                    if (flipPage != null) {
                        // Flip pages work on the text width, which excludes the body's horizontal
                        // padding.
                        flipPage.setScreenSize(width - bookBodyView.horizontalPadding, height);
                    }
                    if (isAutoReadMode()) {
                        doInitAutoRead();
                    }
                } else if (isAutoReadMode()) {
                    doInitAutoRead();
                } else {
                    repaint();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the main thread and from worker threads (chapter loading, ribbon animation). The
     * canvas is unlocked only when it was obtained, and a null canvas (no surface yet) skips
     * drawing.
     */
    public void repaint() {
        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                paint(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * During an animation, both bitmaps must be valid; otherwise the flag is dropped and the next
     * repaint draws the static page. The static path re-renders the current page into
     * currentBitmap with its background and blits it at the origin.
     */
    private void paint(Canvas canvas) {
        try {
            if (isFlipPageAnimation) {
                if (currentBitmap != null && !currentBitmap.isRecycled() && nextBitmap != null && !nextBitmap.isRecycled()) {
                    drawBodyBackground(canvas);
                    // Background is painted under the animation because non-curl page bitmaps are
                    // rendered without one.
                    flipPage.onDraw(canvas, currentBitmap, nextBitmap);
                } else {
                    isFlipPageAnimation = false;
                }
            } else {
                saveCurrentBitmap(true);
                if (canvas != null && currentBitmap != null && !currentBitmap.isRecycled()) {
                    canvas.drawBitmap(currentBitmap, 0, 0, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (isFlipPageAnimation) {
                isFlipPageAnimation = false;
            }
        }
    }

    /**
     * Fills the whole canvas with either the settings colour or the background picture, then adds
     * the left gradient and the tiled right shadow. Failures are printed and leave a partly drawn
     * background.
     */
    private void drawBodyBackground(Canvas canvas) {
        try {
            if (bgTileBmp == null || bgTileBmp.isRecycled()) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(settingInfo.getBgColor());
                canvas.drawRect(0, 0, width, height, paint);
            } else {
                int bmpWidth = bgTileBmp.getWidth();
                int bmpHeight = bgTileBmp.getHeight();
                switch (settingInfo.getBgFillMode()) {
                // Scales each axis independently to the view: a 360 by 640 picture on a 720 by
                // 1280 view gets factors 2 and 2.
                case fullscreen:
                    Matrix metrix = new Matrix();
                    float scaleWidth = width * 1.0f / bmpWidth;
                    float scaleHeight = height * 1.0f / bmpHeight;
                    metrix.preScale(scaleWidth, scaleHeight);
                    metrix.postTranslate(0, 0);
                    canvas.drawBitmap(bgTileBmp, metrix, paint);
                    break;
                // Uses one factor for both axes, the larger of the two, and centres the overflow.
                // On a 1080 by 1920 view with a 1000 by 1000 picture the factors are 1.08 and
                // 1.92, so 1.92 wins; the scaled width is 1920 and the picture shifts left by
                // (1920 - 1080) / 2 = 420.
                case stretch:
                    Matrix stretchMetrix = new Matrix();
                    float scaleWidth2 = width * 1.0f / bmpWidth;
                    float scaleHeight2 = height * 1.0f / bmpHeight;
                    float offsetX = 0;
                    float offsetY = 0;
                    float scaleScreen;
                    if (scaleWidth2 < scaleHeight2) {
                        scaleScreen = scaleHeight2;
                        offsetX = bmpWidth * scaleScreen;
                        offsetX = (offsetX - width) / 2;
                    } else {
                        scaleScreen = scaleWidth2;
                        offsetY = bmpHeight * scaleScreen;
                        offsetY = (offsetY - height) / 2;
                    }
                    stretchMetrix.preScale(scaleScreen, scaleScreen);
                    stretchMetrix.postTranslate(-offsetX, -offsetY);
                    canvas.drawBitmap(bgTileBmp, stretchMetrix, paint);
                    break;
                // Both tile modes repeat the picture unmirrored from the origin; posX and posY are
                // 0, so the offsets are 0. A 256 pixel tile on a 1080 wide view gives columns at
                // 0, 256, 512, 768 and 1024.
                case tile:
                case tileMirror:
                    int posX = 0;
                    int posY = 0;
                    int offX = posX % bmpWidth;
                    int offY = posY % bmpHeight;
                    int maxX = offX + width;
                    int maxY = offY + height;
                    for (int ox = 0; ox < maxX; ox += bmpWidth) {
                        int sx = ox - offX;
                        for (int oy = 0; oy < maxY; oy += bmpHeight) {
                            int sy = oy - offY;
                            canvas.drawBitmap(bgTileBmp, sx, sy, paint);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            leftEdgeLRShadowDrawable.setBounds(0, 0, 15, canvas.getHeight());// 设置绘制区域
            leftEdgeLRShadowDrawable.draw(canvas);
            if (readBgRightShadowBg != null) {
                int shadowHeight = readBgRightShadowBg.getHeight();
                // One extra tile covers the remainder: a height of 1895 with a 100 pixel shadow
                // gives 19 tiles, reaching 1900.
                int count = height / shadowHeight + 1;
                for (int i = 0; i < count; i++) {
                    canvas.drawBitmap(readBgRightShadowBg, width - readBgRightShadowBg.getWidth(),
                            shadowHeight * i, null);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @Title: drawBodyBackgroundWithoutRightShadow
     * @Description: 在绘制背景时去除右阴影的绘制
     * @param canvas
     * @return: void
     */
    private void drawBodyBackgroundWithoutRightShadow(Canvas canvas) {
        // save and restore keep the clip from leaking into the text or title drawn afterwards; the
        // clip drops the rightmost mRightShadowWidth columns.
        canvas.save();
        Rect rect = new Rect();
        rect.set(0, 0, canvas.getWidth() - mRightShadowWidth, canvas.getHeight());
        canvas.clipRect(rect);
        drawBodyBackground(canvas);
        canvas.restore();
    }

    /**
     * Splits the view into a 3 by 3 grid and reports the centre cell. On a 1080 by 1895 view, a
     * touch at (500, 900) gives cell x 1500 / 1080 = 1 and y 2700 / 1895 = 1, so it is the menu
     * area.
     */
    private boolean isMenuArea(MotionEvent event) {
        int x = (int) (event.getX() * 3) / width;
        int y = (int) (event.getY() * 3) / height;
        if (y == 1 && x == 1) {
            return true;
        }
        return false;
    }

    /**
     * Hit-tests against the bounds drawBookMark last set, widened by 30 pixels on each side and
     * extended 50 pixels below. It only matches while a ribbon is shown.
     */
    private boolean isBookMarkArea(MotionEvent event) {
        if (mBookmarkDrawable == null) {
            mBookmarkDrawable = new BitmapDrawable(
                    XApp.getInstance().getResources(),
                    BitmapFactory.decodeResource(XApp.getInstance().getResources(),
                            R.drawable.ft_read_top_add_bookmark));
        }
        if (isDrawBookMark) {
            float x = event.getX();
            float y = event.getY();
            Rect bookmarkRect = mBookmarkDrawable.copyBounds();
            bookmarkRect.set(bookmarkRect.left - 30, bookmarkRect.top, bookmarkRect.right + 30,
                    bookmarkRect.bottom + 50);
            if (bookmarkRect.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters run in order: a chapter change in progress swallows everything; in auto-read mode a
     * down toggles the menu; an open menu closes on up; text selection receives the raw events; a
     * running ribbon animation blocks input. Only then does the tap and drag logic run. Returning
     * true keeps the rest of the event stream coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (XWNovelReadActivity.isIsFlipChapter()) {
                return true;
            }
            if (isAutoReadMode()) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    break;
                case MotionEvent.ACTION_DOWN:
                    bookActivity.triggleMenu();
                    break;
                }
                return true;
            }
            if (bookActivity.isOpenMenu()) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    bookActivity.closePopDialog();
                    break;
                }
                return true;
            }
            if (bookBodyView != null && bookBodyView.isSelectText()) {
                bookBodyView.onTouchEvent(event);
            } else {
                if (isBookMarkAnimation) {
                    return true;
                }

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isOnDown = true;
                    // Every down reaches onDown, even on the menu or ribbon, so a tap that turns
                    // into a drag already has its start point and the flip page has seen the down.
                    if (isMenuArea(event)) {
                        isTounchMenu = true;
                        onDown(event.getX(), event.getY());
                    } else if (isBookMarkArea(event)) {
                        isTouchBookMark = true;
                        onDown(event.getX(), event.getY());
                    } else {
                        onDown(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isTounchMenu) {
                        // Moving more than scrollMin turns the menu tap into an ordinary gesture;
                        // the next move event then takes the page drag branch.
                        if ((float) Math.hypot(event.getX() - startX, event.getY() - startY) > scrollMin) {
                            isTounchMenu = false;
                        }
                    } else if (isTouchBookMark) {
                        if ((float) Math.hypot(event.getX() - startX, event.getY() - startY) > scrollMin) {
                            isTouchBookMark = false;
                        }
                    } else {
                        if (isOnDown) {
                            if (!isScroll) {
                                // The drag threshold is measured along the flip axis: Y for
                                // vertical, X for the others. The none type never starts a scroll,
                                // so it flips only on up.
                                switch (settingInfo.getReadFlipType()) {
                                case none:
                                    break;
                                case vertical:
                                    if (Math.abs(event.getY() - startY) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                    break;
                                case overLap:
                                    if (Math.abs(event.getX() - startX) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                    break;
                                case curl:
                                    if (Math.abs(event.getX() - startX) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                    break;
                                case slide:
                                    if (Math.abs(event.getX() - startX) > scrollMin) {
                                        isScroll = true;
                                        onScroll(event.getX(), event.getY());
                                    }
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                onScroll(event.getX(), event.getY());
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isOnDown) {
                        isOnDown = false;
                        // A still tap in the centre toggles the menu and a tap on the ribbon
                        // deletes bookmarks. A drag ends at the finger position, while a plain tap
                        // replays the down point so flipPage decides by which half was touched.
                        if (isTounchMenu) {
                            isTounchMenu = false;
                            bookActivity.triggleMenu();
                        } else if (isTouchBookMark) {
                            isTouchBookMark = false;
                            deleteBookMark();
                        } else {
                            if (isScroll) {
                                onUp(event.getX(), event.getY());
                            } else {
                                onUp(startX, startY);
                            }
                        }
                        isScroll = false;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Resets the per-gesture flags and stores the start point used by the drag thresholds.
     * flipPage must already exist, which initSetting ensures.
     */
    public boolean onDown(float x, float y) {
        isFlipPageAnimation = false;
        startX = x;
        startY = y;
        isCreatBitmap = false;
        isChapterEnd = false;
        flipPage.onDown(x, y);
        return true;
    }

    /**
     * The first call that manages to prepare both bitmaps starts the animation; once isChapterEnd
     * is set, moves do nothing.
     */
    public boolean onScroll(float x, float y) {
        if (!isChapterEnd && flipPage(x, y)) {
            isFlipPageAnimation = true;
            flipPage.onScroll(x, y);
        }
        return true;
    }

    /**
     * When no page exists in the chosen direction, the gesture becomes a chapter change in the
     * isFlipNextChapter direction. If isChapterEnd was already set during the drag, the direction
     * recorded then is used.
     */
    public boolean onUp(float x, float y) {
        if (!isChapterEnd && flipPage(x, y)) {
            isFlipPageAnimation = true;
            flipPage.onUp(x, y);
        } else {
            flipChapter(isFlipNextChapter);
        }
        return true;
    }

    /**
     * Simulates a tap at a point that flipPage maps to the wanted direction. With width 1080,
     * height 1895 and an inset of 48, a curl next tap lands at x 984, where (984 * 2) / 1080 = 1
     * gives the next page, and x 96 gives 0. Vertical uses y 1847 or 48; none uses x 810 or 216.
     */
    private void autoFlip(boolean isNext) {
        try {
            float triggerDragDelta = scale * 48.0f;
            float startX = 0;
            float startY = 0;

            switch (settingInfo.getReadFlipType()) {
            case none:
                if (isNext) {
                    startX = width * 0.75f;
                    startY = height / 2;
                } else {
                    startX = width * 0.20f;
                    startY = height / 2;
                }
                break;
            case vertical:
                startX = triggerDragDelta * 2;
                if (isNext) {
                    startY = height - triggerDragDelta;
                } else {
                    startY = triggerDragDelta;
                }
                break;
            case overLap:
                if (isNext) {
                    startX = width - triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                } else {
                    startX = triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                }
                break;
            case curl:
                if (isNext) {
                    startX = width - triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                } else {
                    startX = triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                }
                break;
            case slide:
                if (isNext) {
                    startX = width - triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                } else {
                    startX = triggerDragDelta * 2;
                    startY = height - triggerDragDelta;
                }
                break;
            default:
                break;
            }

            // onDown copies these local coordinates into the startX and startY fields, so for
            // overLap and slide the drag length is 0 and the half-screen test decides.
            onDown(startX, startY);
            onUp(startX, startY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a direction from the touch and the flip type, then prepares both page bitmaps. It
     * returns false, after setting isFlipNextChapter, only when createFlipPageBitmap fails. Once
     * prepared, or for auto_read, or when an exception is caught, it returns true.
     */
    private boolean flipPage(float x, float y) {
        try {
            if (isCreatBitmap) {
                return true;
            }
            switch (settingInfo.getReadFlipType()) {
            case none:
                // (x * 2) / width is 0 on the left half and 1 on the right: at width 1080, x 400
                // gives 0 (previous page) and x 700 gives 1 (next page).
                switch ((int) (x * 2) / width) {
                case 0:
                    if (!createFlipPageBitmap(false)) {
                        isFlipNextChapter = false;
                        return false;
                    }
                    break;
                case 1:
                    if (!createFlipPageBitmap(true)) {
                        isFlipNextChapter = true;
                        return false;
                    }
                    break;
                }
                break;
            case vertical:
                switch ((int) (y * 2) / height) {
                case 0:
                    if (!createFlipPageBitmap(false)) {
                        isFlipNextChapter = false;
                        return false;
                    }
                    break;
                case 1:
                    if (!createFlipPageBitmap(true)) {
                        isFlipNextChapter = true;
                        return false;
                    }
                    break;
                }
                break;
            case overLap:
                // Dragging right past scrollMin goes back, dragging left goes forward, and a short
                // movement falls back to which half was touched.
                float length = x - startX;
                if (length > scrollMin) {
                    if (!createFlipPageBitmap(false)) {
                        isFlipNextChapter = false;
                        return false;
                    }
                } else if (length < -scrollMin) {
                    if (!createFlipPageBitmap(true)) {
                        isFlipNextChapter = true;
                        return false;
                    }
                } else {
                    switch ((int) (x * 2) / width) {
                    case 0:
                        if (!createFlipPageBitmap(false)) {
                            isFlipNextChapter = false;
                            return false;
                        }
                        break;
                    case 1:
                        if (!createFlipPageBitmap(true)) {
                            isFlipNextChapter = true;
                            return false;
                        }
                        break;
                    }
                }
                break;
            case curl:
                // In the left half the drag direction decides, and without a clear drag it goes
                // back; a touch starting in the right half always goes forward.
                switch ((int) (x * 2) / width) {
                case 0:
                    if (x - startX > scrollMin) {
                        if (!createFlipPageBitmap(false)) {
                            isFlipNextChapter = false;
                            return false;
                        }
                    } else if (x - startX < -scrollMin) {
                        if (!createFlipPageBitmap(true)) {
                            isFlipNextChapter = true;
                            return false;
                        }
                    } else {
                        if (!createFlipPageBitmap(false)) {
                            isFlipNextChapter = false;
                            return false;
                        }
                    }
                    break;
                case 1:
                    if (!createFlipPageBitmap(true)) {
                        isFlipNextChapter = true;
                        return false;
                    }
                    break;
                }
                break;
            case slide:
                if (x - startX > scrollMin) {
                    if (!createFlipPageBitmap(false)) {
                        isFlipNextChapter = false;
                        return false;
                    }
                } else if (x - startX < -scrollMin) {
                    if (!createFlipPageBitmap(true)) {
                        isFlipNextChapter = true;
                        return false;
                    }
                } else {
                    switch ((int) (x * 2) / width) {
                    case 0:
                        if (!createFlipPageBitmap(false)) {
                            isFlipNextChapter = false;
                            return false;
                        }
                        break;
                    case 1:
                        if (!createFlipPageBitmap(true)) {
                            isFlipNextChapter = true;
                            return false;
                        }
                        break;
                    }
                }
                break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Hands the chapter change to the activity; the backward request passes true to
     * previousChapter.
     */
    private void flipChapter(boolean isFlipNext) {
        if (isFlipNext) {
            bookActivity.nextChapter();
        } else {
            bookActivity.previousChapter(true);
        }
    }

    /**
     * Records the current offset for cancellation, snapshots the current page, moves the body one
     * page, and renders the arriving page into nextBitmap. Only curl draws the background into
     * both bitmaps; other types leave it transparent and let paint draw it underneath. It returns
     * false when no page exists in that direction or on any exception.
     */
    private boolean createFlipPageBitmap(boolean isNext) {
        try {
            currentPagePos = getOffset();

            switch (settingInfo.getReadFlipType()) {
            case none:
                break;
            case vertical:
                saveCurrentBitmap(false);
                break;
            case overLap:
                saveCurrentBitmap(false);
                break;
            case curl:
                saveCurrentBitmap(true);
                break;
            case slide:
                saveCurrentBitmap(false);
                break;
            case auto_read:
                saveCurrentBitmap(false);
                break;
            
            default:
                break;
            }

            if (isNext) {
                // Leaving the title page forward shows the first text page without advancing the
                // body, since the body already sits at the start.
                if (bDrawChapterStartTip) {
                    bDrawChapterStartTip = false;
                } else {
                    if (bookBodyView != null) {
                        boolean flag = bookBodyView.nextPage();
                        if (!flag) {
                            bDrawChapterStartTip = false;
                            isChapterEnd = true;
                            isFlipPageAnimation = false;
                            return false;
                        }
                    }
                }
            } else {
                // The title page is the first page of a chapter, so going back from it reports the
                // chapter end and leads to the previous chapter.
                if (bDrawChapterStartTip) {
                    bDrawChapterStartTip = false;
                    isChapterEnd = true;
                    isFlipPageAnimation = false;
                    return false;
                } else {
                    if (bookBodyView != null) {
                        // At the first text page backPage returns false, and the title page
                        // becomes the arriving page. A second backward flip from there fails and
                        // changes chapter.
                        boolean flag = bookBodyView.backPage();
                        if (!flag && !bDrawChapterStartTip) {
                            bDrawChapterStartTip = true;
                        }
                    }
                }

            }

            switch (settingInfo.getReadFlipType()) {
            case none:
                createNextBitmap(false);
                break;
            case vertical:
                createNextBitmap(false);
                break;
            case overLap:
                createNextBitmap(false);
                break;
            case curl:
                createNextBitmap(true);
                break;
            case slide:
                createNextBitmap(false);
                break;
            case auto_read:
                createNextBitmap(false);
                break;
            
            default:
                break;
            }

            // Tells the animation which way to move and prevents re-preparation for the rest of
            // the gesture.
            isCreatBitmap = true;
            flipPage.setFlipNextPage(isNext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears currentBitmap to transparent and draws either the title page or the body text with
     * its ribbon. Without a body only the background is drawn. With isDrawBgColor false the title
     * page still gets a background (without the right shadow), but text pages stay transparent.
     */
    private void saveCurrentBitmap(boolean isDrawBgColor) {
        try {
            if (currentBitmap == null) {
                currentBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_4444);
            }
            
            Canvas canvas = new Canvas(currentBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (bookBodyView != null) {
                if (bDrawChapterStartTip) {
                    if (isDrawBgColor) {
                        drawBodyBackground(canvas);
                    } else {
                        drawBodyBackgroundWithoutRightShadow(canvas);
                    }
                    drawChapterStartTip(canvas);
                } else {
                    if (isDrawBgColor) {
                        drawBodyBackground(canvas);
                    }
                    bookBodyView.draw(canvas);
                    drawBookMark(canvas);
                }
            }else{
                drawBodyBackground(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rendering as saveCurrentBitmap but into nextBitmap; without a body the bitmap is left
     * as it was.
     */
    private void createNextBitmap(boolean isDrawBgColor) {
        try {
            if (nextBitmap == null) {
                nextBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_4444);
            }
            if (bookBodyView != null) {
                Canvas canvas = new Canvas(nextBitmap);
                if (bDrawChapterStartTip) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (isDrawBgColor) {
                        drawBodyBackground(canvas);
                    } else {
                        drawBodyBackgroundWithoutRightShadow(canvas);
                    }
                    drawChapterStartTip(canvas);
                } else {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    if (isDrawBgColor) {
                        drawBodyBackground(canvas);
                    }
                    bookBodyView.draw(canvas);
                    drawBookMark(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true consumes the key. While a finger is down every key is swallowed. BACK or MENU
     * during a flip stops the animation at once. Volume keys are consumed on down when volume
     * flipping is enabled and act on up. BACK acts on up only after its own down: it closes the
     * menu, ends selection, or closes the activity and returns false.
     */
    public boolean onKey(int keyCode, KeyEvent event) {
        try {
            if (isOnDown) {
                return true;
            }
            if (flipPage != null) {
                if (isFlipPageAnimation) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU) {
                        flipPage.stopAnimation();
                        isFlipPageAnimation = false;
                        repaint();
                    }
                }
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return settingInfo.isFilp_volume() ? true : false;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    return settingInfo.isFilp_volume() ? true : false;
                case KeyEvent.KEYCODE_BACK:
                    isBack = true;
                    break;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (isBack) {
                        if (bookActivity.isOpenMenu()) {
                            bookActivity.closePopDialog();
                            return true;
                        } else {
                            if (bookBodyView != null
                                    && bookBodyView.isSelectText()) {
                                bookBodyView.menuSelectText();
                            } else {
                                bookActivity.doClose();
                                return false;
                            }
                        }
                    }
                    isBack = false;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (bookBodyView != null && bookBodyView.isSelectText()) {
                        bookBodyView.menuSelectText();
                    }
                    if (settingInfo.isFilp_volume()) {
                        if (bookActivity.isOpenMenu()) {
                            bookActivity.closePopDialog();
                        } else {
                            autoFlip(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (bookBodyView != null && bookBodyView.isSelectText()) {
                        bookBodyView.menuSelectText();
                    }
                    if (settingInfo.isFilp_volume()) {
                        if (bookActivity.isOpenMenu()) {
                            bookActivity.closePopDialog();
                        } else {
                            autoFlip(false);
                        }
                        return true;
                    } else {
                        return false;
                    }
                case KeyEvent.KEYCODE_MENU:
                    if (bookBodyView != null && bookBodyView.isSelectText()) {
                        bookBodyView.menuSelectText();
                    }
                    bookActivity.triggleMenu();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns -1 when no chapter is open.
     */
    public int getOffset() {
        return bookBodyView != null ? bookBodyView.getStartPosition() : -1;
    }

    public String getFirstLine() {
        return bookBodyView != null ? bookBodyView.getFirstLine() : "";
    }

    /**
     * Releases the parser, the body view and all bitmaps, then clears the static reference. Each
     * step has its own try so one failure does not skip the rest, and the fields end up null
     * either way.
     */
    public void close() {
        try {
            if (bookParser != null) {
                bookParser.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            bookParser = null;
        }
        try {
            if (bookBodyView != null) {
                bookBodyView.releaseMemory();
                bookBodyView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            bookBodyView = null;
        }
        recycleBitmap();
        bookView = null;

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.gc();
    }

    /**
     * Recycles and nulls the page bitmaps, the shadow, the background picture and the ribbon
     * drawable. Clearing currentThemeName forces setBgBitmap to reload the picture next time. Each
     * bitmap has its own try and finally, so its field is nulled even if recycling fails.
     */
    private void recycleBitmap() {
        try {
            if (currentBitmap != null) {
                if (!currentBitmap.isRecycled()) {
                    currentBitmap.recycle();
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            currentBitmap = null;
        }
        try {
            if (nextBitmap != null) {
                if (!nextBitmap.isRecycled()) {
                    nextBitmap.recycle();
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            nextBitmap = null;
        }
        try {
            if (readBgRightShadowBg != null) {
                if (!readBgRightShadowBg.isRecycled()) {
                    readBgRightShadowBg.recycle();
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readBgRightShadowBg = null;
        }

        try {
            if (bgTileBmp != null) {
                if (!bgTileBmp.isRecycled()) {
                    bgTileBmp.recycle();

                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bgTileBmp = null;
        }

        mBookmarkDrawable = null;
        System.gc();
        System.gc();
        this.currentThemeName = null;
    }

    private void getSettingInfo() {
        settingInfo = XApp.getInstance().getAppSetting();
    }

    /**
     * Reloads the settings, tells the activity, reapplies the background and typography, reflows
     * the body to width by height, and builds a new FlipPage for the current flip type.
     * bookBodyView must be set; otherwise the exception is printed and flipPage is left unchanged.
     */
    public void initSetting(boolean isFlip) {
        try {
            getSettingInfo();

            bookActivity.initSetting(isFlip);
            // With the status bar on, titlebarHeight becomes the header title dimension plus 20
            // pixels.
            if (settingInfo.isStatebar()) {
                titlebarHeight = XApp.getInstance()
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.read_page_header_title_size) + 20;
            }
            setBgBitmap();
            bookBodyView.setSetting(settingInfo.getMargin(),
                    settingInfo.getLineSpace(), settingInfo.getFontSize(),
                    settingInfo.getFontColor(),
                    settingInfo.getSelectFontColor(),
                    settingInfo.getSelectBgColor(),
                    settingInfo.isFontBold(),
                    settingInfo.isFontUnderLine(),
                    settingInfo.getFontStylePath());
            bookBodyView.flushPage(width, height);
            // A new flip page replaces the previous one on every call, so settings changes such as
            // flip type or colours take effect here.
            switch (settingInfo.getReadFlipType()) {
            case none:
                flipPage = new NoneFlipPage();
                break;
            case vertical:
                flipPage = new VerticalFlipPage(bookActivity,
                        settingInfo.getBgColor(), settingInfo.getFontColor(),
                        width - bookBodyView.horizontalPadding, height);
                break;
            case overLap:
                flipPage = new OverlapFlipPage(bookActivity,
                        settingInfo.getBgColor(), settingInfo.getFontColor(),
                        width - bookBodyView.horizontalPadding, height);
                break;
            case curl:
                flipPage = new CurlFlipPage(bookActivity, width - bookBodyView.horizontalPadding,
                        height, settingInfo.getBgColor());
                
                break;
            case slide:
                flipPage = new HorizontalFlipPage(bookActivity,
                        settingInfo.getBgColor(), settingInfo.getFontColor(),
                        width - bookBodyView.horizontalPadding, height);
                break;
            case auto_read:
                flipPage = new AutoReadFlipPage(bookActivity, settingInfo.getBgColor(),
                        settingInfo.getFontColor(), width - bookBodyView.horizontalPadding, height);
                break;
            
            }

            // In auto-read mode the finish callback calls doInitAutoRead, chaining one page after
            // another. The other types restore the saved offset when a flip is cancelled and
            // return to static drawing when the animation finishes.
            if (flipPage instanceof AutoReadFlipPage) {
                flipPage.setCallBack(new FlipPageCallBack() {

                    @Override
                    public void backPage() {

                    }

                    @Override
                    public void callBackRepaint() {
                        repaint();
                    }

                    @Override
                    public void finish() {
                        doInitAutoRead();
                    }
                });
                ((AutoReadFlipPage) flipPage).setHeaderFooterHeight(bookBodyView.getHeaderHeight(), bookBodyView.getFooterHeight());
            } else {
                flipPage.setCallBack(new FlipPageCallBack() {

                    @Override
                    public void callBackRepaint() {
                        repaint();

                    }

                    @Override
                    public void backPage() {
                        if (bookBodyView != null) {
                            bookBodyView.setPosition(currentPagePos);
                        }
                    }

                    @Override
                    public void finish() {
                        isFlipPageAnimation = false;
                        repaint();
                    }
                });
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBgBitmap() {
        try {
            String bgPath = settingInfo.getBgPicPath();
            boolean flag = true;
            if (currentThemeName == bgPath) {
                flag = false;
            } else {
                if (currentThemeName != null
                        && currentThemeName.equals(bgPath)) {
                    flag = false;
                } else {
                    flag = true;
                }
            }
            if (flag) {
                if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                    bgTileBmp.recycle();
                }
                bgTileBmp = null;
            }
            currentThemeName = bgPath;

            if (!TextUtils.isEmpty(currentThemeName)) {
                if (bgTileBmp == null) {
                    if (bgPath.startsWith("assets://")) {
                        bgTileBmp = Tools
                                .createBitmapFormAssets(XApp.getInstance()
                                        .getApplicationContext(),
                                        currentThemeName.replace("assets://",
                                                ""));
                    } else {
                        bgTileBmp = Tools.createBitmapFormSdcardOrData(XApp
                                .getInstance().getApplicationContext(),
                                currentThemeName);
                    }
                }
            } else {
                if (bgTileBmp != null && !bgTileBmp.isRecycled()) {
                    bgTileBmp.recycle();
                }
                bgTileBmp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. It stores a bookmark at the current offset with the page's first
     * line and the current time, reloads the list and shows a toast. It then slides the ribbon
     * down from minus its height to 0 over 1000 ms, repainting about every millisecond. Touches
     * are blocked by isBookMarkAnimation until the ribbon settles or an exception resets the
     * state.
     */
    public void addBookMark(final ReadBookInfo readInfo) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    isBookMarkAnimation = true;
                    BookMarkInfo BookMarkInfo = new BookMarkInfo();
                    BookMarkInfo.setBookId(readInfo.getId());
                    BookMarkInfo.setChapterId(readInfo.chapterId);
                    BookMarkInfo.setOffset(getOffset());
                    BookMarkInfo.dirId = readInfo.dirId;
                    BookMarkInfo.setChapterName(readInfo.chapterName);
                    BookMarkInfo.setFirstLine(getFirstLine());
                    BookMarkInfo.setTime(System.currentTimeMillis());
                    XApp.getInstance().getDBHelper().getBookmarkDao()
                            .create(BookMarkInfo);
                    getAllBookMark();
                    ToastUtil.showToast("书签添加成功");
                    final Scroller scroller = new Scroller(bookActivity);
                    if (mBookmarkDrawable == null) {
                        mBookmarkDrawable = new BitmapDrawable(
                                XApp.getInstance().getResources(),
                                BitmapFactory
                                        .decodeResource(XApp.getInstance()
                                                .getResources(),
                                                R.drawable.ft_read_top_add_bookmark));
                    }
                    scroller.startScroll(0, -mBookmarkDrawable
                            .getIntrinsicHeight(), 0, 0, 1000);
                    scroller.setFinalY(0);
                    while (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        int y = scroller.getCurrY();
                        bookMarkY = y;
                        repaint();
                        Thread.sleep(1);
                    }
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                }

            }
        };
        (new Thread(task)).start();
    }

    /**
     * Runs on a worker thread. The ribbon slides up out of view, then every bookmark whose offset
     * lies in the visible page range [start, end) is deleted and the list reloaded. On a page
     * covering 1200 to 1850, bookmarks at 1200 and 1849 are removed and one at 1850 is kept.
     */
    private void deleteBookMark() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    isBookMarkAnimation = true;
                    final Scroller scroller = new Scroller(bookActivity);
                    if (mBookmarkDrawable == null) {
                        mBookmarkDrawable = new BitmapDrawable(
                                XApp.getInstance().getResources(),
                                BitmapFactory
                                        .decodeResource(XApp.getInstance()
                                                .getResources(),
                                                R.drawable.ft_read_top_add_bookmark));
                    }
                    scroller.startScroll(0, 0, 0, -mBookmarkDrawable
                            .getIntrinsicHeight(), 1000);
                    scroller.setFinalY(-mBookmarkDrawable.getIntrinsicHeight());
                    while (!scroller.isFinished()) {
                        scroller.computeScrollOffset();
                        int y = scroller.getCurrY();
                        bookMarkY = y;
                        repaint();
                        Thread.sleep(1);
                    }

                    int start = bookBodyView.getStartPosition();
                    int end = bookBodyView.getEndPosition();

                    List<BookMarkInfo> deleteList = new ArrayList<BookMarkInfo>();
                    for (int i = 0; i < bookmarkUiList.size(); i++) {
                        int offset = bookmarkUiList.get(i).getOffset();
                        if (offset >= start && offset < end) {
                            deleteList.add(bookmarkUiList.get(i));
                        }
                    }

                    XApp.getInstance().getDBHelper().getBookmarkDao()
                            .delete(deleteList);
                    ToastUtil.showToast("书签移除成功");
                    getAllBookMark();
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                    isTouchBookMark = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    bookMarkY = 0;
                    isBookMarkAnimation = false;
                }
            }
        };
        (new Thread(task)).start();
    }

    /**
     * Queries bookmarks whose bookId and chapterId equal the current ones. The list is cleared
     * first, so a failed query leaves it empty.
     */
    public void getAllBookMark() {
        try {
            bookmarkUiList.clear();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("bookId", bookId);
            map.put("chapterId", chapterId);
            bookmarkUiList = XApp.getInstance().getDBHelper().getBookmarkDao()
                    .queryForFieldValues(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws at most one ribbon, for the first bookmark whose offset falls on the visible page. It
     * sits left of the right shadow at height bookMarkY; with width 1080, a 60 pixel drawable and
     * a 23 pixel shadow width, x is 997. Those bounds are what isBookMarkArea later tests.
     */
    private void drawBookMark(Canvas canvas) {
        if (mBookmarkDrawable == null) {
            mBookmarkDrawable = new BitmapDrawable(
                    XApp.getInstance().getResources(),
                    BitmapFactory.decodeResource(XApp.getInstance()
                            .getResources(), R.drawable.ft_read_top_add_bookmark));
        }
        try {
            isDrawBookMark = false;
            int start = bookBodyView.getStartPosition();
            int end = bookBodyView.getEndPosition();
            int x = (width - mBookmarkDrawable.getIntrinsicWidth() - mRightShadowWidth);
            int y = bookMarkY;
            for (int i = 0; i < bookmarkUiList.size(); i++) {

                int offset = bookmarkUiList.get(i).getOffset();
                if (offset >= start && offset < end) {
                    mBookmarkDrawable.setBounds(x, y, mBookmarkDrawable
                            .getIntrinsicWidth()
                            + x, y + mBookmarkDrawable.getIntrinsicHeight());
                    mBookmarkDrawable.draw(canvas);
                    isDrawBookMark = true;
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The width and height parameters shadow the fields; repaint uses the stored field sizes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        repaint();
    }

    /**
     * Set by init and cleared by close, so it refers to the live view only between those calls.
     */
    public static BookView bookView;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        repaint();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * With no chapter open, it reports the default pair (0, 1).
     */
    public Pair<Float, Float> getReadProgress() {
        return bookBodyView == null ? new Pair<Float, Float>(0f, 1f)
                : bookBodyView.getReadProgress();
    }

    /**
     * Clears the title page so the text page at the given offset is what gets drawn.
     */
    public void gotoPosition(int offset) {
        bDrawChapterStartTip = false;
        if (bookBodyView != null) {
            bookBodyView.setPosition(offset);
        }

        repaint();
    }

    /**
     * Switches the body text and the stored book and chapter names between the two Chinese
     * scripts, following the app's current language mode.
     */
    public void doChangeLanMode() {
        if (bookBodyView != null) {
            bookBodyView.doChangeLanMode();
        }

        if (AppSettings.getInstance().isTransLanMode()) {
            // 简 -> 繁
            bookName = ContentUtils.s2t(bookName);
            chapterName = ContentUtils.s2t(chapterName);
        } else {
            // 繁 -> 简
            bookName = ContentUtils.t2s(bookName);
            chapterName = ContentUtils.t2s(chapterName);
        }

    }

    /**
     * Draws the title page: the chapter name wrapped from a third of the height down, then the
     * book name, and the app name framed by stars above the footer with a rule above it. Wrapping
     * assumes each character is about one font size wide. At width 1080 and font size 60, a line
     * holds (1080 - 50) / 60 = 17 characters, so a 40 character name takes 3 lines spaced 80
     * pixels apart.
     */
    public void drawChapterStartTip(Canvas canvas) {

        float chapterFontSize = XApp.getInstance().getAppSetting().getChapterTipChapternameFontSize();
        float bookFontSize = XApp.getInstance().getAppSetting().getChapterTipBookNameFontSize();
        startTipPaint.setAntiAlias(true);
        startTipPaint.setDither(true);
        startTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        startTipPaint.setTypeface(Typeface.DEFAULT_BOLD);
        startTipPaint.setTextAlign(Paint.Align.CENTER);
        startTipPaint.setTextSize(chapterFontSize);
        startTipPaint.setColor(settingInfo.getFontColor());
        int startY = height / 3;
        int paintWidth = 0;
        int chapterFontY = (int) Math.ceil(chapterFontSize);
        paintWidth = (width - 50) / chapterFontY;
        int lineCount = (int) Math.ceil(((float) chapterName.length()) / paintWidth);

        for (int i = 0; i < lineCount; i++) {
            int start = i * paintWidth;
            int end = start + paintWidth;
            if (end > chapterName.length()) {
                end = chapterName.length();
            }
            canvas.drawText(chapterName.substring(start, end), width / 2, startY, startTipPaint);
            startY += (chapterFontY + 20);
        }
        startY += 50;
        startTipPaint.setTextSize(bookFontSize);
        startTipPaint.setColor(settingInfo.getFontColor());
        chapterFontY = (int) Math.ceil(bookFontSize);
        paintWidth = (width - 50) / chapterFontY;
        lineCount = (int) Math.ceil(((float) bookName.length()) / paintWidth);
        for (int i = 0; i < lineCount; i++) {
            int start = i * paintWidth;
            int end = start + paintWidth;
            if (end > bookName.length()) {
                end = bookName.length();
            }
            canvas.drawText(bookName.substring(start, end), width / 2, startY, startTipPaint);
            startY += (chapterFontY + 20);
        }
        int logoTextTabSize = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_index_page_footer_title_size);
        int y = height - 20 - logoTextTabSize - bookBodyView.getFooterHeight();
        startTipPaint.setTextSize(logoTextTabSize);
        startTipPaint.setColor(settingInfo.getFontColor());
        startTipPaint.setTypeface(Typeface.DEFAULT);
        String text = "★★★" + this.getResources().getString(R.string.app_name) + "★★★";
        canvas.drawText(text, width / 2, y, startTipPaint);

        startTipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The rule sits one text height plus 20 pixels above the app name line.
        y = y - (logoTextTabSize + 20);
        canvas.drawLine(30, y, width - 30, y, startTipPaint);
    }

    /**
     * Tells callers whether the title page is currently the displayed page.
     */
    public boolean isShowChapterStartTip() {
        return bDrawChapterStartTip;
    }

    /**
     * These auto-read controls act only when the current flip page is the auto-read kind;
     * otherwise they do nothing.
     */
    public void setAutoReadSpeed(int speed) {
        if (flipPage != null && flipPage instanceof AutoReadFlipPage) {
            ((AutoReadFlipPage) flipPage).setAutoReadSpeed(speed);
        }
    }

    public void resumeAutoReading() {
        if (flipPage != null && flipPage instanceof AutoReadFlipPage) {
            ((AutoReadFlipPage) flipPage).onResume();
        }
    }

    public void pauseAutoReading() {
        if (flipPage != null && flipPage instanceof AutoReadFlipPage) {
            ((AutoReadFlipPage) flipPage).onPause();
        }
    }

    public void onStartSpeak() {

    }

    /**
     * Prepares the next page and starts the auto-read animation. When no page remains, or a
     * chapter end was already flagged, it stops the animation and asks for the next chapter. The
     * finish callback installed in initSetting calls this again, so reading continues page by
     * page.
     */
    public void doInitAutoRead() {
        if (isAutoReadMode()) {
            if (!isChapterEnd) {
                boolean isNext = true;
                if (!createFlipPageBitmap(isNext)) {
                    isChapterEnd = false;
                    isFlipPageAnimation = false;
                    AutoReadFlipPage arf = (AutoReadFlipPage) flipPage;
                    if (arf != null) {
                        arf.stop();
                    }
                    flipChapter(isNext);
                } else {
                    isFlipPageAnimation = true;
                    AutoReadFlipPage arf = (AutoReadFlipPage) flipPage;
                    if (arf != null) {
                        arf.start();
                    }
                }
            } else {
                isChapterEnd = false;
                isFlipPageAnimation = false;
                AutoReadFlipPage arf = (AutoReadFlipPage) flipPage;
                if (arf != null) {
                    arf.stop();
                }
                flipChapter(true);
            }
        }
    }

    /**
     * Stops auto reading and drops the flip page; initSetting must run again before another
     * gesture reaches onDown.
     */
    public void onDestroy() {
        stopAutoRead();
        flipPage = null;
    }

    /**
     * Clears the animation flag first so paint returns to the static page even when the flip page
     * is not the auto-read kind.
     */
    public void stopAutoRead() {
        isFlipPageAnimation = false;
        if (flipPage != null && flipPage instanceof AutoReadFlipPage) {
            ((AutoReadFlipPage) flipPage).stop();
        }
    }

    /**
     * Reads the application settings directly rather than the cached settingInfo, so it reflects a
     * mode change before initSetting runs.
     */
    public boolean isAutoReadMode() {
        return XApp.getInstance().getAppSetting().getReadFlipType() == FlipType.auto_read;
    }
}
