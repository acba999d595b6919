/*
 * Sets up EGL for a SurfaceHolder: it picks a framebuffer config, creates an OpenGL ES 2 context
 * and a window surface, and binds both to the calling thread. initialize() must run first, then
 * swap() once per frame, and terminate() at the end. resetSurface, destroySurface and
 * createSurface rebuild only the window surface and keep the context and display. The chooser is
 * read only inside initialize(), so setEGLConfigChooser has to come before it. The nested chooser
 * turns the requested sizes into an eglChooseConfig attribute list, then scores the matching
 * configs by how far they are from those sizes.
 */
package com.dalsavex.gama.gles20renderer;

import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FXEglHelper {
	private static final String TAG = "FXEglHeler";
	private static final int OPENGLES_VERSION_10 = 10;
	private static final int OPENGLES_VERSION_20 = 20;
	/**
	 * The version code selects both the config attribute list and the context attributes; 30 still
	 * means ES 2, only without the EGL_SAMPLES request and without sample scoring.
	 */
	private static final int OPENGLES_VERSION_20_WITHOUT_SAMPLE = 30;
	
	// Interface
	public interface EGLConfigChooser {
		/**
		 * Takes bit sizes for each buffer plus a sample count; the implementation builds its
		 * attribute list here, so this must be called before chooseConfig.
		 */
		public void setConfigSpec(int p_nRedSize, int p_nGreenSize,
				int p_nBlueSize, int p_nAlphaSize, int p_nDepthSize,
				int p_nStencilSize,int p_nSampleSize);

		public EGLConfig chooseConfig(EGL10 p_oEGL10, EGLDisplay p_oEGLDisplay);
	}
	
	// Private Member Variables
	private EGL10 m_oEGL10 = null;
	private EGLDisplay m_oEGLDisplay = null;
	private EGLConfig m_oEGLConfig = null;
	private EGLSurface m_oEGLSurface = null;
	private EGLContext m_oEGLContext = null;
	private EGLConfigChooser m_oEGLConfigChooser = null;
	private SurfaceHolder m_oSurfaceHolder = null;
	/**
	 * Only the constructor assigns this, always to OPENGLES_VERSION_20, and both the chooser and
	 * the context attributes read it.
	 */
	private int m_nOpenGlesVersion;
	/**
	 * Set only after every initialize step succeeds and cleared only at the end of a successful
	 * terminate; both methods return early on it.
	 */
	private boolean m_bInitialized=false;
	
	/**
	 * The default request is RGB565 with a 16-bit depth buffer and no alpha, stencil or
	 * multisampling.
	 */
	public FXEglHelper(SurfaceHolder p_oSurfaceHolder) {
		m_oSurfaceHolder = p_oSurfaceHolder;
		m_nOpenGlesVersion = OPENGLES_VERSION_20;
		m_oEGLConfigChooser = new EGLConfigChooserImpl(m_nOpenGlesVersion);
		m_oEGLConfigChooser.setConfigSpec(5, 6, 5, 0, 16, 0, 0);
	}

	/**
	 * Replaces the whole chooser. It has an effect only when initialize() next gets past its early
	 * return, so after a successful initialize it changes nothing until terminate() has run.
	 */
	public void setEGLConfigChooser(int p_nRedSize, int p_nGreenSize,
			int p_nBlueSize, int p_nAlphaSize, int p_nDepthSize,
			int p_nStencilSize,int p_nSampleSize) {
		m_oEGLConfigChooser = new EGLConfigChooserImpl(m_nOpenGlesVersion);
		m_oEGLConfigChooser.setConfigSpec(p_nRedSize, p_nGreenSize,
				p_nBlueSize, p_nAlphaSize, p_nDepthSize, p_nStencilSize, p_nSampleSize);
	}
	
	/**
	 * Runs in order: display, eglInitialize, config, context, surface, binding. Every failure
	 * throws, so a returned value is always true. A repeat call after success returns at once
	 * without touching EGL.
	 */
	public boolean initialize() {
		if(m_bInitialized){
			return true;
		}
		// get egl
		m_oEGL10 = (EGL10) EGLContext.getEGL();

		// get egl display
		m_oEGLDisplay = m_oEGL10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (m_oEGLDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}

		// initialize egl library
		int[] version = new int[2];
		boolean bResult = m_oEGL10.eglInitialize(m_oEGLDisplay, version);
		if (!bResult) {
			throw new RuntimeException("eglInitialize failed");
		}

		// choice best config for this device
		m_oEGLConfig = m_oEGLConfigChooser.chooseConfig(m_oEGL10, m_oEGLDisplay);

		
		// create context
		if (m_nOpenGlesVersion == OPENGLES_VERSION_10) {
			m_oEGLContext = m_oEGL10.eglCreateContext(m_oEGLDisplay, m_oEGLConfig, EGL10.EGL_NO_CONTEXT, null);
		} else if(m_nOpenGlesVersion == OPENGLES_VERSION_20 || m_nOpenGlesVersion == OPENGLES_VERSION_20_WITHOUT_SAMPLE)  {
			// EGL10 has no constant for EGL_CONTEXT_CLIENT_VERSION, so it is spelled out here; the
			// value 2 in the list asks for an ES 2 context.
			int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
			int[] nAttributeLists = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			m_oEGLContext = m_oEGL10.eglCreateContext(m_oEGLDisplay, m_oEGLConfig, EGL10.EGL_NO_CONTEXT, nAttributeLists);
		}

		// Either sentinel means creation failed; the field is cleared so no failed handle stays
		// behind, and eglGetError supplies the code for the message.
		if (m_oEGLContext == null || m_oEGLContext == EGL10.EGL_NO_CONTEXT) {
			m_oEGLContext = null;
			throw new RuntimeException("createContext failed : "
					+ m_oEGL10.eglGetError());
		}

		// make current
		bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, m_oEGLContext);

		// create surface
		m_oEGLSurface = m_oEGL10.eglCreateWindowSurface(m_oEGLDisplay, m_oEGLConfig, m_oSurfaceHolder, null);
		if (m_oEGLSurface == null || m_oEGLSurface == EGL10.EGL_NO_SURFACE) {
			int nError = m_oEGL10.eglGetError();
			// The context and display are released, so a later initialize() does not leak them.
			m_oEGL10.eglMakeCurrent(m_oEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			m_oEGL10.eglDestroyContext(m_oEGLDisplay, m_oEGLContext);
			m_oEGL10.eglTerminate(m_oEGLDisplay);
			throw new RuntimeException("createWindowSurface failed : " + nError);
		}

		// make current
		bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, m_oEGLSurface, m_oEGLSurface, m_oEGLContext);
		if (!bResult) {
			int nError = m_oEGL10.eglGetError();
			throw new RuntimeException("eglMakeCurrent failed : "
					+ nError);
		}
		
		m_bInitialized=true;
		return bResult;
	}

	/**
	 * Only stores the holder; the EGL surface follows it on the next resetSurface or
	 * createSurface.
	 */
	public void setSurface(SurfaceHolder p_oSurfaceHolder) {
		m_oSurfaceHolder = p_oSurfaceHolder;
	}
	
	/**
	 * Unbinds, destroys the current window surface, creates a new one on the stored holder and
	 * rebinds the kept context. A null holder returns true with nothing done. A false return from
	 * unbind or destroy leaves the old handle in m_oEGLSurface.
	 */
	public boolean resetSurface() {
		if(m_oSurfaceHolder == null){
			return true;
		}
		
		// Unbinding comes first because EGL does not free a surface that is still current when
		// eglDestroySurface is called.
		boolean bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (!bResult) {
			return bResult;
		}
		
		bResult = m_oEGL10.eglDestroySurface(m_oEGLDisplay, m_oEGLSurface);	
		if (!bResult) {
			return bResult;
		}
		
		// The new surface is not checked on its own; a failed creation shows up as a false result
		// from the following eglMakeCurrent.
		m_oEGLSurface = m_oEGL10.eglCreateWindowSurface(m_oEGLDisplay, m_oEGLConfig, m_oSurfaceHolder, null);
		bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, m_oEGLSurface, m_oEGLSurface, m_oEGLContext);	
		
		return bResult;	
	}
	/**
	 * Unbinds and destroys the window surface but keeps the now-destroyed handle in m_oEGLSurface;
	 * createSurface is the call that replaces it. A null holder returns true with nothing done.
	 */
	public boolean destroySurface() {
		if(m_oSurfaceHolder == null){
			return true;
		}
		
		boolean bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (!bResult) {
			return bResult;
		}
		
		bResult = m_oEGL10.eglDestroySurface(m_oEGLDisplay, m_oEGLSurface);	
		if (!bResult) {
			return bResult;
		}
		
		return bResult;	
	}
	/**
	 * Makes a window surface on the stored holder and binds it with the existing context, pairing
	 * with destroySurface; the result is the result of eglMakeCurrent.
	 */
	public boolean createSurface() {
		if(m_oSurfaceHolder == null){
			return true;
		}
		
		m_oEGLSurface = m_oEGL10.eglCreateWindowSurface(m_oEGLDisplay, m_oEGLConfig, m_oSurfaceHolder, null);	
		boolean bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, m_oEGLSurface, m_oEGLSurface, m_oEGLContext);	

		return bResult;	
	}
	
	/**
	 * Presents the back buffer, then turns any EGL error from the swap into an exception with its
	 * readable name, so a normal return is always true.
	 */
	public boolean swap() {
		m_oEGL10.eglSwapBuffers(m_oEGLDisplay, m_oEGLSurface);
		int nError = m_oEGL10.eglGetError();
		if (nError != EGL10.EGL_SUCCESS) {
			throw new RuntimeException("Found EGL error : "	+ GLUtils.getEGLErrorString(nError));
		}

		return true;
	}

	/**
	 * Tears down in order surface, context, display, each unbound or released before the next; any
	 * failed step returns false with m_bInitialized still true.
	 */
	public boolean terminate() {
		
		// Nothing to release when initialize() never completed.
		if(m_bInitialized==false){
			return true;
		}
		/** destroy surface */
		if (m_oEGLSurface == null || m_oEGLSurface == EGL10.EGL_NO_SURFACE) {
			return false;
		}
		
		boolean bResult = m_oEGL10.eglMakeCurrent(m_oEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (!bResult) {
			return false;
		}

		bResult = m_oEGL10.eglDestroySurface(m_oEGLDisplay, m_oEGLSurface);
		if (!bResult) {
			return false;
		}

		// Each handle is nulled right after its release succeeds, so an early false return shows
		// which stage was reached.
		m_oEGLSurface = null;

		/** destroy context */
		if (m_oEGLContext == null) {
			return false;
		}

		bResult = m_oEGL10.eglDestroyContext(m_oEGLDisplay, m_oEGLContext);
		if (!bResult) {
			return false;
		}

		m_oEGLContext = null;

		/** terminate driver */
		if (m_oEGLDisplay == null) {
			return false;
		}

		bResult = m_oEGL10.eglTerminate(m_oEGLDisplay);
		if (!bResult) {
			return false;
		}

		m_oEGLDisplay = null;
		
		/** error confirm */
		int nErrorNumber = m_oEGL10.eglGetError();
		if (nErrorNumber != EGL10.EGL_SUCCESS) {
			String strErrorMessage = "FxEglHelper.terminate : EGL10.eglGetError=[";
			strErrorMessage += nErrorNumber;
			strErrorMessage += "]";
			
			throw new RuntimeException(strErrorMessage);
		}

		m_oEGL10 = null;
		m_bInitialized=false;
		return true;
	}

	/**
	 * Holds the attribute list that eglChooseConfig uses as minimums and the requested sizes that
	 * score the candidates; setConfigSpec must run before chooseConfig.
	 */
	private static class EGLConfigChooserImpl implements EGLConfigChooser {
		protected int m_nSampleSize;
		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		/**
		 * A one-element scratch array reused by findConfigAttrib; it is allocated in
		 * setConfigSpec, so scoring depends on that call.
		 */
		private int[] mValue;
		private int[] m_nConfigSpecifications;
		private int m_nOpenGlesVersion;

		public EGLConfigChooserImpl(int p_nOpenGlesVersion) {
			m_nOpenGlesVersion = p_nOpenGlesVersion;
		}
		
		@Override
		public void setConfigSpec(int p_nRedSize, int p_nGreenSize,
				int p_nBlueSize, int p_nAlphaSize, int p_nDepthSize,
				int p_nStencilSize,int p_nSampleSize) {
		
			// For a version code not listed here, no list is built and m_nConfigSpecifications
			// keeps its earlier value, which is null on a new chooser.
			if (m_nOpenGlesVersion == OPENGLES_VERSION_10) {
				m_nConfigSpecifications = new int[] {
						EGL10.EGL_RED_SIZE, p_nRedSize, EGL10.EGL_GREEN_SIZE, p_nGreenSize,
						EGL10.EGL_BLUE_SIZE, p_nBlueSize, EGL10.EGL_ALPHA_SIZE, p_nAlphaSize,
						EGL10.EGL_DEPTH_SIZE, p_nDepthSize, EGL10.EGL_NONE };

			} else if (m_nOpenGlesVersion == OPENGLES_VERSION_20) {
				// The renderable type with the ES2 bit limits matches to configs that can back an
				// ES 2 context, and EGL_SAMPLES asks for at least p_nSampleSize samples; with 0,
				// sample count does not filter.
				final int EGL_OPENGL_ES2_BIT = 4;
				final int EGL_RENDERABLE_TYPE = 0x3040;
				final int EGL_SAMPLES = 0x3031;
				m_nConfigSpecifications = new int[] { 
						EGL10.EGL_RED_SIZE, p_nRedSize, EGL10.EGL_GREEN_SIZE, p_nGreenSize,
						EGL10.EGL_BLUE_SIZE, p_nBlueSize, EGL10.EGL_ALPHA_SIZE, p_nAlphaSize,
						EGL10.EGL_DEPTH_SIZE, p_nDepthSize, EGL10.EGL_STENCIL_SIZE, p_nStencilSize,
						EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_SAMPLES, p_nSampleSize,
						EGL10.EGL_NONE };
			}else if (m_nOpenGlesVersion == OPENGLES_VERSION_20_WITHOUT_SAMPLE){
				// Same list without EGL_SAMPLES, so sample count neither filters candidates nor
				// counts in their score.
				final int EGL_OPENGL_ES2_BIT = 4;
				final int EGL_RENDERABLE_TYPE = 0x3040;
				m_nConfigSpecifications = new int[] { 
						EGL10.EGL_RED_SIZE, p_nRedSize, EGL10.EGL_GREEN_SIZE, p_nGreenSize,
						EGL10.EGL_BLUE_SIZE, p_nBlueSize, EGL10.EGL_ALPHA_SIZE, p_nAlphaSize,
						EGL10.EGL_DEPTH_SIZE, p_nDepthSize, EGL10.EGL_STENCIL_SIZE, p_nStencilSize,
						EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
						EGL10.EGL_NONE };
			}

			mValue = new int[1];
			mRedSize = p_nRedSize;
			mGreenSize = p_nGreenSize;
			mBlueSize = p_nBlueSize;
			mAlphaSize = p_nAlphaSize;
			mDepthSize = p_nDepthSize;
			mStencilSize = p_nStencilSize;
			m_nSampleSize=p_nSampleSize;
		}

		/**
		 * Throws IllegalArgumentException instead of returning null, so initialize() never goes on
		 * without a config.
		 */
		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			/*
			 * Get the number of minimally matching EGL configurations
			 */
			int[] num_config = new int[1];
			egl.eglChooseConfig(display, m_nConfigSpecifications, null, 0,
					num_config);
			int numConfigs = num_config[0];

			if (numConfigs <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			/*
			 * Allocate then read the array of minimally matching EGL configs
			 */
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, m_nConfigSpecifications, configs, numConfigs,
					num_config);

			// Logs every candidate before scoring; the chosen one is logged again once picked.
			printEGLConfigs(egl, display, configs);
			/*
			 * Now return the "best" one
			 */
			EGLConfig config = chooseConfigAtDevice(egl, display, configs);
			printEGLConfig(egl, display, config);
			if (config == null) {
				throw new IllegalArgumentException("No config chosen");
			}

			return config;
		}

		/**
		 * Scores each config as the sum of absolute differences between its red, green, blue,
		 * alpha, depth and stencil sizes and the requested ones, adding the sample difference only
		 * for OPENGLES_VERSION_20. The strict comparison keeps the first config with the lowest
		 * score. With the default request 5/6/5/0/16/0/0, a config 8/8/8/8/24/8 with 0 samples
		 * scores 3+2+3+8+8+8 = 32, and 5/6/5/0/16/0 scores 0.
		 */
		public EGLConfig chooseConfigAtDevice(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs) {
			int closestDistance = 1000;
			EGLConfig closestConfig = null;

			for (EGLConfig config : configs) {
				int r = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				int d = findConfigAttrib(egl, display, config,
						EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display, config,
						EGL10.EGL_STENCIL_SIZE, 0);
				// An attribute that cannot be read counts as 0 in the score.
				int distance = Math.abs(r - mRedSize)
							+ Math.abs(g - mGreenSize) + Math.abs(b - mBlueSize)
							+ Math.abs(a - mAlphaSize) + Math.abs(d - mDepthSize)
							+ Math.abs(s - mStencilSize);

				if(m_nOpenGlesVersion == OPENGLES_VERSION_20) {
					final int EGL_SAMPLES = 0x3031;
					int sample = findConfigAttrib(egl, display, config,
							EGL_SAMPLES, 0);
					distance += Math.abs(sample - m_nSampleSize);
				}

				// Gives a non-null result for any non-empty array even when every score is 1000 or
				// more; the first config is then returned.
				if (closestConfig == null) {
					closestConfig = config;
				}
				
				if (distance < closestDistance) {
					closestDistance = distance;
					closestConfig = config;

				}
			}

			return closestConfig;
		}

		/**
		 * Returns defaultValue when eglGetConfigAttrib fails; on success the value passes through
		 * the shared mValue array.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		
		/**
		 * Debug log of each candidate with a 1-based index, including its sample count whatever
		 * the version code.
		 */
		private void printEGLConfigs(EGL10 p_oEGL10, EGLDisplay p_oEGLDisplay,
				EGLConfig[] p_oSelectedEGLConfigs) {
			final int EGL_SAMPLES = 0x3031;

			int nIndex = 1;
			for (EGLConfig oEGLConfig : p_oSelectedEGLConfigs) {
				int nRedValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_RED_SIZE, 0);
				int nGreenValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_GREEN_SIZE, 0);
			    int nBlueValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_BLUE_SIZE, 0);
			    int nAlphaValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_ALPHA_SIZE, 0);
			    int nDepthValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_DEPTH_SIZE, 0);
			    int nStencilValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL10.EGL_STENCIL_SIZE, 0);
			    
			    //---- CHECK THE NUMBER OF MSAA
			    int nSamples = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, oEGLConfig, EGL_SAMPLES, 0);			    
			    
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : [ " + nIndex++ + "th" + " ]");
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nRedValue : " + nRedValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nGreenValue : " + nGreenValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nBlueValue : " + nBlueValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nAlphaValue : " + nAlphaValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nDepthValue : " + nDepthValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nStencilValue : " + nStencilValue);
			    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nSamples : " + nSamples);
			}
		}
		
		/**
		 * Same log for the chosen config, under the printEGLConfigs tag.
		 */
		private void printEGLConfig(EGL10 p_oEGL10, EGLDisplay p_oEGLDisplay, EGLConfig p_oEGLConfig) {
			final int EGL_SAMPLES = 0x3031;

			int nRedValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_RED_SIZE, 0);
			int nGreenValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_GREEN_SIZE, 0);
		    int nBlueValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_BLUE_SIZE, 0);
		    int nAlphaValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_ALPHA_SIZE, 0);
		    int nDepthValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_DEPTH_SIZE, 0);
		    int nStencilValue = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL10.EGL_STENCIL_SIZE, 0);
		    
		    //---- CHECK THE NUMBER OF MSAA
		    int nSamples = findEGLConfigAttributes(p_oEGL10, p_oEGLDisplay, p_oEGLConfig, EGL_SAMPLES, 0);			    
		    
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : [ " + "Selected EGL Config" + " ]");
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nRedValue : " + nRedValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nGreenValue : " + nGreenValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nBlueValue : " + nBlueValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nAlphaValue : " + nAlphaValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nDepthValue : " + nDepthValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nStencilValue : " + nStencilValue);
		    Log.d(TAG, "EGLConfigChooserImpl.printEGLConfigs : nSamples : " + nSamples);
		}
		
		/**
		 * Works like findConfigAttrib but allocates its own array on each call, so it does not
		 * depend on mValue having been set up.
		 */
		private int findEGLConfigAttributes(EGL10 p_oEGL10, EGLDisplay p_oEGLDisplay, EGLConfig p_oEGLConfig, int p_nAttributes, int p_nDefaultValue) {
			int[] nValues = new int[1];
			if (p_oEGL10.eglGetConfigAttrib(p_oEGLDisplay, p_oEGLConfig, p_nAttributes, nValues)) {
				return nValues[0];
			}
			return p_nDefaultValue;
		}

	};
}
