/*
 * Shows a rationale dialog for the permissions named in the launching intent's extras and hands a
 * follow-up action to the dialog's positive button. onCreate reads the rationale text, request
 * code, permission array and request type. It picks an action object by type and passes it to
 * showRationale, which finishes the activity at once when there is no rationale text. Permission
 * results from the system are forwarded to CloseUtil.permissionCallback if one is set, and the
 * activity then closes. Both finish and startActivity turn off the transition animation.
 */
package com.leo.xposed.xradiant.libs.permission

import android.content.Intent
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.leo.xposed.xradiant.R
import unnamed.CancelClickListener
import unnamed.ChoiceClickListener
import unnamed.CloseUtil
import unnamed.ConfirmClickHandler
import unnamed.EditTextBinder
import unnamed.NegativeClickListener
import unnamed.PermissionCase
import unnamed.PermissionRequester

class PermissionActivity : AppCompatActivity() {

    /**
     * Holds the rationale dialog now on screen, so a later showRationale call can dismiss it
     * before building a new one.
     */
    private var dialog: AlertDialog? = null
    /**
     * Registered as a property initializer, so the registration happens before the activity is
     * started, which registerForActivityResult requires; results go to an EditTextBinder built
     * with this activity and 20.
     */
    val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        EditTextBinder(this, 20)
    )

    override fun finish() {
        super.finish()
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION)
    }

    /**
     * A null or empty rationale ends the activity without asking anything. Otherwise the positive
     * button runs action, while the negative button and cancelling the dialog pass permissions and
     * this activity to their own listeners.
     */
    private fun showRationale(permissions: Array<String>, rationale: String?, action: () -> Unit) {
        dialog?.dismiss()
        if (rationale.isNullOrEmpty()) {
            finish()
            return
        }
        dialog = AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title)
            .setMessage(rationale)
            .setPositiveButton(R.string.dialog_setting, ChoiceClickListener(action, 3))
            .setNegativeButton(
                android.R.string.cancel,
                NegativeClickListener(2, permissions, this)
            )
            .setOnCancelListener(CancelClickListener(permissions, this))
            .show()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rationale = intent.getStringExtra("KEY_RATIONALE")
        val requestCode = intent.getIntExtra("KEY_INPUT_PERMISSIONS_CODE", 1000)
        // The permissions extra is required, so a launch intent without it throws here.
        val permissions = intent.getStringArrayExtra("KEY_INPUT_PERMISSIONS")!!
        // Type 1 is also the default when the extra is missing and uses PermissionRequester with
        // requestCode. Types 2 to 7 map to PermissionCase indexes 0 to 5; for example, type 4
        // gives PermissionCase(this, 2). Any other value shows nothing and leaves the activity
        // open.
        when (intent.getIntExtra("KEY_INPUT_REQUEST_TYPE", 1)) {
            1 -> showRationale(
                permissions,
                rationale,
                PermissionRequester(this, permissions, requestCode)
            )

            2 -> showRationale(permissions, rationale, PermissionCase(this, 0))
            3 -> showRationale(permissions, rationale, PermissionCase(this, 1))
            4 -> showRationale(permissions, rationale, PermissionCase(this, 2))
            5 -> showRationale(permissions, rationale, PermissionCase(this, 3))
            6 -> showRationale(permissions, rationale, PermissionCase(this, 4))
            7 -> showRationale(permissions, rationale, PermissionCase(this, 5))
            else -> {}
        }
        // The callback is added disabled, so it does not take back presses until something enables
        // it.
        onBackPressedDispatcher.addCallback(this, false, ConfirmClickHandler(21))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The shared callback gets the results only if one was set; the activity finishes either
        // way.
        CloseUtil.permissionCallback?.onResult(permissions, grantResults)
        finish()
    }

    companion object {
        const val NO_ANIMATION = 0
    }
}
