package com.cytedor.trade;

import android.content.Context;
import android.os.Bundle;

import com.cytedor.trade.sso.TradeServiceImpl;

/**
 * The account SDK's entry for a host app: init once, then call actions by name.
 */
public abstract class TradeService {
    private static TradeService sInstance;

    public static synchronized TradeService init(Context context) {
        if (sInstance == null) {
            sInstance = new TradeServiceImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    public static TradeService getInstance() {
        return sInstance;
    }

    /** Hands the action to its handler; false when no handler serves the name. */
    public abstract boolean call(String action, ICallback cb, Bundle param);
}
