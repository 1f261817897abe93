package com.mellevan.doppelkopf.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellevan.doppelkopf.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * View which shows hand cards and has full control over card behaviors
 */
public class HandCards extends SurfaceView implements SurfaceHolder.Callback {

    /** caches card bitmaps by their resource id */
    private static SparseArray<Bitmap> mCardCache = new SparseArray<Bitmap>();

    /**
     * How transparent should the shadow beneath the card be
     */
    private static final int SHADOW_ALPHA = 150;

    /**
     * The execution thread
     */
    private HandThread mRenderThread;

    /**
     * Instance to callback when cards were touched
     */
    private CardClickCallback mCardClickCallback;

    /**
     * The cache cpu variable used when filling a bitmap
     */
    private Bitmap drawCardBitmap;

    /**
     * The cpu variable for the list containing all cards (always synchronize
     * before using!)
     */
    private volatile List<Card> mCards;

    /**
     * Position of the card which is currently highlighted (or -1 if none)
     */
    private volatile int mHighlightedCard = -1;

    /**
     * Position of the style to draw cards with, when 0 draw no cards
     */
    private volatile int mBlattID = 1;

    /**
     * Specifies whether the hand was opened or closed
     */
    private volatile boolean mIsActive = true;

    /**
     * Indicates if replacing cards from hand is currently allowed
     * (disadvantage: clicking a card highlights it)
     */
    private volatile boolean mIsChooseMode;

    /**
     * Maximum amount of cards allowed to be chosen in choose mode
     */
    private volatile int mRequiredSelectionCount;

    /**
     * The selection slot to overwrite next when all slots are taken
     */
    private volatile int mNextReplacePosition;

    /**
     * The cpu variable which will always hold the location of the selected card
     */
    private final int[] mCardSelection = new int[] { -1, -1, -1, -1, -1 };

    /**
     * The shadow paint
     */
    private final Paint mShadowPaint;

    /**
     * The width of the screen where the view was placed at
     */
    private volatile int mScreenWidth;

    /**
     * The height of the screen where the view was placed at
     */
    private volatile int mScreenHeight;

    /**
     * Width of each card
     */
    private volatile int mCardWidth;

    /**
     * The amount of space each card has next to the next card
     */
    private volatile int mCurrentCardSpacing;

    /**
     * The current height each card has
     */
    private volatile int mCardHeight;

    /**
     * The current amount of cards in the hand
     */
    private volatile int mCardCount;

    /**
     * The action the user did with the hand
     */
    private volatile int mTouchEventAction;

    /**
     * The x position of the drawn highlighted card
     */
    private volatile int mOnDrawX1;

    /**
     * Card at which the touch event happened
     */
    private volatile int mTouchEventCard;

    /**
     * Paint for:
     *
     * - cards
     */
    private final Paint mGraphicsPaint;

    /**
     * Rectangle to use to draw the card
     */
    private final Rect mDrawingRect;

    /**
     * Bitmap options used when decoding cards
     */
    private final BitmapFactory.Options mBitmapOptions;
    /**
     * The y position of the currently drawn card
     */
    private volatile int mCardOffsetY;

    /**
     * Active properties lock for the touch event
     */
    private final Object mTouchLock = new Object();

    /**
     * Initializes new HandCards in the given context
     *
     * @param context the activity which the handCards class is started in
     * @param attrs   Android attributes
     */
    public HandCards(final Context context, final AttributeSet attrs) {
        // Registers itself as the surface callback so that rendering starts in surfaceCreated and
        // stops in surfaceDestroyed.
        super(context, attrs);
        // adding the callback (this) to the surface holder to intercept events
        getHolder().addCallback(this);
        // make the GamePanel focusable so it can handle events
        setFocusable(true);

        // This list object is also the lock for card access, so it must never be replaced;
        // setCards refills it in place.
        mCards = new ArrayList<Card>();

        // initialize paints
        mGraphicsPaint = new Paint();
        mGraphicsPaint.setAntiAlias(true);
        mGraphicsPaint.setFilterBitmap(true);
        mShadowPaint = new Paint();
        // A dark, partly transparent shadow laid over the whole view for highlighted or inactive
        // hands.
        mShadowPaint.setARGB(SHADOW_ALPHA, 20, 20, 20);
        mShadowPaint.setAntiAlias(true);

        // initialise standard bitmap options
        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inInputShareable = true;
        mBitmapOptions.inPurgeable = true;

        mDrawingRect = new Rect();
    }

