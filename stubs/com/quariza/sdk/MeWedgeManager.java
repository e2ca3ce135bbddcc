package com.quariza.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the scanner device's SDK (wedge profiles): not the device's code. Only the members
 * the app calls; profiles and their parameters are kept in memory for the whole process, as the
 * device keeps them for every app. Parameter 2 (the action of the scan broadcast) and 3 (the extra
 * that holds the data) start at this stand-in's device defaults.
 */
public class MeWedgeManager {
    public static final String DEFAULT_SCAN_ACTION = "com.quariza.sdk.action.SCAN_RESULT";
    public static final String DEFAULT_DATA_EXTRA = "barcode_string";

    private static final List<String> PROFILES = new ArrayList<>();
    private static final List<List<String>> APPS = new ArrayList<>();
    private static final List<Map<Integer, Integer>> INTS = new ArrayList<>();
    private static final List<Map<Integer, String>> STRINGS = new ArrayList<>();
    private static final Map<String, String> SYMBOLOGIES = new HashMap<>();
    private static boolean enabled;

    public boolean enableMeWedge(boolean enable) {
        enabled = enable;
        return true;
    }

    public List<String> getProfileNameList() {
        return new ArrayList<>(PROFILES);
    }

    public boolean createProfile(String name) {
        if (PROFILES.contains(name)) return false;
        PROFILES.add(name);
        APPS.add(new ArrayList<String>());
        INTS.add(new HashMap<Integer, Integer>());
        Map<Integer, String> strings = new HashMap<>();
        strings.put(2, DEFAULT_SCAN_ACTION);
        strings.put(3, DEFAULT_DATA_EXTRA);
        STRINGS.add(strings);
        return true;
    }

    public boolean addAssociatedApp(String profile, String packageName) {
        int index = getProfileIDByName(profile);
        if (index < 0) return false;
        APPS.get(index).add(packageName);
        return true;
    }

    public int getProfileIDByName(String name) {
        return PROFILES.indexOf(name);
    }

    public boolean setProfileParameterInt(int profile, int key, int value) {
        if (profile < 0 || profile >= PROFILES.size()) return false;
        INTS.get(profile).put(key, value);
        return true;
    }

    public boolean setProfileParameterString(int profile, int key, String value) {
        if (profile < 0 || profile >= PROFILES.size()) return false;
        STRINGS.get(profile).put(key, value);
        return true;
    }

    public int getProfileParameterInt(int profile, int key) {
        Integer value = INTS.get(profile).get(key);
        return value == null ? 0 : value;
    }

    public String getProfileParameterString(int profile, int key) {
        return STRINGS.get(profile).get(key);
    }

    public boolean setProfileSymbologyProperty(int profile, String symbology, String property, String value) {
        if (profile < 0 || profile >= PROFILES.size()) return false;
        SYMBOLOGIES.put(profile + "/" + symbology + "/" + property, value);
        return true;
    }
}
