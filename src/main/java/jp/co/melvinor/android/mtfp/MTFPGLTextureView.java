/*
 * Shows OpenGL ES 2 output in a TextureView, running EGL setup, the frame loop and teardown on its
 * own RenderThread. When the SurfaceTexture becomes available, a thread is started with its size;
 * it creates the display, config, context and window surface, reports the size to
 * MTFPJNI.notifyOnSurfaceChanged, then calls MTFPJNI.renderFrame and swaps buffers in a loop. When
 * the texture is destroyed, the UI thread asks the thread to stop and waits for it in join, so the
 * shutdown notification and EGL release finish before the callback returns. The public static
 * destroying flag decides whether shutdown is reported as notifyOnDestroy or
 * notifyOnSurfaceDestroyed.
 */
package jp.co.melvinor.android.mtfp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class MTFPGLTextureView extends TextureView {
	private static final String TAG												= "MTFPGLTextureView";

	private RenderThread renderThread;
	/**
	 * Shared by all instances; read on the UI thread before notifyOnSurfaceDestroyStart and on the
	 * render thread at shutdown, where it is cleared after notifyOnDestroy.
	 */
	public static boolean destroying = false;
	
	private static class RenderThread extends Thread
	{
		private EGL10 egl;
		private EGLDisplay eglDisplay;
		private EGLConfig eglConfig;
		private EGLContext eglContext;
		private EGLSurface eglSurface;
		private GL gl;
		
		/**
		 * Exact channel sizes that selectConfig requires, 8 bits each.
		 */
		private static int redSize = 8;
		private static int greenSize = 8;
		private static int blueSize = 8;
		/**
		 * Used as the attribute key paired with the value 2 in createContext's attribute list.
		 */
		private static int contextClientVersion = 0x3098;
		
		private int width;
		private int height;
		
		private SurfaceTexture surfaceTexture;
		/**
		 * Volatile so the render loop sees a stop written by the UI thread in requestStop.
		 */
		private volatile boolean stopRequested;
		
		/**
		 * Output buffer reused by getConfigAttrib; in this class only the render thread calls it.
		 */
		private int[] attribValue = new int[1];
		
		private int getConfigAttrib(EGL10 egl, EGLDisplay eglDisplay, EGLConfig config, int attribute) {
			// Gives 0 when the query fails, which callers cannot tell apart from a real zero.
			if( egl.eglGetConfigAttrib( eglDisplay, config, attribute, attribValue ) )
				return attribValue[0];
			else {
				return 0;
			}
		}
	    
		/**
		 * Unbinds the context before destroying surface and context, then terminates the display;
		 * afterwards every EGL field is null.
		 */
		private void releaseEgl() {
			gl = null;
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
            eglSurface = null;
            eglConfig = null;
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
			egl = null;
		}
		
		private void initEgl() 
		{
			// Each failing step throws RuntimeException with the EGL error string; nothing catches
			// it, so run ends before drawing any frame.
			egl = (EGL10)EGLContext.getEGL();
			eglDisplay = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
			if( eglDisplay == EGL10.EGL_NO_DISPLAY )
				throw new RuntimeException("eglGetDisplay failed" + GLUtils.getEGLErrorString( egl.eglGetError() ) );

			int[] eglProgVersion = new int[2];
			if( !egl.eglInitialize( eglDisplay, eglProgVersion ) )
				throw new RuntimeException("eglInitialize failed" + GLUtils.getEGLErrorString( egl.eglGetError() ) );
			
			eglConfig = chooseConfig( egl, eglDisplay );
			
			if (eglConfig == null)
				throw new RuntimeException("eglChooseConfig failed" + GLUtils.getEGLErrorString( egl.eglGetError() ));
			
			//コンテクスト作成
            eglContext = createContext( egl, eglDisplay, eglConfig );
            
            // Passing the SurfaceTexture as the window makes swapped frames appear in this
            // TextureView.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null);

            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE)
            {
            	throw new RuntimeException("eglCreateWindowSurface failed" + GLUtils.getEGLErrorString( egl.eglGetError() ) );
            }
            
            // Binds context and surface to the calling thread, so the frame loop must run on this
            // same thread.
            if( !egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext ) )
            	throw new RuntimeException("eglMakeCurrent failed" + GLUtils.getEGLErrorString( egl.eglGetError() ) );
			
			gl = eglContext.getGL();
			
			// GL初期化を通知する
            MTFPJNI.notifyOnSurfaceChanged( width, height );
		}

		/**
		 * Calls eglChooseConfig twice, first with no array to learn how many configs match, then
		 * with an array of that size; with a count of 0 the array is empty, selectConfig returns
		 * null and initEgl throws.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) 
		{
			int[] attribList = new int[] {
					EGL10.EGL_RED_SIZE, redSize,
    	            EGL10.EGL_GREEN_SIZE, greenSize,
    	            EGL10.EGL_BLUE_SIZE, blueSize,
    	            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
    	            EGL10.EGL_NONE
    	        };
			
			int[] numConfig = new int[1];
    	    egl.eglChooseConfig(display, attribList, null, 0, numConfig);

    	    int count = numConfig[0];

    	    if (count < 0)
    	        throw new IllegalArgumentException("No configs match configSpec");

    	    EGLConfig[] configs = new EGLConfig[count];
    	    egl.eglChooseConfig(display, attribList, configs, count, numConfig);
	         
	        return selectConfig(egl, display, configs);
		}

		/**
		 * Returns the first config with no depth or stencil buffer and exactly 8-bit red, green
		 * and blue, e.g. one with a 16-bit depth buffer is skipped even if its colours match; null
		 * if none qualify.
		 */
		public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) 
		{
			for (EGLConfig config : configs) {
				int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
				if ((d == 0) && (s == 0))
				{
					int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
					int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
					int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
					if ((r == redSize) && (g == greenSize) && (b == blueSize) ) 
					{
						return config;
					}
				}
			}
			return null;
		}

		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) 
		{
			int[] contextAttrib = {
	                contextClientVersion, 2,
	                EGL10.EGL_NONE
	        };
			// The new context shares objects with no other context.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttrib );
		}
		
        /**
         * Only stores the arguments; EGL is set up later in run, on the new thread.
         */
        RenderThread(SurfaceTexture surfaceTexture, int width, int height ) 
        {
            this.surfaceTexture 	= surfaceTexture;
            this.stopRequested = false;
            this.width = width;
            this.height = height;
        }
        
        /**
         * 実行中のスレッドを停止する
         */
        public void requestStop()
        {
        	// The loop reads the flag once per pass, so the thread exits after the frame in
        	// progress.
        	stopRequested	= true;
        }
        
        public void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context )
        {
        	egl.eglDestroyContext( display, context );
        }

        @Override
        public void run() 
        {
	        // EGLの初期化
	        initEgl();
	        
	        // レンダリングスレッドの生存判断
	        boolean stop = stopRequested;

	        // コンテキストロスト判断
	        boolean eglContextLost = false;      
	        // レンダリングスレッド
	        while( !stop )
	        {
	        	// After a context loss no frames are drawn; each pass only sleeps 10 ms until a
	        	// stop is requested.
	        	if( eglContextLost ) {
	            	try{
	    				Thread.sleep( 10 );
	    			}
	    			catch ( InterruptedException e )
	    			{
	    				Log.verbose( TAG, e.getMessage() );
	    			}
	        	}
	        	else {
		            // アプリケーションフレーム
		            MTFPJNI.renderFrame();
		           
		            boolean ret = egl.eglSwapBuffers( eglDisplay, eglSurface );
		            // A false result is checked for context loss before anything else.
		            if (!ret) {
		                // もしロストしたなら
		                if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
		                	// GLリソースロストのフラグたてる
		                	MTFPJNI.notifyOnGLContextLost();
		                	// Stays true for the rest of this thread; a new context comes only
		                	// with a new thread, after the texture is destroyed and becomes
		                	// available again.
		                	eglContextLost = true;
		                }
		                else
		                {
		                	// Any other swap error ends the thread with this exception, so the
		                	// shutdown notification and releaseEgl below do not run.
		                	throw new RuntimeException("eglSwapBuffers failed");
		                }
		            }
	        	}
	        	// Read at the end of each pass, so a stop set during renderFrame takes effect
	        	// right after that frame.
	        	stop = stopRequested;
	        }
	        
	        // 解放処理
	        if( destroying )
	        {
	            MTFPJNI.notifyOnDestroy();
	            // Cleared so that a later surface loss is reported as notifyOnSurfaceDestroyed
	            // again.
	            destroying = false;
	        }
	        else
	        {
	        	MTFPJNI.notifyOnSurfaceDestroyed();
	        }
	        // EGL objects are released after a lost context too, as EGL asks.
	        releaseEgl();
	    }
	}
	
	/**
	 * Package-private, so only code in this package creates the view.
	 */
	MTFPGLTextureView(Context context) 
	{
		super(context);
		
		setSurfaceTextureListener(new SurfaceTextureListener(){
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
					int height) 
			{
	        	// The null check keeps one render thread per view if the callback comes again
	        	// while a thread is running.
	        	if( renderThread == null )
	        	{
	        		renderThread = new RenderThread(surface, width, height);
	                renderThread.start();
	        	}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
			{
				renderThread.requestStop();
				
				// Sent after the stop request but before the join below, and skipped when the view
				// is being destroyed.
				if( !destroying )
					MTFPJNI.notifyOnSurfaceDestroyStart();

				try{
					// Blocks the UI thread until the render thread has sent its shutdown
					// notification and released EGL, so the texture is not freed while still in
					// use.
					renderThread.join();
				}
				catch ( InterruptedException e )
				{
					Log.verbose(TAG,e.getMessage());
				}
				// Clearing the field lets the next onSurfaceTextureAvailable start a fresh thread.
				renderThread = null;
				// Returning true tells TextureView to release the SurfaceTexture itself.
				return true;
			}

			// Size changes are ignored, so the thread keeps the width and height it started with
			// and notifyOnSurfaceChanged is not called again.
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) 
			{
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) 
			{
			}
		});
	}
}
