/*
 * Bundles the settings for one Wi-Fi network so they can pass through an Android Parcel: SSID and
 * hidden flag, password and security mode, IP addressing (DHCP or static address, prefix, gateway
 * and two DNS servers), proxy mode with PAC URL or host and port, MAC randomization and an
 * exclusion list. The Parcel constructor and writeToParcel handle the same sixteen fields in the
 * same order, and any change to one must be mirrored in the other. Booleans travel as single
 * bytes.
 */
package com.quariza.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class WifiConfig implements Parcelable {

    /**
     * The three security constants are compile-time finals. The DHCP, STATIC and PROXY_* values
     * below are plain static ints.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_WPA = 2;
    public static int DHCP = 0;
    public static int STATIC = 1;
    public static int PROXY_NONE = 0;
    public static int PROXY_AUTO = 1;
    public static int PROXY_MANUAL = 2;


    public String ssid;
    public boolean hiddenSSID = false;

    public String password;
    public int SecurityMode;

    /**
     * Starts at 0, which equals DHCP, so a new config uses DHCP unless set to STATIC.
     */
    public int ipSetting = 0;
    public String static_ip;
    public int static_networkPrefixLength;
    public String static_gateway;
    public String static_dns1;
    public String static_dns2;

    /**
     * Starts at PROXY_NONE, read when each instance is created.
     */
    public int proxyMode = PROXY_NONE;
    public String pac_url;
    public String proxy_host;
    public String proxy_port;

    /**
     * Starts as true for a config built with the no-argument constructor. A parcel overwrites it
     * with whatever was written.
     */
    public boolean isRandomMac = true;

    public String exclusionList = "";

    public WifiConfig(){}

    /**
     * Reads the sixteen fields in writeToParcel's order. A mismatch would shift every later value
     * into the wrong field.
     */
    protected WifiConfig(Parcel in) {
        ssid = in.readString();
        // Any nonzero byte reads as true. writeToParcel only ever writes 1 or 0.
        hiddenSSID = in.readByte() != 0;
        password = in.readString();
        SecurityMode = in.readInt();
        ipSetting = in.readInt();
        static_ip = in.readString();
        static_networkPrefixLength = in.readInt();
        static_gateway = in.readString();
        static_dns1 = in.readString();
        static_dns2 = in.readString();
        proxyMode = in.readInt();
        pac_url = in.readString();
        proxy_host = in.readString();
        proxy_port = in.readString();
        isRandomMac = in.readByte() != 0;
        exclusionList = in.readString();
    }

    public static final Creator<WifiConfig> CREATOR = new Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel in) {
            return new WifiConfig(in);
        }

        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeString(ssid);
        // Parcel has no single-boolean write here, so true becomes byte 1 and false becomes byte
        // 0.
        parcel.writeByte((byte) (hiddenSSID ? 1 : 0));
        parcel.writeString(password);
        parcel.writeInt(SecurityMode);
        parcel.writeInt(ipSetting);
        parcel.writeString(static_ip);
        parcel.writeInt(static_networkPrefixLength);
        parcel.writeString(static_gateway);
        parcel.writeString(static_dns1);
        parcel.writeString(static_dns2);
        parcel.writeInt(proxyMode);
        parcel.writeString(pac_url);
        parcel.writeString(proxy_host);
        parcel.writeString(proxy_port);
        // Written last but one, just before exclusionList, matching the read at the end of the
        // Parcel constructor.
        parcel.writeByte((byte) (isRandomMac ? 1 : 0));
        parcel.writeString(exclusionList);
    }

    @Override
    public String toString() {
        return "WifiConfig{" +
                "ssid='" + ssid + '\'' +
                ", hiddenSSID=" + hiddenSSID +
                ", password='" + password + '\'' +
                ", SecurityMode=" + SecurityMode +
                ", ipSetting=" + ipSetting +
                ", static_ip='" + static_ip + '\'' +
                ", static_networkPrefixLength=" + static_networkPrefixLength +
                ", static_gateway='" + static_gateway + '\'' +
                ", static_dns1='" + static_dns1 + '\'' +
                ", static_dns2='" + static_dns2 + '\'' +
                ", proxyMode=" + proxyMode +
                ", pac_url='" + pac_url + '\'' +
                ", proxy_host='" + proxy_host + '\'' +
                ", proxy_port='" + proxy_port + '\'' +
                ", isRandomMac=" + isRandomMac +
                ", exclusionList='" + exclusionList + '\'' +
                '}';
    }
}
