package cn.mividor.extension.common;

import android.os.Bundle;

/**
 * Receives the outcome of each adapter call.
 */
public interface GyyxListener {

	void onComplete(Bundle bundle);

	void onError(Bundle bundle);

	void onCancel();

	void onException(Exception e);
}
