/*
 * Exposes the platform Bluetooth stack to applets as named calls. invoke checks that the adapter
 * exists and is on and that openBluetoothAdapter has run, then dispatches by event name to one
 * private method per call, and each method answers its ICallback with OK or an Err code.
 * Central-role calls keep GATT clients in gattConnections keyed by device address, peripheral-role
 * calls keep GATT servers in gattServers keyed by a generated id, and beacon ranging goes through
 * the shared AltBeacon BeaconManager. Asynchronous results from the scan, advertise, GATT and
 * ranging callbacks reach the applet through emitEvent. closeBluetoothAdapter and onDestroy tear
 * this state down.
 */
package com.syvonix.mop.plugins.apis.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.ParcelUuid
import android.util.Base64
import android.util.Log
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.google.gson.Gson
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@SuppressLint("NewApi")
class BluetoothPlugin(context: Context) : BaseApi(context) {

    /**
     * The constructor casts its context to the host activity class, so building the plugin with
     * any other context throws ClassCastException; permission requests, UI-thread posting and
     * event delivery all go through this activity.
     */
    private val activity: FinAppHomeActivity = getContext() as FinAppHomeActivity
    internal val jsonConverter = Gson()
    /**
     * Can be null on hardware without Bluetooth; invoke rejects every call in that case, which is
     * why the later methods use the adapter without null checks.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    //无法确定是否打开
    private var adapterOpened = false
    private val bluetoothManager =
        activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Holds the GATT servers opened by createBLEPeripheralServer, keyed by the random UUID string
     * returned to the applet as serverId.
     */
    private val gattServers = mutableMapOf<String, BluetoothGattServer>()
    /**
     * Holds one client connection per deviceId string as given by the applet; createBLEConnection
     * replaces an existing entry for the same id, and every BluetoothDevice API call looks its
     * connection up here.
     */
    private val gattConnections = mutableMapOf<String, BluetoothGatt>()
    /**
     * Keeps the last RSSI request's callback per device address; a new request for the same device
     * overwrites the older one, and onReadRemoteRssi answers whichever is stored.
     */
    private val rssiCallbacks = mutableMapOf<String, ICallback>()

    /**
     * Registered in init and unregistered in onDestroy, so its lifetime matches the plugin's.
     */
    private val stateReceiver = BluetoothStateReceiver(this)

    /**
     * True between startBluetoothDevicesDiscovery and stopBluetoothDevicesDiscovery; read by the
     * state receiver, by getBluetoothAdapterState and by onDestroy to decide whether a scan must
     * be stopped.
     */
    internal var discovering = false
    /**
     * Every device reported since the adapter was last closed, keyed by address;
     * BluetoothScanCallback writes it, later reports of an address replace earlier ones, and only
     * closeBluetoothAdapter empties it.
     */
    internal val devices = mutableMapOf<String, Device>()
    /**
     * Addresses already reported in the current scan; BluetoothScanCallback uses it to suppress
     * repeats, and stopping the scan clears it so the next scan reports them again.
     */
    internal val foundAddresses = mutableSetOf<String>()
    private val scanCallback = BluetoothScanCallback(this)
    /**
     * Set from each scan request's allowDuplicatesKey; when true, BluetoothScanCallback reports
     * every result even for addresses already in foundAddresses.
     */
    internal var allowDuplicates = false

    private val advertiseCallbackImpl = BluetoothAdvertiseCallback(this)
    /**
     * Set by start advertising; BluetoothAdvertiseCallback answers it with the start result.
     */
    internal var advertiseCallback: ICallback? = null

    /**
     * The manager is one instance per application, so the parser and notifier this plugin adds in
     * init are removed again in onDestroy.
     */
    private val beaconManager = BeaconManager.getInstanceForApplication(getContext().applicationContext)
    private val beaconConsumer = BluetoothBeaconConsumer(this)
    /**
     * Non-null exactly while ranging is running; startBeaconDiscovery refuses to start a second
     * region while it is set, and the state receiver reports it as the beacon discovering flag.
     */
    internal var beaconRegion: Region? = null
    /**
     * Snapshot from the most recent ranging callback after UUID filtering; getBeacons and the
     * onBeaconUpdate event both serialize it.
     */
    private var beacons: List<Beacon> = emptyList()
    private val beaconParser: BeaconParser
    private val rangeNotifier: RangeNotifier
    /**
     * The full list of UUIDs requested by the applet; it can be longer than the region's
     * identifier list, so the range notifier filters against it.
     */
    private var beaconUuids: List<Identifier> = emptyList()

    /**
     * Runs on construction: the state receiver is registered first, then the beacon parser and
     * range notifier are attached to the shared manager, and binding the service comes last so
     * ranging callbacks find the parser and notifier already in place.
     */
    init {
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        context.registerReceiver(stateReceiver, filter)

        //setup
        beaconParser =
            BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
        // The parser is added to the manager's shared list and removed again by the same instance
        // in onDestroy.
        beaconManager.beaconParsers.add(beaconParser)
        rangeNotifier = object : RangeNotifier {
            override fun didRangeBeaconsInRegion(beacons: MutableCollection<Beacon>, region: Region) {
                // Example: a request for UUIDs A and B creates a region with no identifiers, so
                // beacons A, B and C are all ranged; this filter keeps only A and B. With no
                // requested UUIDs every ranged beacon is kept.
                this@BluetoothPlugin.beacons = beacons.filter { beaconUuids.isEmpty() || it.id1 in beaconUuids }
                // Emitted on every ranging callback, even when the filtered list is empty, so the
                // applet sees beacons disappear.
                emitEvent("onBeaconUpdate", beaconsToJson())
            }
        }
        beaconManager.addRangeNotifier(rangeNotifier)
        // debug
        BeaconManager.setDebug(true)

        // Binding goes through BluetoothBeaconConsumer, which uses the plugin's context to bind
        // and unbind the beacon service.
        beaconManager.bind(beaconConsumer)
    }

