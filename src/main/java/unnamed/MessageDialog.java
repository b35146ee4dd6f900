/*
 * Lays out and paints a dialog inside a screen frame, keeping wrapped text as ItemTask entries and
 * helper threads for automatic scrolling. Constructors set fields, then setItems wraps each text,
 * applyItemLayout measures the selected item and centres it, and recalculateLayout stores
 * contentHeight. Each paint goes through drawContent, which on first use starts title scrolling
 * and a 500 ms repaint Timer, and through drawItemLines, which starts ItemTask workers when text
 * overflows or ends. Package-level static methods read and change the private fields for other
 * classes, and dismiss and stopTimer shut down the timer and worker state.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Dialog with a scrolling title (scrollTitle) above one of three bodies chosen by layoutMode: 0
 * shows the selected item's text and image, 1 shows a message over a progress bar, 2 stacks every
 * item. contentHeight, kept by recalculateLayout, limits key scrolling.
 */
public class MessageDialog extends ListItem
{

    /**
     * Wraps the single text and image into one-element arrays; the image element may be null.
     */
    public MessageDialog(boolean centered, int x, int y, MenuScreen owner, int width, int height, Font font, 
            String text, Image image, boolean scrollable, boolean imageFirst, FormListener listener, boolean titleScroll, 
            String title)
    {
        this(centered, x, y, owner, width, height, font, new String[] {
            text
        }, new Image[] {
            image
        }, scrollable, imageFirst, listener, titleScroll, title);
    }

    /**
     * Many-item form with scrollable and imageFirst both true.
     */
    public MessageDialog(boolean centered, int x, int y, MenuScreen owner, int width, int height, Font font, 
            String texts[], Image itemImages[], FormListener listener, boolean titleScroll, String title)
    {
        this(centered, x, y, owner, width, height, font, texts, itemImages, true, true, listener, titleScroll, title);
    }

