/*
 * Stand-in for the window system's surface: Robolectric's SurfaceView never makes one. As on a
 * device, the surface is made when the attached view becomes VISIBLE (surfaceCreated, then
 * surfaceChanged with the view's size) and destroyed when it stops being VISIBLE.
 */
package com.dalsavex.gama.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realSurfaceView;
	private boolean surfaceExists;

	@Implementation
	protected void setVisibility(int visibility) {
		reflector(SurfaceViewReflector.class, realSurfaceView).setVisibility(visibility);
		SurfaceHolder holder = getFakeSurfaceHolder();
		List<SurfaceHolder.Callback> callbacks = new ArrayList<>(getFakeSurfaceHolder().getCallbacks());
		// Only a setVisibility call makes a surface; on a device, a view already VISIBLE gets one
		// when attached.
		if (visibility == View.VISIBLE && !surfaceExists && realSurfaceView.isAttachedToWindow()) {
			surfaceExists = true;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceCreated(holder);
			}
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceChanged(holder, PixelFormat.RGB_565, realSurfaceView.getWidth(), realSurfaceView.getHeight());
			}
		} else if (visibility != View.VISIBLE && surfaceExists) {
			surfaceExists = false;
			for (SurfaceHolder.Callback callback : callbacks) {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void setVisibility(int visibility);
	}
}
