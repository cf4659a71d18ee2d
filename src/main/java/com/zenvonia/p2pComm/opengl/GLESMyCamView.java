/*
 * Turns touch gestures on an OpenGL camera view into zoom and pan calls on the renderer. One
 * finger is tracked in DRAG mode and pans one fixed step per movement along each axis that panning
 * has enabled. A second finger switches to ZOOM mode, where changes in finger spacing step the
 * zoom up or down. Panning is on only while the last zoom step left the zoom above 1.0, and a
 * quick double tap while panning resets the zoom to 1.0. A one-finger release with panning off is
 * reported to flingListener, and a zoom below 1.0 is sprung back by a ScaleAnimTask.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.zenvonia.p2pComm.tools.LogUtil;

public class GLESMyCamView extends RenderView {
	private int touchX=0;
    private int touchY=0;
    /**
     * True when the gesture began with panning off, or after a double-tap reset; ACTION_UP then
     * reports the release as a fling.
     */
    private boolean isFling = false;           
    private boolean gestureEnabled = true;

    private int rawX = 0;  
    private int rawY = 0; 
    private int lastRawX = 0;    
    private int lastRawY = 0;  
    
    private float currentSpacing;    	
    private float startSpacing;  
    
    private ScaleAnimTask   animTask;    
    private TouchMode       touchMode = TouchMode.NONE;
    /**
     * Set together by setScale: both are true exactly when the last zoom step left the zoom above
     * 1.0.
     */
    private boolean         isControl_V=false;
    private boolean         isControl_H=false; 
    private boolean         needAnim = false;
    
    public FlingListener flingListener = null;
    
    long lastTapTime = 0L;
    long lastEventTime = 0L;
    
    public GLESMyCamView(Context context) {    
    	super(context);
    }  
    
    public GLESMyCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A new task is built for each run because an AsyncTask can execute only once. Clearing
     * needAnim stops ACTION_POINTER_UP from starting a second one.
     */
    public void startAnim() {        
    	animTask = new ScaleAnimTask(this);
    	animTask.setBounds(getLeft(), getTop(), getRight(), getBottom());
    	animTask.execute();    	
		needAnim = false;
    }
    
    /**
     * Stays true from the moment an animation is requested until ScaleAnimTask finishes. While it
     * is set, zoom-out steps, fling reports and further animation requests are blocked.
     */
    boolean animTuning = false;
	private void onAnimDelta(int curr_x,int curr_y,int deltaX,int deltaY)
	{
	}
	
	void onTouchDown(MotionEvent event)
	{
		touchMode = TouchMode.DRAG;        
        rawX = (int) event.getRawX();            
        rawY = (int) event.getRawY(); 
        lastRawX = (int) event.getRawX();            
        lastRawY = (int) event.getRawY();
        isFling = (!isControl_H&&!isControl_V);
        
        if( !isFling && event.getPointerCount() == 1 )
        {
        	long tapTime = System.currentTimeMillis();
        	// Double-tap check: the last release must be under 400 ms ago and, below, within 12
        	// pixels of the previous press. touchX and touchY still hold that press because they
        	// are updated only at the end of this method.
        	if( tapTime - lastTapTime < 400 )
                {
                	// 如果两次点击不在有效位置内，不接受事件
                	int tapDX = Math.abs((int)event.getX() - touchX);
                	int tapDY = Math.abs((int)event.getY() - touchY);
                	if( tapDX < 12 && tapDY < 12 ) 
                	{
                		//纠正系统双击事件
                		lastTapTime = 0;
                		// A double tap returns to zoom 1.0, turns panning off and sets isFling, so
                		// the coming release is reported through flingListener.
                		renderer.setZoom(1.0f);
                		isControl_V = isControl_H = false;
                		touchMode = TouchMode.NONE;
                		needAnim = false;
                		isFling = true;
                	}                	
                }
                else
                {
                	// 记录上次点击时间
                	lastTapTime = tapTime;
                }
        }
        else lastTapTime = 0;
        
        touchX = (int) event.getX();    
        touchY = (int) event.getY(); 
	}

	public void setGestureEnabled(boolean gestureEnabled)
	{
		this.gestureEnabled = gestureEnabled;
	}
	
	void onPointerDown(MotionEvent event)
	{
		if( event.getPointerCount() == 2 )
        {
        	touchMode = TouchMode.ZOOM;
        	// The spacing at the moment the second finger lands is the baseline for later zoom
        	// steps.
        	startSpacing = getSpacing(event);
        }
	}
	
	void onActionMove(MotionEvent event)
	{
		if(gestureEnabled)
        {					        	
        	if(touchMode == TouchMode.DRAG){
        		rawX = (int) event.getRawX();            
                rawY = (int) event.getRawY();
                
                // lastRawX and lastRawY advance only when a pan step is taken, so moves of 2
                // pixels or less add up until they pass the threshold. Each step is a fixed 0.015
                // whatever the distance, and a finger moving right pans by -0.015.
                int deltaX = rawX - lastRawX;
                int deltaY = rawY - lastRawY; 
                
                boolean is_move = false;
                if(isControl_H){
                	if(deltaX > 2){
                		renderer.panX(-0.015F);
                  		lastRawX = rawX;
                		is_move = true;
                	}                   	                	
                	else if(deltaX < -2){
                		renderer.panX(0.015F);
                  		lastRawX = rawX;
                		is_move = true;
                	}                    	
                }                
                if(isControl_V){
                	if(deltaY > 2){
                  		renderer.panY(-0.015F);
                		lastRawY = rawY;
                		is_move = true;
                  	}
                	else if(deltaY < -2){
                		renderer.panY(0.015F);
                  		lastRawY = rawY;
                		is_move = true;
                	}                		                	
                }    
                
                if(isControl_H || isControl_V){
                	onAnimDelta(deltaX, deltaY, deltaX, deltaY);
            	}
                
                if(is_move) renderer.resetPipeline();
        	}else if(touchMode == TouchMode.ZOOM){
        		currentSpacing = getSpacing(event);
        		
        		LogUtil.logDebug("GLES", "Scale Move :" + currentSpacing + ", Before :" + startSpacing);
        		float rate = currentSpacing - startSpacing;
                // Spreading must exceed 5 pixels to act, but pinching acts after just over 0.5
                // pixels: from a baseline of 200, a spacing of 206 zooms in and 199 already zooms
                // out.
                if(Math.abs(rate) > 5.0F || ((currentSpacing + 0.5F) < startSpacing)){                	
	                setScale(currentSpacing < startSpacing ? Math.abs(rate) * -1 : rate);
	                // Moving the baseline measures each step from the last applied one, not from
	                // the first touch.
	                startSpacing = currentSpacing;
	            }
        	}
        }
	}
	
	public float getCurrScaleRate()
	{
        return renderer != null? renderer.getZoom():1.0f;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index, so multi-touch actions compare equal to the plain
		// constants.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN:        	        	      	        	
	        	onTouchDown(event);	        	
	            break;	            
	        case MotionEvent.ACTION_UP: 			            							        	
	        	LogUtil.logInfo("isFling " + isFling + ",isControl_H:" + isControl_H + ",isControl_V" + isControl_V + ", Mode:" + touchMode + ", PointerCount:" + event.getPointerCount() + ", isAnimTuning :" + animTuning);
	        	// 当位置移动在有效范围内时，视为点一次
	        	if( isFling && !isControl_H && !isControl_V && touchMode != TouchMode.ZOOM && event.getPointerCount() == 1 && !animTuning)
	        	{
	        		if( flingListener != null )
		        		flingListener.onFling(touchX, touchY,(int) event.getX(), (int) event.getY());	        				        			
	        	}
	        	else if( !isFling && event.getPointerCount() == 1 )
	        	{
                		// Records the release time while panning, so the next press measures the
                		// double-tap interval from here.
                		lastTapTime = System.currentTimeMillis();
                }
	        	
	        	touchMode = TouchMode.NONE;	        	
	            break; 	
	        case MotionEvent.ACTION_MOVE:
	        	onActionMove(event);
	            break;	
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	onPointerDown(event);
	        	break;	        
	        case MotionEvent.ACTION_POINTER_UP:
	        	touchMode = TouchMode.NONE;
	        	// Lifting a finger with the zoom below 1.0 requests the spring-back animation, at
	        	// most once until it finishes.
	        	if(renderer.getZoom() < 1.0F && !animTuning){
					needAnim = true;					
					animTuning = true;
				}
				if(needAnim) startAnim();
	        	break;    	    			    	  
        }
        
        return true;
	}    
	
	float getSpacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

	/**
	 * 设置缩放控制
	 */
	void setScale(float rate)
	{
		float delta = 0.0F;

		// Only the sign of rate matters: each call moves the zoom by a fixed 0.15, and zoom-out
		// steps are ignored while an animation runs.
		if( rate < 0 )
		{
			if(  animTuning ) return;
			delta = -0.15F;
		}
		else{
			delta = 0.15F;
		}
		float newRate = renderer.adjustZoom(delta);
		LogUtil.logDebug("GLES", "setScale RATE:" + rate + ", NewRate :" + newRate);
		
		// Below 0.6 the animation is only flagged here; ACTION_POINTER_UP starts it.
		if(newRate < 0.6F && !animTuning){
			needAnim = true;
			animTuning = true;
		}    
		
		// Both pan axes follow the zoom: a result of 1.15 enables panning and 1.0 disables it.
		isControl_H = isControl_V = (newRate > 1.0F);
    }
}
