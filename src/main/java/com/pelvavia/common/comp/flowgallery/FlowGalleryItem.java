/*
 * Draws one bitmap that circles an orbit around a given center, growing and brightening as the
 * sine of its angle rises and shrinking and fading as it falls. Rotation speed and direction are
 * static, so adjustSpeed, setDirection and restoreLastDirection change every item at once. Each
 * frame the owner calls update, which recomputes offsets, scale and alpha in moveAlongOrbit, then
 * draw, which paints with those values and stores the on-screen bounds that hitTest checks. Each
 * new item takes a tilt from a shared static table, so items created one after another get
 * different tilts.
 */
package com.pelvavia.common.comp.flowgallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import lib.util.common.tools.DebugLog;

public class FlowGalleryItem {
    /**
     * Degrees added to or taken from every item's angle on each update.
     */
    private static float rotationSpeed = 0.8f;
    /**
     * 1 turns angles upward and 2 downward; any other value leaves the angle unchanged in
     * moveAlongOrbit.
     */
    private static int direction = 1;
    /**
     * Direction in force before the last change, brought back by restoreLastDirection.
     */
    private static int lastDirection = 0;

    /**
     * Offsets already handed out by pickRandomOffset, filled from index 0, with -1 marking a free
     * slot. Until resetValues runs the entries are 0, so the first pick finds every slot taken,
     * clears them all and draws again.
     */
    private static int[] slotIds = new int[10];
    private static int[] slotTags = new int[10];

    private Bitmap bitmap;
    private float  angle;
    /**
     * Tilt in degrees from randomOffsets; sin(baseAngle) scales the horizontal swing, so 40 keeps
     * about 0.64 of it and a negative value mirrors it.
     */
    private int    baseAngle;
    /**
     * Position relative to the center passed to draw, set by moveAlongOrbit; these and alpha stay
     * 0, so the bitmap is drawn fully transparent, until it runs with a nonzero radius.
     */
    private int    offsetX;
    private int    offsetY;
    private int    alpha;

    private Object tag = null;

    private Paint bitmapPaint  = new Paint();
    private Paint selectPaint  = new Paint();
    private Paint highlightPaint = new Paint();
    
    private float scale = 1.0f;

    private int[] randomOffsets = new int[] {
            10, 15, 35, 25, 40, -10, -15, -35, -25, -40
    };

    /**
     * Last drawn on-screen rectangle; it is all zeros before the first draw, so hitTest returns
     * false until then.
     */
    private RectF bounds = new RectF();

    private FlowGallery gallery = null;

    private boolean selected    = false;
    private boolean highlighted = false;

    static void adjustSpeed(float speed) {
        // Example: from 0.8, speed 10 gives 0.9 degrees per update.
        rotationSpeed = rotationSpeed + (speed * 0.01f);
    }

    /**
     * Handling of rotation related issues.
     */
    static void setDirection(int dir) {
        // Only a real change zeroes the speed, so items stand still until adjustSpeed raises it or
        // restoreLastDirection sets 0.8 again; passing the current direction keeps the speed.
        if (direction != dir) {
            // speed reset functionality
            rotationSpeed = 0.0f;
            lastDirection = direction;
        }
        direction = dir;
    }

    static int getDirection() {
        return direction;
    }

    static void resetValues() {
    	DebugLog.log("++ resetValues");
        rotationSpeed = 0.8f;
        direction = 1;
        lastDirection = 0;

        // Frees every offset slot so later items draw from the full table again.
        for (int i=0; i<slotIds.length; i++) {
            slotIds[i] = -1;
            slotTags[i] = -1;
        }
    }

    static void restoreLastDirection() {
        // lastDirection is left as it is, so a second call keeps the same direction.
        direction = lastDirection;
        rotationSpeed = 0.8f;
    }

    FlowGalleryItem(FlowGallery gallery, Bitmap bitmap, Object tag, float initialAngle) {
        this.gallery = gallery;
        this.bitmap = bitmap;
        this.tag  = tag;
        this.angle  = initialAngle;

        // Runs once here, so the tilt stays fixed for the item's life.
        initBaseAngle();

        // initialize paints
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);

        selectPaint.setColor(0xffffffff);
        selectPaint.setStrokeWidth(5.0f);
        selectPaint.setStyle(android.graphics.Paint.Style.STROKE);