    /**
     * @param location the location of the card in the hand (starting from the
     *                 left)
     * @return the selected Card
     * @throws Exception when no card at the given location exists
     */
    public Card getCard(final int location) throws Exception {
        if (mCards != null) {
            synchronized (mCards) {
                return mCards.get(location);
            }
        } else {
            return null;
        }
    }

    /**
     * Gets the a card from the internal cache
     *
     * @param id the Android resource ID of the card
     * @return the requested bitmap
     */
    private static Bitmap cardCacheGet(final int id) {
        // The cache is static and shared by every HandCards view; this class never removes
        // entries.
        synchronized (mCardCache) {
            return mCardCache.get(id);
        }
    }

    /**
     * Puts / overrides the given card in / to the cache
     *
     * @param id      the card's Android ID to store the card for
     * @param toCache the new card
     */
    private static void cardCachePut(final int id, final Bitmap toCache) {
        synchronized (mCardCache) {
            mCardCache.put(id, toCache);
        }
    }

    /**
     * @return the positions of the currently selected cards, -1 for free slots
     */
    public int[] getSelectedCards() {
        // Returns the live array, not a copy; later touches and setActive change what the caller
        // holds.
        return mCardSelection;
    }

    /**
     * Activates or deactivates the hand and clears the current selection
     *
     * @param handOpened true if the hand should be active
     */
    public void setActive(final boolean handOpened) {
        // clear any earlier selection
        if (mCardSelection != null) {
            // Resets all five slots to -1 (free), whatever mRequiredSelectionCount is.
            for (int i = 0; i < 5; i++) {
                mCardSelection[i] = -1;
            }
        }
        this.mIsActive = handOpened;
    }

    /**
     * @return true if the user should be able to click on the cards, else false
     */
    public boolean isActive() {
        return this.mIsActive;
    }

    /**
     * Lets the user make different selections from the same hand (when the user
     * has to choose cards to throw away)
     *
     * @param isChooseCardMode true if replacing cards should be allowed
     * @param swapCardAmount   the amount of cards allowed to replace
     */
    public void setChooseMode(final boolean isChooseCardMode,
                              final int swapCardAmount) {
        // Restarts round-robin replacement at slot 0. In choose mode swapCardAmount must be 1 to
        // 5: it bounds the slot scan and is the modulus for replacement.
        this.mNextReplacePosition = 0;
        this.mIsChooseMode = isChooseCardMode;
        this.mRequiredSelectionCount = swapCardAmount;
    }

    /**
     * @return true if cards are selected instead of played when touched
     */
    public boolean isChooseMode() {
        return this.mIsChooseMode;
    }

    /**
     * Stops the render loop
     */
    public void stopThread() {
        if (mRenderThread != null) {
            // Only signals the loop to end; it does not wait for the thread.
            mRenderThread.setRunning(false);
        }
    }

    /**
     * Draws hand to canvas
     *
     * @param canvas the canvas to draw to
     */
    protected void doDraw(final Canvas canvas) {
        if (canvas != null) {
            // Held for the whole frame so that setCards cannot change the list mid-draw.
            synchronized (mCards) {
                mCardCount = mCards.size();

                canvas.drawColor(Color.BLACK);

                if (mCardCount > 0) {
                    // calculateCardWidthAndHeight
                    mCurrentCardSpacing = Math.min(mScreenWidth / mCardCount, mCardWidth);

                    // draw all cards except the highlighted one
                    for (int c = 0; c < mCardCount; c++) {
                        // The highlighted card is skipped here and drawn last so it sits on top;
                        // an inactive hand draws every card here.
                        if ((c != mHighlightedCard) || !isActive()) {
                            try {
                                drawCard(canvas, mCards.get(c).getDrawableID(this.mBlattID),
                                        false, c * mCurrentCardSpacing, (c * mCurrentCardSpacing)
                                                + mCardWidth, c);
                            } catch (Exception e) {
                                // should not happen
                            }
                        }
                    }

                    // draw highlighted card
                    if ((mHighlightedCard > -1) && isActive()) {
                        // Clamped so the highlighted card stays fully on screen: with the numbers
                        // above, card 11 would start at 913, so it starts at 1000 - 198 = 802.
                        mOnDrawX1 = Math.min(mHighlightedCard * mCurrentCardSpacing,
                                mScreenWidth - mCardWidth);

                        try {
                            drawCard(canvas,
                                    mCards.get(mHighlightedCard).getDrawableID(this.mBlattID),
                                    true, mOnDrawX1, mOnDrawX1 + mCardWidth,
                                    this.mHighlightedCard);
                        } catch (Exception e) {
                            // cards should always still exist when changing mHighlightedCard
                        }
                    } else if (!isActive()) {
                        // inactive hand: cover it with the shadow only
                        drawCard(canvas, 0, true, 0, mScreenWidth, 0);
                    }

                }
            }
        }
    }

