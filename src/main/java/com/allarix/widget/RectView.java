/*
 * An image view that draws green corner brackets around a rectangle, plus optional text, on top of
 * its image. Callers pass a rectangle to setValue, which stores it and calls invalidate so that
 * onDraw redraws the brackets. An all-zero rectangle, set by setV or by getShow when the p flag is
 * off, makes onDraw clear the view instead. setVR must be called before setValue for the
 * horizontal halving to apply.
 */
package com.allarix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RectView extends AppCompatImageView {
    /*框信息*/
    Rect mRect = new Rect();
    private Paint mPaint;
    /**
     * When true, setValue halves the left and right edges of incoming rectangles.
     */
    private boolean isVR = false;
    private boolean isShowp = false;
    private boolean isShowf = false;
    private float screenWidth;
    private float screenHeight;
    public String text;

    public RectView(Context context) {
        super(context);
        init();
    }

    public RectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        //创建画笔
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
          // Eight segments, two per corner, each 20 pixels long and pointing inward; a top-right
          // corner at (100,50) gives (100,50)-(100,70) and (100,50)-(80,50).
          float[] pts = new float[]{mRect.right, mRect.top, mRect.right, mRect.top + 20, mRect.right, mRect.top, mRect.right - 20, mRect.top,
        mRect.right, mRect.bottom, mRect.right, mRect.bottom - 20, mRect.right, mRect.bottom, mRect.right - 20, mRect.bottom,
        mRect.left, mRect.top, mRect.left, mRect.top + 20, mRect.left, mRect.top, mRect.left + 20, mRect.top,
        mRect.left, mRect.bottom, mRect.left, mRect.bottom - 20, mRect.left, mRect.bottom, mRect.left + 20, mRect.bottom
        };
        // CLEAR mode wipes every pixel, including the image that super.onDraw just drew.
        if(mRect.right==0&&mRect.left==0&&mRect.top==0&&mRect.bottom==0){
            Paint paint = new Paint();
            PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            paint.setXfermode(mode);
            canvas.drawPaint(paint);
            PorterDuffXfermode mode2 = new PorterDuffXfermode(PorterDuff.Mode.SRC);
            paint.setXfermode(mode2);
        }else {
            canvas.drawLines(pts,mPaint);
        }
        if(text!=null){
            // The text's baseline sits at the top-right corner, so the text appears just above the
            // box and uses the same green paint.
            canvas.drawText(text,mRect.right,mRect.top,mPaint);
        }
    }
    public void setValue(Rect rect){
        if(isVR){
            // Left 200 and right 600 become 100 and 300; top and bottom stay unchanged.
            mRect.set(rect.left/2, rect.top, rect.right/2, rect.bottom);
        }else{
            mRect.set(rect);
        }
        invalidate();
    }
    public void setVR(boolean isVr,Float width,float height){
        isVR = isVr;
        screenWidth = width;
        screenHeight = height;
    }
    private float[] drawVrRect(Rect rect) {
        // Moves the rectangle right by half the screen width, e.g. by 540 for a width of 1080.
        Rect rect2 = new Rect((int) (rect.left+screenWidth / 2), rect.top, (int)(rect.right+screenWidth / 2), rect.bottom);
        float[] pts = new float[]{rect2.right, rect2.top, rect2.right, rect2.top + 20, rect2.right, rect2.top, rect2.right - 20, rect2.top,
                rect2.right, rect2.bottom, rect2.right, rect2.bottom - 20, rect2.right, rect2.bottom, rect2.right - 20, rect2.bottom,
                rect2.left, rect2.top, rect2.left, rect2.top + 20, rect2.left, rect2.top, rect2.left + 20, rect2.top,
                rect2.left, rect2.bottom, rect2.left, rect2.bottom - 20, rect2.left, rect2.bottom, rect2.left + 20, rect2.bottom
        };
        return pts;
    }
    public void setV(){
        Rect re = new Rect(0,0,0,0);
        mRect.set(re);
        invalidate();
    }
    public void setShowf(boolean show){
      this.isShowf=show;
    };
    public void setShowp(boolean show){
      this.isShowp=show;
    };
    /**
     * When isShowp is false, this zeroes mRect without calling invalidate, so the view clears only
     * on its next redraw; it returns true either way.
     */
    public boolean getShow(){
        if (!this.isShowp){
            mRect.bottom=0;
            mRect.top=0;
            mRect.left=0;
            mRect.right=0;
        }
      return true;
    }
}
