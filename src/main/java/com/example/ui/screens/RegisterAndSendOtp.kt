/*
 * Registers the account through AuthManager, then requests an email verification code, and reports
 * each outcome through the caller's Compose state. If registration fails, the screen returns to
 * login mode, no code is sent and the function returns. If it succeeds, the screen moves to the
 * registration OTP step whether or not the send works. Both paths set isLoading to false, and
 * nothing here sets it to true.
 */
package com.example.ui.screens

import com.example.data.AuthManager
import com.example.data.UserProfile

internal suspend fun registerAndSendOtp(context: android.content.Context, username: androidx.compose.runtime.MutableState<String>, email: androidx.compose.runtime.MutableState<String>, password: androidx.compose.runtime.MutableState<String>, pendingProfile: androidx.compose.runtime.MutableState<UserProfile?>, isLoading: androidx.compose.runtime.MutableState<Boolean>, isOtpStep: androidx.compose.runtime.MutableState<Boolean>, isLoginOtp: androidx.compose.runtime.MutableState<Boolean>, activeOtpEmail: androidx.compose.runtime.MutableState<String>, resendCooldown: androidx.compose.runtime.MutableState<Int>, infoMessage: androidx.compose.runtime.MutableState<String>, isRegisterMode: androidx.compose.runtime.MutableState<Boolean>, loginIdentifier: androidx.compose.runtime.MutableState<String>, errorMessage: androidx.compose.runtime.MutableState<String>) {
    // First register user on our API
    val regResult = AuthManager.registerWithApi(
        username.value,
        email.value,
        password.value,
        context
    )

    regResult.onFailure { err ->
        isLoading.value = false
        // The message falls back from localizedMessage to message and then to fixed text, so the
        // toast and errorMessage never get null.
        val errorMsg = err.localizedMessage ?: err.message ?: "فشل إنشاء الحساب"
        android.widget.Toast.makeText(context, errorMsg, android.widget.Toast.LENGTH_LONG).show()
        isRegisterMode.value = false
        isOtpStep.value = false
        if (loginIdentifier.value.isBlank()) {
            loginIdentifier.value = if (username.value.isNotBlank()) username.value else email.value
        }
        errorMessage.value = errorMsg
        return
    }

    // The failure branch has already returned, so getOrThrow yields the registered profile here.
    pendingProfile.value = regResult.getOrThrow()

    // Then send OTP to verify email
    val targetEmail = email.value.trim()
    // Only these trimmed values go to sendOtp and activeOtpEmail, while registration used the raw
    // input.
    val targetUsername = username.value.trim()
    
    // The screen switches to the OTP step either way; a failed send shows its error and leaves the
    // resend button ready instead of claiming the code was sent.
    val otpResult = AuthManager.sendOtp(targetEmail, targetUsername)
    
    isLoading.value = false
    isOtpStep.value = true
    isLoginOtp.value = false // Registration OTP
    activeOtpEmail.value = targetEmail
    otpResult.onSuccess {
        // The resend cooldown is set to 60 only after a successful send.
        resendCooldown.value = 60
        infoMessage.value = "تم إنشاء الحساب بنجاح! تم إرسال رمز التحقق (OTP) إلى بريدك الإلكتروني لتأكيد الحساب والدخول"
    }
    // This fallback checks only localizedMessage before the fixed text.
    otpResult.onFailure { err -> errorMessage.value = err.localizedMessage ?: "تعذر إرسال رمز التحقق" }
}
