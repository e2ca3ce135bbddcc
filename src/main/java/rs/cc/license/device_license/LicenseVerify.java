/*
 * Tracks whether this device is licensed by asking a remote server, keyed by the encoded device
 * info from DeviceLicenseInfo. The constructor registers a connectivity receiver. When a network
 * connects, the receiver sets connectionState and starts checkVerifyDevice, which makes the HTTP
 * request on a new thread; a lost network marks the device not licensed. Status 200 maps to
 * LICENSED, 404 to NOT_LICENSED, and any other code or an exception to LICENSE_UNKNOWN. Each
 * outcome writes the "license" database row, then the in-memory state, then calls the listener, so
 * the listener may run on a worker thread.
 */
package rs.cc.license.device_license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;

import rs.cc.Logger;
import rs.cc.license.database.DBHelper;
import rs.cc.license.device_license.listeners.OnLicenseVerifyListener;

public class LicenseVerify
{
    private final String TAG = "RSRDP3LicVerify";
    Context appContext;

    private DBHelper _DBHelper;
    private DeviceLicenseInfo deviceLicenseInfo = new DeviceLicenseInfo();
    private LicenseState licenseState = LicenseState.LICENSE_UNKNOWN;

    // Сервер для проверки активации лицензии
    private String licenseServerURL = System.getProperty("rs.cc.license.server", "https://check-device.vendor.example/verify/check?id=");

    IntentFilter verifyFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    // Включено ли интернет соединение
    public boolean connectionState = false;

    OnLicenseVerifyListener onLicenseVerifyListener;

    /**
     * Field initializers, including verifyReceiver declared further down, run before this body, so
     * the receiver is non-null when registered here; the listener must be non-null because the
     * check paths call it without a null check.
     */
    public LicenseVerify(Context context, OnLicenseVerifyListener onLicenseVerifyListener)
    {
        appContext = context;
        this.onLicenseVerifyListener = onLicenseVerifyListener;

        _DBHelper = new DBHelper(appContext);

        // Регистрируем BroadcastReceiver при изменении в подключении к интернету
        context.registerReceiver(verifyReceiver, verifyFilter);

        deviceLicenseInfo.createDeviceUUID();
    }

    public void setLicenseState(LicenseState state)
    {
        this.licenseState = state;
    }

    public LicenseState getLicenseState()
    {
        return licenseState;
    }

