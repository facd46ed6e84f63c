// Stand-in for Google's GCM client library, which no registry serves: the two checks that
// GCMHandler calls, written from its use.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
    static final String[] ACTIONS = {
            "com.google.android.c2dm.intent.RECEIVE", "com.google.android.c2dm.intent.REGISTRATION"};

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device lacks the push service. */
    public static void checkDevice(Context context) {
        // This stub checks only the package; the real checkDevice first rejects devices below API
        // level 8.
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException unless the app declares its C2D_MESSAGE permission and has a
     * receiver guarded by the SEND permission for each push action.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : ACTIONS) {
            boolean guarded = false;
            Intent intent = new Intent(action).setPackage(packageName);
            for (ResolveInfo info : pm.queryBroadcastReceivers(intent, 0)) {
                ActivityInfo receiver = info.activityInfo;
                guarded |= PERMISSION_SEND.equals(receiver.permission);
            }
            if (!guarded) {
                throw new IllegalStateException("No receiver guarded by " + PERMISSION_SEND + " for action " + action);
            }
        }
    }
}
