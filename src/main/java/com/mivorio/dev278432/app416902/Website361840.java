package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.res.Resources;

/* Runtime action that opens the configured web address outside the app. */
public class Website361840 {
    /**
     * Reads the address from resources. A null or empty value opens nothing.
     */
    public void runIntent(Context context) {
        Resources appRes = context.getApplicationContext().getResources();
        String content = appRes.getString(R.string.Website361840_webview_content);
        if (content != null && !content.equals(""))
            IntentHelper.openUrl(context, content);
    }
}
