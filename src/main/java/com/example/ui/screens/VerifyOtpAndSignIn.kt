/*
 * Checks an OTP code through AuthManager and, when it is accepted, saves a session, shows a short
 * toast and passes the profile to the caller. The code and password are read from Compose state,
 * and errorMessage is written only when verification fails or no profile can be found.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AuthManager
import com.example.data.UserProfile

suspend fun verifyOtpAndSignIn(
    targetEmail: String,
    targetUsername: String,
    context: Context,
    otpCode: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    onAuthSuccess: (UserProfile) -> Unit,
    onDismiss: () -> Unit,
    pendingProfile: MutableState<UserProfile?>,
    isLoginOtp: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val verifyResult = AuthManager.verifyOtp(
        targetEmail,
        otpCode.value,
        targetUsername,
        password.value,
        context
    )
    // Cleared before branching so that the loading state ends on success and on both failure
    // paths.
    isLoading.value = false
    if (verifyResult.isSuccess) {
        // Falls back to the profile kept from the login step, then to the current Firebase user.
        val resultProfile = verifyResult.getOrNull() ?: pendingProfile.value
            ?: AuthManager.getCurrentFirebaseUser()
        if (resultProfile != null) {
            AuthManager.saveUserSession(
                context,
                resultProfile.uid,
                resultProfile.username,
                resultProfile.email,
                resultProfile.plan,
                resultProfile.subscriptionActive
            )
            val msg = if (isLoginOtp.value) {
                "تم تأكيد الرمز وتسجيل الدخول بنجاح!"
            } else {
                "تم تأكيد الرمز وإنشاء الحساب بنجاح!"
            }
            android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
            // The caller receives the profile before onDismiss runs.
            onAuthSuccess(resultProfile)
            onDismiss()
        } else {
            errorMessage.value = "تم تأكيد الرمز ولكن تعذر جلب بيانات الحساب"
        }
    } else {
        errorMessage.value = verifyResult.exceptionOrNull()?.localizedMessage
            ?: verifyResult.exceptionOrNull()?.message ?: "رمز التحقق غير صحيح، يرجى المحاولة ثانية"
    }
}
