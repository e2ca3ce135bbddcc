/*
 * Bridges a hardware barcode scanner, driven through MeWedgeManager and ScanManager, to the app's
 * BarcodeScanner interface, with scan results arriving as broadcasts to this receiver.
 * Construction makes sure the RSCC_PROFILE profile exists, resolves its index and saves the
 * profile and scanner settings that release later writes back. The start methods reconfigure that
 * profile, then register this object for the broadcast action stored in the profile. onReceive
 * reads the barcode from the extra named by another profile property and hands it to the current
 * listener. A one-shot scan unregisters after its first broadcast, and stopScan unregisters in
 * every mode.
 */
package rs.cc.hardware

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.quariza.sdk.MeWedgeManager
import com.quariza.sdk.ScanManager
import rs.cc.Core
import rs.cc.R
import rs.cc.tty.BarcodeTTY
import rs.cc.tty.TTY
import rs.cc.ui.SessionActivity

class QuarizaScanner : BroadcastReceiver(), BarcodeScanner {
	companion object {
		private const val SCANNER_TAG = "QuarizaScanner" // For general Debugging
		private const val WEDGE_MANAGER_TAG = "MeWedgeManager" // For MeWedgeManager operations
		private const val RSCC_PROFILE = "rscc"
	}

	private lateinit var scanManager: ScanManager
	private lateinit var wedgeManager: MeWedgeManager
	/**
	 * The listener that onReceive delivers to; each start method replaces it, and stopScan leaves
	 * it set.
	 */
	private var _l: BarcodeScanner.BarcodeListener? = null

	/**
	 * Set to true only by scanOnce, after startScanApp has reset it, so onReceive unregisters
	 * after the first broadcast.
	 */
	private var _once = false
	private var _dialog: AlertDialog? = null

	/**
	 * Stays -1 until initWedgeProfile resolves it, and every property getter and setter passes it
	 * through, so calls made before then, or after a failed init, use -1.
	 */
	private var profileIndex = -1 // Global index

	// Preserve settings:
	private var ret_out_mode_last: Int? = null
	/**
	 * These stay null if initWedgeProfile fails before reading them; release then falls back to a
	 * fixed default for each one.
	 */
	private var launch_browser_last: Int? = null
	private var append_char_last: Int? = null
	private var scan_enabled_last: Boolean? = null

	init {
		initWedgeProfile()
	}

	fun initWedgeProfile() {
		// Any exception is printed and swallowed, so construction still succeeds; if it happens
		// before a manager is assigned, later uses of that lateinit field throw
		// UninitializedPropertyAccessException.
		try {
			wedgeManager = MeWedgeManager()
			wedgeManager.enableMeWedge(true)
			scanManager = ScanManager()
			if (!wedgeManager.getProfileNameList().contains(RSCC_PROFILE)) {
				createNewProfile() //Create a new profile if the profile doesn't exist.
			}
			// The list is read again after the possible creation, so the logged names include a
			// profile that was just made.
			val profileNameList: List<String> = wedgeManager.getProfileNameList()
			for ((i, profileName) in profileNameList.withIndex()) {
				Log.d(SCANNER_TAG,"profileNameList: $i: $profileName")
			}
			profileIndex = findProfileIndex()   // Get the index for your profile
			Log.d(SCANNER_TAG,"MeWedge ProfileIndex: $profileIndex")

			//Preserve settings
			ret_out_mode_last = getPropertyInt(44) // Store the current return mode
			launch_browser_last = getPropertyInt(31) // Store the current launch browser setting
			append_char_last = this.scanManager.getAppendChar() // Store the current append char setting
			scan_enabled_last = this.scanManager.getScanEnable() // Store the current scan enabled setting
			Log.d(SCANNER_TAG,"MeWedge inited")
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun createNewProfile() {
		// The createProfile result is only logged; the app association runs whether or not
		// creation succeeded.
		Log.e(WEDGE_MANAGER_TAG, "Creating Profile \"${RSCC_PROFILE}\" Result: ${wedgeManager.createProfile(RSCC_PROFILE)}")
		wedgeManager.addAssociatedApp(RSCC_PROFILE, "rs.cc") // Associate our App with the profile
	}

	private fun findProfileIndex(): Int {
		// Look up the profile ID by its name:
		Log.e(WEDGE_MANAGER_TAG, "${RSCC_PROFILE} ProfileIndex: ${wedgeManager.getProfileIDByName(RSCC_PROFILE)}")
		// The lookup runs twice, once for the log above and once for the returned index.
		return wedgeManager.getProfileIDByName(RSCC_PROFILE)
	}

	override fun scanOnce(l: BarcodeScanner.BarcodeListener) {
		scanOnce(l, false)
	}

	//Scans once, No session:
	override fun scanOnce(l: BarcodeScanner.BarcodeListener, showRequest: Boolean) {
		// Unregistering first keeps this receiver from holding a second registration.
		stopScan()
		_l = l

		if (showRequest) {
			// The prompt is built once and only when the listener is a ContextOwner; later calls
			// reuse it, still bound to the first listener's context.
			if (_dialog == null && l is ContextOwner) {
				_dialog = AlertDialog.Builder(l.context)
					.setMessage(R.string.do_scan)
					.setNegativeButton(android.R.string.cancel) { _, _ ->
						stopScan()
					}
					.setCancelable(false)
					.create().apply {
						setCanceledOnTouchOutside(false)
					}
			}
			_dialog?.show()
		}

		startScanApp(l)
		_once = true // after startScanApp, which clears it
		Log.d(SCANNER_TAG,"QUARIZA scanOnce: ")
	}

	// NON-Session Based Scanning:

	override fun startScanApp(l: BarcodeScanner.BarcodeListener) {
		try {
			stopScan()
			_l = l
			_once = false
			this.enable()
			//Set the default return mode to 3 for application Based Scan/Return.
			this.setPropertyInt(44, 3)
			// Property 2 holds the action of the broadcast carrying the scan result
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// The flag argument exists from API 33; RECEIVER_EXPORTED lets broadcasts sent
				// from other processes reach this receiver.
				Core.getInstance().registerReceiver(
					this, IntentFilter(this.getPropertyString(2)), Context.RECEIVER_EXPORTED)
			}else{
				Core.getInstance().registerReceiver(
					this, IntentFilter(this.getPropertyString(2)))
			}
			Log.d(SCANNER_TAG,"QUARIZA startScanApp: ")
		} catch (e: Exception) {
			// Failures, registration included, are only logged, so the listener is stored but may
			// never be called.
			Log.e(SCANNER_TAG,"QUARIZA startScanApp: $e")
		}
	}

	// Session based scanning
	override fun startScanSession(l: BarcodeScanner.BarcodeListener) {
		try {

			stopScan()
			_l = l
			_once = false
			this.scanManager.setScanEnable(true)
			this.setPropertyInt(31, 0)
			this.setPropertyInt(44, 3)
			this.scanManager.setAppendChar(0)

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				Core.getInstance().registerReceiver(
					this, IntentFilter(this.getPropertyString(2)), Context.RECEIVER_EXPORTED)
			}else{
				Core.getInstance().registerReceiver(
					this, IntentFilter(this.getPropertyString(2)))
			}
			Log.d(SCANNER_TAG,"QUARIZA startScanSession: ")
		} catch (e: Exception) {
			Log.e(SCANNER_TAG,"QUARIZA startScan: $e")
		}
	}


