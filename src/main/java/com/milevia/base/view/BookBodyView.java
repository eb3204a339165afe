/*
 * Paginates a book's text into screen lines and draws them on a Canvas with a centred header title
 * and a footer showing a title, the percent read and the clock; it also supports selecting text
 * with two draggable handles. Lines are built one character at a time from the BookParser cursor.
 * Each line is cut when the summed glyph widths would pass lineWidth, and the parser offset at
 * every line boundary is kept in a Screen. setSetting must run before flushPage, because flushPage
 * turns font size, line spacing and margins into page geometry and creates the Screen. Drawing,
 * paging and progress all read that Screen. The parser cursor, the scratch buffer and the main
 * paint are shared by the layout methods and the drawing methods, so each of them resets what it
 * uses before it starts.
 */
package com.milevia.base.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.PopupWindow;

import com.braletor.api.util.ContentUtils;
import com.braletor.app.util.AppSettings;
import com.braletor.base.parser.BookParser;
import com.braletor.read.R;
import com.braletor.ui.XApp;

import java.io.EOFException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import taobe.tec.jcc.JChineseConvertor;

public class BookBodyView {
    /**
     * Source of characters. Its read cursor (index/position) is moved by every layout method, and
     * totalSize is used for clamping and for progress.
     */
    private BookParser bookParser;
    // 屏幕宽高
    private int width = 0;
    /**
     * Set only by flushPage, so both stay zero until the first layout.
     */
    private int height = 0;
    // 画笔
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // 设置项
    public int fontHeight = 20;// 字体大小
    /**
     * One sixth of fontHeight, for example 5 for a size of 30. It shifts the selection highlight
     * rectangles down relative to the baseline.
     */
    private int fontHeightCorrectionValue = 0;// 校正值
    /**
     * Largest total of measured glyph widths one line may hold. It is always a whole multiple of
     * fontHeight.
     */
    private int lineWidth;// 内容行宽
    /**
     * Left edge of the text block, chosen so that the block of lineWidth is centred on the screen.
     */
    private int startX = 0;// 开始坐标
    /**
     * Top of the text block. Baselines are measured down from here.
     */
    private int startY = 0;
    /**
     * Lines per page, computed by flushPage and used as the Screen size.
     */
    private int lineNumber = 0;// 显示行数
    private int fontColor;// 字体颜色
    private int selectFontColor;// 选中字体颜色
    private int selectBgColor;// 选中背景颜色
    /**
     * Side inset in pixels, equal to marginBase plus horizontalPadding.
     */
    private int margin;// 与屏幕边界宽度

    /**
     * Scratch buffer shared by nextLine and backLine. Each call empties it first and returns a
     * String built from it.
     */
    private StringBuffer buffer = new StringBuffer(256);
    /**
     * Parser offset of the first line of the current page.
     */
    private int position = 0;

    /**
     * Progress is shown with two decimals, for example 25.00.
     */
    private DecimalFormat mFormat = new DecimalFormat("0.00");// 格式化百分比
    /**
     * Footer clock, in 24-hour hours and minutes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    private Activity activity;

    // 长按选择文字
    private boolean isSelectText = false;
    public boolean isSelectText() {
        return isSelectText;
    }

    /**
     * Rebuilt from scratch on every draw while selection mode is on, by appending each highlighted
     * character.
     */
    private String selectText = "";
    /**
     * Top handle position in view pixels. drawSelectText snaps it onto character edges and line
     * tops as it draws.
     */
    private int selectTopX;
    private int selectTopY = 0;
    /**
     * Bottom handle position. It is snapped to the right edge of a character and to the bottom of
     * a line.
     */
    private int selectBottomX;
    private int selectBottomY = 0;
    /**
     * Handle image drawn at both ends of the selection. Its width is used to centre it on the
     * handle x.
     */
    private Bitmap selectBitmap;
    private int selectBitmapWidth = 0;
    /**
     * Half width of the vertical bar drawn under each handle.
     */
    private int selectTextLineWidth;

    /**
     * Which handle a drag moves. One flag is chosen on ACTION_DOWN and both are cleared on
     * ACTION_UP.
     */
    private boolean isTounchSelectTopBitmap;
    private boolean isTounchSelectBottomBitmap = false;

    /**
     * True while the top selected line has shown only full-width spaces so far, so leading
     * indentation is left out of the selection.
     */
    private boolean isTopBlank = false;

    private PopupWindow selectTextDialog;

    /**
     * Current page. It is null until flushPage runs and again after releaseMemory.
     */
    private Screen screen;

    /**
     * Paint for the header and footer text, separate from the body paint so that drawing the body
     * cannot change its size or alignment.
     */
    private Paint paintBottom = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int topHeight = 0;
    private int topMargin = 0;
    private int bottomHeight = 0;
    private int bottomMargin = 0;
    /**
     * Width kept free on the right of the footer for the percent and the clock: eight times the
     * footer font size, for example 288 for a size of 36.
     */
    private int bottomTimeLength = 0;
    private int bottomFontHeight = 0;
    private String bottomContent = "";
    private String topContent = "";

