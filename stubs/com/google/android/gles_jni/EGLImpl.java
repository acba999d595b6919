/*
 * Stand-in for the device's EGL driver, which android-all reaches only through native methods.
 * It keeps one display with a small fixed list of configs, and contexts and surfaces as handles,
 * with EGL's rules for choosing configs, making current and reporting errors; nothing is drawn.
 */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final int ES2_BIT = 4;
	private static final int[] ATTRIBUTES = {EGL_CONFIG_ID, EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
			EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLES, EGL_RENDERABLE_TYPE};
	/** The display's configs, one value for each of ATTRIBUTES. */
	private static final int[][] CONFIGS = {
			{1, 5, 6, 5, 0, 16, 0, 0, ES2_BIT},
			{2, 8, 8, 8, 8, 24, 8, 0, ES2_BIT},
			{3, 8, 8, 8, 8, 24, 8, 4, ES2_BIT},
			{4, 8, 8, 8, 0, 16, 0, 0, ES2_BIT},
	};
	private static final EGLDisplayImpl DISPLAY = new EGLDisplayImpl(1);

	private final Map<EGLContext, Integer> mContexts = new HashMap<>();
	private final Set<EGLSurface> mSurfaces = new HashSet<>();
	private long mNextHandle = 1;
	private boolean mInitialized;
	private final ThreadLocal<Integer> mError = ThreadLocal.withInitial(() -> EGL_SUCCESS);
	private final ThreadLocal<EGLContext> mCurrentContext = ThreadLocal.withInitial(() -> EGL_NO_CONTEXT);
	private final ThreadLocal<EGLSurface> mCurrentSurface = ThreadLocal.withInitial(() -> EGL_NO_SURFACE);

	private boolean fail(int error) {
		mError.set(error);
		return false;
	}

	private synchronized boolean ready(EGLDisplay display) {
		return DISPLAY.equals(display) ? mInitialized || fail(EGL_NOT_INITIALIZED) : fail(EGL_BAD_DISPLAY);
	}

	private static int[] config(EGLConfig config) {
		long id = config instanceof EGLConfigImpl ? ((EGLConfigImpl) config).get() : 0;
		return id >= 1 && id <= CONFIGS.length ? CONFIGS[(int) id - 1] : null;
	}

	private static int attribute(int[] config, int attribute) {
		for (int i = 0; i < ATTRIBUTES.length; i++) {
			if (ATTRIBUTES[i] == attribute) {
				return config[i];
			}
		}
		return -1;
	}

	/** Sizes are minimums, the renderable type a mask, EGL_DONT_CARE (-1) matches anything. */
	private static boolean matches(int[] config, int[] spec) {
		// When EGL_CONFIG_ID is listed here, it must match along with every other attribute. Real
		// EGL uses the ID alone and ignores all other attributes.
		for (int i = 0; spec != null && spec[i] != EGL_NONE; i += 2) {
			int value = attribute(config, spec[i]);
			boolean match = spec[i] == EGL_RENDERABLE_TYPE ? (value & spec[i + 1]) == spec[i + 1]
					: spec[i] == EGL_CONFIG_ID ? value == spec[i + 1] : value >= spec[i + 1];
			if (spec[i + 1] != -1 && value != -1 && !match) {
				return false;
			}
		}
		return true;
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return native_display == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
	}

	public synchronized boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (!DISPLAY.equals(display)) {
			return fail(EGL_BAD_DISPLAY);
		}
		mInitialized = true;
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	public synchronized boolean eglTerminate(EGLDisplay display) {
		if (!DISPLAY.equals(display)) {
			return fail(EGL_BAD_DISPLAY);
		}
		mInitialized = false;
		mContexts.clear();
		mSurfaces.clear();
		return true;
	}

	/**
	 * Matching configs come back in table order. Real EGL sorts them by its ranking rules, so the
	 * first config returned can differ.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		if (!ready(display)) {
			return false;
		}
		int found = 0;
		for (int[] config : CONFIGS) {
			if (matches(config, attrib_list)) {
				if (configs != null && found < config_size) {
					configs[found] = new EGLConfigImpl(config[0]);
				}
				found++;
			}
		}
		num_config[0] = configs == null ? found : Math.min(found, config_size);
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglChooseConfig(display, null, configs, config_size, num_config);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		if (!ready(display)) {
			return false;
		}
		int[] values = config(config);
		if (values == null) {
			return fail(EGL_BAD_CONFIG);
		}
		int result = attribute(values, attribute);
		if (result == -1) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = result;
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		if (!ready(display)) {
			return EGL_NO_CONTEXT;
		}
		if (config(config) == null) {
			fail(EGL_BAD_CONFIG);
			return EGL_NO_CONTEXT;
		}
		EGLContext context = new EGLContextImpl(mNextHandle++);
		mContexts.put(context, config(config)[0]);
		return context;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return ready(display) && (mContexts.remove(context) != null || fail(EGL_BAD_CONTEXT));
	}

	/**
	 * Only EGL_CONFIG_ID is answered here. Real EGL 1.4 also reports the client type, client
	 * version and render buffer.
	 */
	public synchronized boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		if (!ready(display)) {
			return false;
		}
		if (!mContexts.containsKey(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		if (attribute != EGL_CONFIG_ID) {
			return fail(EGL_BAD_ATTRIBUTE);
		}
		value[0] = mContexts.get(context);
		return true;
	}

	private synchronized EGLSurface createSurface(EGLDisplay display, EGLConfig config, boolean hasTarget) {
		if (!ready(display)) {
			return EGL_NO_SURFACE;
		}
		if (config(config) == null || !hasTarget) {
			fail(config(config) == null ? EGL_BAD_CONFIG : EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		EGLSurface surface = new EGLSurfaceImpl(mNextHandle++);
		mSurfaces.add(surface);
		return surface;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		return createSurface(display, config, native_window != null);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return createSurface(display, config, true);
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return createSurface(display, config, native_pixmap != null);
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return ready(display) && (mSurfaces.remove(surface) || fail(EGL_BAD_SURFACE));
	}

	/**
	 * A live surface always fails with EGL_BAD_ATTRIBUTE here, whereas real EGL reports its width,
	 * height and other attributes.
	 */
	public synchronized boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		return ready(display) && (mSurfaces.contains(surface) ? fail(EGL_BAD_ATTRIBUTE) : fail(EGL_BAD_SURFACE));
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (!ready(display)) {
			return false;
		}
		if (context != EGL_NO_CONTEXT && !mContexts.containsKey(context)) {
			return fail(EGL_BAD_CONTEXT);
		}
		for (EGLSurface surface : new EGLSurface[] {draw, read}) {
			if (surface != EGL_NO_SURFACE && !mSurfaces.contains(surface)) {
				return fail(EGL_BAD_SURFACE);
			}
		}
		mCurrentContext.set(context);
		mCurrentSurface.set(context == EGL_NO_CONTEXT ? EGL_NO_SURFACE : draw);
		return true;
	}

	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (!ready(display)) {
			return false;
		}
		return mSurfaces.contains(surface) && surface.equals(mCurrentSurface.get()) || fail(EGL_BAD_SURFACE);
	}

	public synchronized boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return ready(display) && (mSurfaces.contains(surface) || fail(EGL_BAD_SURFACE));
	}

	public EGLContext eglGetCurrentContext() {
		return mCurrentContext.get();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return mCurrentContext.get() == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : DISPLAY;
	}

	/**
	 * The draw surface is returned even for EGL_READ, unlike real EGL, which returns the read
	 * surface passed to eglMakeCurrent.
	 */
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return mCurrentSurface.get();
	}

	public int eglGetError() {
		int error = mError.get();
		mError.set(EGL_SUCCESS);
		return error;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		if (!ready(display)) {
			return null;
		}
		return name == EGL_VERSION ? "1.4" : name == EGL_VENDOR ? "stand-in" : name == EGL_EXTENSIONS ? "" : null;
	}

	public boolean eglReleaseThread() {
		mCurrentContext.set(EGL_NO_CONTEXT);
		mCurrentSurface.set(EGL_NO_SURFACE);
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
