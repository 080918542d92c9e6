/*
 * Shows a map screen in one of two modes read from the launching intent: VIEW pins one location
 * passed in the extras and offers a navigation button, while SELECT lets the user pick a nearby
 * place and return it. In SELECT mode, typing, map taps, location updates and the locate button
 * all feed searchPois, and its asynchronous answer arrives in onPoiSearched, which fills the
 * result list. Clicking a row pans the camera and replaces the single tracked marker, and the
 * complete menu item returns the selected row as a Parcelable "location" extra. The lazy views
 * resolve only after setContentView in onCreate, and every lifecycle callback is forwarded to the
 * MapView.
 */
package com.syvonix.mop.plugins.modules.location.amap

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.R
import com.syvonix.mop.plugins.modules.base.StatusBarActivity
import com.syvonix.mop.plugins.input.MapNavigation
import com.syvonix.mop.plugins.input.hideSoftInput
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.amap.api.maps.MapView
import java.io.Serializable

class LocationActivity : StatusBarActivity(), PoiSearch.OnPoiSearchListener {

    /**
     * Chosen by getMode from the "mode" string extra, matched against these constant names.
     */
    enum class Mode {
        VIEW, SELECT
    }

    /**
     * Carries one place between the intent extras, the result list and the returned result; it is
     * both Serializable and Parcelable, so callers can pass it either way.
     */
    class Location(val name: String, val address: String, val latitude: Double, val longitude: Double) : Serializable, Parcelable {

        /**
         * Reads fields in the same order writeToParcel writes them (name, address, latitude,
         * longitude); a null string becomes "".
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readDouble(),
            parcel.readDouble()
        )

        fun toLatLng(): LatLng = LatLng(latitude, longitude)

        /**
         * Doubles are compared with compareTo, so NaN equals NaN but 0.0 and -0.0 differ, e.g.
         * latitude 0.0 vs -0.0 gives false.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Location) return false

            if (name != other.name) return false
            if (address != other.address) return false
            if (latitude.compareTo(other.latitude) != 0) return false
            if (longitude.compareTo(other.longitude) != 0) return false

            return true
        }

        /**
         * Mixes all four fields with the 31 multiplier so that equal Locations, as equals defines
         * them, get the same hash.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + address.hashCode()
            result = 31 * result + latitude.hashCode()
            result = 31 * result + longitude.hashCode()
            return result
        }

        override fun toString(): String {
            return "Location(name=$name, address=$address, latitude=$latitude, longitude=$longitude)"
        }

        /**
         * The write order here must stay in step with the Parcel constructor above; a null parcel
         * writes nothing.
         */
        override fun writeToParcel(parcel: Parcel?, flags: Int) {
            parcel?.writeString(name)
            parcel?.writeString(address)
            parcel?.writeDouble(latitude)
            parcel?.writeDouble(longitude)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Location> {
            override fun createFromParcel(parcel: Parcel): Location {
                return Location(parcel)
            }

            override fun newArray(size: Int): Array<Location?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Used both as the initial zoom in showLocation and as the zoom that onCreate animates to.
         */
        private var zoomLevel = 17f
        /**
         * Only the "mode" extra is set, so the caller still has to point the Intent at this
         * activity before starting it for a result.
         */
        fun createSelectIntent(): Intent {
            return Intent().putExtra("mode", Mode.SELECT.name)
        }
    }

    private val mapView by lazy { findViewById<MapView>(R.id.mapView) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val etSearch by lazy { findViewById<AutoCompleteTextView>(R.id.etSearch) }
    private val search_list by lazy { findViewById<RecyclerView>(R.id.search_list) }
    private val name by lazy { findViewById<TextView>(R.id.name) }
    private val address by lazy { findViewById<TextView>(R.id.address) }
    private val viewer_loc by lazy { findViewById<View>(R.id.viewer_loc) }
    private val navigation by lazy { findViewById<View>(R.id.navigation) }
    private val clear by lazy { findViewById<View>(R.id.clear) }
    private val locate by lazy { findViewById<View>(R.id.locate) }

    /**
     * The AMap controller behind mapView; first used in onCreate after mapView.onCreate has run.
     */
    private val mapDelegate by lazy {
        mapView.map
    }
    /**
     * Tracks only the markers added by list-row clicks, so a new click can remove the previous
     * one; the marker from showLocation is not tracked.
     */
    private val markers = ArrayList<Marker>()
    private lateinit var searchAdapter: LocationAdapter

    /**
     * Null until a successful search returns at least one POI, then taken from the first POI and
     * passed to every later POI and tip query.
     */
    private var cityName: String? = null

    /**
     * VIEW-mode setup: jumps the camera with no animation, with tilt and bearing set to 0, and
     * binds the navigation button to this one location.
     */
    private fun showLocation(location: Location) {
        viewer_loc.visibility = View.VISIBLE
        name.text = location.name
        address.text = location.address
        mapDelegate.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    location.toLatLng(),
                    zoomLevel, 0f, 0f
                )
            )
        )
        mapDelegate.addMarker(
            MarkerOptions()
                .position(location.toLatLng())
                .draggable(false)
                .title(location.name)
        )