    /**
     * Only stores its arguments. setSetting and then flushPage must be called before the view can
     * draw or turn pages.
     */
    public BookBodyView(Activity activity, BookParser bookParser, String topContent, String bottomContent) {
        this.activity = activity;
        this.bookParser = bookParser;
        this.bottomContent = bottomContent;
        this.topContent = topContent;
    }

    public void setSetting(int marginBase, int lineSpace, int fontHeight, int fontColor, int selectFontColor,
                           int selectBgColor, boolean isBold, boolean isUnderline, String fontName) {
        // Header and footer sizes come from the read_page_header_title_size dimension, read in
        // pixels.
        bottomFontHeight = XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        /********************选择线宽度********************/
        selectTextLineWidth = 2;
        /********************画笔设置********************/
        bottomMargin = 10;// 顶部及底部的间距
        // Footer band height, for example 10 * 2 + 36 = 56 pixels.
        bottomHeight = bottomMargin * 2 + XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        topMargin = 10;// 顶部及底部的间距
        // Built from bottomMargin. Because both margins are 10, the header band ends up the same
        // height as the footer band.
        topHeight = bottomMargin * 2 + XApp.getInstance().getResources().getDimensionPixelSize(R.dimen.read_page_header_title_size);
        bottomTimeLength = bottomFontHeight * 8;
        horizontalPadding = 8;
        // Overwrites the field default of 10 with 8, so the side inset is, for example, 20 + 8 =
        // 28.
        margin = marginBase + horizontalPadding;
        /********************保存设置********************/
        this.lineSpace = lineSpace;
        this.fontHeight = fontHeight;
        // For example, a fontHeight of 30 gives a correction of 5 pixels.
        fontHeightCorrectionValue = this.fontHeight / 6;// 取字体的1/6，作为fontHeight和lineSpace之间的校正值
        this.fontColor = fontColor;
        this.selectFontColor = selectFontColor;
        this.selectBgColor = selectBgColor;
        /********************设置画笔********************/
        paint.setTextSize(this.fontHeight);
        paint.setFakeBoldText(isBold);
        paint.setUnderlineText(isUnderline);
        // Clears any shader left on the paint, so the text uses the plain colour.
        paint.setShader(null);
        // A null or empty name falls back to sans-serif. Anything else is treated as a font file
        // path and loaded with Typeface.createFromFile.
        if (null == fontName || fontName.equalsIgnoreCase(""))
            paint.setTypeface(Typeface.SANS_SERIF);
        else
            paint.setTypeface(Typeface.createFromFile(fontName));
        // Header and footer use the body text colour but always use sans-serif at their own size.
        paintBottom.setColor(fontColor);
        paintBottom.setTextSize(this.bottomFontHeight);
        paintBottom.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * Used by the footer x positions and by setSetting, which replaces this value with 8.
     */
    protected int horizontalPadding = 10;

    /**
     * Extra pixels between lines. The line pitch is fontHeight + lineSpace.
     */
    private int lineSpace;

    /**
     * The first baseline is startY + fontHeight + lineSpace / 2, then one pitch per line. For
     * example, with startY 100, font 30 and spacing 10 the baselines are 135, 175, 215 and so on.
     * Null lines, which lie past the end of the book, are not drawn but still take up their slot.
     * Any exception is printed and the frame is left partly drawn.
     */
    public void draw(Canvas canvas) {
        try {
            paint.setTextAlign(Align.LEFT);
            paint.setColor(fontColor);
            paint.setTextSize(this.fontHeight);
            int index = 0;
            int y = fontHeight + lineSpace / 2;
            // In selection mode the selected text is rebuilt during this pass, because
            // drawSelectText appends every character it highlights.
            if (isSelectText) {
                selectText = "";
                for (index = 0; index < screen.size(); index++) {
                    String line = screen.getContent(index);
                    if (line != null) {
                        drawSelectText(canvas, line, startY + y);
                    }
                    y += fontHeight + lineSpace;
                }
                drawSelectTextBitmap(canvas);
            } else {
                if (screen != null){
                    for (index = 0; index < screen.size(); index++) {
                        String line = screen.getContent(index);
                        if (line != null) {
                            canvas.drawText(line, startX, startY + y, paint);
                        }
                        y += fontHeight + lineSpace;
                    }
                }
            }

            /********************显示信息********************/
            drawTopText(canvas);
            drawBottomText(canvas);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncation counts characters and treats each as bottomFontHeight wide. For example, (1080 -
     * 288) / 36 = 22, so a longer title is cut to 22 characters plus "...". The title is
     * left-aligned at horizontalPadding + bottomMargin, and the percent and time are right-aligned
     * at the opposite inset, both on the baseline height - bottomMargin.
     */
    private void drawBottomText(Canvas canvas) {
        if (TextUtils.isEmpty(bottomContent))
            bottomContent = "";
        // 临时宽度
        int tempWidth = width - bottomTimeLength;

        // A zero bottomFontHeight, as before setSetting has run, throws an ArithmeticException
        // here, which draw catches.
        int titleLength = tempWidth / bottomFontHeight;
        String showTitle = bottomContent;
        if (bottomContent.length() > titleLength)
            showTitle = bottomContent.substring(0, titleLength) + "...";

        paintBottom.setTextAlign(Align.LEFT);
        canvas.drawText(showTitle, horizontalPadding + bottomMargin, height - bottomMargin, paintBottom);
        paintBottom.setTextAlign(Align.RIGHT);
        String per = getPercent();
        Date date = new Date();
        String docText = per + "  " + sdf.format(date);
        canvas.drawText(docText, width - horizontalPadding - bottomMargin, height - bottomMargin, paintBottom);
    }

    /**
     * For example, 10 * 2 + 36 + 10 = 66 pixels.
     */
    public int getHeaderHeight() {
        return topMargin * 2 + bottomFontHeight + 10;
    }

    public int getFooterHeight() {
        return bottomMargin * 2 + bottomFontHeight + 10;
    }

    /**
     * Keeps 80 pixels free and treats each character as bottomFontHeight wide. For example, (1080
     * - 80) / 36 = 27 characters before "..." is added. The title is centred at width / 2 on the
     * baseline topMargin * 2 + topHeight / 2, which is 20 + 28 = 48 when topHeight is 56.
     */
    private void drawTopText(Canvas canvas) {
        String value = topContent;

        // 临时宽度
        int titleLength = (width - 80) / bottomFontHeight;
        if (topContent.length() > titleLength)
            value = topContent.substring(0, titleLength) + "...";

        paintBottom.setTextAlign(Align.CENTER);
        canvas.drawText(value, width / 2, topMargin * 2 + topHeight / 2, paintBottom);
        paintBottom.setTextAlign(Align.CENTER);
    }

    /**
     * 开始选择文字
     */
    public void startSelectText(Bitmap bitmap) {
        // The top handle starts one fontHeight right of the text start, on the line halfway down
        // the filled lines. The bottom handle starts one pitch lower, near the right edge. For
        // example, with startY 100, pitch 40 and 20 filled lines, the top handle is at y 500 and
        // the bottom handle at y 540.
        selectBitmap = bitmap;
        selectBitmapWidth = bitmap.getWidth();
        isSelectText = true;
        selectText = "";
        selectTopX = startX + fontHeight;
        selectTopY = startY + (lineSpace + fontHeight) * (screen.getPageSize() / 2);
        selectBottomX = width - startX - fontHeight - fontHeight / 2;
        selectBottomY = selectTopY + lineSpace + fontHeight;
    }

    /**
     * Chooses how to draw one line by comparing its baseline y with the two handles: a single-line
     * selection, the top line, a middle line, the bottom line, or an unselected line. The
     * highlight box for the line runs from y - fontHeight - lineSpace / 2 + correction to y +
     * lineSpace / 2 + correction. For example, y 175, font 30, spacing 10 and correction 5 give
     * the box 145 to 185.
     */
    private void drawSelectText(Canvas canvas, String line, int y) {
        int x = startX;
        int dic = lineSpace / 2;
        int top = y - fontHeight - dic + fontHeightCorrectionValue;
        int bottom = y + dic + fontHeightCorrectionValue;
        // 选择了一行
        if (selectBottomY - selectTopY <= lineSpace + fontHeight && y > selectTopY && y < selectBottomY) {
            for (int i = 0; i < line.length(); i++) {
                String charStr = line.substring(i, i + 1);
                int charWidth = (int) paint.measureText(charStr);
                // A character is selected when its left edge lies in the range from selectTopX
                // (inclusive) to selectBottomX (exclusive).
                if (x >= selectTopX && x < selectBottomX) {
                    selectText += charStr;
                    paint.setColor(selectBgColor);
                    canvas.drawRect(x, top, x + charWidth, bottom, paint);
                    paint.setColor(selectFontColor);
                    canvas.drawText(charStr, x, y, paint);
                    // A handle within one character width of this character's edge is moved onto
                    // that edge, so after one draw the handles sit on character boundaries.
                    if (Math.abs(x - selectTopX) < charWidth) {
                        selectTopX = x;
                    }
                    if (Math.abs(selectBottomX - x) < charWidth) {
                        selectBottomX = x + charWidth;
                    }
                } else {
                    paint.setColor(fontColor);
                    canvas.drawText(charStr, x, y, paint);
                }
                x += charWidth;
            }
            paint.setColor(selectBgColor);
            //补齐空白
            if(selectTopX - x  > 0){
                x = selectTopX;
            }
            if(x < selectBottomX){
                canvas.drawRect(x, top, selectBottomX, bottom, paint);
            }
        }
        // 选择顶部
        else if (y >= selectTopY && y <= selectTopY + lineSpace + fontHeight) {
            isTopBlank = true;
            for (int i = 0; i < line.length(); i++) {
                String charStr = line.substring(i, i + 1);
                int charWidth = (int) paint.measureText(charStr);

                // Leading full-width spaces (U+3000) are never selected. While they last,
                // selectTopX is pushed past each one, as done after this loop step.
                if (isTopBlank && !charStr.equals("　"))// 判断全角空格
                    isTopBlank = false;

                if (x >= selectTopX && !isTopBlank) {
                    selectText += charStr;
                    paint.setColor(selectBgColor);

                    // The last selected character's highlight is stretched to width - margin, so
                    // the line appears selected to its end.
                    if (i == line.length() - 1) {
                        canvas.drawRect(x, top, width - margin, bottom, paint);
                    } else {
                        canvas.drawRect(x, top, x + charWidth, bottom, paint);
                    }

                    paint.setColor(selectFontColor);
                    canvas.drawText(charStr, x, y, paint);
                    if (Math.abs(x - selectTopX) < charWidth) {
                        // Snapping here also moves the handle's y to the top of this line's
                        // highlight, which is where the handle bitmap and bar are drawn.
                        selectTopX = x;
                        selectTopY = top;
                    }
                } else {
                    paint.setColor(fontColor);
                    canvas.drawText(charStr, x, y, paint);
                }
                x += charWidth;

                if (isTopBlank)
                    selectTopX = x;
            }
            // Nothing more is drawn when the handle lies inside the text. If the handle lies past
            // the end of the text, the space from the handle to width - startX is filled.
            if (selectTopX <= x) {

            } else {
                paint.setColor(selectBgColor);
                canvas.drawRect(selectTopX, top, width - startX, bottom, paint);
            }
        }
        // 选择中部
        else if (y > selectTopY + lineSpace + fontHeight && y < selectBottomY - lineSpace - fontHeight) {
            selectText += line;
            paint.setColor(selectBgColor);
            canvas.drawRect(x, top, width - margin, bottom, paint);
            paint.setColor(selectFontColor);
            canvas.drawText(line, x, y, paint);
        }
        // 选择底部
        else if (y <= selectBottomY && y >= selectBottomY - lineSpace - fontHeight) {
            for (int i = 0; i < line.length(); i++) {
                String charStr = line.substring(i, i + 1);
                int charWidth = (int) paint.measureText(charStr);

                if (x < selectBottomX) {
                    selectText += charStr;
                    paint.setColor(selectBgColor);
                    canvas.drawRect(x, top, x + charWidth, bottom, paint);
                    paint.setColor(selectFontColor);
                    canvas.drawText(charStr, x, y, paint);
                    if (Math.abs(selectBottomX - x) < charWidth || i == line.length() - 1) {
                        selectBottomX = x + charWidth;
                        selectBottomY = bottom;
                    }
                } else {
                    paint.setColor(fontColor);
                    canvas.drawText(charStr, x, y, paint);
                }
                x += charWidth;
            }

            // An empty line, such as a paragraph gap, gets a highlight from startX to the handle
            // so the selection looks unbroken.
            if (line.length() <= 0) {
                paint.setColor(selectBgColor);
                canvas.drawRect(startX, top, selectBottomX, bottom, paint);
            }

        }
        // 未选择中
        else {
            paint.setColor(fontColor);
            canvas.drawText(line, x, y, paint);
        }
    }

    /**
     * 画选择的文字的位图
     *
     * @param canvas
     */
    private void drawSelectTextBitmap(Canvas canvas) {
        // The top handle bitmap is centred on selectTopX and sits above selectTopY, overlapping it
        // by one pixel. Its bar is a white rectangle one pixel larger on each side, then a black
        // one inside it, one pitch tall going down.
        canvas.drawBitmap(selectBitmap, selectTopX - selectBitmapWidth / 2, selectTopY - selectBitmap.getHeight()
                + 1, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRect(selectTopX - selectTextLineWidth - 1, selectTopY, selectTopX + selectTextLineWidth + 1,
                selectTopY + (fontHeight + lineSpace) + 1, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(selectTopX - selectTextLineWidth, selectTopY, selectTopX + selectTextLineWidth, selectTopY
                + (fontHeight + lineSpace), paint);

        // The bottom handle bitmap hangs below selectBottomY. Its outlined bar goes one pitch
        // upward, so both bars cover the selected end lines.
        canvas.drawBitmap(selectBitmap, selectBottomX - selectBitmapWidth / 2, selectBottomY, paint);

        paint.setColor(Color.WHITE);
        canvas.drawRect(selectBottomX - selectTextLineWidth - 1, selectBottomY - (fontHeight + lineSpace) - 1,
                selectBottomX + selectTextLineWidth + 1, selectBottomY, paint);
        paint.setColor(Color.BLACK);
        canvas.drawRect(selectBottomX - selectTextLineWidth, selectBottomY - (fontHeight + lineSpace),
                selectBottomX + selectTextLineWidth, selectBottomY, paint);
    }

    /**
     * Always returns true, so the gesture is consumed. Only down, up and move are handled, and any
     * exception is printed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try { // 处理手势事件
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onDown(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onScroll(event);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void onDown(MotionEvent event) {
        // A touch above the bottom handle's y grabs the top handle; any other touch grabs the
        // bottom handle.
        closeSelectTextDialog();
        /********************选择文字********************/
        if ((int) event.getY() < selectBottomY) {
            isTounchSelectTopBitmap = true;
        } else {
            isTounchSelectBottomBitmap = true;
        }
    }

    private void onScroll(MotionEvent event) {
        // The finger position becomes the new handle position, then drawSelectText re-snaps it on
        // the next draw.
        int x = (int) event.getX();
        int y = (int) event.getY();
        /********************选择文字********************/
        if (isTounchSelectTopBitmap) {
            // When the handles are within one pitch of each other, the top handle is kept at least
            // fontHeight left of and one pitch above the bottom one. For example, with
            // selectBottomX 500 and font 30, x 520 becomes 470.
            if (selectBottomY - selectTopY <= lineSpace + fontHeight) {
                selectTopX = x > selectBottomX - fontHeight ? selectBottomX - fontHeight : x;
                selectTopY = y > selectBottomY - fontHeight - lineSpace ? selectBottomY - fontHeight - lineSpace : y;
            } else {
                selectTopX = x;
                selectTopY = y;
            }

            // Clamps the top handle horizontally to the range startX to width - startX, and never
            // above the top of the text.
            if (selectTopX < startX)
                selectTopX = startX;
            else if (selectTopX > width - startX)
                selectTopX = width - startX;
            if (selectTopY < startY)
                selectTopY = startY;
        } else if (isTounchSelectBottomBitmap) {
            // When the handles are close, the bottom x is kept at least fontHeight right of the
            // top handle. A y closer than 2 * font + spacing below the top handle is set to one
            // pitch below it. For example, with top 500, font 30 and spacing 10, y 560 becomes
            // 540.
            if (selectBottomY - selectTopY <= lineSpace + fontHeight * 2) {
                selectBottomX = x < selectTopX + fontHeight ? selectTopX + fontHeight : x;
                selectBottomY = y < selectTopY + fontHeight * 2 + lineSpace ? selectTopY + fontHeight + lineSpace : y;
            } else {
                selectBottomX = x;
                selectBottomY = y;
            }

            if (selectBottomX < startX)
                selectBottomX = startX;
            else if (selectBottomX > width - startX)
                selectBottomX = width - startX;
            // The bottom handle cannot go below the last filled line. For example, with startY
            // 100, pitch 40 and 20 filled lines, the limit is 900.
            int maxY = startY + (fontHeight + lineSpace) * screen.getPageSize();
            if (selectBottomY > maxY)
                selectBottomY = maxY;
        }
        // Repainting through the static view instance makes draw run again, which re-snaps the
        // handles and rebuilds the selected text.
        BookView.bookView.repaint();
    }

    private void onUp(MotionEvent event) {
        /********************选择文字********************/
        showSelectTextDialog();

        // Clearing both flags keeps them exclusive, because onDown sets one flag without resetting
        // the other.
        isTounchSelectTopBitmap = false;
        isTounchSelectBottomBitmap = false;
    }

    private void showSelectTextDialog() {

    }

    private void closeSelectTextDialog() {
        // Does nothing when no popup exists or it is already hidden. The reference is dropped
        // after dismissing.
        if (selectTextDialog != null && selectTextDialog.isShowing()) {
            selectTextDialog.dismiss();
            selectTextDialog = null;
        }
    }

    /**
     * 改变屏幕分辨率
     */
    public void flushPage(int width, int height) {
        // Example: width 1080, margin 28, font 30 gives lineWidth (1024 / 30) * 30 = 1020 and
        // startX 30. Height 1920 with 56-pixel bands and spacing 10 gives 1752 / 40 = 43 lines,
        // height2 1720 and startY (1920 - 112 - 1720) / 2 + 56 = 100. A fresh Screen replaces the
        // old one, and composing refills it from position.
        try {
            this.width = width;
            this.height = height;
            lineWidth = ((this.width - margin * 2) / fontHeight) * fontHeight;
            startX = (this.width - lineWidth) / 2;
            lineNumber = (this.height - bottomHeight - topHeight - margin * 2) / (fontHeight + lineSpace);
            int height2 = lineNumber * (fontHeight + lineSpace);
            startY = (this.height - bottomHeight - topHeight - height2) / 2 + topHeight;
            screen = new Screen(lineNumber);
            composing();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前位置
     */
    public void setPosition(int value) {
        // Values above totalSize are clamped to totalSize - 1 and negative values to 0; a value
        // equal to totalSize is kept. For example, with totalSize 5000, 7000 becomes 4999. The
        // page is then laid out from the new offset.
        try {
            // 取出当前位置
            if (value > bookParser.totalSize) {
                position = bookParser.totalSize - 1;
            } else if (value < 0) {
                position = 0;
            } else {
                position = value;
            }
            composing();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 排版函数 取一页对应的内容
     */
    private void composing() {
        // positions[0] is the page start, and after each line positions[i + 1] is the parser
        // offset following it, so positions[size] marks the end of the page. Slots past the end of
        // the book receive null.
        try {
            bookParser.setPosition(position);
            screen.setPosition(0, position);
            for (int i = 0; i < screen.size(); i++) {
                screen.setContent(i, nextLine());
                screen.setPosition(i + 1, bookParser.getPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, leaving the page unchanged, when the parser reports that the page's end
     * offset is the end of the book. Otherwise the next page starts exactly at that end offset and
     * is laid out like composing. True is also returned when layout throws, because the exception
     * is caught here.
     */
    public boolean nextPage() {
        try {
            if (bookParser.isEnd(screen.getPosition(screen.size()))) {
                return false;
            }
            // 记录当前位置
            position = screen.getPosition(screen.size());
            // 下页再排版
            bookParser.setPosition(position);
            screen.setPosition(0, position);
            for (int i = 0; i < screen.size(); i++) {
                screen.setContent(i, nextLine());
                screen.setPosition(i + 1, bookParser.getPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True when the parser reports that the page's first offset is the start of the book. It
     * returns false when an exception occurs.
     */
    public boolean isFirstPage() {
        try {
            if (bookParser.isStart(screen.getPosition(0))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false on the first page. Otherwise it steps back one character, calls backLine once
     * for each page line, then scans with changeLine for the previous newline, or the start of the
     * text, within 3 * lineNumber steps. The first phase always runs size steps, so i, and
     * therefore newScreen, has at least screen.size() lines.
     */
    public boolean backPage() {
        try {
            if (bookParser.isStart(screen.getPosition(0))) {
                return false;
            }
            // 记录当前位置
            position = screen.getPosition(0);
            // 上页再排版
            bookParser.setPosition(position - 1);
            int max = lineNumber * 3;
            int i = 0;
            for (; i < max; i++) {
                if (i < screen.size()) {
                    backLine();
                } else {
                    if (changeLine()) {
                        if (bookParser.getPosition() > 0) {
                            // i is increased by one for a newline found inside the text, but not
                            // at offset 0, where changeLine has already moved the cursor to the
                            // start.
                            i++;
                        }
                        break;
                    }
                }
            }
            // Wrapping forward again from the paragraph start reproduces the line breaks that
            // forward paging would make. The last size lines and their offsets are then copied
            // into the current page.
            Screen newScreen = new Screen(i);
            newScreen.setPosition(0, bookParser.getPosition());
            for (int j = 0; j < newScreen.size(); j++) {
                newScreen.setContent(j, nextLine());
                newScreen.setPosition(j + 1, bookParser.getPosition());
            }

            for (int j = 1; j <= screen.size(); j++) {
                screen.setContent(screen.size() - j, newScreen.getContent(newScreen.size() - j));
                screen.setPosition(screen.size() - j, newScreen.getPosition(newScreen.size() - j));
            }
            // Copies the end boundary as well, so the page's end offset matches the line after the
            // copied block.
            screen.setPosition(screen.size(), newScreen.getPosition(newScreen.size()));

            // 记录当前位置
            position = screen.getPosition(0);
            bookParser.setPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Works like backPage but starts at totalSize, so the resulting page is the last page of the
     * text. position ends at its first line.
     */
    public boolean toChapterEnd() {
        try {
            // 记录当前位置
            position = bookParser.totalSize;
            // 上页再排版
            bookParser.setPosition(position);
            int max = lineNumber * 3;
            int i = 0;
            for (; i < max; i++) {
                if (i < screen.size()) {
                    backLine();
                } else {
                    if (changeLine()) {
                        if (bookParser.getPosition() > 0) {
                            i++;
                        }
                        break;
                    }
                }
            }
            Screen newScreen = new Screen(i);
            newScreen.setPosition(0, bookParser.getPosition());
            for (int j = 0; j < newScreen.size(); j++) {
                newScreen.setContent(j, nextLine());
                newScreen.setPosition(j + 1, bookParser.getPosition());
            }

            for (int j = 1; j <= screen.size(); j++) {
                screen.setContent(screen.size() - j, newScreen.getContent(newScreen.size() - j));
                screen.setPosition(screen.size() - j, newScreen.getPosition(newScreen.size() - j));
            }

            screen.setPosition(screen.size(), newScreen.getPosition(newScreen.size()));

            // 记录当前位置
            position = screen.getPosition(0);
            bookParser.setPosition(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 数据换行返回
     */
    private String nextLine() throws Exception {
        // Reads until a newline (consumed, not stored), the width limit or end of input. '\r' is
        // dropped and a tab counts as a space. For example, with lineWidth 1020 and 30-pixel
        // glyphs, 34 characters fit, and the 35th brings the total to 1050, so the index is
        // stepped back one and that character begins the next line.
        buffer.setLength(0);
        int len = 0;
        char ch;
        boolean end = false;
        // 单行取值
        int i = 0;
        int j;
        if (AppSettings.getInstance().isTransLanMode()) {
            while (true) {
                try {
                    ch = bookParser.readNextChar();
                    if (ch == '\n') {
                        break;
                    }
                    if (ch == '\r') {
                        continue;
                    }
                    if (ch == '\t')
                        ch = ' ';
                    j = getCharWidth(ch);
                    if ((len += j) > lineWidth) {
                        bookParser.index--;
                        break;
                    }
                    // The width was measured on the original character, and only the stored
                    // character is converted from simplified to traditional.
                    char convertedChar = JChineseConvertor.getInstance().s2t(ch);
                    buffer.append(convertedChar);
                    i++;
                } catch (EOFException e) {
                    end = true;
                    break;
                }
            }
        } else {
            while (true) {
                try {
                    ch = bookParser.readNextChar();
                    if (ch == '\n') {
                        break;
                    }
                    if (ch == '\r') {
                        continue;
                    }
                    if (ch == '\t')
                        ch = ' ';
                    j = getCharWidth(ch);
                    if ((len += j) > lineWidth) {
                        bookParser.index--;
                        break;
                    }
                    buffer.append(ch);
                    i++;
                } catch (EOFException e) {
                    end = true;
                    break;
                }
            }
        }
        // Returns null only when input ended before any character was taken. A blank line between
        // paragraphs comes back as an empty string, and trim removes ASCII whitespace but keeps
        // full-width spaces.
        if (end && i == 0) {
            return null;
        }
        return buffer.toString().trim();
    }

    private String backLine() throws Exception {
        // At or before offset 0 it returns null without moving the cursor.
        if (bookParser.getPosition() <= 0) {
            return null;
        }
        buffer.setLength(0);
        int len = 0;
        char ch;
        boolean end = false;
        int i = 0;
        int j;
        if (AppSettings.getInstance().isTransLanMode()) {
            while (true) {
                try {
                    ch = bookParser.readBackChar();
                    if (ch == '\r') {
                        continue;
                    }
                    // Newlines met before any character is collected are skipped, which carries
                    // the cursor past the end of the previous paragraph. The next newline stops
                    // the line.
                    if (ch == '\n') {
                        if (i == 0) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    if (ch == '\t') {
                        ch = ' ';
                    }
                    j = getCharWidth(ch);
                    // Gives the overflowing character back by stepping the index forward, since
                    // this scan reads backward.
                    if ((len += j) > lineWidth) {
                        bookParser.index++;
                        break;
                    }
                    char convertedChar = JChineseConvertor.getInstance().s2t(ch);
                    buffer.append(convertedChar);
                    i++;
                } catch (EOFException e) {
                    end = true;
                    break;
                }
            }
        } else {
            while (true) {
                try {
                    ch = bookParser.readBackChar();
                    if (ch == '\r') {
                        continue;
                    }
                    if (ch == '\n') {
                        if (i == 0) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    if (ch == '\t') {
                        ch = ' ';
                    }
                    j = getCharWidth(ch);
                    if ((len += j) > lineWidth) {
                        bookParser.index++;
                        break;
                    }
                    buffer.append(ch);
                    i++;
                } catch (EOFException e) {
                    end = true;
                    break;
                }
            }
        }

        if (end && i == 0) {
            return null;
        }
        // Characters were collected last to first, so the buffer is reversed before being
        // returned.
        buffer.reverse();
        return buffer.toString().trim();
    }

    /**
     * 向前查找换行符，找到时返回true
     */
    private boolean changeLine() throws Exception {
        // Returns true and pins the cursor to 0 at the start of the text.
        if (bookParser.getPosition() <= 0) {
            bookParser.setPosition(0);
            return true;
        }
        int len = 0;
        char ch;
        int j;

        while (true) {
            try {
                ch = bookParser.readBackChar();
                if (ch == '\r') {
                    continue;
                }
                if (ch == '\n') {
                    break;
                }
                if (ch == '\t') {
                    ch = ' ';
                }
                j = getCharWidth(ch);
                // A full line width passed without a newline: the last character is given back and
                // false is returned, and backPage keeps scanning. End of input also returns false.
                if ((len += j) > lineWidth) {
                    bookParser.index++;
                    return false;
                }
            } catch (EOFException e) {
                return false;
            }
        }

        // After the newline is read the index is moved forward by two before true is returned.
        // backPage then lays out forward from this spot.
        bookParser.index += 2;
        return true;
    }

    /**
     * 获取字符的宽度
     */
    private int getCharWidth(char ch) {
        // The fractional part of the measured width is dropped, so line fitting sums truncated
        // widths.
        char cs[] = {ch};
        return (int) paint.measureText(cs, 0, 1);
    }

    /**
     * 获取屏幕的起始的位置
     */
    public int getStartPosition() {
        // Gives 0 when no page has been laid out, and clamps negative offsets to 0.
        int p = screen == null ? 0 : screen.getPosition(0);
        return p < 0 ? 0 : p;
    }

    /**
     * 获取屏幕结束的位置
     */
    public int getEndPosition() {
        // Offset just past the last line of the page, which is where nextPage continues from.
        int p = screen == null ? 0 : screen.getPosition(screen.size());
        return p < 0 ? 0 : p;
    }

    /**
     * 百分比
     */
    private String getPercent() {
        // For example, a start offset of 2500 in a total of 10000 gives 25.00%. Results are held
        // between 0 and 100.
        float cur = getStartPosition() < 0 ? 0 : getStartPosition();
        float total = bookParser.totalSize < 0 ? 0 : bookParser.totalSize;
        float per = (cur / total) * 100;
        if (per > 100) {
            per = 100;
        } else if (per < 0) {
            per = 0;
        }
        return mFormat.format(per) + "%";
    }

    public String getFirstLine() {
        // Takes the first non-empty line and returns up to its first 10 characters. Leading ASCII
        // and full-width spaces are dropped, and spaces after the first visible character are
        // kept. For example, "  Chapter one begins" gives "Chapter on". It returns an empty string
        // when no page or no text exists.
        if (screen == null) {
            return "";
        }
        for (int i = 0; i < screen.size(); i++) {
            if (screen.getContent(i) == null || screen.getContent(i).length() == 0) {
                continue;
            }
            String value = "";
            char[] chars = screen.getContent(i).trim().toCharArray();
            for (int j = 0; j < chars.length; j++) {
                if (value.length() < 10) {
                    if (chars[j] != '　' && chars[j] != ' ') {// 过滤空格
                        value += chars[j];
                    } else {
                        if (value.length() > 0) {
                            value += chars[j];
                        }
                    }
                } else {
                    break;
                }
            }
            return value;
        }
        return "";
    }

    public void releaseMemory() {
        // Clears and drops the page, so flushPage must run again before drawing or paging. The
        // position getters return 0 meanwhile.
        if (screen != null) {
            screen.clear();
            screen = null;
            System.gc();
        }
    }

    public Pair<Float, Float> getReadProgress() {
        // Returns the page's start offset and the total size as floats, each clamped to at least
        // 0.
        float cur = getStartPosition() < 0 ? 0 : getStartPosition();
        float total = bookParser.totalSize < 0 ? 0 : bookParser.totalSize;
        return Pair.create(cur, total);
    }

    /**
     * Holds one page: content[i] is line i, and positions has one more slot than content, so
     * positions[i] is where line i starts and positions[len] is where the page ends. Access
     * through its methods is synchronized on the instance.
     */
    private static class Screen {
        private String[] content;
        private int[] positions;

        public Screen(int len) {
            content = new String[len];
            positions = new int[len + 1];
        }

        public synchronized int size() {
            return content.length;
        }

        /**
         * Number of lines before the first null, that is, the filled lines on a short last page.
         */
        public synchronized int getPageSize() {
            for (int i = 0; i < content.length; i++) {
                if (content[i] == null) {
                    return i;
                }
            }
            return content.length;
        }

        public synchronized void setPosition(int index, int value) {
            positions[index] = value;
        }

        public synchronized void setContent(int index, String value) {
            content[index] = value;
        }

        public synchronized int getPosition(int index) {
            return positions[index];
        }

        public synchronized String getContent(int index) {
            return content[index];
        }

        synchronized void clear() {
            // Nulls every line and zeroes the start offsets; the final end slot positions[len] is
            // left as it is.
            for (int i = content.length - 1; i >= 0; i--) {
                content[i] = null;
                positions[i] = 0;
            }
        }
    }

    public void doChangeLanMode() {
        //繁简体切换
        boolean isTransLan = AppSettings.getInstance().isTransLanMode();

        if (screen == null || screen.content == null)
            return;
        if(isTransLan){
            for (int i = 0; i < screen.content.length; i++) {
                screen.content[i] = ContentUtils.s2t(screen.content[i]);
            }
        }else{
            for (int i = 0; i < screen.content.length; i++) {
                screen.content[i] = ContentUtils.t2s(screen.content[i]);
            }
        }
    }

    public void menuSelectText() {
        // Leaves selection mode. The handle positions are kept, and the next draw shows plain
        // text.
        isSelectText = false;
    }

}
