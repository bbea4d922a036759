/*
 * Lays up to eight adapter images out in a grid of square cells whose shape depends on the item
 * count, leaving cells free so that about once a second a neighbouring image slides into an empty
 * cell over seven frames. onDraw drives everything: it ticks the auto-move at most every 30 ms and
 * invalidates itself to keep the loop going. setAdapter starts a FlowGridLoader thread, the first
 * layout builds the slots, and addImage fills cells under the items lock. Horizontal drags pan
 * grids wider than the view, and a short tap reports the image to an OnSelectListener. Detach
 * recycles the bitmaps and a later attach loads them again.
 */
package com.pelvavia.common.comp.flowgrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import lib.util.common.tools.DebugLog;

import java.util.ArrayList;

public class FlowGrid extends View {
    private final int gap              = 30;
    private final int animFrames       = 7;
    /**
     * Milliseconds between auto-moves, counted from the tick that starts a move rather than from
     * its end.
     */
    private final int autoMoveInterval = 1000;
    /**
     * Height kept out of the cell rows in the 2x3 and 3x3 layouts.
     */
    private final int reservedHeight   = 120;
    private final int basePadding      = 0;

    /**
     * Layout codes stored in layoutType; 0 means none has been built yet.
     */
    private final int layout1x1 = 1;
    private final int layout2x2 = 2;
    private final int layout2x3 = 3;
    private final int layout3x3 = 4;

    /**
     * Loaded images in the order they were added; slots refer to them by index. Its monitor guards
     * drawing, hit tests and changes made from other threads.
     */
    private ArrayList<GridItem> items        = new ArrayList<GridItem>();
    /**
     * Items waiting for RetiredImageRecycler; this list is used without the items lock.
     */
    ArrayList<GridItem> retiredImages = new ArrayList<GridItem>();

    private int width;
    private int height;
    private int layoutType = 0;

    private Slot[] slots = null;
    /**
     * Cell size in pixels, shared by all slots; cells sit 1 pixel apart.
     */
    int slotWidth;
    int slotHeight;

    private final int cellSpacing = 1;

    private final int maxSlots = 10;

    boolean initialized         = false;

    /**
     * Copy of the slot being animated: its x and y move each frame, and an imageIndex of 0 or more
     * means a move is in progress.
     */
    private Slot movingSlot     = new Slot();
    /**
     * Top-left of the destination cell; an x of -1 tells stepMove that no animation is running.
     */
    private Point moveTarget    = new Point(-1, -1);
    private int animStep        = -1;
    /**
     * Most negative transX allowed, so the grid's far edge can be brought into view; 0 when the
     * grid fits the view.
     */
    private int minTransX       = 0;

    private Paint imagePaint     = new Paint();
    private Paint highlightPaint = new Paint();

    private long lastFrameTime     = 0L;
    private long touchDownTime     = 0L;
    private boolean touchActive    = false;
    private float touchDownX       = -1.0f;
    private float touchDownY       = -1.0f;

    private boolean visible    = true;

    ImageAdapter adapter                      = null;
    volatile FlowGridLoader loader            = null; // started by the last setAdapter
    private OnSelectListener selectListener   = null;

    /**
     * Canvas translation applied in onDraw and subtracted again in findSlotAt to map touches to
     * grid coordinates.
     */
    float transX           = 0.0f;
    float transY           = 0.0f;
    /**
     * Stays -1 until the first tick, which only records the time.
     */
    long  lastAutoMoveTime = -1L;
    private float stepX    = -1.0f;
    private float stepY    = -1.0f;
    private int movingToSlot   = -1; // empty slot the moving image is heading to
    private int movingFromSlot = -1;

    int selectedSlot = -1; // currently selected slot

    boolean adapterLoaded = false;

    public interface ImageAdapter {
        public Bitmap createBitmap(int imageIndex, int width, int height);

        public Object getItem(int imageIndex);

        /**
         * Items count to be displayed in this grid view.
         */
        public int getCount();
    }

