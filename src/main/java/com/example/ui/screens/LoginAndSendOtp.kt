package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.AuthManager
import com.example.data.UserProfile

/**
 * Runs the password check, then sends a login OTP; every exit path clears isLoading, and
 * errorMessage is only written when the check or the send fails.
 */
suspend fun loginAndSendOtp(
    context: Context,
    loginIdentifier: MutableState<String>,
    password: MutableState<String>,
    pendingProfile: MutableState<UserProfile?>,
    isLoading: MutableState<Boolean>,
    isOtpStep: MutableState<Boolean>,
    isLoginOtp: MutableState<Boolean>,
    activeOtpEmail: MutableState<String>,
    resendCooldown: MutableState<Int>,
    infoMessage: MutableState<String>,
    errorMessage: MutableState<String>
) {
    val resultLogin = AuthManager.loginWithApi(loginIdentifier.value, password.value, context)
    if (resultLogin.isSuccess) {
        val profile = resultLogin.getOrNull()
        pendingProfile.value = profile
        // A non-blank profile email wins; otherwise the identifier is used only if it contains
        // "@". A username with no linked email yields "".
        val freshEmail = profile?.email?.takeIf { it.isNotBlank() }?.trim() ?: (
            if (loginIdentifier.value.contains("@")) loginIdentifier.value.trim() else ""
            )
        // With no email the OTP is sent to the trimmed identifier, and activeOtpEmail holds that
        // same value.
        if (freshEmail.isBlank()) {
            // Username-based login with no linked email.
            val otpResult = AuthManager.sendOtp(loginIdentifier.value.trim(), profile?.username ?: loginIdentifier.value.trim())
            isLoading.value = false
            isOtpStep.value = true
            isLoginOtp.value = true
            activeOtpEmail.value = loginIdentifier.value.trim()
            // Both branches start a 60-unit resend cooldown when the code is sent, and show the
            // send's error when it is not.
            otpResult.onSuccess {
                resendCooldown.value = 60
                infoMessage.value = "تم إرسال رمز التحقق (OTP) لتأكيد تسجيل الدخول"
            }
            otpResult.onFailure { err -> errorMessage.value = err.localizedMessage ?: "تعذر إرسال رمز التحقق" }
        } else {
            val otpResult = AuthManager.sendOtp(freshEmail, profile?.username ?: loginIdentifier.value.trim())
            isLoading.value = false
            isOtpStep.value = true
            isLoginOtp.value = true
            activeOtpEmail.value = freshEmail
            otpResult.onSuccess {
                resendCooldown.value = 60
                infoMessage.value = "تم التحقق من بيانات الحساب! تم إرسال رمز التحقق (OTP) إلى بريدك الإلكتروني لتأكيد الدخول"
            }
            otpResult.onFailure { err -> errorMessage.value = err.localizedMessage ?: "تعذر إرسال رمز التحقق" }
        }
    } else {
        isLoading.value = false
        // Prefers localizedMessage, then message, then a fixed fallback text.
        val serverMsg = resultLogin.exceptionOrNull()?.localizedMessage
            ?: resultLogin.exceptionOrNull()?.message ?: "فشل تسجيل الدخول"
        errorMessage.value = serverMsg
    }
}
