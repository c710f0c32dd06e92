package com.cytedor.trade;

import android.os.Bundle;

/**
 * Handles named actions; true when the name is one it serves.
 */
public interface Actions {
    boolean handle(String name, ICallback cb, Bundle param);
}
