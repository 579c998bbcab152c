/*
 * Checks whether a host is reachable by running the system ping command off the main thread. Back
 * on the main thread, it either continues to ServerCheck or shows an error dialog. sendPingRequest
 * collects up to four lines of output for checkPingRequest, and every failure path ends in
 * pingFails.
 */
package com.galdara.proxyserver.network

import android.app.Activity
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.example.commoncodelibrary.utils.DispatcherProvider.INSTANCE as DispatcherProvider
import com.galdara.R
import com.galdara.screens.NavigationDrawer
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PingRequest {
    /**
     * Empty output, or two or more timeout messages, counts as failure; otherwise
     * ServerCheck().sendRequest takes over.
     */
    fun checkPingRequest(activityContext: Activity, navigationActivity: NavigationDrawer, isInternetSpeedIsSlow: Boolean, pingOutput: String){
        if(pingOutput.isEmpty()){
            pingFails(activityContext, navigationActivity, isInternetSpeedIsSlow)
        }else{
            val keyword = "Request timed out"
            // Splitting on the keyword gives one more piece than there are matches: "a\nRequest
            // timed out\nRequest timed out\n" splits into three pieces, so the count is 2 and the
            // ping fails.
            val requestTimeCount: Int = pingOutput.split(keyword).dropLastWhile { it.isEmpty() }.toTypedArray().size-1
            if (requestTimeCount >=2) {
                pingFails(activityContext, navigationActivity, isInternetSpeedIsSlow)
            } else {
                ServerCheck().sendRequest(activityContext, navigationActivity)
            }
        }
    }

    fun sendPingRequest(activityContext: Activity, navigationActivity: NavigationDrawer, isInternetSpeedIsSlow: Boolean) {
        // The coroutine is tied to the NavigationDrawer's lifecycle and runs on the IO dispatcher,
        // which keeps the blocking reads off the main thread.
        navigationActivity.lifecycleScope.launch(DispatcherProvider.ioDispatcher) {
            try {
                val runtime = Runtime.getRuntime()
                val process = runtime.exec("ping " + System.getProperty("galdara.ping.host", "server.example"))
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                var pingOutput:String = ""
                var i = 0
                var line = bufferedReader.readLine()
                // The loop also ends early if ping exits and readLine returns null before four
                // lines arrive.
                while (line != null) {
                    pingOutput += line + "\n"
                    i++
                    // Stop the ping after the first four lines of output.
                    if (i == 4) {
                        try {
                            // Destroying the process ends the ping, because the command line gives
                            // it no count to stop on its own.
                            process.destroy()
                        } catch (e: Exception) {
                            Log.d("PingRequest", "sendPingRequest: e = "+e.localizedMessage)

                        }
                        break
                    }
                    line = bufferedReader.readLine()
                }
                // Results are sent back to the main dispatcher because checkPingRequest may show
                // dialogs or start ServerCheck.
                withContext(DispatcherProvider.mainDispatcher) {
                    checkPingRequest(activityContext,navigationActivity,isInternetSpeedIsSlow,pingOutput)
                }
            } catch (e: Exception) {
                // Any exception while starting ping or reading its output is treated as a failed
                // ping.
                Log.d("PingRequest", "sendPingRequest: e = "+e.localizedMessage)
                withContext(DispatcherProvider.mainDispatcher) {
                    pingFails(activityContext,navigationActivity,isInternetSpeedIsSlow)
                }
            }
        }
    }

    private fun pingFails(activityContext: Activity, navigationActivity: NavigationDrawer, isInternetSpeedIsSlow: Boolean){
        // The slow-speed flag only chooses the dialog text: either an error about slow internet or
        // a generic message suggesting a speed test.
        if (isInternetSpeedIsSlow) {
            val title = activityContext.getString(R.string.error)
            val message = activityContext.getString(R.string.internet_speed_is_slow)
            navigationActivity.showErrorDialog(title, message)
        }else{
            val title = activityContext.getString(R.string.something_went_wrong)
            val message = activityContext.getString(R.string.perform_the_speed_test)
            navigationActivity.showErrorDialog(title, message)
        }
    }

}
