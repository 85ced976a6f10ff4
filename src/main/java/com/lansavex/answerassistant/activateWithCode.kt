/*
 * Checks an activation code for this device online; on success marks the trial store activated,
 * refreshes the trial status and closes the dialog, otherwise shows the error and re-enables the
 * activate button.
 */
package com.lansavex.answerassistant

import android.app.Dialog
import android.widget.Button
import android.widget.Toast

suspend fun MainActivity.activateWithCode(
    code: String,
    deviceId: String,
    dialog: Dialog,
    activateButtonInDialog: Button
) {
    val result = onlineVerifier.verifyCode(code, deviceId)
    result.onSuccess {
        trialStore.activate()
        updateTrialStatus()
        Toast.makeText(this@activateWithCode, "激活成功！永久可用", Toast.LENGTH_LONG).show()
        dialog.dismiss()
    }.onFailure { e ->
        Toast.makeText(this@activateWithCode, e.message ?: "验证失败", Toast.LENGTH_SHORT).show()
        // Lets the user retry, since a failed check leaves the dialog open.
        activateButtonInDialog.isEnabled = true
    }
}
