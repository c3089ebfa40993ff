/*
 * Asks AuthManager to send the verification code again and reports the result through the caller's
 * state. isLoading is cleared on either outcome, success restarts the resend cooldown at 60 with
 * an info message, and failure sets errorMessage.
 */
package com.example.ui.screens

import com.example.data.AuthManager

internal suspend fun resendOtp(targetEmail: String, targetUsername: String, isLoading: androidx.compose.runtime.MutableState<Boolean>, resendCooldown: androidx.compose.runtime.MutableState<Int>, infoMessage: androidx.compose.runtime.MutableState<String>, errorMessage: androidx.compose.runtime.MutableState<String>) {
    val result = AuthManager.sendOtp(targetEmail, targetUsername)
    isLoading.value = false
    result.onSuccess {
        resendCooldown.value = 60
        infoMessage.value = "تمت إعادة إرسال رمز التحقق بنجاح!"
    }
    result.onFailure { err ->
        errorMessage.value = err.localizedMessage ?: "تعذر إعادة إرسال الرمز"
    }
}
