/*
 * Checks that code constants match the packaged manifest and resources: the target SDK, the
 * C2D_MESSAGE permission, the app name, the root element of the file_path XML, and a drawable id.
 * It also checks that IabException carries its IabResult.
 */
package com.torlerex.bouncylaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.pm.PermissionInfo;
import android.content.res.XmlResourceParser;

import com.fenrotor.billing.IabException;
import com.fenrotor.common.CDefine;
import com.torlerex.bouncylaser.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstantsTest {

    @Test
    public void constantsNameWhatTheAppDeclares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(CDefine.TARGET_API, app.getApplicationInfo().targetSdkVersion);

        PermissionInfo c2d = app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        // Signature protection means only apps signed with the same certificate can hold this
        // permission.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, c2d.getProtection());

        assertEquals("Bouncy Laser", app.getString(R.string.app_name));
        XmlResourceParser paths = app.getResources().getXml(R.xml.file_path);
        // The empty loop skips START_DOCUMENT and any other events until the first start tag,
        // which is the root element.
        while (paths.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("paths", paths.getName());
        assertNotNull(app.getDrawable(2130837505));
    }

    @Test
    public void billingErrorCarriesItsResult() {
        IabException e = new IabException(7, "Item already owned");
        assertEquals(7, e.getResult().getResponse());
        assertEquals("Item already owned", e.getResult().getMessage());
        // The exception's own message equals the result's message.
        assertEquals(e.getResult().getMessage(), e.getMessage());
    }
}
