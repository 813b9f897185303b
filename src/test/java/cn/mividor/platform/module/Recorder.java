/*
 * Captures whichever GyyxListener callback fired last, so a Robolectric test can wait for it and
 * then compare call and bundle as one string.
 */
package cn.mividor.platform.module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.mividor.extension.common.GyyxListener;

/**
 * A GyyxListener that keeps the call it received; await runs the main looper until one comes.
 */
public class Recorder implements GyyxListener {

	public volatile String call;
	public volatile Bundle bundle;

	@Override
	public void onComplete(Bundle bundle) {
		// The bundle is set before call because await stops as soon as call is non-null, so a test
		// that then reads bundle already sees the new value.
		this.bundle = bundle;
		call = "onComplete";
	}

	@Override
	public void onError(Bundle bundle) {
		this.bundle = bundle;
		call = "onError";
	}

	@Override
	public void onCancel() {
		call = "onCancel";
	}

	@Override
	public void onException(Exception e) {
		call = "onException " + e;
	}

	public Recorder await() throws InterruptedException {
		// This waits at most 1000 rounds of 10 ms, about 10 s, idling the main looper so that
		// callbacks posted there run. It returns even if nothing came, and toString then starts
		// with "null".
		for (int i = 0; call == null && i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return this;
	}

	@Override
	public String toString() {
		return call + (bundle == null ? "" : " " + bundle);
	}
}