        highlightPaint.setColor(0xff66ff00);
        highlightPaint.setStrokeWidth(5.0f);
        highlightPaint.setStyle(android.graphics.Paint.Style.STROKE);
    }

    /**
     * Picks a random offset that is not yet stored in the shared slots and records it.
     */
    private int pickRandomOffset() {
        int offset = 0;
        boolean found = false;
        // Repeats until a value is recorded. Drawing an offset already stored ends the scan and
        // draws again, unless all ten are stored.
        while (true) {
          
        	// Example: with 10 and 15 stored, drawing 15 matches at index 1 and redraws; drawing
        	// 35 passes both filled slots and is stored at index 2. With all ten stored, the scan
        	// reaches index 9, clears every slot, and the next draw lands in index 0.
        	int ran = (int)(Math.random()*10);
            for (int i=0; i<slotIds.length; i++) {
                if (slotIds[i] == randomOffsets[ran] && slotIds[slotIds.length-1] == -1) {
                    break;
                }
                if (slotIds[i] != -1) {
                    if (i == slotIds.length-1) {
                        // slot overflow handling
                        for (int j=0; j<slotIds.length; j++) {
                            slotIds[j] = -1;
                        }
                    } else {
                        continue;
                    }
                } else {
                    slotIds[i] = randomOffsets[ran];
                    offset = randomOffsets[ran];
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        return offset;
    }

    private void initBaseAngle() {
        baseAngle = pickRandomOffset();
    }

    public void update() {
        moveAlongOrbit();
    }

    public void draw(Canvas canvas, int centerX, int centerY) {
        // The offsets from moveAlongOrbit move the item away from the given center.
        centerX += offsetX;
        centerY += offsetY;

        if (bitmap != null) {
        	int left = centerX - (bitmap.getWidth()/2);
	        int top = centerY - (bitmap.getHeight()/2);
	
	        bitmapPaint.setAlpha(alpha);
	        
	        canvas.save();
	        // Scaling about the item's center keeps it centered while the frame rectangles and
	        // bitmap drawn before restore grow or shrink together.
	        canvas.scale(scale, scale, centerX, centerY);
	
	        if (highlighted) {
	            canvas.drawRect(left, top, left+bitmap.getWidth(), top+bitmap.getHeight(), highlightPaint);
	        }
	
	        if (selected) {
	            canvas.drawRect(left, top, left+bitmap.getWidth(), top+bitmap.getHeight(), selectPaint);
	        }
	
	        canvas.drawBitmap(bitmap, left, top, bitmapPaint);
	        canvas.restore();

	        // bounds uses the scaled size in unscaled canvas coordinates, so it matches what
	        // appears on screen; with a null bitmap the previous bounds stay.
	        final float dw = bitmap.getWidth() * scale;
            final float dh = bitmap.getHeight() * scale;
	        bounds.set(centerX - (dw/2), centerY - (dh/2), centerX + (dw/2), centerY + (dh/2));
        }
    }

    public void setHighlighted(boolean b) {
        this.highlighted = b;
    }

    /**
     * Indexes 0, 1 and 2 all test the same bounds; any other index returns false.
     */
    public boolean hitTest(int idx, float x, float y) {
        boolean result = false;
        switch (idx) {
            case 0:
                if (bounds.contains(x, y)) {
                    result = true;
                }
                break;
            case 1:
                if (bounds.contains(x, y)) {
                    result = true;
                }
                break;
            case 2:
                if (bounds.contains(x, y)) {
                    result = true;
                }
                break;
        }
        return result;
    }

    public float getAngle() {
        return angle;
    }

    public void setSelected(boolean b) {
        this.selected = b;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getId() {
    	// The class does not override hashCode, so this is Object's identity-based hash.
    	return hashCode();
    }

    public Object getTag() {
        return tag;
    }

    protected void moveAlongOrbit() {
        float radius = gallery.getMovingRadius();

        if (direction == 1) {
            angle += rotationSpeed;
            if (angle >= 360f) {
                angle -= 360f;
            }
        }
        else if (direction == 2) {
            angle -= rotationSpeed;
            if (angle < 0) {
                angle += 360;
            }
        }

        // With a zero radius the angle still advances, but position, scale and alpha keep their
        // last values.
        if (radius == 0.0f) {
            return;
        }

        int orbitX = (int)(radius*Math.sin(Math.toRadians(angle)));
        offsetY = -(int)(radius*Math.cos(Math.toRadians(angle)));

        // Worked example: radius 100 and angle 90 give orbitX 100, offsetY 0 and a scale below of
        // (200*0.7)/200 + 0.3 = 1.0, while angle 270 gives orbitX -100 and scale 0.3; with
        // baseAngle 30, orbitX 100 becomes offsetX 50.
        offsetX = (int)(orbitX*Math.sin(Math.toRadians(baseAngle)));

        // scaling
        scale = (float)(((orbitX + radius)*0.7)/(radius * 2)) + 0.3f;

        // fading: alpha runs from 100 at orbitX = -radius to 245 at +radius, and is about 172 at 0.
        alpha = (int)(100 + (((orbitX + radius) * 145)/(radius * 2)));
    }

    public void recycleBitmap() {
        // A bitmap that is already recycled stays referenced; once this nulls it, draw paints
        // nothing and bounds keep their last value.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