	override fun stopScan() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; the empty catch lets stopScan be called at any time.
			Core.getInstance().unregisterReceiver(this)
		} catch (e: Exception) {
		}
		Log.d(SCANNER_TAG,"QUARIZA startScanSession: ")
	}

	protected fun finalize() {
		stopScan()
	}

	override fun doScan() {
		Log.d(SCANNER_TAG,"doScan: QUARIZA")
	}

	override fun isManual(): Boolean {
		return false
	}

	override fun onReceive(context: Context, intent: Intent) {
		// Any visible scan prompt is dismissed on every broadcast, whatever it carries.
		_dialog?.takeIf { it.isShowing }?.dismiss()
		if (_l != null) {
			// Property 3 holds the name of the extra carrying the scanned data
			val data = intent.getStringExtra(this.getPropertyString(3))
			// Missing or empty data is dropped without notifying the listener; the bytes passed
			// alongside come from toByteArray, which encodes as UTF-8.
			if (!data.isNullOrEmpty()) {
				_l!!.onBarcode(data, data.toByteArray())
			}
			Log.e("ZZ", "QUARIZA RECEIVED: ${intent.getStringExtra(this.getPropertyString(3))}")
		}
		// _once stays true until the next start call resets it, and the catch covers the case
		// where the receiver is already gone.
		if (_once) {
			try {
				Core.getInstance().unregisterReceiver(this)
			} catch (e: Exception) {
			}
		}
		Log.d(SCANNER_TAG,"QUARIZA onReceive: ")
	}

	override fun getTTY(owner: SessionActivity): TTY {
		return BarcodeTTY(owner)
	}

	override fun disable() {
		try {
			// Only scanning is switched off; the broadcast registration stays in place.
			this.scanManager.setScanEnable(false)
		} catch (e: Exception) {
			Log.d(SCANNER_TAG,"disable exception: ", e)
		}
		Log.d(SCANNER_TAG,"disable: QUARIZA")
	}

	override fun enable() {
		this.scanManager.setScanEnable(true)
		this.setPropertyInt(31, 0)
		this.setPropertyInt(44, 3)
		this.scanManager.setAppendChar(0)
	}

	override fun release() {
		try {
			// Writes back the values saved during init, or the fallbacks when saving failed; the
			// receiver registration is left as it is.
			this.setPropertyInt(44, ret_out_mode_last ?: 3)
			this.setPropertyInt(31, launch_browser_last ?: 0)
			this.scanManager.setScanEnable(scan_enabled_last ?: true)
			this.scanManager.setAppendChar(append_char_last ?: 1)
		} catch (e: Exception) {
			e.printStackTrace()
		}
		Log.d(SCANNER_TAG,"release: QUARIZA")
	}

	private fun setPropertyInt(key: Int, value: Int): Boolean {
		return wedgeManager.setProfileParameterInt(profileIndex, key, value)
	}

	private fun setPropertyString(key: Int, value: String): Boolean {
		return wedgeManager.setProfileParameterString(profileIndex, key, value)
	}

	/**
	 * All property reads and writes are keyed by profileIndex and a numeric property key, and
	 * failures propagate to the caller's catch.
	 */
	private fun getPropertyInt(key: Int): Int {
		return wedgeManager.getProfileParameterInt(profileIndex, key)
	}

	private fun getPropertyString(key: Int): String {
		return wedgeManager.getProfileParameterString(profileIndex, key)
	}

	private fun setPropertySymbology(s: String, property: String, value: String) {
		wedgeManager.setProfileSymbologyProperty(profileIndex, s, property, value)
	}
}
