/*
 * Drives a sign-in dialog whose mode lives in remembered states: login or register first, then an
 * OTP step. The confirm button chooses the action by mode: verifyOtpAndSignIn on the OTP step,
 * registerAndSendOtp in register mode, and loginAndSendOtp otherwise. Each action starts through
 * launchAction, which sets isLoading and clears the error before launching. The helpers are handed
 * the MutableStates themselves, so the dialog redraws from whatever they write. A one-second
 * LaunchedEffect counts the resend cooldown down to zero.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.UserProfile
import com.example.ui.theme.brandRed
import com.example.ui.theme.brandSilver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sign-in dialog: register or log in, then confirm with the OTP sent by e-mail.
 */
@Composable
fun AuthDialog(onAuthSuccess: (UserProfile) -> Unit, onDismiss: () -> Unit) {
    // The context is passed on to the register, login and verify helpers.
    val context = LocalContext.current
    // This scope belongs to the dialog's composition, so coroutines launched on it are cancelled
    // when the dialog leaves the composition.
    val scope = rememberCoroutineScope()

    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Login uses a single field that may hold a username or an e-mail, kept separate from the
    // register fields.
    val loginIdentifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }
    // Profile produced by register or login and kept for the OTP step; targetUsername prefers its
    // username.
    val pendingProfile = remember { mutableStateOf<UserProfile?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isOtpStep = remember { mutableStateOf(false) }
    // True when the OTP step came from login rather than registration; it decides where
    // targetUsername comes from.
    val isLoginOtp = remember { mutableStateOf(false) }
    val isRegisterMode = remember { mutableStateOf(false) }
    // The address the code went to; verify and resend use it instead of the typed fields.
    val activeOtpEmail = remember { mutableStateOf("") }
    // Seconds left before a resend is allowed; 0 means a resend is allowed.
    val resendCooldown = remember { mutableStateOf(0) }
    val infoMessage = remember { mutableStateOf("") }
    val errorMessage = remember { mutableStateOf("") }

    // Keyed on Unit, so the effect runs once when the dialog enters composition and is disposed
    // once when it leaves.
    DisposableEffect(Unit) { AuthDialogDisposableEffect() }

    // The resend cooldown counts down by the second
    LaunchedEffect(resendCooldown.value) {
        if (resendCooldown.value > 0) {
            delay(1000L)
            // Each new value changes the effect's key and restarts it. For example, starting at 3
            // it ticks to 2, 1 and 0, one second apart, then stops at 0.
            resendCooldown.value -= 1
        }
    }

    // Each action runs in a coroutine on the main thread (its toasts need it) with isLoading set;
    // the called function clears it
    fun launchAction(action: suspend () -> Unit) {
        isLoading.value = true
        // Clearing the old error first keeps a stale message from showing beside the spinner.
        errorMessage.value = ""
        scope.launch(Dispatchers.Main) { action() }
    }

    // The name sent with verify and resend. For a login OTP it is the pending profile's username,
    // or else the trimmed login text; for registration it is the trimmed username field. Example:
    // logging in as "sami" with no pending profile gives "sami".
    val targetUsername = if (isLoginOtp.value) pendingProfile.value?.username ?: loginIdentifier.value.trim() else username.value.trim()

    // Tapping outside and the cancel button both call onDismiss, even while an action is still
    // loading.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (isOtpStep.value) "رمز التحقق" else if (isRegisterMode.value) "إنشاء حساب" else "تسجيل الدخول") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The OTP step takes precedence over register mode, so only the code field shows
                // during that step.
                when {
                    isOtpStep.value -> AuthField(otpCode, "رمز التحقق (OTP)", "auth_otp")
                    isRegisterMode.value -> {
                        AuthField(username, "اسم المستخدم", "auth_username")
                        AuthField(email, "البريد الإلكتروني", "auth_email")
                        AuthField(password, "كلمة المرور", "auth_password", isPassword = true)
                    }
                    else -> {
                        AuthField(loginIdentifier, "اسم المستخدم أو البريد الإلكتروني", "auth_identifier")
                        // Both modes share one password state, so typed text carries over when
                        // switching; verify also receives this same state.
                        AuthField(password, "كلمة المرور", "auth_password", isPassword = true)
                    }
                }
                if (infoMessage.value.isNotBlank()) Text(infoMessage.value, color = brandSilver, fontSize = 12.sp)
                if (errorMessage.value.isNotBlank()) Text(errorMessage.value, color = brandRed, fontSize = 12.sp)
                // While isLoading is true the spinner shows and the confirm and resend buttons are
                // disabled, so one action cannot be launched twice.
                if (isLoading.value) CircularProgressIndicator(color = brandRed)
                if (isOtpStep.value) {
                    // A resend is enabled only when the cooldown is 0 and no action is running;
                    // while counting, the label shows the seconds left.
                    TextButton(
                        enabled = resendCooldown.value == 0 && !isLoading.value,
                        onClick = {
                            launchAction { resendOtp(activeOtpEmail.value, targetUsername, isLoading, resendCooldown, infoMessage, errorMessage) }
                        }
                    ) { Text(if (resendCooldown.value > 0) "إعادة الإرسال (${resendCooldown.value})" else "إعادة الإرسال") }
                } else {
                    // Switching modes keeps all typed text; only the fields on show change.
                    TextButton(onClick = { isRegisterMode.value = !isRegisterMode.value }) {
                        Text(if (isRegisterMode.value) "لديك حساب؟ تسجيل الدخول" else "ليس لديك حساب؟ إنشاء حساب")
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !isLoading.value,
                onClick = {
                    when {
                        // Verifying receives onAuthSuccess and onDismiss along with the states, so
                        // the outcome is reported from inside the helper.
                        isOtpStep.value -> launchAction {
                            verifyOtpAndSignIn(activeOtpEmail.value, targetUsername, context, otpCode, password, isLoading, onAuthSuccess, onDismiss, pendingProfile, isLoginOtp, errorMessage)
                        }
                        isRegisterMode.value -> launchAction {
                            // Register is the only action that also receives isRegisterMode and
                            // loginIdentifier besides the OTP-step states.
                            registerAndSendOtp(context, username, email, password, pendingProfile, isLoading, isOtpStep, isLoginOtp, activeOtpEmail, resendCooldown, infoMessage, isRegisterMode, loginIdentifier, errorMessage)
                        }
                        else -> launchAction {
                            loginAndSendOtp(context, loginIdentifier, password, pendingProfile, isLoading, isOtpStep, isLoginOtp, activeOtpEmail, resendCooldown, infoMessage, errorMessage)
                        }
                    }
                }
            ) { Text(if (isOtpStep.value) "تأكيد الرمز" else if (isRegisterMode.value) "إنشاء حساب" else "دخول") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
    )
}

/**
 * A single-line field bound to one string state. The tag lets tests find it, and isPassword masks
 * the input.
 */
@Composable
private fun AuthField(state: MutableState<String>, label: String, tag: String, isPassword: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.testTag(tag)
    )
}
