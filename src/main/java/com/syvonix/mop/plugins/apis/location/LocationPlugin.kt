/*
 * Exposes three location calls to the applet page and sends each to its own handler. getLocation
 * runs a LocationHelper and answers through its LocationCallback. openLocation starts
 * LocationActivity and answers at once. chooseLocation starts LocationActivity for a result and
 * keeps its callback in the callback field until onActivityResult handles REQUEST_CHOOSE_LOCATION
 * and clears it. Any other request code goes to the current locationHelper, and onDestroy stops
 * that helper.
 */
package com.syvonix.mop.plugins.apis.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.location.CoordinateConverter
import com.syvonix.mop.plugins.location.LocationCallback
import com.syvonix.mop.plugins.location.LocationHelper
import com.syvonix.mop.plugins.modules.location.amap.LocationActivity
import org.json.JSONException
import org.json.JSONObject

class LocationPlugin : BaseApi {

    private val coordinateConverter by lazy { CoordinateConverter() }
    private var locationHelper: LocationHelper? = null
    /**
     * Holds only the chooseLocation callback between starting the picker and getting its result;
     * it is null when no pick is pending.
     */
    private var callback: ICallback? = null

    private constructor() : super(null)


    constructor(context: Context) : super(context)


    @SuppressLint("CheckResult")
    override fun apis(): Array<String> {
        return arrayOf(
            API_GET_LOCATION,
            API_CHOOSE_LOCATION,
            API_OPEN_LOCATION
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke(event=$event, params=$param)")
        // Events not listed in apis() match no branch, so their callback is never called.
        when (event) {
            API_GET_LOCATION -> {
                startGetLocation(callback)
            }
            API_CHOOSE_LOCATION -> {
                startChooseLocation(callback)
            }
            API_OPEN_LOCATION -> {
                startOpenLocation(param, callback)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationHelper?.stop()
    }

    private fun startChooseLocation(callback: ICallback) {
        this.callback = callback
        // Casting context requires the plugin to be built with a FinAppHomeActivity; the picked
        // place is handled in onActivityResult under REQUEST_CHOOSE_LOCATION.
        val intent = LocationActivity.createSelectIntent().apply { setClass(context, LocationActivity::class.java) }
        (context as FinAppHomeActivity).startActivityForResult(intent, REQUEST_CHOOSE_LOCATION)
    }

    private fun startOpenLocation(param: JSONObject, callback: ICallback) {
        // Missing text keys arrive as empty strings and missing coordinates as NaN, since
        // optString and optDouble are used without defaults.
        val intent = Intent(context, LocationActivity::class.java)
            .putExtra("name", param.optString("name"))
            .putExtra("address", param.optString("address"))
            .putExtra("latitude", param.optDouble("latitude"))
            .putExtra("longitude", param.optDouble("longitude"))
        context.startActivity(intent)
        // Success is reported as soon as the activity is started, without waiting for the user to
        // leave it.
        callback.onSuccess(null)
    }

    private fun startGetLocation(callback: ICallback) {
        // Each call puts a new helper in the field, so onDestroy and forwarded activity results
        // reach only the latest one.
        locationHelper = LocationHelper(context)
        locationHelper!!.locate(object : LocationCallback {
            override fun onLocationFailed() {
                callback.onFail()
            }

            override fun onLocationReceived(location: Location) {
                try {
                    val json = JSONObject()
                    // The raw fix goes through wgsToGcj02 and only the converted pair is reported;
                    // speed, accuracy and altitude are copied unchanged from the Location.
                    val wgS84Coordinate = coordinateConverter.wgsToGcj02(location.latitude, location.longitude)
                    val latitude = wgS84Coordinate.latitude
                    val longitude = wgS84Coordinate.longitude
                    json.put("latitude", latitude)
                    json.put("longitude", longitude)
                    json.put("speed", location.speed)
                    json.put("accuracy", location.accuracy)
                    json.put("altitude", location.altitude)
                    json.put("verticalAccuracy", 0)
                    json.put("horizontalAccuracy", 0)
                    callback.onSuccess(json)
                } catch (e: JSONException) {
                    FinAppTrace.e("LocationPlugin", "getLocation assemble result exception!")
                    callback.onFail()
                }
            }
        })
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        when (requestCode) {
            REQUEST_CHOOSE_LOCATION -> {
                //最终选择的哪个位置
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK reply must carry a "location" extra; the !! operators throw if
                    // the intent or the extra is missing.
                    val location = data!!.getParcelableExtra<LocationActivity.Location>("location")!!

                    try {
                        val json = JSONObject()
                            .put("name", location.name)
                            .put("address", location.address)
                            .put("latitude", location.latitude)
                            .put("longitude", location.longitude)


                        // The stored chooseLocation callback answers here, not this method's
                        // callback parameter.
                        this.callback?.onSuccess(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        this.callback?.onFail()
                    }
                } else {
                    this.callback?.onFail()
                }
                // Because the field is cleared after every outcome, a repeated result for the same
                // request reaches no callback.
                this.callback = null
            }
            else -> {
                // Other request codes belong to locationHelper; if no getLocation has run yet it
                // is null and the result is dropped.
                locationHelper?.onActivityResult(requestCode, resultCode, data, callback)
            }
        }
    }

    companion object {
        private const val TAG = "LocationPlugin"
        private const val API_GET_LOCATION = "getLocation"
        private const val API_CHOOSE_LOCATION = "chooseLocation"
        private const val API_OPEN_LOCATION = "openLocation"
        private const val REQUEST_CHOOSE_LOCATION = 1
    }
}
