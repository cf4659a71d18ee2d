/*
 * Raises the view's zoom back to 1.0 on an AsyncTask background thread. It then clears the view's
 * animTuning flag, so zoom-out steps and new animations are allowed again.
 */
package com.zenvonia.p2pComm.opengl;

import android.os.AsyncTask;

class ScaleAnimTask extends AsyncTask<Void, Void, Void> {    

	private float speed = 8.0F;
	private int left;
	private int top;
	private int right;
	private int bottom;
    final GLESMyCamView view;
    public ScaleAnimTask(GLESMyCamView view)    	
    {
    	super(); 
    	this.view = view;
    }   
	
	protected Void animate(Void... params) 
	{		
		float newRate = view.renderer.adjustZoom(0.1F);
		while( newRate < 1.0F )
		{			
			// Steps are 0.015 every 10 ms, or the smaller gap left to 1.0, for example 0.01 when
			// the zoom stands at 0.99.
			float delta = 1.0F - newRate > 0.015F ? 0.015F : (1.0F - newRate);
		    newRate = view.renderer.adjustZoom(delta);
		    try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
		view.animTuning = false;
		return null;	        
	}
	  
	    public void setBounds(int l, int t, int r ,int b) {
	        left = l;
	        top = t;
	        right = r;
	        bottom = b;
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	        return animate(params);
	    }   
	}
