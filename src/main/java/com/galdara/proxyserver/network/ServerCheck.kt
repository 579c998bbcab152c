package com.galdara.proxyserver.network

import android.app.Activity
import android.util.Log
import com.galdara.R
import com.galdara.screens.NavigationDrawer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServerCheck {
    /**
     * Each sendRequest call replaces this field with a new call.
     */
    private var serverResponseCall: Call<ServerResponse>? = null

    fun sendRequest(activityContext: Activity,navigationDrawer: NavigationDrawer) {
        val service = ServiceBuilder.buildService(ServerService::class.java)
        serverResponseCall = service.checkServerIsRunningOrNot()

        serverResponseCall?.enqueue(object : Callback<ServerResponse> {
            // Called for network errors and also when the body cannot be converted, for example a
            // missing non-null field.
            override fun onFailure(call: Call<ServerResponse>, t: Throwable) {
                navigationDrawer.showErrorDialog(
                    activityContext.getString(R.string.error),
                    activityContext.getString(R.string.something_went_wrong)
                )
                Log.d("ServerCheck", "In onFailure")
            }

            // Called for every HTTP status. For a non-2xx status, body() is null, so it takes the
            // error branch.
            override fun onResponse(call: Call<ServerResponse>, response: Response<ServerResponse>) {
                val data = response.body()
                Log.d("ServerCheck", "onResponse: $data")

                try {

                    // Substring match on the service field; a null body or field counts as not
                    // running.
                    if (data?.service?.contains("running") == true)
                    {
                        // The success dialog uses the same showErrorDialog method, with an OK
                        // title.
                        return navigationDrawer.showErrorDialog(activityContext.getString(R.string.ok),
                            activityContext.getString(R.string.successfully_connected_msg))
                    }
                    else
                    {
                        navigationDrawer.showErrorDialog(
                            activityContext.getString(R.string.error),
                            activityContext.getString(R.string.something_went_wrong)
                        )
                    }
                } catch (e: Exception) {
                    navigationDrawer.showErrorDialog(
                        activityContext.getString(R.string.error),
                        activityContext.getString(R.string.something_went_wrong)
                    )
                    Log.d("TAG", "exception: ${e.localizedMessage}")
                }

            }
        })
    }


}