    /**
     * @param canvas      The canvas to draw to
     * @param resourceID  The ID of the image source
     * @param hasShadow   If the card should be marked or not
     * @param xLeft       The horizontal beginning position
     * @param xRight      The horizontal end position
     * @param cardPositon The position of the card
     */
    private void drawCard(final Canvas canvas, final int resourceID, final boolean hasShadow,
                          final int xLeft, final int xRight, final int cardPositon) {
        try {
            if (canvas != null) {
                // draw shadow
                if (hasShadow) {
                    // The shadow covers the whole view, so every card drawn before this one is
                    // dimmed.
                    canvas.drawRect(0, 0, mScreenWidth, mScreenHeight, mShadowPaint);
                }

                // Resource id 0 draws only the shadow, which is how an inactive hand is covered.
                if (resourceID != 0) {
                    // if the resource was already converted to cache then load it
                    // from there
                    if ((this.drawCardBitmap = HandCards.cardCacheGet(resourceID)) == null) {
                        this.drawCardBitmap = BitmapFactory.decodeResource(getResources(), resourceID,
                                this.mBitmapOptions);
                        HandCards.cardCachePut(resourceID, this.drawCardBitmap);
                    }
                    this.mCardOffsetY = 0;
                    // drawCardBitmapSelected
                    if (this.mCardSelection != null) {
                        for (int i = 0; i < 5; i++) {
                            if (this.mCardSelection[i] == cardPositon) {
                                // Selected cards are drawn a quarter of the view height lower,
                                // e.g. 75 px for height 300. Because card height equals view
                                // height, the bottom of the card is cut off.
                                this.mCardOffsetY = mScreenHeight / 4;
                                break;
                            }
                        }
                    }
                    this.mDrawingRect.set(xLeft, this.mCardOffsetY, xRight, this.mCardHeight
                            + this.mCardOffsetY);
                    canvas.drawBitmap(this.drawCardBitmap, null, this.mDrawingRect,
                            mGraphicsPaint);
                }
            }
        } catch (Exception e) {
            // drawing failures are ignored
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Without a render thread the surface was never created and card spacing is unset, so the
        // event is not consumed.
        if (mRenderThread == null) {
            return false;
        } else {
            // Serializes touch handling so that highlight and selection updates do not interleave.
            synchronized (this.mTouchLock) {
                this.mTouchEventAction = event.getAction();
                if (isActive()) {
                    switch (this.mTouchEventAction) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // if touched inside y borders
                            if ((event.getY() >= 0) && (event.getY() < this.mScreenHeight)) {
                                // calculateCardLocation
                                this.mTouchEventCard = ((int) event.getX()) / this.mCurrentCardSpacing;

                                // checkLocationExists
                                if ((this.mTouchEventCard > -1)
                                        && (this.mTouchEventCard < this.mCardCount)) {
                                    this.mHighlightedCard = this.mTouchEventCard;
                                } else {
                                    this.mHighlightedCard = -1;
                                }
                            } else {
                                this.mHighlightedCard = -1;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Releasing acts on the card highlighted by the last down or move;
                            // nothing happens without a callback.
                            if ((mCardClickCallback != null) && (mHighlightedCard > -1)
                                    && (mHighlightedCard < mCardCount)) {
                                if (isChooseMode()) {
                                    // -1: no free slot, -2: card was deselected
                                    int freeSelectionIndex = -1;
                                    // Scans only the first mRequiredSelectionCount slots. Tapping
                                    // a selected card deselects it (-2); otherwise the first free
                                    // slot is remembered.
                                    for (int i = 0; i < mRequiredSelectionCount; i++) {
                                        if (this.mCardSelection[i] == this.mHighlightedCard) {
                                            this.mCardSelection[i] = -1;
                                            freeSelectionIndex = -2;
                                            break;
                                        } else if ((this.mCardSelection[i] == -1)
                                                && (freeSelectionIndex == -1)) {
                                            freeSelectionIndex = i;
                                        }
                                    }
                                    if (freeSelectionIndex > -2) {
                                        if (freeSelectionIndex >= 0) {
                                            this.mCardSelection[freeSelectionIndex] = this.mHighlightedCard;
                                        } else {
                                            // All slots are taken, so one is overwritten
                                            // round-robin. Example with 2 slots [3, 5] and next 0:
                                            // tapping 7 gives [7, 5] and next 1.
                                            this.mCardSelection[this.mNextReplacePosition] = this.mHighlightedCard;
                                            this.mNextReplacePosition = (this.mNextReplacePosition + 1)
                                                    % mRequiredSelectionCount;
                                        }
                                    }
                                } else {
                                    try {
                                        // In play mode the card goes to the callback; the
                                        // selection slots are left unchanged.
                                        this.mCardClickCallback.chooseCard(mCards.get(this.mHighlightedCard));
                                    } catch (Exception e) {
                                        // throws out of bounds if cards don't
                                        // exits
                                    }
                                }
                            }
                            // Every release clears the highlight, whether or not a card was
                            // chosen.
                            this.mHighlightedCard = -1;
                            break;
                        default:
                            // just ignore other events
                    }
                } else {
                    try {
                        // An inactive hand asks for a resync on every touch event, including each
                        // move; the catch swallows a missing callback.
                        mCardClickCallback.resyncManually();
                    } catch (Exception e) {
                        // callback not registered
                    }
                }
                // Once the thread exists the event is always consumed, so the rest of the gesture
                // keeps arriving.
                return true;
            }
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // do nothing
    }

    /**
     * Fills the inner list with the given cards
     * (locked to make sure cards are always correctly updated)
     * @param currentCards the cards the view should contain
     */
    public void setCards(final List<Card> currentCards) {
        // Refills the existing list under its own lock so the render thread never sees a
        // half-updated hand; the caller's list is copied, not kept.
        synchronized (mCards) {
            mCards.clear();
            mCards.addAll(currentCards);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The size is read when the surface appears; surfaceChanged ignores later size changes.
        this.mScreenWidth = this.getWidth();
        this.mScreenHeight = this.getHeight();
        // cards always use the full height of the view
        this.mCardHeight = this.mScreenHeight;
        // card aspect ratio 99:150
        this.mCardWidth = (this.mCardHeight * 99) / 150;
        // Example: height 300 gives card width 300 * 99 / 150 = 198. Spacing starts at the full
        // card width until doDraw recomputes it.
        this.mCurrentCardSpacing = this.mCardWidth;

        // create the game loop thread
        mRenderThread = new HandThread(getHolder(), this);

        // set the loop to running & start it
        mRenderThread.setRunning(true);
        mRenderThread.start();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // tell the thread to shut down and wait for it to finish this is a
        // clean shutdown
        boolean retry = true;
        mRenderThread.setRunning(false);
        // Retries join until it succeeds, so no frame is drawn after the surface is released;
        // interrupts are ignored.
        while (retry) {
            try {
                mRenderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again shutting down the thread
            }
        }
    }

    /**
     * @param cardClickCallback a Callback that deals with clicked cards
     */
    public synchronized void setCardClickCallback(
            final CardClickCallback cardClickCallback) {
        this.mCardClickCallback = cardClickCallback;
    }

    /**
     * @param newBlattID the blatt (id) of the cards as a drawable, or 0 to not
     *                   display them at all
     */
    public void setBlattID(final int newBlattID) {
        this.mBlattID = newBlattID;
    }
}
