/*
 * Imports settings from JSON fetched from a URL or read from a local file. readSettings picks the
 * source and parses it into a JSONObject, then passes it to saveSettingsFromJson. That method
 * restores the "system" object into the system config, stores it and rebuilds the scanner. It then
 * restores each typed entry of "sessions" into its session config. Failures are reported with
 * toasts.
 */
package rs.cc.misc;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.cc.Core;
import rs.cc.R;
import rs.cc.config.SessionConfig;

public class SettingsSaverHelper {

    private static final String ENCODING = "UTF-8";
    private static final String TAG = "SettingsSaverHelper";

    public static void readSettings(String path, Context context) {
        // Lowercasing makes the test case-insensitive, and the prefix also covers https; anything
        // else, such as a file path, goes to readFile.
        if (path.toLowerCase().startsWith("http")) {
            readUrl(path, context);
        } else {
            readFile(path, context);
        }
    }

    private static boolean saveSettingsFromJson(JSONObject parent, Context context) {
        try {
            if (parent.has("system")) {
                ClassORMHelper.restoreFields(parent.getJSONObject("system"), Core.getInstance().sysConfig());
                Core.getInstance().sysConfig().store();
                Log.d(TAG, "saveSettingsFromJson: ");
                // Rebuilt after store(), so the scanner is recreated once the new system values
                // are saved.
                Core.getInstance().rebuildScanner();
            }
            if (parent.has("sessions")) {
                JSONArray sessionsArray = parent.getJSONArray("sessions");
                for (int i = 0; i < sessionsArray.length(); i++) {
                    JSONObject sessionObject = sessionsArray.getJSONObject(i);
                    // Entries without TYPE, or whose type gives no config, are skipped without a
                    // message.
                    if (sessionObject.has("TYPE")) {
                        int type = sessionObject.getInt("TYPE");
                        SessionConfig config = Core.getClassForType(type);
                        if (config != null) {
                            // Each config is stored as soon as it is restored, so an exception on
                            // a later entry leaves earlier ones saved.
                            ClassORMHelper.restoreFields(sessionObject, config);
                            config.store();
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            Toast.makeText(context, R.string.json_reader_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private static void readUrl(String urlFile, Context context) {
        JSONObject parent = null;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(urlFile);

            // Reads on the calling thread.
            URLConnection urlConnection = url.openConnection();
            InputStream in = urlConnection.getInputStream();

            BufferedReader input = new BufferedReader(new InputStreamReader(in, ENCODING));

            String responseLine;
            // readLine strips line endings, so "\n" is appended again. JSON parsing does not
            // depend on these.
            while ((responseLine = input.readLine()) != null) {
                response.append(responseLine).append("\n");
            }
            input.close();
            String stringResponse = response.toString();
            Log.d(TAG, "readUrl: string response $response");
            parent = new JSONObject(stringResponse);
        } catch (Exception ex) {
            Log.e(TAG, "readUrl: ${e.localizedMessage}", ex);
            Toast.makeText(context, R.string.settings_import_error, Toast.LENGTH_LONG).show();
            // On a read or parse error nothing is saved.
            return;
        }
        if (parent == null) {
            parent = new JSONObject();
        }
        // The result is ignored here, so a URL import shows no success toast, only an error toast
        // on failure.
        saveSettingsFromJson(parent, context);
    }

    public static void readFile(String fileName, Context context)
    {
        FileInputStream fis;
        try {
            fis = new FileInputStream(fileName);

            // The buffer is sized from available() and filled by one read, then decoded with the
            // platform default charset rather than ENCODING.
            byte[] buffer = new byte[fis.available()];

            fis.read(buffer);

            fis.close();

            // The success toast appears only when saving returns true. A JSON syntax error thrown
            // here reaches the catch and shows the import error toast.
            if (saveSettingsFromJson(new JSONObject(new String(buffer)), context))
                Toast.makeText(context, R.string.file_read, Toast.LENGTH_LONG).show();
        } catch (Exception e)
        {
            Log.e("RDP", "File error ", e);
            Toast.makeText(context, R.string.settings_import_error, Toast.LENGTH_LONG).show();
        }
    }

}
