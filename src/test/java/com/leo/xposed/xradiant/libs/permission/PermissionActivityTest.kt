package com.leo.xposed.xradiant.libs.permission

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.leo.xposed.xradiant.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.PermissionRequest

/** The permission helpers start PermissionActivity, which asks and hands the results back. */
@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    private var granted = 0

    /** A request for a permission not held yet: it starts PermissionActivity, which is returned. */
    private fun requestScreen(withRationale: Boolean): PermissionActivity {
        PermissionRequest(1).addPermissions(*storage).onGranted { granted++ }
            .apply { if (withRationale) rationale(R.string.file_read_and_write_permissions_not_obtained) }
            .request()
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
    }

    @Test
    fun rationaleThenAsk_resultsReachTheCallback() {
        val screen = requestScreen(withRationale = true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            app.getString(R.string.file_read_and_write_permissions_not_obtained),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        assertNull(shadowOf(screen).lastRequestedPermission)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(storage.toList(), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*storage)
        screen.onRequestPermissionsResult(asked.requestCode, storage, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, granted)
        assertTrue(screen.isFinishing)
        // Now held, a new request runs onGranted without the screen.
        shadowOf(app).clearNextStartedActivities()
        PermissionRequest(1).addPermissions(*storage).onGranted { granted++ }.request()
        assertEquals(2, granted)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun cancelDenies_withTheMessage_andNoRationaleFinishesWithoutAsking() {
        val screen = requestScreen(withRationale = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals(app.getString(R.string.file_read_and_write_permissions_not_obtained), ShadowToast.getTextOfLatestToast())
        val silent = requestScreen(withRationale = false)
        assertTrue(silent.isFinishing)
        assertNull(shadowOf(silent).lastRequestedPermission)
        assertEquals(0, granted)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