    /**
     * Not scrollable and without images. The private constructor lays out for mode 0, so the mode
     * is set afterwards and contentHeight recomputed; with mode 2 every text is stacked.
     */
    public MessageDialog(short mode, int x, int y, MenuScreen owner, int width, int height, Font font, 
            String texts[], String title)
    {
        this(false, x, y, owner, width, height, font, texts, null, false, false, null, false, title);
        layoutMode = mode;
        recalculateLayout();
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    public void setTextHidden(boolean hidden)
    {
        textHidden = hidden;
    }

    public void setAnimating(boolean flag)
    {
        animating = flag;
    }

    public void setTimed(boolean flag)
    {
        timed = flag;
    }

    public void setRepeating(boolean flag)
    {
        repeating = flag;
    }

    /**
     * Manual scrolling is used only when automatic scrolling is off and the content is taller than
     * the frame. scrollY stays at most 0, and each press moves at most one font height. Up (action
     * 1): with scrollY -30 and font height 12, the step is 12 and scrollY becomes -18. Down
     * (action 6): remaining = contentHeight + scrollY - (height - title - 1). With 200, 0, 120 and
     * 20 that is 101, so scrollY becomes -12. Returns false when nothing moved, leaving the key to
     * the caller.
     */
    public boolean handleKey(int keyCode, int action)
    {
        if(!scrollable)
        {
            if(contentHeight > frame.getVisibleHeight())
            {
                if(action == 1 && keyCode != 50)
                {
                    int step = -scrollY;
                    if(step > 0)
                    {
                        int fontHeight = font.getHeight();
                        if(fontHeight <= step)
                            step = fontHeight;
                        scrollY += step;
                        return true;
                    }
                } else
                if(action == 6 && keyCode != 56)
                {
                    int step = contentHeight + scrollY - (height - scrollTitle.getHeight() - 1);
                    if(step > 0)
                    {
                        int fontHeight = font.getHeight();
                        if(fontHeight <= step)
                            step = fontHeight;
                        scrollY -= step;
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public void setText(String text)
    {
        if(scrollTitle != null)
            scrollTitle.setText(text);
    }

    public void setProgress(int value)
    {
        if(progressBar != null)
            progressBar.setSelectedIndex(value);
    }

    public void finishProgress()
    {
        if(progressBar != null)
            progressBar.resetSelection();
    }

    /**
     * timerStarted stays true, so drawContent does not schedule another timer after this.
     */
    public synchronized void stopTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * workerPending and worker let this start at most one automatic-scroll worker. busy records
     * that one was started; drawItemLines reads it when deciding on the follow-up worker.
     */
    private void startWorker()
    {
        if(worker == null && !workerPending)
        {
            workerPending = true;
            busy = true;
            worker = new Thread(new ItemTask(this, 1, 2000));
            worker.start();
        }
    }

    /**
     * Drops the worker reference and its flags without interrupting the thread, so startWorker may
     * start another. With unpin false, as drawItemLines calls it, pinned and the title scrolling
     * are kept. dismissed stays true and is read through isDismissed.
     */
    public synchronized void dismiss(boolean unpin)
    {
        dismissed = true;
        if(worker != null)
        {
            workerPending = false;
            busy = false;
            worker = null;
        }
        if(unpin)
            pinned = false;
        if(scrollTitle != null && unpin)
            scrollTitle.stopScrolling();
        stopTimer();
    }

    /**
     * Order matters. width, height and font must be set before setItems, which wraps text to width
     * - 4. scrollTitle must exist because applyItemLayout reads its height. layoutMode always starts
     * as 0, and the other constructors change it afterwards.
     */
    private MessageDialog(boolean centered, int x, int y, MenuScreen owner, int width, int height, Font font, 
            String texts[], Image itemImages[], boolean scrollable, boolean imageFirst, FormListener listener, boolean titleScroll, 
            String title)
    {
        super(0, 68, x, y, 0, 0, owner);
        busy = false;
        topMargin = 0;
        workerPending = false;
        pinned = false;
        laidOut = false;
        initialY = -1;
        selectedIndex = -1;
        scrollStarted = false;
        layoutMode = -1;
        progressDone = false;
        textColor = 0;
        repeating = false;
        timerStarted = false;
        visible = true;
        animating = false;
        elapsed = 0L;
        duration = 0L;
        timed = false;
        durationExceedsBar = false;
        stepDivisor = -1;
        stepMultiplier = -1;
        dismissed = false;
        textHidden = false;
        this.imageFirst = false;
        centerText = false;
        layoutMode = 0;
        this.imageFirst = imageFirst;
        centerText = centered;
        this.height = height;
        // 65 is BASELINE|HCENTER in lcdui anchor terms; drawItemLines sets BASELINE|LEFT when the
        // text is not centred.
        if(centerText)
            textAnchor = 65;
        // drawContent treats a dialog whose centerX is the screen's middle as centred on screen
        // and shifts it for the scroll indicator.
        centerX = screen.getScreenWidth() / 2;
        this.width = width;
        contentWidth = this.width;
        updateBounds();
        if(font == null)
            this.font = ResourceLoader.defaultFont;
        else
            this.font = font;
        textIndent = ResourceLoader.getBaselineOffset(this.font);
        textHeight = this.font.getHeight();
        images = itemImages;
        this.scrollable = scrollable;
        callback = listener;
        startTitleScroll = titleScroll;
        int iconMode = 1;
        // Without title scrolling, the icon is rotated 270 degrees and passed with mode 1; with
        // it, the plain icon is passed with mode 6.
        if(!startTitleScroll)
        {
            icon = ResourceLoader.transform(ResourceLoader.getIcon(), Sprite.TRANS_ROT270);
        } else
        {
            iconMode = 6;
            icon = ResourceLoader.getIcon();
        }
        // A null title falls back to text 0 from App.getText.
        if(title == null)
            title = App.getText((short)0);
        scrollTitle = new ScrollText(5, 20, 3, 3, 0, 0, frame, icon, iconMode, false, 250, title, this.font);
        setItems(texts);
    }

    /**
     * Needs progressBar, which only the progress constructor sets. Both factors are scaled by 10
     * to keep a fraction in integer arithmetic.
     */
    public void setDuration(long time)
    {
        duration = time;
        timed = true;
        if(duration > progressBar.getContentHeight())
            durationExceedsBar = true;
        // the progress step is derived either from the elapsed time per bar unit or from bar units per time
        if(durationExceedsBar)
        {
            // With bar content height 100 and duration 250, stepDivisor is 2500 / 100 = 25, and
            // updateProgress at elapsed 125 selects 125 * 10 / 25 = 50.
            stepDivisor = (int)duration * 10 / progressBar.getContentHeight();
            return;
        } else
        {
            // With height 100 and duration 50, stepMultiplier is 1000 / 50 = 20, and elapsed 25
            // selects 25 * 20 / 10 = 50.
            stepMultiplier = (int)(progressBar.getContentHeight() * 10 / duration);
            return;
        }
    }

    /**
     * Resets the selection to the first item. Texts are trimmed in the caller's array, null
     * entries are skipped, and each kept text is wrapped to width - 4.
     */
    public void setItems(String texts[])
    {
        selectedIndex = 0;
        if(texts != null && texts.length > 0)
        {
            items = new Vector();
            for(int i = 0; i < texts.length; i++)
                if(texts[i] != null)
                {
                    texts[i] = texts[i].trim();
                    String lines[] = ContactListPanel.wrapText(texts[i], font, width - 4, width - 4, true);
                    items.addElement(new ItemTask(this, texts[i], lines, null));
                }

        } else
        {
            items = null;
        }
        if(images != null && images.length > 0)
        {
            if(items == null)
                items = new Vector();
            // Images are matched by position among the kept items, so images needs at least as
            // many entries as there are items.
            for(int j = 0; j < items.size(); j++)
                ((ItemTask)items.elementAt(j)).image = images[j];

        }
        boolean hasItems = false;
        if(items != null && items.size() > 0)
            hasItems = true;
        // Lays out around the first item.
        applyItemLayout(hasItems, 0);
    }

    public MessageDialog(MenuScreen owner, int width, int height, Font font, SliderField slider, 
            boolean titleScroll, String title, String message)
    {
        // The empty text makes setItems and applyItemLayout run as for mode 0 before the mode is
        // switched to 1 here.
        this(false, 0, 0, owner, width, height, font, "", null, false, true, null, titleScroll, title);
        layoutMode = 1;
        progressBar = slider;
        int messageHeight = 0;
        if(message != null)
        {
            wrappedText = ContactListPanel.wrapText(message, this.font, this.width - 4, this.width - 4, true);
            // Four pixels of space follow the message lines, as recalculateLayout also counts.
            messageHeight = wrappedText.length * this.font.getHeight() + 4;
        }
        int blockHeight = progressBar.getHeight() + messageHeight;
        // center the message and progress bar vertically below the title
        topMargin = scrollTitle.getHeight() + (frame.getVisibleHeight() - scrollTitle.getHeight() - 1) / 2 - blockHeight / 2;
        // With title height 20, visible height 160 and a 38-pixel block, the formula gives 20 + 69
        // - 19 = 70. A block taller than the space would start above the separator, so the margin
        // is held at one pixel below the title.
        if(topMargin < scrollTitle.getHeight() + 1)
            topMargin = scrollTitle.getHeight() + 1;
        // Centres the bar horizontally from the frame's visible width and the bar's content sizes
        // and bottom inset. The bar is moved by this offset, and down by topMargin +
        // messageHeight, once, relative to where the caller placed it.
        int xShift = (frame.getVisibleWidth() - progressBar.getContentHeight() - progressBar.getContentWidth() - progressBar.getInsetBottom()) / 2;
        progressBar.setY(progressBar.getY() + topMargin + messageHeight);
        progressBar.setX(progressBar.getX() + xShift);
        recalculateLayout();
    }

    /**
     * Measures the item at index, which must be in range. With no items, the image and text
     * heights keep their old values.
     */
    private void applyItemLayout(boolean hasItems, int index)
    {
        if(hasItems)
        {
            ItemTask item = (ItemTask)items.elementAt(index);
            if(item.image != null)
            {
                imageHeight = item.image.getHeight();
                imageGap = 4;
            } else
            {
                imageHeight = 0;
                imageGap = 0;
            }
        }
        FormListener listener = callback;
        if(hasItems)
        {
            String lines[] = ((ItemTask)items.elementAt(index)).lines;
            if(lines != null)
            {
                textBlockHeight = lines.length * textHeight;
                if(scrollable)
                {
                    int currentImageHeight = imageHeight;
                    if(lines.length > 0)
                    {
                        int blockHeight = textBlockHeight;
                        int gap = imageGap;
                    }
                }
            }
        }
        if(items != null)
        {
            // With height 120 and title 20, the space is 99. An image of 30, a gap of 4, three
            // lines of 12 and no padding need 74, so topMargin becomes (99 - 74) / 2 - 1 = 11.
            // Content that does not fit keeps the earlier topMargin.
            int available = height - scrollTitle.getHeight() - 1 - 0;
            int needed = imageHeight + imageGap + textBlockHeight + paddingTop + paddingBottom + 4;
            if(needed < available)
                topMargin = (available - needed) / 2 - 1;
        }
        recalculateLayout();
    }

    /**
     * contentHeight is what handleKey scrolls against; a mode other than 0, 1 or 2 leaves it
     * unchanged.
     */
    public void recalculateLayout()
    {
        switch (layoutMode)
        {
        case 0:
            contentHeight = paddingTop + 2 + 2 + imageHeight + imageGap + textBlockHeight + paddingBottom + topMargin - 1;
            return;

        case 1:
            int messageHeight = 0;
            if(wrappedText != null)
                messageHeight = wrappedText.length * font.getHeight() + 4;
            contentHeight = messageHeight + progressBar.getTotalHeight() + topMargin - 1;
            break;

        case 2:
            // Starts at 2 and adds one blank line of textHeight between items: items of 2 and 3
            // lines at height 12 give 2 + 24 + 12 + 36 = 74.
            int total = 2;
            if(items != null && items.size() > 0)
            {
                for(int j = 0; j < items.size(); j++)
                {
                    if(j != 0)
                        total += textHeight;
                    String lines[] = ((ItemTask)items.elementAt(j)).lines;
                    if(lines != null && lines.length > 0)
                        total += lines.length * textHeight;
                }

            }
            contentHeight = total;
            return;
        }
    }

    public void drawContent(Graphics graphics)
    {
        graphics.setFont(font);
        // clipBottom and clipTop are recomputed on each paint and bound the text that
        // drawItemLines draws.
        clipBottom = frame.getBottom() - frame.getFooterHeight() - 1;
        scrollTitle.setY(frame.getTop() + 1);
        scrollTitle.paint(graphics);
        int messageY = 0;
        // Title scrolling starts on the first paint only.
        if(startTitleScroll && !laidOut)
        {
            laidOut = true;
            scrollTitle.startScrolling();
        }
        // A timed or repeating dialog gets one RepaintTask every 500 ms, scheduled on the first
        // paint.
        if((timed || repeating) && !timerStarted)
        {
            timer = new Timer();
            timer.scheduleAtFixedRate(new RepaintTask(this), 500L, 500L);
            timerStarted = true;
        }
        // separator line below the title
        int lineY = frame.getTop() + scrollTitle.getHeight() + 2;
        graphics.setColor(13448192);
        graphics.drawLine(0, lineY, frame.getVisibleWidth(), lineY);
        // With an image, the text clip starts below the image and its margins.
        if(imageHeight == 0)
            clipTop = lineY;
        else
            clipTop = lineY + 2 + topMargin + imageHeight + 2;
        switch (layoutMode)
        {
        case 0:
            int shift = 0;
            int textY = originY + paddingTop + scrollTitle.getHeight() + scrollY + 2;
            // When the dialog is centred on the screen, its content is shifted left by half the
            // scroll indicator width, rounded up to an even number: a width of 5 gives a shift of
            // 3.
            if(screen != null && centerX == screen.getScreenWidth() / 2)
            {
                int indicatorWidth = MenuScreen.getScrollIndicatorWidth();
                if(indicatorWidth % 2 != 0)
                    indicatorWidth++;
                shift = indicatorWidth / 2;
            }
            int left = centerX - shift - width / 2;
            // initialY keeps the first text position; setInitialY can change it.
            if(initialY == -1)
                initialY = textY;
            int clipY = clipTop + 1;
            graphics.setClip(0, clipY, frame.getVisibleWidth(), (textY + 0) - clipY + 1 + slideOffset);
            FormListener listener = callback;
            graphics.setFont(font);
            graphics.setColor(textColor);
            int itemY = textY + 0;
            // A null text leaves items empty (not null): then nothing is drawn here.
            if(items != null && items.size() > 0 && visible && !textHidden)
                drawItemLines(graphics, itemY, shift, left, selectedIndex, imageFirst);
            int imageY = itemY + 2 + topMargin;
            // drawItemLines restores the full-screen clip, so the image is drawn unclipped,
            // centred horizontally with its top at imageY (anchor 17, TOP|HCENTER).
            if(items != null && items.size() > 0 && ((ItemTask)items.elementAt(selectedIndex)).image != null)
                graphics.drawImage(((ItemTask)items.elementAt(selectedIndex)).image, centerX - shift, imageY, 17);
            break;

        case 1:
            int messageClipY = clipTop + 1;
            graphics.setClip(0, messageClipY, width - 1, (clipBottom - 1) - messageClipY);
            if(progressBar != null)
            {
                messageY = topMargin + frame.getTop() + scrollY;
                if(wrappedText != null)
                {
                    graphics.setColor(textColor);
                    for(int line = 0; line < wrappedText.length; line++)
                    {
                        if(visible && !textHidden)
                            graphics.drawString(wrappedText[line], frame.getVisibleWidth() / 2, messageY, 17);
                        messageY += font.getHeight();
                    }

                }
                graphics.setColor(0);
                // The first paint that shows a scroll bar moves the progress bar 3 pixels left,
                // and only once.
                if(frame.getScrollBarWidth() > 0 && !progressDone)
                {
                    progressDone = true;
                    if(progressBar != null)
                        progressBar.setX(progressBar.getX() - 3);
                }
                if(progressBar != null)
                {
                    // The bar sits under the last message line. Without a message, it sits at the
                    // top of the centred block.
                    progressBar.setY(messageY);
                    progressBar.paint(graphics);
                }
            }
            break;

        case 2:
            if(items != null && items.size() > 0)
            {
                // Items are stacked from the top under the title, each after a blank line.
                int itemTop = scrollTitle.getHeight() + 2 + originY + paddingTop + scrollY;
                int centerShift = 0;
                if(screen != null && centerX == screen.getScreenWidth() / 2)
                {
                    int barWidth = MenuScreen.getScrollIndicatorWidth();
                    if(barWidth % 2 != 0)
                        barWidth++;
                    centerShift = barWidth / 2;
                }
                int index = 0;
                int itemLeft = centerX - centerShift - width / 2;
                for(graphics.setColor(textColor); index < items.size(); index++)
                {
                    if(index != 0)
                        itemTop += textHeight;
                    String lines[] = ((ItemTask)items.elementAt(index)).lines;
                    if(lines != null && lines.length > 0)
                    {
                        drawItemLines(graphics, itemTop, centerShift, itemLeft, index, false);
                        itemTop += lines.length * textHeight;
                    }
                }

            }
            break;
        }
        // Restores the full-screen clip for whatever paints next.
        graphics.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
    }

    /**
     * Draws the lines of one item. A line is drawn only when it lies within 3 pixels of the clip
     * band. With the imageFirst field set, text starts below the image, offset by slideOffset.
     */
    private void drawItemLines(Graphics graphics, int top, int shift, int left, int index, boolean imageAbove)
    {
        int lineY = top + 2 + textIndent;
        int lineX = left + 2;
        if(imageFirst)
            lineY = top + 2 + slideOffset + imageGap + imageHeight + topMargin + textIndent;
        if(!centerText)
            textAnchor = 0x40 | 4;
        else
            lineX = centerX - shift;
        int clipY = clipTop + 1;
        graphics.setClip(left, clipY, width - 1, (clipBottom - 1) - clipY);
        String lines[] = ((ItemTask)items.elementAt(index)).lines;
        for(int line = 0; line < lines.length; line++)
        {
            if(lineY + 3 > clipTop && lineY - 3 < clipBottom)
            {
                graphics.drawString(lines[line], lineX, lineY, textAnchor);
                // text runs past the visible area: scroll it automatically
                if(lineY >= clipBottom && scrollable)
                {
                    startWorker();
                } else
                if(line == lines.length - 1 && lineY + 3 < clipBottom && scrollable)
                {
                    // Once the last line fits, dismiss(false) clears the scroll worker's flags and
                    // the timer but keeps pinned. A follow-up pinned worker (ItemTask with 2 and
                    // 15000) then starts once, when there are several items or a scroll worker had
                    // run.
                    boolean wasBusy = busy;
                    dismiss(false);
                    if(!scrollStarted && items != null && (items.size() > 1 || wasBusy))
                    {
                        scrollStarted = true;
                        pinned = true;
                        worker = new Thread(new ItemTask(this, 2, 15000));
                        worker.start();
                    }
                }
                lineY += textHeight;
            } else
            {
                // Lines outside the band are not drawn but still advance the position. The first
                // one past the bottom starts scrolling and ends the loop.
                lineY += textHeight;
                if(lineY >= clipBottom && scrollable)
                {
                    startWorker();
                    break;
                }
            }
        }

        graphics.setClip(0, 0, screen.getScreenWidth(), screen.getScreenHeight());
    }

    /**
     * As an item of its screen, the dialog draws its content.
     */
    public void paint(Graphics graphics)
    {
        drawContent(graphics);
    }

    public boolean canClose()
    {
        return false;
    }

    public ScrollText getScrollTitle()
    {
        return scrollTitle;
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    public int getMaxHeight()
    {
        return height;
    }

    /**
     * The static methods below give other classes in the package access to private fields;
     * repaintDialog and refreshDialog both just request a repaint.
     */
    static void repaintDialog(MessageDialog dialog)
    {
        dialog.requestRepaint();
    }

    static void refreshDialog(MessageDialog dialog)
    {
        dialog.requestRepaint();
    }

    static long getElapsed(MessageDialog dialog)
    {
        return dialog.elapsed;
    }

    static boolean isDismissed(MessageDialog dialog)
    {
        return dialog.dismissed;
    }

    static boolean isTimed(MessageDialog dialog)
    {
        return dialog.timed;
    }

    static boolean isAnimating(MessageDialog dialog)
    {
        return dialog.animating;
    }

    static boolean isPinned(MessageDialog dialog)
    {
        return dialog.pinned;
    }

    static boolean isBusy(MessageDialog dialog)
    {
        return dialog.busy;
    }

    static boolean isVisible(MessageDialog dialog)
    {
        return dialog.visible;
    }

    static boolean isRepeating(MessageDialog dialog)
    {
        return dialog.repeating;
    }

    static int getSelectedIndex(MessageDialog dialog)
    {
        return dialog.selectedIndex;
    }

    static void applyLayout(MessageDialog dialog, boolean hasItems, int index)
    {
        dialog.applyItemLayout(hasItems, index);
    }

    static int setInitialY(MessageDialog dialog, int y)
    {
        dialog.initialY = y;
        return y;
    }

    static boolean setVisible(MessageDialog dialog, boolean flag)
    {
        dialog.visible = flag;
        return flag;
    }

    static boolean setScrollStarted(MessageDialog dialog, boolean flag)
    {
        dialog.scrollStarted = flag;
        return flag;
    }

    static int setScrollY(MessageDialog dialog, int y)
    {
        dialog.scrollY = y;
        return y;
    }

    static int setSlideOffset(MessageDialog dialog, int offset)
    {
        dialog.slideOffset = offset;
        return offset;
    }

    /**
     * Returns the new offset, as addElapsed returns the new total.
     */
    static int decreaseSlideOffset(MessageDialog dialog, int amount)
    {
        return dialog.slideOffset -= amount;
    }

    static long addElapsed(MessageDialog dialog, long time)
    {
        return dialog.elapsed += time;
    }

    /**
     * Only an elapsed time equal to duration resets the bar. Otherwise the factor chosen by
     * setDuration gives the index, so setDuration must have run first.
     */
    static void updateProgress(MessageDialog dialog)
    {
        if(dialog.elapsed == dialog.duration)
        {
            dialog.progressBar.resetSelection();
            return;
        }
        if(!dialog.durationExceedsBar)
        {
            int value = (int)(dialog.elapsed * dialog.stepMultiplier / 10);
            dialog.progressBar.setSelectedIndex(value);
            return;
        }
        int value = (int)(dialog.elapsed * 10 / dialog.stepDivisor);
        dialog.progressBar.setSelectedIndex(value);
    }

    /**
     * Wraps to the first item after the last. Only selectedIndex changes here; the image and text
     * heights follow only after applyItemLayout.
     */
    static void nextItem(MessageDialog dialog)
    {
        if(dialog.items != null && dialog.items.size() > 0)
        {
            if(dialog.selectedIndex == dialog.items.size() - 1)
            {
                dialog.selectedIndex = 0;
                return;
            }
            dialog.selectedIndex++;
        }
    }

    protected ScrollText scrollTitle;
    /**
     * Fixed-point factors scaled by 10, each -1 until setDuration sets it.
     */
    private int stepDivisor;
    private int stepMultiplier;
    private Font font;
    private SliderField progressBar;
    private String wrappedText[];
    private long elapsed;
    private Image icon;
    private FormListener callback;
    private short layoutMode;
    private Image images[];
    private Timer timer;
    private Thread worker;
    private Vector items;
    private long duration;
    private boolean busy;
    private boolean scrollable;
    private boolean workerPending;
    private boolean pinned;
    private boolean startTitleScroll;
    private boolean laidOut;
    private boolean scrollStarted;
    private boolean progressDone;
    private boolean repeating;
    private boolean timerStarted;
    private boolean visible;
    private boolean animating;
    private int textIndent;
    private boolean timed;
    /**
     * Moves text down in the imageFirst layout and extends the mode 0 clip.
     */
    private int slideOffset = 0;
    private boolean durationExceedsBar;
    private int imageHeight;
    private boolean dismissed;
    private int imageGap;
    private int topMargin;
    private boolean textHidden;
    private int textBlockHeight;
    private boolean imageFirst;
    private boolean centerText;
    private int textHeight;
    private int clipTop;
    private int clipBottom;
    /**
     * -1 until the first mode 0 paint.
     */
    private int initialY;
    private int selectedIndex;
    private int textColor;

}