    /**
     * Every name here has a matching branch in invoke's when.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            "openBluetoothAdapter",
            "closeBluetoothAdapter",
            "startBluetoothDevicesDiscovery",
            "stopBluetoothDevicesDiscovery",
            "getConnectedBluetoothDevices",
            "getBluetoothDevices",
            "getBluetoothAdapterState",
            "makeBluetoothPair",
            "writeBLECharacteristicValue",
            "setBLEMTU",
            "readBLECharacteristicValue",
            "notifyBLECharacteristicValueChange",
            "getBLEDeviceServices",
            "getBLEDeviceRSSI",
            "getBLEDeviceCharacteristics",
            "createBLEConnection",
            "closeBLEConnection",
            "createBLEPeripheralServer",
            "closeBLEPeripheralServer",
            "addBLEPeripheralService",
            "removeBLEPeripheralService",
            "startBLEPeripheralAdvertising",
            "stopBLEPeripheralAdvertising",
            "writeBLEPeripheralCharacteristicValue",
            "startBeaconDiscovery",
            "stopBeaconDiscovery",
            "getBeacons",
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The first gate: with no adapter, or with the adapter switched off, every call fails with
        // NOT_AVAILABLE, including openBluetoothAdapter itself.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            callback.onFail(NOT_AVAILABLE.toJson())
            return
        }
        // The second gate: before openBluetoothAdapter sets adapterOpened, only the open and close
        // calls pass, and any other call fails with NOT_INIT.
        if (!(event == "openBluetoothAdapter" || event == "closeBluetoothAdapter" || adapterOpened)) {
            callback.onFail(NOT_INIT.toJson())
            return
        }

        // Synchronous exceptions from the handlers, such as a JSONException from getString on a
        // missing key or an IllegalArgumentException from UUID.fromString, become SYSTEM_ERROR
        // here; handlers that run later in the permission callbacks run outside this try.
        try {
            // An event matching no branch gets no callback at all.
            when (event) {
                // BluetoothAdapter API
                "openBluetoothAdapter" -> openBluetoothAdapter(callback)
                "closeBluetoothAdapter" -> closeBluetoothAdapter(callback)
                "startBluetoothDevicesDiscovery" -> {
                    // Scanning goes ahead at once only when both location permissions are already
                    // granted; otherwise the permission flow below decides.
                    if (isPermissionGranted(
                            getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    ) {
                        startBluetoothDevicesDiscovery(param, callback)
                    } else {
                        // go() starts the request, and exactly one of the three handlers answers
                        // the callback: granted starts the scan, denied reports unauthorized, and
                        // an applet-level block reports disableAuthorized.
                        activity.askForPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ).onGranted {
                            startBluetoothDevicesDiscovery(param, callback)
                        }.onDenied {
                            unauthorized(callback, event)
                        }.onDisallowByApplet {
                            disableAuthorized(callback, event)
                        }.go()
                    }
                }

                "stopBluetoothDevicesDiscovery" -> stopBluetoothDevicesDiscovery(callback)
                "getConnectedBluetoothDevices" -> getConnectedBluetoothDevices(param, callback)
                "getBluetoothDevices" -> getBluetoothDevices(callback)
                "getBluetoothAdapterState" -> getBluetoothAdapterState(callback)
                "makeBluetoothPair" -> makeBluetoothPair(param, callback)

                // BluetoothDevice API
                "writeBLECharacteristicValue" -> writeBLECharacteristicValue(param, callback)
                "setBLEMTU" -> setBLEMTU(param, callback)
                "readBLECharacteristicValue" -> readBLECharacteristicValue(param, callback)
                "notifyBLECharacteristicValueChange" -> notifyBLECharacteristicValueChange(
                    param, callback
                )

                "getBLEDeviceServices" -> getBLEDeviceServices(param, callback)
                "getBLEDeviceRSSI" -> getBLEDeviceRSSI(param, callback)
                "getBLEDeviceCharacteristics" -> getBLEDeviceCharacteristics(param, callback)
                "createBLEConnection" -> createBLEConnection(param, callback)
                "closeBLEConnection" -> closeBLEConnection(param, callback)

                // BLEPeripheralServer API
                "createBLEPeripheralServer" -> createBLEPeripheralServer(callback)
                "closeBLEPeripheralServer" -> closeBLEPeripheralServer(param, callback)
                "addBLEPeripheralService" -> addBLEPeripheralService(param, callback)
                "removeBLEPeripheralService" -> removeBLEPeripheralService(param, callback)
                "startBLEPeripheralAdvertising" -> startBLEPeripheralAdvertising(param, callback)
                "stopBLEPeripheralAdvertising" -> stopBLEPeripheralAdvertising(callback)
                "writeBLEPeripheralCharacteristicValue" -> writeBLEPeripheralCharacteristicValue(
                    param, callback
                )

                "startBeaconDiscovery" -> {
                    // Same permission gate and flow as device discovery, but leading to beacon
                    // ranging.
                    if (isPermissionGranted(
                            getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    ) {
                        startBeaconDiscovery(param, callback)
                    } else {
                        activity.askForPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ).onGranted {
                            startBeaconDiscovery(param, callback)
                        }.onDenied {
                            unauthorized(callback, event)
                        }.onDisallowByApplet {
                            disableAuthorized(callback, event)
                        }.go()
                    }
                }
                "stopBeaconDiscovery" -> stopBeaconDiscovery(callback)
                "getBeacons" -> getBeacons(param, callback)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "invoke", ex)
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }


    /**
     * Only request code 1002 is handled; for any other code the callback is left unanswered.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent, callback: ICallback
    ) {
        if (requestCode == 1002) {
            // RESULT_OK answers with OK; any other result is reported as unauthorized with an
            // empty event name.
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(OK.toJson())
            } else {
                unauthorized(callback, "")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // Teardown order: stop the broadcasts first so no state events arrive during cleanup, then
        // stop ranging and detach this plugin's notifier and parser from the shared manager before
        // unbinding, then stop scanning and advertising, and close all GATT objects last.
        getContext().unregisterReceiver(stateReceiver)
        beaconRegion?.let { beaconManager.stopRangingBeaconsInRegion(it) }
        beaconRegion = null
        beaconManager.removeRangeNotifier(rangeNotifier)
        beaconManager.beaconParsers.remove(beaconParser)
        beaconManager.unbind(beaconConsumer)
        // stopScan is called only when a scan was started; stopAdvertising is called
        // unconditionally with the same callback instance used to start.
        if (discovering) bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        bluetoothAdapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallbackImpl)
        closeGattServersAndConnections()
        Log.d(TAG, "onDestroy")
        super.onDestroy()
    }

    // bluetoothAdapter api
    @SuppressLint("MissingPermission")
    private fun openBluetoothAdapter(callback: ICallback) {
        // Only marks the plugin as opened so invoke's second gate lets other calls through; the
        // adapter's power state is not touched.
        adapterOpened = true
        Log.d(TAG, "openBluetoothAdapter")
        callback.onSuccess(OK.toJson())
    }

    /**
     * Builds {"beacons":[...]} from the current snapshot, with distance reported as accuracy, for
     * example {"uuid":..., "major":1, "minor":2, "accuracy":1.5, "rssi":-60}; an empty snapshot
     * gives an empty array.
     */
    private fun beaconsToJson(): JSONObject {
        val r = JSONObject()
        val rssis = JSONArray()
        beacons.forEach {
            rssis.put(
                JSONObject()
                    .put("uuid", it.id1.toString())
                    .put("major", it.id2.toInt())
                    .put("minor", it.id3.toInt())
                    .put("accuracy", it.distance)
                    .put("rssi", it.rssi)
            )
        }
        r.put("beacons", rssis)
        return r
    }

