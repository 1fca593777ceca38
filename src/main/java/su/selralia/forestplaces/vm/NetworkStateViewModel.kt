/*
 * Exposes a LiveData flag telling observers whether the device currently has a connected network.
 * On construction it seeds the flag from the active network's info and then keeps it current. On
 * API 24 and above it does so through a default-network callback. On older devices it polls on a
 * repeating countdown timer instead. onCleared tears down whichever of the two mechanisms init
 * started.
 */
package su.selralia.forestplaces.vm

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class NetworkStateViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val ONE_SECOND = 1000L
    }

    private val context: Context = getApplication()

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var networkCallback: NetworkCallback? = null

    private var _isNetworkAvailable = MutableLiveData<Boolean>()

    /**
     * Non-null only on the polling path; the callback branch assigns null so the val is set on
     * both branches.
     */
    private val timer: CountDownTimer?

    fun isNetworkAvailable(): LiveData<Boolean> {
        return _isNetworkAvailable
    }

    init {
        // Set directly so observers see a value before the first callback or tick arrives.
        _isNetworkAvailable.value = isNetworkConnected()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Uses postValue because network callbacks may arrive off the main thread,
                    // where setValue would throw.
                    _isNetworkAvailable.postValue(true)
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    _isNetworkAvailable.postValue(false)
                }
            }
            networkCallback?.let { manager.registerDefaultNetworkCallback(it) }
            timer = null
        } else {
            // Older devices: poll the connection state, restarting the timer whenever it runs out
            timer = object : CountDownTimer(100000, 10 * ONE_SECOND) {
                // A 100 s run with a 10 s interval gives about ten checks per cycle; the flag is
                // written only when it changed, so observers aren't re-notified with the same
                // value.
                override fun onTick(millisUntilFinished: Long) {
                    if (_isNetworkAvailable.value != isNetworkConnected()) {
                        _isNetworkAvailable.value = isNetworkConnected()
                    }
                }

                override fun onFinish() {
                    start()
                }
            }.start()
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Follows the same version check as init, so only the mechanism that was actually started
        // is released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            networkCallback?.let { manager.unregisterNetworkCallback(it) }
        else
            timer?.cancel();
    }

    /**
     * A null activeNetworkInfo means there is no active network, which counts as offline.
     */
    private fun isNetworkConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo

        return networkInfo != null && networkInfo.isConnected
    }
}
