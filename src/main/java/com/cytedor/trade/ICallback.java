package com.cytedor.trade;

import android.os.Bundle;

/**
 * The outcome of an action, given to the caller on the main thread.
 */
public interface ICallback {
    void onResult(boolean success, Bundle data, Object obj);
}
