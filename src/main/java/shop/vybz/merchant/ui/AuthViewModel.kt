package shop.vybz.merchant.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import shop.vybz.merchant.core.MerchantGraph
import shop.vybz.merchant.core.auth.AuthRepository
import shop.vybz.merchant.core.auth.Gate
import shop.vybz.merchant.core.network.ErrorMessages
import shop.vybz.merchant.core.push.PushTokenUploader
import shop.vybz.merchant.worker.AlertsWorker

class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val client = MerchantGraph.apiClient(app)
    private val repo = AuthRepository(client.supabaseAuth, RetrofitVybzApiLike(client.api), client.sessions)

    private val _ui = MutableStateFlow(AuthUiState())
    val ui: StateFlow<AuthUiState> = _ui

    private var resendJob: Job? = null
    private var booted = false

    /** Set while a deliberate sign-out is in progress so the session watcher stays quiet. */
    @Volatile
    private var loggingOut = false

    init {
        // Watch the session: when it drops from present to null, push the UI back to Login
        // instead of leaving the user on whatever screen they were on with a broken session.
        // The initial restore is left to boot().
        viewModelScope.launch {
            // This is local to the collector, so a null session at startup, before any session
            // existed, is not reported as an expiry. Only a present-to-null change is.
            var had = false
            client.sessions.session.collect { s ->
                if (s != null) {
                    had = true
                } else if (had) {
                    had = false
                    // If we're here because the user just tapped Log out, logout() already
                    // forces the Login screen — don't show "session expired" for it.
                    if (loggingOut) return@collect
                    resendJob?.cancel()
                    AlertsWorker.cancel(getApplication())
                    // Building a fresh state drops busy, any notice and the countdown value, and
                    // keeps only the expiry message.
                    _ui.value = AuthUiState(
                        screen = Screen.LOGIN,
                        error = "Session expired — sign in again.",
                    )
                }
            }
        }
    }

    /** Cold start: restore a saved session and route accordingly. */
    fun boot() {
        // Only the first call restores. Later calls are ignored even if that restore failed.
        if (booted) return
        booted = true
        viewModelScope.launch {
            // A failed restore is treated the same as having no saved session and routes to Login.
            val gate = try { repo.restore() } catch (_: Exception) { null }
            if (gate == null) {
                _ui.update { AuthUiState(Screen.LOGIN) }
                return@launch
            }
            // For a required 2FA gate, send the code now without touching busy; applyGate
            // then navigates to TWO_FACTOR.
            if (gate == Gate.RequireTwoFactor) {
                try { repo.resendTwoFactorCode() } catch (_: Exception) { /* Enter code can retry */ }
            }
            applyGate(gate)
        }
    }

    fun login(email: String, password: String) {
        // This ignores repeat taps while a request is in flight. busy is cleared only by the error
        // path or by applyGate replacing the whole state.
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                // Only the email is trimmed. The password is sent exactly as typed, since spaces
                // may be part of it.
                val gate = repo.login(email.trim(), password)
                applyGate(gate)
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
            }
        }
    }

    fun verifyTwoFactor(code: String) {
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                val gate = repo.verifyTwoFactor(code)
                applyGate(gate)
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
            }
        }
    }

    fun resendCode() {
        // A running countdown blocks resends until resendIn reaches 0.
        if (_ui.value.busy || _ui.value.resendIn > 0) return
        _ui.update { it.copy(busy = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                repo.resendTwoFactorCode()
                // The cooldown restarts only after a successful send. On failure resendIn stays at
                // 0, so the user can retry at once.
                startResendCountdown()
                _ui.update { it.copy(busy = false, notice = "A new code is on its way.") }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = ErrorMessages.forThrowable(e, client.moshi)) }
            }
        }
    }

    fun logout() {
        // Sign-out is refused while another request holds busy.
        if (_ui.value.busy) return

        // Set the flag synchronously BEFORE launching: the session watcher above fires
        // asynchronously when the session is cleared, and must not treat this sign-out as
        // an expiry. It is only flipped back off in finally, once sign-out is done.
        loggingOut = true
        viewModelScope.launch {
            try {
                // Remove this device's push token from the server before the auth is torn down.
                PushTokenUploader.clear(getApplication())
                repo.logout()
            } finally {
                loggingOut = false
                AlertsWorker.cancel(getApplication())
                resendJob?.cancel()
                _ui.value = AuthUiState(Screen.LOGIN)
            }
        }
    }

    /** Map a login-time gate to the correct screen. */
    private fun applyGate(gate: Gate) {
        when (gate) {
            Gate.Dashboard -> {
                // The 2FA countdown has no use once the dashboard is reached.
                resendJob?.cancel()
                AlertsWorker.schedule(getApplication())
                // Register this device's push token without blocking navigation to the dashboard.
                viewModelScope.launch { PushTokenUploader.upload(getApplication()) }
                _ui.value = AuthUiState(
                    screen = Screen.DASHBOARD,
                    profile = client.sessions.current?.profile,
                )
            }
            Gate.RequireTwoFactor -> {
                _ui.update {
                    AuthUiState(
                        screen = Screen.TWO_FACTOR,
                        profile = client.sessions.current?.profile,
                    )
                }
                // After the state is replaced, or the fresh state would drop the countdown.
                startResendCountdown()
            }
            else -> _ui.value = AuthUiState(Screen.GATE, gate = gate, profile = client.sessions.current?.profile)
        }
    }

    private fun startResendCountdown(seconds: Int = RESEND_COOLDOWN_SECONDS) {
        resendJob?.cancel()
        _ui.update { it.copy(resendIn = seconds) }
        resendJob = viewModelScope.launch {
            // With the default 60, the loop ticks from 60 down to 1 over 59 seconds, and the final
            // delay brings it to 0 at second 60. A value of 1 or less skips the loop and still
            // waits one second before reaching 0.
            while (_ui.value.resendIn > 1) {
                delay(1_000)
                _ui.update { it.copy(resendIn = _ui.value.resendIn - 1) }
            }
            delay(1_000)
            _ui.update { it.copy(resendIn = 0) }
        }
    }

    companion object {
        private const val RESEND_COOLDOWN_SECONDS = 60

        val Factory = viewModelFactory {
            // This throws if the factory is used without the application in the creation extras.
            initializer { AuthViewModel(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]!!) }
        }
    }
}
