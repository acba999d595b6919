/*
 * Animates a float from a start value to an end value over a set duration, computed by polling
 * rather than by callbacks. A caller sets the duration, the two values and an optional
 * interpolator, calls requestStartAnimation, then calls updateAnimationValue once per frame and
 * reads getLastAnimationValue. Elapsed time is measured from the first update after the request,
 * and once it reaches the duration the value snaps to the end value and the state becomes
 * Finished.
 */
package com.dalsavex.gama.pageflip.utils;

import android.os.SystemClock;
import android.view.animation.Interpolator;

public class FloatValueAnimator
{
	private enum AnimationState
	{
		Started,
		Running,
		Finished
	}
	
	private float _fromValue;
	private float _toValue;
	
	private Interpolator _interpolator;
	
	private long _animationDuration;
	private long _animationStartTime;
	
	private long _lastAnimationPlayingTime;
	private float _lastUpdatedValue;
	
	private AnimationState _animationState;
	
	
	public void setAnimationDuration(long durationInMs)
	{
		_animationDuration = durationInMs;
	}
	
	public long getAnimationDuration() { return _animationDuration; }
	
	public void setAnimationParams(float fromValue, float toValue)
	{
		_fromValue = fromValue;
		_toValue = toValue;
	}
	
	public void setInterpolator(Interpolator interpolator)
	{
		_interpolator = interpolator;
	}
	
	public void updateAnimationValue() 
	{
		long curTime = SystemClock.uptimeMillis();
		
		// The clock is latched here, on the first update after requestStartAnimation, so that
		// first frame has elapsed time 0 and yields exactly the start value.
		if(_animationState == AnimationState.Started) {
			_animationStartTime = curTime;
			_animationState = AnimationState.Running;
		}
		
		_lastAnimationPlayingTime = curTime - _animationStartTime;
		// Example: duration 300 ms and 150 ms elapsed give 0.5, so a linear run from 10 to 30
		// reports 20.
		float timeT = getNormalizedTime( _lastAnimationPlayingTime, _animationDuration );
		if (timeT >= 1.0f) {
			completeAnimation();
		}
		else {
			float t = timeT;
			if(_interpolator != null)
				t = _interpolator.getInterpolation(timeT);
			float delta = _toValue - _fromValue;
			_lastUpdatedValue = delta * t + _fromValue;
		}
	}
	
	public float getLastAnimationValue() 
	{
		return _lastUpdatedValue;
	}
	
	public long getLastAnimationPlayingTime()
	{
		return _lastAnimationPlayingTime;
	}
	
	public void requestStartAnimation() 
	{
		_animationState = AnimationState.Started;
	}
	
	
	public boolean isRunning()
	{
		// Every state but Finished counts as running, including Started before its first update
		// and the unset state before any start request.
		if(_animationState != AnimationState.Finished)
			return true;
		return false;
	}
	
	private float getNormalizedTime( long pastTime, long duration )
	{
		// This also covers a duration of 0, which returns 1 without dividing and so finishes on
		// the first update.
		if(pastTime >= duration)
			return 1.0f;
		return (float)pastTime / duration;
	}
	
	private void completeAnimation() 
	{
		// Pinning time and value to their end points makes the last frame report the exact target
		// even when elapsed time overshoots the duration.
		_lastAnimationPlayingTime = _animationDuration;
		_lastUpdatedValue = _toValue;
		_animationState = AnimationState.Finished;
	}
}