    // BroadcastReceiver при измении в подключении к интернету
    private BroadcastReceiver verifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra describes the network whose state changed; a missing extra is treated the
            // same as a disconnect.
            NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Logger.d(TAG, "onReceive");

            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                Logger.d(TAG, "CONNECTED");
                connectionState = true;
                checkVerifyDevice();
            } else {
                // Unlike the offline branch of checkVerifyDevice, this path stores NOT_LICENSED
                // rather than unknown and does not call the listener.
                Logger.d(TAG, "NOT CONNECTED");
                // обновляем поле в базе данных, что лицензии нет
                _DBHelper.updateValueByName("license", "not_licensed");

                setLicenseState(LicenseState.NOT_LICENSED);
                connectionState = false;
            }
        }
    };


    public void checkVerifyDevice()
    {
        Logger.d(TAG, "checkVerifyDevice: ");
        // Reached when called before any broadcast or after a disconnect; here the listener runs
        // synchronously on the caller's thread.
        if (connectionState == false) {
            Logger.d(TAG, "checkVerifyDevice: NOT CONNECTED");
            _DBHelper.updateValueByName("license", "unknown_licensed");
            setLicenseState(LicenseState.LICENSE_UNKNOWN);

            onLicenseVerifyListener.onVerified(LicenseState.LICENSE_UNKNOWN);
            return;
        }

        // Network I/O is kept off the caller's thread, so every result from here on reaches the
        // listener on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Logger.d(TAG, "checkDeviceLicense: try");
                    // A fresh instance re-reads the device info, so the id sent is recomputed for
                    // each check rather than taken from the instance built in the constructor.
                    String deviceLicenseInfo = new DeviceLicenseInfo().createDeviceUUID();
                    Logger.d(TAG, "deviceLicenseInfo: " + deviceLicenseInfo);
                    URL url = new URL(licenseServerURL + deviceLicenseInfo);
                    Logger.d(TAG, "url: " + url);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Connect and read each time out after 3000 ms; a timeout throws and ends in
                    // LICENSE_UNKNOWN through the catch below.
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);


                    int responseCode = urlConnection.getResponseCode();

                    // Any code other than 404 and 200, for example 500, reports unknown here and
                    // then skips both branches below.
                    if (responseCode != HttpURLConnection.HTTP_NOT_FOUND && responseCode != HttpURLConnection.HTTP_OK) {
                        Logger.d(TAG, "checkDeviceLicense: response code: " + responseCode);
                        setUnknownLicense();
                    }

                    // DEVICE NOT LICENSED, HERE HANDLE YOUR LOGIC IF DEVICE NOT LICENSED
                    if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        Logger.d(TAG, "checkDeviceLicense: HTTP_NOT_FOUND");

                        // Получение UUID из заагловка
                        String uuidFromHeaders = urlConnection.getHeaderField("uuid");
                        Logger.d(TAG, "uuid: " + uuidFromHeaders);
                        // A header that is absent, empty or the text "null" is ignored; otherwise
                        // it overwrites the stored uuid even on a not-licensed reply.
                        if (uuidFromHeaders == null || uuidFromHeaders.isEmpty() || uuidFromHeaders.equals("null")) {
                        } else {
                            Logger.d(TAG, "checkDeviceLicense: first uuid: " + uuidFromHeaders);
                            // Записываем UUID в базу данных
                            _DBHelper.updateValueByName("uuid", uuidFromHeaders);
                        }

                        setNotLicensed();
                    } else if (responseCode == HttpURLConnection.HTTP_OK) {
                        Logger.d(TAG, "checkDeviceLicense: HTTP_OK");
                        // Получение UUID из заагловка
                        String uuidFromHeaders = urlConnection.getHeaderField("uuid");


                        String uuidFromDB = _DBHelper.getValueByName("uuid");

                        Logger.d(TAG, "checkDeviceLicense: HTTP_OK:\n"
                                + "header uuid: " + uuidFromHeaders + "\n"
                                + "database uuid: " + uuidFromDB);

                        if (uuidFromHeaders == null || uuidFromHeaders.isEmpty() || uuidFromHeaders.equals("null")) {
                        } else {
                            // On 200 the header uuid is stored only when none is saved yet; a
                            // different stored value is logged but kept, and the device counts as
                            // licensed either way.
                            if (uuidFromDB.isEmpty()) {
                                // Записываем UUID в базу данных
                                _DBHelper.updateValueByName("uuid", uuidFromHeaders);
                            } else if (uuidFromHeaders.equals(uuidFromDB)) {
                                Logger.d(TAG, "Header UUID and DATABASE UUID are the same");
                            } else {
                                Logger.w(TAG, "Header UUID and DATABASE UUID are different");
                            }
                        }
                        setLicensed();
                    }
                } catch (Exception e) {
                    // Covers a malformed URL, connection failures and timeouts, all of which leave
                    // the license unknown.
                    Logger.d(TAG, "checkDeviceLicense: ", e);
                    setUnknownLicense();
                }
            }
        }).start();
    }


    /**
     * Public so callers can force the unknown state. Like setLicensed and setNotLicensed, it
     * updates the database row and the field before notifying, so the listener already sees both.
     */
    public void setUnknownLicense()
    {
        _DBHelper.updateValueByName("license", "unknown_licensed");
        setLicenseState(LicenseState.LICENSE_UNKNOWN);
        onLicenseVerifyListener.onVerified(LicenseState.LICENSE_UNKNOWN);
    }


    /**
     * Called only from the worker thread, after a 200 reply.
     */
    private void setLicensed()
    {
        // обновляем поле в базе данных, что нен ужно выводить диалог не лицензированного устройства
        _DBHelper.updateValueByName("license", "licensed");
        setLicenseState(LicenseState.LICENSED);
        onLicenseVerifyListener.onVerified(LicenseState.LICENSED);
    }


    /**
     * Called only from the worker thread, after a 404 reply.
     */
    private void setNotLicensed()
    {
        // обновляем поле в базе данных, что устройство не лицензировано
        _DBHelper.updateValueByName("license", "not_licensed");
        setLicenseState(LicenseState.NOT_LICENSED);
        onLicenseVerifyListener.onVerified(LicenseState.NOT_LICENSED);
    }
}