        navigation.setOnClickListener {
            MapNavigation.openMapApp(
                this@LocationActivity,
                location.latitude,
                location.longitude,
                location.name
            )
        }
    }

    /**
     * With no coordinates this is a keyword search over the city area; with both coordinates it is
     * limited to the circle set below. An empty keyword is sent as-is for nearby searches.
     */
    private fun searchPois(keyword: String, city: String?, latitude: Double?, longitude: Double?) {
        val query = PoiSearch.Query("$keyword", "", city)// 第一个参数表示搜索字符串，第二个参数表示POI搜索类型，第三个参数表示POI搜索区域（空字符串代表全国）
        query.pageSize = 10// 设置每页最多返回多少条poiItem
        // A new PoiSearch is built per call, so overlapping requests each deliver their own
        // response to onPoiSearched.
        val poiSearch = PoiSearch(this, query)

        if (latitude != null && longitude != null) {
            poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latitude, longitude), 500)// 设置周边搜索的中心点以及半径
        }
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {
    }

    /**
     * Only rCode 1000 is handled as a result; any other code is shown as a toast. For example, 3
     * POIs give a 3-row list with row 0 selected, and cityName taken from the first POI.
     */
    override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
        FinAppTrace.d("LocationActivity", "onPoiSearched code=$rCode")
        if (rCode == 1000) {
            val locations = mutableListOf<Location>()
            val pois = poiResult!!.pois
            for (poi in pois) {
                val name = poi.title
                val addr = poi.snippet
                val latitude = poi.latLonPoint.latitude
                val longitude = poi.latLonPoint.longitude
                // The POI title becomes the name and its snippet becomes the address.
                locations.add(Location(name, addr, latitude, longitude))
            }
            if (pois.size > 0) {
                val poi = pois[0]
                cityName = poi.cityName
            }
            // An empty result leaves the previous list and selection in place.
            if (locations.isNotEmpty()) {
                searchAdapter.setLocations(locations)
                searchAdapter.setSelectedPosition(0)
            }
        } else {
            Toast.makeText(this, "failed:$rCode", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Missing extras fall back to "" for the texts and 0.0 for the coordinates.
     */
    private fun getLocationFromIntent(): Location {
        return Location(
            intent.getStringExtra("name") ?: "",
            intent.getStringExtra("address") ?: "",
            intent.getDoubleExtra("latitude", 0.0),
            intent.getDoubleExtra("longitude", 0.0)
        )
    }

    private fun getMode(): Mode {
        // A missing extra means VIEW; a string that matches no Mode name makes valueOf throw
        // IllegalArgumentException.
        return Mode.valueOf(intent.getStringExtra("mode") ?: Mode.VIEW.name)
    }

    private fun initSearchList() {
        val search_list = findViewById<RecyclerView>(R.id.search_list)
        search_list.layoutManager = LinearLayoutManager(this)
        search_list.setHasFixedSize(true)
        // The row-click callback reads searchAdapter, which is assigned on this line before any
        // click can arrive.
        searchAdapter = LocationAdapter(search_list.context) { position ->
            val lastSelectedPosition = searchAdapter.getSelectedPosition()
            searchAdapter.setSelectedPosition(position)
            searchAdapter.notifyItemChanged(lastSelectedPosition)
            searchAdapter.notifyItemChanged(position)

            val location = searchAdapter.getLocation(position)
            // changeLatLng pans the camera and keeps the current zoom.
            mapDelegate.animateCamera(CameraUpdateFactory.changeLatLng(location.toLatLng()))
            // Clearing first keeps at most one list-click marker on the map.
            markers.forEach { it.remove() }
            markers.clear()
            mapDelegate.addMarker(MarkerOptions().position(location.toLatLng()).title(location.name))
                .let { markers.add(it) }
        }
        search_list.adapter = searchAdapter
    }

    /**
     * SELECT-mode setup; initSearch runs before initSearchList, and both run before any search can
     * complete and touch searchAdapter.
     */
    private fun initMap() {
        etSearch.visibility = View.VISIBLE
        search_list.visibility = View.VISIBLE
        mapDelegate.isMyLocationEnabled = true
        initSearch()
        initSearchList()
        // A tap hides the keyboard and searches around the tapped point, keeping the current city.
        mapDelegate.setOnMapClickListener { latLng ->
            hideSoftInput()
            searchPois(keyword = "", city = cityName, latitude = latLng.latitude, longitude = latLng.longitude)
        }
        // Every reported position change starts another nearby search, so the list refreshes as
        // long as location updates keep coming.
        mapDelegate.setOnMyLocationChangeListener {
            searchPois(keyword = "", city = cityName, latitude = it.latitude, longitude = it.longitude)
        }
    }

    @SuppressLint("CheckResult")
    private fun initSearch() {
        // This first watcher only shows the clear button while the field has text.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty())
                    clear.visibility = View.VISIBLE
                else
                    clear.visibility = View.GONE
            }
        })
        clear.setOnClickListener {
            etSearch.text = null
        }
        // Created without a query; the second watcher sets a fresh query before each request.
        val inputTips = Inputtips(this, null as InputtipsQuery?)
        inputTips.setInputtipsListener { tipList, rcode ->
            if (rcode == 1000) {
                // The suggestion names replace the dropdown's adapter on each response.
                val hintList = tipList!!.map { it.name }
                Log.v("LocationActivity", "initSearch:onTip result $hintList")
                val adapter = ArrayAdapter(this@LocationActivity, android.R.layout.simple_list_item_1, hintList)
                etSearch.setAdapter(adapter)
                adapter.notifyDataSetChanged()
            } else {
                Log.e("LocationActivity", "initSearch:onTip:$rcode")
            }
        }
        // Holds the text of the last submitted search, so that typing the same text again does not
        // request tips.
        var lastSearch = ""
        // A submitted search uses only the keyword and the city, without coordinates, so it is not
        // limited to a circle.
        val performSearch = {searchText: String ->
            Log.d("LocationActivity", "performSearch:$searchText")
            lastSearch = searchText
            searchPois(keyword = searchText, city = cityName, latitude = null, longitude = null)
            hideSoftInput()
        }
        // 当选中某一个的时候
        etSearch.setOnItemClickListener { _, _, _, _ ->
            performSearch(etSearch.text.toString())
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 输入框的内容发生变化的时候
            }

            override fun afterTextChanged(editable: Editable?) {
                val text = editable?.toString()
                // enoughToFilter gates requests on the view's completion threshold, so very short
                // input sends nothing.
                if (etSearch.enoughToFilter()) {
                    if (lastSearch.isEmpty() || text != lastSearch) {
                        Log.d("LocationActivity", "initSearch:textChange $text")
                        // cityLimit keeps suggestions inside cityName.
                        val query = InputtipsQuery(text, cityName)
                        query.cityLimit = true
                        inputTips.query = query
                        // wait异步查询返回结果
                        inputTips.requestInputtipsAsyn()
                    }
                }
            }
        })
        // Returning false leaves the IME's default handling in place after the search starts.
        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(etSearch.text.toString())
            }
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any lazy view or mapDelegate access, since those resolve through
        // findViewById.
        setContentView(R.layout.activity_location)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The MapView must receive onCreate before mapDelegate is first used below.
        mapView.onCreate(savedInstanceState)
        val mode = getMode()
        if (mode == Mode.VIEW) {
            showLocation(getLocationFromIntent())
        } else {
            initMap()
        }
        mapDelegate.uiSettings.isMyLocationButtonEnabled = false
        mapDelegate.uiSettings.isZoomControlsEnabled = false
        mapDelegate.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel))
        // The location style is applied only inside onGranted; if permission is refused, the style
        // is never set.
        askForPermissions(
            permissions = *arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ).onGranted {
            mapDelegate.setMyLocationStyle(MyLocationStyle().apply {
                interval(2000)
                // The mode picks which of the two location types is used.
                myLocationType(if (mode == Mode.VIEW) 6 else 1)
            })
        }.go()

        // myLocation stays null until a fix arrives, and then the tap does nothing; only SELECT
        // mode also re-runs the nearby search.
        locate.setOnClickListener {
            mapDelegate.isMyLocationEnabled = true
            val location = mapDelegate.myLocation
            if (location != null) {
                mapDelegate.animateCamera(CameraUpdateFactory.changeLatLng(LatLng(location.latitude, location.longitude)))

                if (mode == Mode.SELECT) {
                    searchPois(keyword = "", city = cityName, latitude = location.latitude, longitude = location.longitude)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.complete -> {
                // Completes only when the selected position points at a loaded result; in view
                // mode (no list) or with no results nothing is returned and the screen stays open.
                if (this::searchAdapter.isInitialized && searchAdapter.itemCount > searchAdapter.getSelectedPosition()) {
                    val data = Intent()
                    val location = searchAdapter.getLocation(searchAdapter.getSelectedPosition())
                    // The cast chooses the Parcelable putExtra overload, since Location also
                    // implements Serializable; a receiver reads it back as a Parcelable.
                    setResult(Activity.RESULT_OK, data.putExtra("location", location as Parcelable))
                    finish()
                }
            }
        }
        // super still runs after handling complete, so other items, such as the home-as-up button,
        // get their default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each lifecycle override passes the event on to the MapView, which the map SDK needs to keep
     * its rendering state in step.
     */
    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