    /**
     * x and y are the cell's top-left in grid coordinates, before transX and transY; imageIndex
     * indexes items, or is -1 when the cell is empty.
     */
    private class Slot {
        int x          = 0;
        int y          = 0;
        int imageIndex = -1;

        public void copyFrom(Slot slot) {
            this.x          = slot.x;
            this.y          = slot.y;
            this.imageIndex = slot.imageIndex;
        }
    }
    
    public interface OnSelectListener {
        /**
         * Call back method when an item is selected in the grid view.
         * 
         * @param imageIndex
         * @param imageTag
         */
        public void onSelect(int imageIndex, Object imageTag);
    }

    public FlowGrid(Context context) {
        super(context);

        initPaints(context);
    }

    public FlowGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    public FlowGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints(context);
    }

    /**
     * Pick up a random neighbor of the given slot. The random neighbor must
     * not be the same as movingToSlot.
     */
    private int pickRandomNeighbor(int moveTo) {
        // Candidates are filtered only by range and by movingToSlot, not by whether they hold an
        // image.
        ArrayList<Integer> emptyNeighbors = new ArrayList<Integer>();
        for (int slot : getNeighbors(moveTo)) {
            // After a move, movingToSlot holds the image that just arrived. Excluding it stops
            // that image from sliding straight back into the slot it left.
            if (movingToSlot == slot || slot < 0) {
                continue;
            }
            emptyNeighbors.add(slot);
        }

        if (emptyNeighbors.size() == 0) {
            return -1;
        }

        return emptyNeighbors.get((int)(emptyNeighbors.size()*Math.random()));
    }

    private int findSlotAt(int type, float x, float y) {
    	// Undoes the translation onDraw applies, so x and y are in cell coordinates.
    	x -= transX;
    	y -= transY;
    	// No slots are built for zero or more than eight items.
    	if (slots == null) {
    	    return -1;
    	}
    	
        synchronized (items) {
            for (int i=0; i<slots.length; i++) {
                if (slots[i].imageIndex < 0) {
                    continue;
                }

                // The comparisons are strict, so points on a cell's edge or in the 1-pixel gap hit
                // no slot. A hit on the animated image, whose source slot still holds it, returns
                // -1.
                if ((slots[i].x < x) && (slots[i].y < y)) {
                    if ((slots[i].x+slotWidth > x) && (slots[i].y+slotHeight > y)) {
                        if (slots[i].imageIndex != movingSlot.imageIndex) {
                            return i;
                        }
                        else {
                            return -1;
                        }
                    }
                }
            }
            return -1;
        }
    }

    private void initPaints(Context context) {
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);
        imagePaint.setAntiAlias(true);
        
        highlightPaint.setColor(0xffffffff);
    }

    private void tickAutoMove() {
        if (!adapterLoaded) {
            return;
        }

        if (touchActive) { // not do auto moving while user touches screen
            return;
        }

        // The first tick only starts the clock.
        if (lastAutoMoveTime == -1L) {
            lastAutoMoveTime = System.currentTimeMillis();
        } else {
            final long current = System.currentTimeMillis();

            // The tick that crosses the interval starts a move if none is running instead of
            // stepping; every other tick advances the current move by one frame. Ticks come at
            // most every 30 ms, so a seven-frame move takes at least about 240 ms.
            if (current - lastAutoMoveTime >= autoMoveInterval) {
                lastAutoMoveTime = current;
                if (!isMoving()) {
                    startMove();
                }
            } else {
                stepMove();
            }
        }
    }

    /**
     * Returns the up, right, down and left neighbours in that order, with -1 where one would leave
     * the grid. With 3 columns, slot 4 gives {1, 5, 7, 3} and slot 2 gives {-1, -1, 5, 1}. Up can
     * come out below -1 (slot 0 gives -3), which callers drop with slot < 0.
     */
    private int[] getNeighbors(int slot) {
        int cols = 2;

        if ((layoutType == layout3x3) || (layoutType == layout2x3)) {
            cols = 3;
        }

        int[] result = new int[] {slot-cols, slot+1, slot+cols, slot-1};
        if (slot/cols != result[1]/cols) {
            result[1] = -1;
        }

        // Slot 0 gives -1, which Java division puts in row 0, so it keeps -1 without this test;
        // with 3 columns, slot 3 gives 2, which this test catches.
        if (slot/cols != result[3]/cols) {
            result[3] = -1;
        }

        int max = 4;
        if (layoutType == layout3x3) {
            max = 9;
        }
        else if (layoutType == layout2x3) {
            max = 6;
        }
        if (result[2] >= max) {
            result[2] = -1;
        }

        return result;
    }

    /**
     * Returns a random empty slot, or -1 if there is none.
     */
    private int findEmptySlot() {
        // A single image never moves.
        if (layoutType == layout1x1) {
        	DebugLog.log("++ PTN_GRID_1X1");
            return -1;
        }

        ArrayList<Integer> emptySlots = new ArrayList<Integer>();
        for (int i=0; slots != null && i<slots.length; i++) {
            if (slots[i].imageIndex == -1) {
                emptySlots.add(i);
            }
        }

        if (emptySlots.size() == 0) {
            return -1;
        }

        return emptySlots.get((int)(emptySlots.size()*Math.random()));
    }

    /**
     * Initializes the slot layout depending on the adapter's item count.
     */
    private void initSlots() {
    	DebugLog.log(">> initSlotInfo");
        if (adapter == null) {
            return;
        }

        // The count picks the layout: 1 gives one square cell, 2 to 3 give 2x2, 4 to 5 give 3
        // columns by 2 rows, and 6 to 8 give 3x3. From 2 up, at least one cell is left free once
        // the images fill cells 0 to count-1.
        int count = adapter.getCount();
        if (count == 1) {
            layoutType = layout1x1;
            slots = new Slot[1];
            slotWidth = slotHeight = width;
            slots[0] = new Slot();
            slots[0].x = 0; slots[0].y = (height-width)/2; slots[0].imageIndex = -1;
        }
        else if ((count >= 2) && (count <= 3)) {
            layoutType = layout2x2;
            slots = new Slot[4];
            // Example: width 721 gives 360-pixel cells with a 1-pixel gap, centered vertically by
            // top.
            slotWidth  = (width-1)/2;
            slotHeight = slotWidth;
            int top = (height-((2*slotHeight)+1))/2;
            for (int y=0; y<2; y++) {
                for (int x=0; x<2; x++) {
                    slots[x+2*y] = new Slot();
                    slots[x+2*y].x = (x*(slotWidth+1));
                    slots[x+2*y].y = (y*(slotHeight+1))+top;
                    slots[x+2*y].imageIndex = -1;
                }
            }
        }
        else if ((count >= 4) && (count <= 5)) {
            layoutType = layout2x3;
            slots = new Slot[6];
            // Example: 720 x 1000 gives 399 and 439, both cut to 399. minTransX is then 720 - 1199
            // = -479, so the grid starts panned to show its right edge.
            slotWidth  = (int)((width-1)/1.8);
            slotHeight = (height-reservedHeight-1)/2;
            // Fallbacks for a view that is too small: one non-positive size copies the other, and
            // both non-positive give 130.
            if ((slotWidth <= 0) && (slotHeight > 0)) {
            	slotWidth = slotHeight;
            }
            else if ((slotHeight <= 0) && (slotWidth > 0)) {
            	slotHeight = slotWidth;
            }
            else if ((slotWidth <= 0) && (slotHeight <= 0)) {
            	slotWidth = 130;
            	slotHeight = 130;
            }
            
            // Cells are made square at the smaller size.
            if (slotHeight < slotWidth) {
            	slotWidth = slotHeight;
            }
            else {
            	slotHeight = slotWidth;
            }
            
            minTransX = width-((3*slotWidth)+2);
            transX = minTransX;
            int top = (height-((2*slotHeight)+1))/2;
            for (int y=0; y<2; y++) {
                for (int x=0; x<3; x++) {
                    slots[x+3*y] = new Slot();
                    slots[x+3*y].x = (x*(slotWidth+1));
                    slots[x+3*y].y = (y*(slotHeight+1))+top;
                    slots[x+3*y].imageIndex = -1;
                }
            }
        }
        else if ((count >= 6) && (count <= 8)) {
            layoutType = layout3x3;
            slots = new Slot[9];
            // Example: 720 x 1000 gives 359 and 292, squared to 292; minTransX = 720 - 878 = -158
            // and top = (1000 - 878) / 2 = 61.
            slotWidth  = (width-1)/2;
            slotHeight = (height-reservedHeight-2)/3;
            if ((slotWidth <= 0) && (slotHeight > 0)) {
            	slotWidth = slotHeight;
            }
            else if ((slotHeight <= 0) && (slotWidth > 0)) {
            	slotHeight = slotWidth;
            }
            else if ((slotWidth <= 0) && (slotHeight <= 0)) {
            	slotWidth = 130;
            	slotHeight = 130;
            }
            
            if (slotHeight < slotWidth) {
            	slotWidth = slotHeight;
            }
            else {
            	slotHeight = slotWidth;
            }
            minTransX = width-((3*slotWidth)+2);
            transX = minTransX;
            
            int top = (height-((3*slotHeight)+2))/2;
            for (int y=0; y<3; y++) {
                for (int x=0; x<3; x++) {
                    slots[x+3*y] = new Slot();
                    slots[x+3*y].x = (x*(slotWidth+1));
                    slots[x+3*y].y = (y*(slotHeight+1))+top;
                    slots[x+3*y].imageIndex = -1;
                }
            }
        }
        else {
        	// Other counts, including 0, leave slots null and layoutType unchanged; findSlotAt,
        	// findEmptySlot and onDraw then do nothing.
        	DebugLog.log("+++ can not handle count");
            return;
        }
    }

    private boolean isMoving() {
        return (movingSlot.imageIndex >= 0);
    }

    /**
     * Finish current move and reset flags related with an animation.
     */
    private void finishMove() {
        // Stops stepMove and lets onDraw draw the image in a slot again.
        movingSlot.imageIndex = -1;
        moveTarget.x = -1;

        // Indexes slots, so this must run while the current slots array is still in place.
        if ((movingToSlot >= 0) && (movingFromSlot >= 0)) {
            slots[movingToSlot].imageIndex   = slots[movingFromSlot].imageIndex; 
            slots[movingFromSlot].imageIndex = -1;
            movingFromSlot = -1;
        }
    }

    /**
     * Start animation.
     */
    private void startMove() {
        moveTarget.x = -1;
        moveTarget.y = -1;

        int moveTo = findEmptySlot(); // return -1 if there is no empty slot
        if (moveTo >= 0) {
            int moveFrom = pickRandomNeighbor(moveTo);
            if (moveFrom >= 0) {
                moveTarget.x = slots[moveTo].x;
                moveTarget.y = slots[moveTo].y;
                movingSlot.copyFrom(slots[moveFrom]);
                // These are integer divisions: a 293-pixel distance gives 41 per frame, or 287
                // over seven frames, and the slot handover in finishMove then places the image
                // exactly.
                stepX = (movingSlot.x-moveTarget.x)/animFrames;
                stepY = (movingSlot.y-moveTarget.y)/animFrames;
                animStep = 0;
                movingToSlot   = moveTo;
                movingFromSlot = moveFrom;
                DebugLog.log("+++++ m_nMoveX="+stepX);
            }
        }
    }

    /**
     * Advance the animation by one frame. 
     */
    private void stepMove() {
        if (moveTarget.x == -1) {
            return;
        }

        // animStep counts 1 to 7 through the frames; the call after the seventh frame finishes the
        // move.
        if (animStep == animFrames) {
            finishMove();
            animStep = -1;
            return;
        }

        ++animStep;
        movingSlot.x -= stepX;
        movingSlot.y -= stepY;
        // The view pans by half the step in the image's direction, within the limits of setTransX.
        setTransX(stepX);
        return;
    }

    /**
     * Keeps the select listener for a later attach.
     */
    private void recycleImages() {
        // Recycles every loaded bitmap and empties the list under the lock; retiredImages is not
        // touched.
        synchronized (items) {
            for (GridItem item : items) {
                item.recycleBitmap();
            }
            items.clear();
        }
    }

    private void setTransX(float delta) {
        // Moves by half the delta, clamped to [minTransX, 0]. Example: a 20-pixel drag to the left
        // passes 20 and moves transX by -10. In the 1x1 and 2x2 layouts minTransX stays 0, so the
        // grid never pans.
        transX -= (delta/2);

        if (transX > 0) {
            transX = 0;
        }

        if (transX < minTransX) {
            transX = minTransX;
        }
    }

    public void retireImages() {
        // Moves the items out under the lock; their bitmaps are recycled only 300 ms later, when
        // the posted RetiredImageRecycler runs.
        synchronized (items) {
            for (GridItem item : items) {
                retiredImages.add(item);
            }
            items.clear();
        }
        if (retiredImages.size() > 0) {
            postDelayed(new RetiredImageRecycler(this), 300);
        }
    }

    /**
     * Adds an image to the given slot. Access to the item list is synchronized. 
     * 
     * @param image
     * @param tag
     */
    public void addImage(int slot, Bitmap image, Object tag) {
	    // A null image is dropped without marking its slot.
	    if (image == null) {
	        return;
	    }
	    
        synchronized (items) {
	        try {
	            // The slot is marked before the item is added: if slots is null or slot is out of
	            // range, the exception is printed and no item is added. onDraw reads
	            // items.get(imageIndex), so image i must be the i-th one added for slot i to show
	            // it.
	            slots[slot].imageIndex = slot;
	            GridItem item = new GridItem(this, image, tag);
	            items.add(item);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }
    }

    /**
     * Get the number of images loaded into this {@link FlowGrid}.
     * 
     * @return The count of images.
     */
    public int getImageCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public float getMovingRadius() {
        // Half the smaller dimension, divided as ints: width 721 and height 1000 give 360.0.
        float radius = 0.0f;
        if (width > height) {
            radius = height/2;
        }
        else {
            radius = width/2;
        }
        return radius;
    }

//--- View overrides ------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached anew after onDetachedFromWindow recycled the images: they are loaded again.
        if (initialized && (adapter != null)) {
            setAdapter(adapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugLog.log("onDetachedFromWindow");
        // Bitmaps are recycled here; onAttachedToWindow loads them again through setAdapter.
        recycleImages();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!visible) {
            return;
        }

        synchronized (items) {
            // tickAutoMove runs at most once per 30 ms however often frames come. The whole frame
            // holds the items lock, so other threads cannot change items while it draws.
            long now = System.currentTimeMillis();
            if ((now - lastFrameTime) >= 30) {
                lastFrameTime = now;
                tickAutoMove();
            }

            canvas.save();
            canvas.translate(transX, transY);

            int x = 0;
            int y = 0;
            if (slots != null) {
                for (int i=0; i<slots.length; ++i) {
                    if (slots[i].imageIndex < 0) {
                        continue;
                    }
                    // The moving image is skipped here and drawn last, on top, at its animated
                    // position.
                    if (slots[i].imageIndex == movingSlot.imageIndex) {
                        continue;
                    }

	                Bitmap image = items.get(slots[i].imageIndex).bitmap;
	                x = slots[i].x;
	                y = slots[i].y;
	                // The frame of the selected cell is green and the others are white; the moving
	                // image reuses whichever color was set last.
	                if (i == selectedSlot) {
	                    highlightPaint.setColor(0xff00ff00);
	                }
	                else {
	                    highlightPaint.setColor(0xffffffff);
	                }
	                canvas.drawRect(x, y, x+slotWidth, y+slotHeight, highlightPaint);
	                // Bitmaps are drawn 10 pixels in from the cell's corner, inside the frame
	                // rectangle.
	                canvas.drawBitmap(image, x+10, y+10, imagePaint);
                }

                if (movingSlot.imageIndex >= 0) {
                    Bitmap image = items.get(movingSlot.imageIndex).bitmap;
                    x = movingSlot.x;
                    y = movingSlot.y;
        	        canvas.drawRect(x, y, x+slotWidth, y+slotHeight, highlightPaint);
                    canvas.drawBitmap(image, x+10, y+10, imagePaint);
                }
            }

            canvas.restore();
        }

        // make sure to redraw by issuing this call if user does not interact with UI components
        if (!touchActive) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            final int newHeight = (bottom - top);
            // A height change after the first layout shifts the content: shrinking from 1000 to
            // 800 sets transY to -100, and growing sets it back to 0.
            if ((height != 0)) {
                if (newHeight < height) {
                    transY = (newHeight-height)/2; // slide up 
                }
                else if (height < newHeight) {
                    transY = 0; // slide down 
                }
            }

            width  = right - left;
            height = (bottom - top);

            // Slots are built only on the first changed layout; later size changes keep the old
            // cells.
            if (!initialized) {
                initSlots();
                initialized = true;
            }
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch gestures are consumed and ignored.
        if (event.getPointerCount() > 1) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                // A press on an empty cell keeps the previous selectedSlot.
                int slot = findSlotAt(event.getAction(), event.getX(), event.getY());
                if (slot != -1) {
                    selectedSlot = slot;
                }
                touchDownTime = System.currentTimeMillis();
                touchActive = true;
                touchDownX = event.getX(); touchDownY = event.getY();
            }
            return true;
            case MotionEvent.ACTION_MOVE:
            {
                if (!touchActive) {
                    return true;
                }
	            int slot = findSlotAt(event.getAction(), event.getX(), event.getY());
	            // Leaving the pressed cell drops the selection, so the release no longer counts as
	            // a click.
	            if ((slot == -1) || (selectedSlot != slot)) {
	                selectedSlot = -1;
	            }
	            float posX = event.getX();
	            // Only horizontal motion pans; touchDownX follows the finger, so each event passes
	            // only its own delta.
	            float deltaX = (posX - touchDownX);
	            touchDownX = posX;
	            setTransX(-deltaX);
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                touchActive = false;

                // A click means release within 300 ms on the slot that was pressed. The listener
                // gets the slot's image index and the tag the adapter gave that image.
                if ((System.currentTimeMillis()-touchDownTime) < 300) { // fired just for short click event
                	DebugLog.log("+++ onclick.....");
                    int slotId = findSlotAt(event.getAction(), event.getX(), event.getY());
                    if ((slotId != -1) && 
                        (selectedSlot == slotId) && (selectListener != null)) {
                    	DebugLog.log("+++ onClick .....");
                        selectListener.onSelect(slots[slotId].imageIndex, items.get(slots[slotId].imageIndex).tag);
                    }
                }

                selectedSlot = -1;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clicks nothing, and auto-move and redraw go on.
                touchActive = false;
                selectedSlot = -1;
            break;
            default:
                return true;
        }
        // Touch events redraw here because onDraw stops invalidating itself while touchActive is
        // set.
        invalidate();
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        
        // While hidden, onDraw returns before its invalidate, so the redraw loop stops; this
        // invalidate restarts it.
        if (visibility == View.VISIBLE) {
            visible = true;
            invalidate();
        }
        else {
            visible = false;
        }
    }

    /**
     * Loading runs on a new thread. adapterLoaded = false holds back auto-move until it is set
     * again. Also loads the images again when the view is attached anew after a detach.
     */
    public void setAdapter(ImageAdapter adapter) {
        if (this.adapter != null) {
            retireImages();
        }
        this.adapter = adapter;
        adapterLoaded = false;
        // Once laid out, the slots are built again for the new count, as on the first layout.
        if (initialized) {
            // finishMove runs before slots is cleared because it indexes the old slots.
            finishMove();
            slots = null;
            minTransX = 0;
            transX = 0;
            initSlots();
        }
        // Before the first layout the slots are built later, in onLayout; the loader thread starts
        // either way.
        loader = new FlowGridLoader(this);
        new Thread(loader).start();
    }

    public void setOnSelectListener(OnSelectListener l) {
        selectListener = l;
    }

    /**
     * Unlike onVisibilityChanged this does not invalidate, so showing the view again waits for
     * some other redraw.
     */
    public void setShow(boolean b) {
        visible = b;
    }
}
