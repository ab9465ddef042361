// Stand-in for the AppsFlyer SDK (not served by any registry): hands out invite link generators.
package com.appsflyer.share;

import android.content.Context;

public final class ShareInviteHelper {
    private ShareInviteHelper() {}

    public static LinkGenerator generateInviteUrl(Context context) { return new LinkGenerator(); }
}