    @SuppressLint("MissingPermission")
    private fun startBeaconDiscovery(params: JSONObject, callback: ICallback) {
        // A missing uuids array gives no identifiers, which the Region treats as matching any beacon.
        val uuids = params.optJSONArray("uuids")?.run {
            // getString throws on a non-string entry, which invoke turns into SYSTEM_ERROR before
            // any state changes.
            List(length()) {
                getString(it)
            }
        }
        // The check runs after the uuids are read but before anything is parsed or stored, so a
        // second start leaves the running region and its filter untouched.
        if (beaconRegion != null) {
            callback.onFail(ALREADY_START.toJson())
            return
        }
        // Identifier.parse throwing on a malformed UUID aborts the call before beaconUuids or
        // beaconRegion change.
        val identifiers = uuids?.map { Identifier.parse(it) } ?: emptyList()
        beaconUuids = identifiers
        // A region carries at most one UUID here. For ["A"], ranging is limited to A; for
        // ["A","B"] or for no UUIDs, the region matches everything and the range notifier narrows
        // the results with beaconUuids.
        val region = Region("myRegion", if (identifiers.size == 1) identifiers else emptyList())
        beaconRegion = region
        beaconManager.startRangingBeaconsInRegion(region)
        // Emits the service event as available and discovering, matching the non-null beaconRegion
        // set just before.
        emitBeaconServiceChange(true, true)
        Log.d(TAG, "startBeaconDiscovery:$uuids")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun stopBeaconDiscovery(callback: ICallback?) {
        val region = beaconRegion
        if (region == null) {
            // closeBluetoothAdapter passes a null callback, so stopping when nothing is ranging is
            // silently ignored there.
            callback?.onFail(NOT_START_DISCOVERY.toJson())
        } else {
            beaconManager.stopRangingBeaconsInRegion(region)
            // The discovering=false event goes out before beaconRegion is cleared; the snapshot in
            // beacons is kept, so getBeacons still returns the last ranged set.
            emitBeaconServiceChange(true, false)
            beaconRegion = null
            Log.d(TAG, "stopBeaconDiscovery")
            callback?.onSuccess(OK.toJson())
        }
    }

    private fun getBeacons(params: JSONObject, callback: ICallback) {
        // Returns the last ranged snapshot immediately, without triggering a new ranging cycle.
        val json = beaconsToJson()
        Log.d(TAG, "getBeacons:$json")
        callback.onSuccess(json)
    }

    @SuppressLint("MissingPermission")
    private fun closeGattServersAndConnections() {
        // Servers are closed and forgotten first, then each client connection is disconnected
        // before close; both maps are empty afterwards.
        gattServers.values.forEach {
            it.close()
        }
        gattServers.clear()

        gattConnections.values.forEach {
            it.disconnect()
            it.close()
        }
        gattConnections.clear()
    }

    @SuppressLint("MissingPermission")
    private fun closeBluetoothAdapter(callback: ICallback) {
        // Called with a null callback, so an idle scanner produces no reply; the scan and beacon
        // stops run before the GATT cleanup.
        stopBluetoothDevicesDiscovery(null)

        stopBeaconDiscovery(null)

        closeGattServersAndConnections()
        // Pending RSSI requests are dropped, so their callbacks are never answered.
        rssiCallbacks.clear()

        devices.clear()
        beacons = emptyList()
        // Cleared last; from here on invoke answers everything except open and close with
        // NOT_INIT.
        adapterOpened = false
        Log.d(TAG, "closeBluetoothAdapter")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun startBluetoothDevicesDiscovery(params: JSONObject, callback: ICallback) {
        // optString turns a non-string entry into its text form, so a bad entry shows up below as
        // a UUID parse failure rather than here.
        val services = params.optJSONArray("services")?.run {
            List(length()) {
                optString(it)
            }
        }
        allowDuplicates = params.optBoolean("allowDuplicatesKey", false)
        // Used as the scan report delay in milliseconds: 0 delivers each result to onScanResult at
        // once, and a positive value batches results into onBatchScanResults.
        val interval = params.optLong("interval", 0L)
        val powerLevel = params.optString("powerLevel", "medium")
        Log.d(TAG, "start scan")
        val bleScanner = bluetoothAdapter.bluetoothLeScanner
        // With no services array the filter list is null, so every advertiser is reported; an
        // empty array gives an empty filter list.
        val filters = services?.run {
            map {
                try {
                    ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid(UUID.fromString(it)))
                        .build()
                } catch (ex: Exception) {
                    // map is inline, so this return leaves startBluetoothDevicesDiscovery itself;
                    // the scan is never started when any UUID fails to parse.
                    callback.onFail(INVALID_DATA.toJson())
                    return
                }
            }
        }
        // "high" maps to low latency, "low" to low power, and anything else, including the default
        // "medium", to balanced.
        val scanMode = when (powerLevel) {
            "high" -> ScanSettings.SCAN_MODE_LOW_LATENCY
            "low" -> ScanSettings.SCAN_MODE_LOW_POWER
            else -> ScanSettings.SCAN_MODE_BALANCED
        }
        bleScanner.startScan(
            filters,
            ScanSettings.Builder().setScanMode(scanMode).setReportDelay(interval).build(),
            scanCallback
        )
        // The flag is set only after startScan returns, and the adapter event then reports
        // discovering as true.
        discovering = true
        emitBluetoothAdapterStateChange(true, discovering)
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun stopBluetoothDevicesDiscovery(callback: ICallback?) {
        Log.d(TAG, "stop scan")
        // Stops the scan whether or not one is running; clearing foundAddresses lets the next scan
        // report the same devices again, while the devices map keeps them.
        bluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
        foundAddresses.clear()
        discovering = false
        emitBluetoothAdapterStateChange(true, discovering)
        // Answers with an empty object rather than the OK error object.
        callback?.onSuccess(JSONObject())
    }

    private fun getConnectedBluetoothDevices(params: JSONObject, callback: ICallback) {
        val services = params.optJSONArray("services")?.run {
            List(length()) {
                optString(it)
            }
        }

        // A device is kept when no services were requested, or when its cached UUID list contains
        // one of them as an exact string; UUID.toString is lower-case, so an upper-case request
        // never matches, and a device with no cached UUIDs only passes the unfiltered case.
        val devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            .filter { device ->
                services == null || services.any { service ->
                    device.uuids?.map { it.uuid.toString() }?.contains(service) == true
                }
            }
        Log.d(TAG, "getConnectedBluetoothDevices $devices")
        val arr = JSONArray()
        devices.forEach {
            arr.put(
                JSONObject()
                    .put("name", it.name)
                    .put("deviceId", it.address)
            )
        }
        callback.onSuccess(JSONObject().put("devices", arr))
    }

    @SuppressLint("MissingPermission")
    private fun getBluetoothDevices(callback: ICallback) {
        // The Device values are serialized by Gson into a JSON array string and re-parsed so they
        // can be nested in the reply object.
        val arr = JSONArray(jsonConverter.toJson(devices.values))
        val json = JSONObject().put("devices", arr)
        Log.d(TAG, "getBluetoothDevices:$json")
        callback.onSuccess(json)
    }

    private fun getBluetoothAdapterState(callback: ICallback) {
        // Availability is read live from the adapter state, while discovering comes from the
        // plugin's own flag.
        val available = bluetoothAdapter.state == BluetoothAdapter.STATE_ON
        val json = JSONObject().put("discovering", discovering).put("available", available)
        Log.d(TAG, "getBluetoothAdapterState:$json")
        callback.onSuccess(json)
    }

    @SuppressLint("MissingPermission")
    private fun makeBluetoothPair(params: JSONObject, callback: ICallback) {
        val deviceId = params.optString("deviceId")
        val pin = params.optString("pin")
        val timeout = params.optLong("timeout", 20_000L)

        //TODO: onFail回调 ?
        getDevice(deviceId, callback)?.run {
            setPin(Base64.decode(pin, Base64.DEFAULT))
            createBond()
            callback.onSuccess(OK.toJson())
        }
    }

    // BluetoothDevice api
    @SuppressLint("MissingPermission")
    private fun writeBLECharacteristicValue(params: JSONObject, callback: ICallback) {
        // getString throws when a key is missing, which invoke reports as SYSTEM_ERROR.
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = params.getString("serviceId")
        val characteristicId = params.getString("characteristicId")
        val base64String = params.getString("value")
        val service = gatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            callback.onFail(NO_CHARACTERISTIC.toJson())
            return
        }
        // Sets the local value that writeCharacteristic sends; success here only means the write
        // was started.
        characteristic.value = Base64.decode(base64String, Base64.DEFAULT)
        //TODO: 实现onCharacteristicWrite
        val written = gatt.writeCharacteristic(characteristic)
        Log.d(TAG, "writeBLECharacteristicValue:$deviceId")
        if (written) {
            callback.onSuccess(OK.toJson())
        } else {
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    private fun setBLEMTU(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        // getInt throws on a missing mtu, which invoke reports as SYSTEM_ERROR.
        val mtu = params.getInt("mtu")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        // requestMtu only starts the negotiation, so the reply echoes the requested mtu, not the
        // value the peer accepts.
        if (gatt.requestMtu(mtu)) {
            Log.d(TAG, "setBLEMTU $deviceId success")
            callback.onSuccess(JSONObject().put("mtu", mtu))
        } else {
            Log.e(TAG, "setBLEMTU $deviceId fail")
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    @SuppressLint("MissingPermission")
    private fun readBLECharacteristicValue(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = params.getString("serviceId")
        val characteristicId = params.getString("characteristicId")
        val service = gatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            callback.onFail(NO_CHARACTERISTIC.toJson())
            return
        }
        // The value itself arrives later through onCharacteristicRead, which emits
        // onBLECharacteristicValueChange; this reply only says the read was started.
        val result = gatt.readCharacteristic(characteristic)
        Log.d(TAG, "readBLECharacteristicValue $deviceId $result")
        if (result) {
            callback.onSuccess(OK.toJson())
        } else {
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    @SuppressLint("MissingPermission")
    private fun notifyBLECharacteristicValueChange(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val serviceId = params.getString("serviceId")
        val characteristicId = params.getString("characteristicId")
        // getBoolean throws when state is missing, which invoke reports as SYSTEM_ERROR.
        val state = params.getBoolean("state")
        // type picks notification or indication when the characteristic supports both.
        val type = params.optString("type", "indication")
        val service = gatt.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(NO_SERVICE.toJson())
        } else {
            val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
            if (characteristic == null) {
                callback.onFail(NO_CHARACTERISTIC.toJson())
            } else {
                // Looks up a descriptor by a fixed UUID; when the characteristic has none, only
                // the local notification switch below is changed.
                val descriptor =
                    characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                // Disabling always writes the disable value. Otherwise notification is chosen when
                // the caller asks for it or when the characteristic cannot indicate; for example,
                // type "indication" on a notify-only characteristic still gets
                // ENABLE_NOTIFICATION_VALUE.
                descriptor?.value = when {
                    !state -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    type == "notification" ||
                            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0 ->
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                }
                // && short-circuits, so the descriptor is written only after the local switch
                // succeeds; a missing descriptor counts as success.
                val success = gatt.setCharacteristicNotification(characteristic, state) &&
                        (descriptor == null || gatt.writeDescriptor(descriptor))
                Log.d(TAG, "notifyBLECharacteristicValueChange $deviceId $state")
                if (success) {
                    callback.onSuccess(OK.toJson())
                } else {
                    // Fails with no error object, unlike the other failure paths.
                    callback.onFail()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun getBLEDeviceServices(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        // The list is filled by service discovery, which createBLEConnection starts; before
        // discovery finishes the reply holds an empty services array.
        val services = gatt.services
        val list = ArrayList<JSONObject>(10)
        services.forEach {
            list.add(
                JSONObject()
                    .put("uuid", it.uuid.toString())
                    .put("isPrimary", it.type == BluetoothGattService.SERVICE_TYPE_PRIMARY)
            )
        }
        Log.d(TAG, "getBLEDeviceServices:$list")

        val arr = JSONArray()
        list.forEach {
            arr.put(it)
        }
        callback.onSuccess(JSONObject().put("services", arr))
    }

    @SuppressLint("MissingPermission")
    private fun getBLEDeviceRSSI(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }

        // Only starts the read; the RSSI arrives in onReadRemoteRssi, which finds this callback by
        // gatt.device.address, so deviceId must match that address form.
        var success = gatt.readRemoteRssi()
        Log.d(TAG, "getBLEDeviceRSSI")

        rssiCallbacks[deviceId] = callback
        // A read that could not start is failed at once.
        if (!success) {
            callback.onFail(SYSTEM_ERROR.toJson())
        }
    }

    private fun getBLEDeviceCharacteristics(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        val service = gatt.getService(UUID.fromString(params.getString("serviceId")))
        if (service == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        // Each characteristic reports its uuid and four flags taken from its property bits;
        // PROPERTY_WRITE_NO_RESPONSE is not reflected in "write". A null characteristics list
        // gives an empty array.
        val list = service.characteristics?.map {
            JSONObject().put("uuid", it.uuid).put(
                "properties", JSONObject()
                    .put("read", (it.properties and BluetoothGattCharacteristic.PROPERTY_READ) > 0)
                    .put("write", (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
                    .put("notify", (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                    .put("indicate", (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
            )
        }
        Log.d(TAG, "getBLEDeviceCharacteristics $deviceId $list")
        val arr = JSONArray()
        list?.forEach {
            arr.put(it)
        }
        callback.onSuccess(JSONObject().put("characteristics", arr))
    }

    /**
     * Starts the connection asynchronously: the applet is answered as soon as connectGatt returns,
     * and the actual connect and disconnect arrive later as onBLEConnectionStateChange events from
     * the callback built below.
     */
    private fun createBLEConnection(params: JSONObject, callback: ICallback) {
        val deviceId = params.optString("deviceId")
        val timeout = params.optLong("timeout")
        getDevice(deviceId, callback)?.run {
            // One callback object per connection; everything it reports is keyed by
            // gatt.device.address.
            val gattCallback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(
                    gatt: BluetoothGatt, status: Int, newState: Int
                ) {
                    Log.d(TAG, "onConnectionStateChange $deviceId $status $newState")
                    val json =
                        JSONObject().put("deviceId", gatt.device.address).put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                    emitEvent("onBLEConnectionStateChange", json)
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery is started on every connect so getBLEDeviceServices and the
                        // characteristic calls can find services.
                        gatt.discoverServices()
                    }
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic
                ) {
                    // The value is sent as Base64 without line breaks, the same encoding the write
                    // calls accept.
                    val json = JSONObject()
                        .put("deviceId", gatt.device.address)
                        .put("serviceId", characteristic.service.uuid.toString())
                        .put("characteristicId", characteristic.uuid.toString())
                        .put("value", Base64.encodeToString(characteristic.value, Base64.NO_WRAP))
                    emitEvent("onBLECharacteristicValueChange", json)
                }

                // A read's value reaches the applet as a change, as a notified one does.
                override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    // A failed read emits nothing.
                    if (status == BluetoothGatt.GATT_SUCCESS) onCharacteristicChanged(gatt, characteristic)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    Log.d(TAG, "onServicesDiscovered ${this@run} $status")
                }

                override fun onReadRemoteRssi(
                    gatt: BluetoothGatt, newRssi: Int, status: Int
                ) {
                    // This lookup shadows the outer callback; with no pending RSSI request the
                    // result is only logged.
                    val callback = rssiCallbacks[gatt.device.address]
                    Log.d(TAG, "onReadRemoteRssi:${gatt.device.address},$newRssi")
                    callback?.onSuccess(JSONObject().put("RSSI", newRssi))
                }

            }
            // A previous connection for the same deviceId is disconnected and closed before the
            // new one replaces it.
            gattConnections.remove(deviceId)?.run {
                disconnect()
                close()
            }
            // autoConnect is true and the transport is LE; discoverServices is also requested
            // right away, and again on each connect in onConnectionStateChange.
            val gatt =
                connectGatt(getContext(), true, gattCallback, BluetoothDevice.TRANSPORT_LE)
            gatt.discoverServices()
            // Stored under the caller's deviceId, which every later GATT call uses as its key.
            gattConnections[deviceId] = gatt
            Log.d(TAG, "createBLEConnection:$deviceId")
            callback.onSuccess(OK.toJson())
        }
    }

    private fun closeBLEConnection(params: JSONObject, callback: ICallback) {
        val deviceId = params.getString("deviceId")
        val gatt = gattConnections[deviceId]
        if (gatt == null) {
            callback.onFail(NO_CONNECTION.toJson())
            return
        }
        // The disconnect event is emitted here directly rather than waiting for the GATT callback,
        // and the entry is removed so later calls for this device fail with NO_CONNECTION.
        gatt.disconnect()
        gatt.close()
        emitEvent(
            "onBLEConnectionStateChange",
            JSONObject()
                .put("deviceId", deviceId)
                .put("connected", false)
        )
        gattConnections.remove(deviceId)
        Log.d(TAG, "closeBLEConnection:$deviceId")
        callback.onSuccess(OK.toJson())
    }

    // BLEPeripheralServer api
    private fun createBLEPeripheralServer(callback: ICallback) {
        //TODO: gattServers used for stopAdvertise ?
        val gattServerId = UUID.randomUUID().toString()
        // The random id keys the server in gattServers and is sent with every connection event, so
        // the applet can tell servers apart.
        @SuppressLint("MissingPermission")
        val gattServer =
            bluetoothManager.openGattServer(activity, object : BluetoothGattServerCallback() {
                override fun onConnectionStateChange(
                    device: BluetoothDevice, status: Int, newState: Int
                ) {
                    val json = JSONObject()
                        .put("deviceId", device.address)
                        .put("serverId", gattServerId)
                        .put("connected", newState == BluetoothProfile.STATE_CONNECTED)
                    // Reports connections of remote centrals to this server; only STATE_CONNECTED
                    // counts as connected.
                    emitEvent("onBLEPeripheralConnectionStateChanged", json)
                }

                override fun onCharacteristicReadRequest(
                    device: BluetoothDevice,
                    requestId: Int,
                    offset: Int,
                    characteristic: BluetoothGattCharacteristic
                ) {
                    // The request is answered with the characteristic's current value; the event
                    // carries no requestId or device.
                    val json = JSONObject()
                        .put("serviceId", characteristic.service.uuid.toString())
                        .put("characteristicId", characteristic.uuid.toString())
                    emitEvent("onCharacteristicReadRequest", json)
                    // Example: a 10-byte value read at offset 4 returns bytes 4 to 9; at offset 12
                    // minOf clamps the start to 10, giving an empty array; a null value reads as
                    // empty.
                    val current = characteristic.value ?: ByteArray(0)
                    // The response goes through the map entry, so it depends on the server having
                    // been stored under gattServerId.
                    gattServers[gattServerId]?.sendResponse(
                        device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        current.copyOfRange(minOf(offset, current.size), current.size)
                    )
                }

                override fun onCharacteristicWriteRequest(
                    device: BluetoothDevice,
                    requestId: Int,
                    characteristic: BluetoothGattCharacteristic,
                    preparedWrite: Boolean,
                    responseNeeded: Boolean,
                    offset: Int,
                    value: ByteArray
                ) {
                    // The written bytes are forwarded to the applet as Base64; the
                    // characteristic's stored value is not changed here.
                    val json = JSONObject()
                        .put("serviceId", characteristic.service.uuid.toString())
                        .put("characteristicId", characteristic.uuid.toString())
                        .put("value", Base64.encodeToString(value, Base64.NO_WRAP))
                    emitEvent("onCharacteristicWriteRequest", json)
                    // When the central asks for a response, success is sent back echoing the
                    // written value and offset.
                    if (responseNeeded) {
                        gattServers[gattServerId]?.sendResponse(
                            device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value
                        )
                    }
                }
            })
        gattServers[gattServerId] = gattServer
        Log.d(TAG, "createBlePeripheralServer:$gattServerId")
        // The returned serverId is the key every other peripheral call needs.
        callback.onSuccess(JSONObject().put("serverId", gattServerId))
    }

    private fun closeBLEPeripheralServer(params: JSONObject, callback: ICallback) {
        val serverId = params.optString("serverId")
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            // An unknown serverId is reported with NO_SERVICE, the same code used for a missing
            // service.
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        gattServer.close()
        Log.d(TAG, "closeBlePeripheralServer:$serverId")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun addBLEPeripheralService(params: JSONObject, callback: ICallback) {
        val serverId = params.optString("serverId")
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val service = params.optJSONObject("service")
        if (service == null) {
            callback.onFail(INVALID_DATA.toJson())
            return
        }
        // Gson maps the service JSON onto BluetoothService; its uuid must parse as a UUID, and the
        // service is always added as primary.
        val bluetoothService = jsonConverter.fromJson(service.toString(), BluetoothService::class.java)
        val gattService = BluetoothGattService(
            UUID.fromString(bluetoothService.uuid),
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        // Each flag that is true contributes its bit, and null or false contributes 0; for example
        // read=true and notify=true give PROPERTY_READ or PROPERTY_NOTIFY, and a missing
        // properties object gives 0.
        bluetoothService.characteristics.forEach {
            val properties =
                FlagMapper(it.properties?.indicate, BluetoothGattCharacteristic.PROPERTY_INDICATE) or
                        FlagMapper(it.properties?.notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY) or
                        FlagMapper(it.properties?.read, BluetoothGattCharacteristic.PROPERTY_READ) or
                        FlagMapper(it.properties?.write, BluetoothGattCharacteristic.PROPERTY_WRITE) or
                        FlagMapper(
                            it.properties?.writeNoResponse,
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        )
            // Permissions are built the same way from readable, writeable and the two encryption
            // flags.
            val permission =
                FlagMapper(it.permission?.readable, BluetoothGattCharacteristic.PERMISSION_READ) or
                        FlagMapper(it.permission?.writeable, BluetoothGattCharacteristic.PERMISSION_WRITE) or
                        FlagMapper(
                            it.permission?.readEncryptionRequired,
                            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                        ) or
                        FlagMapper(
                            it.permission?.writeEncryptionRequired,
                            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
                        )
            //TODO: write type
            val gattCharacteristic = BluetoothGattCharacteristic(
                UUID.fromString(it.uuid), properties,
                permission
            )
            // An initial value, if given, is Base64-decoded; it is what
            // onCharacteristicReadRequest serves.
            it.value?.let { value ->
                gattCharacteristic.value = Base64.decode(value, Base64.DEFAULT)
            }
            // Descriptors get only plain read and write permissions, with an optional Base64
            // initial value.
            it.descriptors?.forEach {
                val perm = FlagMapper(it.permission?.read, BluetoothGattCharacteristic.PERMISSION_READ) or
                        FlagMapper(it.permission?.write, BluetoothGattCharacteristic.PERMISSION_WRITE)
                val gattDescriptor = BluetoothGattDescriptor(UUID.fromString(it.uuid), perm)
                it.value?.let { value ->
                    gattDescriptor.value = Base64.decode(value, Base64.DEFAULT)
                }
                gattCharacteristic.addDescriptor(gattDescriptor)
            }
            gattService.addCharacteristic(gattCharacteristic)
        }
        // Every characteristic is built first, and the whole service is added in one call.
        gattServer.addService(gattService)
        Log.d(TAG, "addBlePeripheralService:$serverId,$service")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun removeBLEPeripheralService(params: JSONObject, callback: ICallback) {
        val serverId = params.optString("serverId")
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val serviceId = params.getString("serviceId")
        // Services are found by UUID on the server named by serverId; an unknown server or service
        // both fail with NO_SERVICE.
        val gattService = gattServer.getService(UUID.fromString(serviceId))
        if (gattService == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        gattServer.removeService(gattService)
        Log.d(TAG, "removeBlePeripheralService:$serverId,$serviceId")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun startBLEPeripheralAdvertising(params: JSONObject, callback: ICallback) {
        val powerLevel = params.optString("powerLevel", "medium")
        // getJSONObject throws when advertiseRequest is missing, which invoke reports as
        // SYSTEM_ERROR.
        val advertiseRequest = params.getJSONObject("advertiseRequest")
        val connectable = advertiseRequest.optBoolean("connectable", true)
        val deviceName = advertiseRequest.optString("deviceName")
        val advertiseServiceUUIDs = advertiseRequest.optJSONArray("serviceUuids")?.run {
            List(length()) {
                getString(it)
            }
        }
        val manufacturerData = advertiseRequest.optJSONArray("manufacturerData")?.run {
            List(length()) {
                getJSONObject(it)
            }
        }
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        // Nothing in this method answers the callback; it stays stored and
        // BluetoothAdvertiseCallback answers it once the platform reports the start result.
        advertiseCallback = callback
        // One powerLevel drives both settings: "high" gives low-latency mode and high transmit
        // power, "low" gives low-power mode and low power, and anything else gives balanced mode
        // and medium power.
        val settings = AdvertiseSettings.Builder().setConnectable(connectable).setAdvertiseMode(
            when (powerLevel) {
                "high" -> AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                "low" -> AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
                //"medium"
                else -> AdvertiseSettings.ADVERTISE_MODE_BALANCED
            }
        ).setTxPowerLevel(
            when (powerLevel) {
                "high" -> AdvertiseSettings.ADVERTISE_TX_POWER_HIGH
                "low" -> AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                //"medium"
                else -> AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
            }
        ).build()
        val data = AdvertiseData.Builder().apply {
            advertiseServiceUUIDs?.forEach {
                addServiceUuid(ParcelUuid.fromString(it))
            }
            manufacturerData?.forEach {
                // The manufacturer id is parsed as hex after removing a lower-case "0x", so "0x1A"
                // becomes 26; an unparsable id throws NumberFormatException, which invoke reports
                // as SYSTEM_ERROR.
                addManufacturerData(
                    it.getString("manufacturerId").removePrefix("0x").toInt(16),
                    Base64.decode(it.getString("manufacturerSpecificData"), Base64.DEFAULT)
                )
            }
        }.build()
        // Advertising always uses the single advertiseCallbackImpl, the same instance that
        // stopBLEPeripheralAdvertising and onDestroy pass to stopAdvertising.
        advertiser.startAdvertising(settings, data, advertiseCallbackImpl)
        Log.d(TAG, "startBlePeripheralAdvertising:${advertiseRequest}")
    }

    @SuppressLint("MissingPermission")
    private fun stopBLEPeripheralAdvertising(callback: ICallback) {
        val advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        // Stopping has no AdvertiseCallback event, so this callback is answered here.
        advertiser.stopAdvertising(advertiseCallbackImpl)
        Log.d(TAG, "stopBlePeripheralAdvertising")
        callback.onSuccess(OK.toJson())
    }

    @SuppressLint("MissingPermission")
    private fun writeBLEPeripheralCharacteristicValue(params: JSONObject, callback: ICallback) {
        val serverId = params.optString("serverId")
        val gattServer = gattServers[serverId]
        if (gattServer == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val serviceId = params.getString("serviceId")
        val service = gattServer.getService(UUID.fromString(serviceId))
        if (service == null) {
            callback.onFail(NO_SERVICE.toJson())
            return
        }
        val characteristicId = params.getString("characteristicId")
        val value = params.getString("value")
        val needNotify = params.optBoolean("needNotify")
        val callbackId = params.optInt("callbackId")
        // A characteristic missing from the service is created with no properties or permissions
        // and added to it, so the write still succeeds.
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
            ?: BluetoothGattCharacteristic(
                UUID.fromString(characteristicId),
                0,
                0
            ).apply {
                service.addCharacteristic(this)
            }
        // The stored value is updated first, so both read requests and notifications serve the new
        // bytes.
        characteristic.value = Base64.decode(value, Base64.DEFAULT)
        //TODO: callbackId, BLEPeripheralServer.onCharacteristicWrite
        if (needNotify) {
            gattServer.connectedDevices?.forEach {
                gattServer.notifyCharacteristicChanged(it, characteristic, true)
            }
        }
        Log.d(TAG, "writeBLEPeripheralCharacteristicValue:$serverId,$serviceId")
        callback.onSuccess(OK.toJson())
    }

    /**
     * getRemoteDevice throws on a malformed address; in that case the callback is failed with
     * INVALID_DATA and null is returned, so callers using ?.run do nothing further.
     */
    private fun getDevice(address: String, callback: ICallback): BluetoothDevice? {
        return try {
            bluetoothAdapter.getRemoteDevice(address)
        } catch (ex: Exception) {
            Log.e(TAG, "getDevice", ex)
            callback.onFail(INVALID_DATA.toJson())
            null
        }
    }

    /**
     * Callbacks arrive on Bluetooth and ranging threads, so delivery to the activity's
     * subscription handler is posted to the UI thread, with the params sent as a JSON string.
     */
    fun emitEvent(event: String, params: JSONObject) {
        Log.d(TAG, "onEvent:$event,$params")
        activity.runOnUiThread {
            activity.serviceSubscribeCallbackHandler(event, params.toString(), 0, null)
        }
    }

    /**
     * Builds the adapter state event; callers pass the current discovering flag.
     */
    fun emitBluetoothAdapterStateChange(available: Boolean, discovering: Boolean) {
        val json = JSONObject().put("available", available)
            .put("discovering", discovering)
        emitEvent("onBluetoothAdapterStateChange", json)
    }

    /**
     * Builds the beacon service event from the same two flags.
     */
    fun emitBeaconServiceChange(available: Boolean, discovering: Boolean) {
        val json = JSONObject().put("available", available).put("discovering", discovering)
        emitEvent("onBeaconServiceChange", json)
    }

    companion object {
        internal const val TAG = "BluetoothPlugin"

        /**
         * Maps an optional boolean onto a bit: true yields value, while false or null yield 0, so
         * missing JSON fields simply leave the bit out.
         */
        private fun FlagMapper(flag: Boolean?, value: Int) =
            if (flag == true) value else 0

        /**
         * errCode 0 with an empty errMsg is the success reply used across the plugin.
         */
        private val OK = Err(0, "", "正常")
        private val ALREADY_CONNECT = Err(-1, "already connet", "已连接")
        private val NOT_INIT = Err(10000, "not init", "未初始化蓝牙适配器")
        private val NOT_AVAILABLE = Err(10001, "not available", "当前蓝牙适配器不可用")
        private val NO_DEVICE = Err(10002, "no device", "没有找到指定设备")
        private val CONNECTION_FAIL = Err(10003, "connection fail", "连接失败")
        private val NO_SERVICE = Err(10004, "no service ", "没有找到指定服务")
        private val NO_CHARACTERISTIC = Err(10005, "no characteristic", "没有找到指定特征")
        private val NO_CONNECTION = Err(10006, "no connection", "当前连接已断开")
        private val PROPERTY_NOT_SUPPORT = Err(10007, "property not support", "当前特征不支持此操作")
        private val SYSTEM_ERROR = Err(10008, "system error", "其余所有系统上报的异常")
        private val SYSTEM_NOT_SUPPORT =
            Err(10009, "system not support", "Android 系统特有，系统版本低于 4.3 不支持 BLE")

        private val OPERATE_TIME_OUT = Err(10012, "operate time out", "连接超时")
        private val INVALID_DATA =
            Err(10013, "invalid_data", "连接 deviceId 为空或者是格式不正确")
        private val UNSUPPORT = Err(11000, "unsupport", "系统或设备不支持")
        private val BLUETOOTH_SERVICE_UNAVAILABLE =
            Err(11001, "bluetooth service unavailable", "蓝牙服务不可用")
        private val LOCATION_SERVICE_UNAVAILABLE =
            Err(11002, "location service unavailable", "位置服务不可用")
        private val ALREADY_START = Err(11003, "already start", "已经开始搜索")
        private val NOT_START_DISCOVERY = Err(11004, "not startBeaconDiscovery", "还未开始搜索")
        private val BEACON_SYSTEM_ERROR = Err(11005, "system error", "系统错误")
        private val INVALID_PARAMETER = Err(11006, "invalid data", "参数不正确")

        /**
         * Only errCode and errMsg go into the JSON; desc is never sent to the applet.
         */
        data class Err(private val errCode: Int, private val errMsg: String, private val desc: String) {
            fun toJson(): JSONObject {
                return JSONObject()
                    .put("errCode", errCode)
                    .put("errMsg", errMsg)
            }
        }
    }
}
