/*
 * Holds the details a peer needs to join a shared hotspot transfer: address, network name,
 * password, port, token, transfer version, key management type, platform and model. toUrl writes
 * them as one link with fixed query keys in a fixed order, and parse reads such a link back. parse
 * finds each value as the text between its own key and the next key, so it depends on toUrl's key
 * order. Fields are public and also have setters, so a caller can fill them either way before
 * calling toUrl.
 */
package app.hotspot;

import android.text.TextUtils;

import app.permission.Logger;

public class QRCodeInfo {
    public String ip;
    public String ssid;
    public String password;
    /**
     * Stays -1 when a code carries no parseable port; readers reject that.
     */
    public int port = -1;
    public String token;
    public int transferVersion;
    public String platform;
    public String model;
    /**
     * Like port, stays -1 when the link has no parseable value. transferVersion, by contrast,
     * defaults to 0.
     */
    public int keyMgmtType = -1;

    public String getIp() {
        return this.ip;
    }

    public int getKeyMgmtType() {
        return this.keyMgmtType;
    }

    public String getModel() {
        return this.model;
    }

    public String getPassword() {
        // Returns "" for a null or empty password so callers never get null; getSsid does the
        // same, but getIp and getToken can return null.
        return TextUtils.isEmpty(this.password) ? "" : this.password;
    }

    public int getPort() {
        return this.port;
    }

    public String toUrl() {
        // Values are concatenated without escaping, and a null field is written as "null". parse
        // can only recover a value that contains none of the other keys, such as "&port=".
        return "http://share.example/musicLink?ip=" + this.ip + "&ssid=" + this.ssid + "&pwd=" + this.password + "&port=" + this.port + "&code=" + this.token + "&transfer_version=" + this.transferVersion + "&key_mgmt_type=" + this.keyMgmtType + "&key_platform=" + this.platform + "&key_model=" + this.model;
    }

    public String getSsid() {
        return TextUtils.isEmpty(this.ssid) ? "" : this.ssid;
    }

    public String getToken() {
        return this.token;
    }

    /**
     * Fills this instance in place and returns it, so a reused object keeps earlier values for any
     * field the new link skips.
     */
    public QRCodeInfo parse(String value) {
        // Rejects null, empty or foreign links. The pwd check requires indexOf to equal
        // lastIndexOf, which lets through at most one "&pwd=", including none (both are -1).
        // Rejected input returns null.
        if (!TextUtils.isEmpty(value) && value.startsWith("http://share.example/musicLink?") && value.indexOf("&pwd=") == value.lastIndexOf("&pwd=")) {
            try {
                int beginIndex = value.indexOf("?ip=") + 4;
                int endIndex = value.indexOf("&ssid=");
                // Skips the field when the next key is missing (-1) or comes earlier, leaving the
                // previous value in place.
                if (endIndex >= beginIndex) {
                    this.ip = value.substring(beginIndex, endIndex);
                }

                beginIndex = value.indexOf("&ssid=") + 6;
                endIndex = value.indexOf("&pwd=");
                if (endIndex >= beginIndex) {
                    this.ssid = value.substring(beginIndex, endIndex);
                }

                beginIndex = value.indexOf("&pwd=") + 5;
                endIndex = value.indexOf("&port=");
                if (endIndex >= beginIndex) {
                    this.password = value.substring(beginIndex, endIndex);
                }

                beginIndex = value.indexOf("&port=") + 6;
                endIndex = value.indexOf("&code=");
                if (endIndex >= beginIndex) {
                    try {
                        // An empty or non-numeric value throws here and leaves port unchanged, -1
                        // on a fresh object.
                        this.port = Integer.parseInt(value.substring(beginIndex, endIndex));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                beginIndex = value.indexOf("&code=") + 6;
                endIndex = value.indexOf("&transfer_version=");
                if (endIndex >= beginIndex) {
                    this.token = value.substring(beginIndex, endIndex);
                }

                beginIndex = value.indexOf("&transfer_version=") + 18;
                endIndex = value.indexOf("&key_mgmt_type=");
                if (endIndex >= beginIndex) {
                    try {
                        this.transferVersion = Integer.parseInt(value.substring(beginIndex, endIndex));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                beginIndex = value.indexOf("&key_mgmt_type=") + 15;
                endIndex = value.indexOf("&key_platform=");
                // Older codes end with key_mgmt_type and carry no platform or model.
                boolean end = false;
                // Without "&key_platform=", key_mgmt_type runs to the end of the string and the
                // early return below leaves platform and model unset.
                if (endIndex == -1) {
                    endIndex = value.length();
                    end = true;
                }

                if (endIndex >= beginIndex) {
                    try {
                        this.keyMgmtType = Integer.parseInt(value.substring(beginIndex, endIndex));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if (end) {
                    Logger.log("QCode", "parse QRCodeInfo, key_mgmt_type is the end, no need to continue parse");
                    return this;
                }

                beginIndex = value.indexOf("&key_platform=") + 14;
                endIndex = value.indexOf("&key_model=");
                if (endIndex >= beginIndex) {
                    this.platform = value.substring(beginIndex, endIndex);
                }

                // The model takes everything after "&key_model=" up to the end of the link.
                beginIndex = value.indexOf("&key_model=") + 11;
                endIndex = value.length();
                if (endIndex >= beginIndex) {
                    this.model = value.substring(beginIndex, endIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this;
        } else {
            return null;
        }
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKeyMgmtType(int keyMgmtType) {
        this.keyMgmtType = keyMgmtType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTransferVersion(int transferVersion) {
        this.transferVersion = transferVersion;
    }

    @Override
    public String toString() {
        return "QRCodeInfo{mIp='" + this.ip + '\'' + ", mSsid='" + this.ssid + '\'' + ", mPassword='" + this.password + '\'' + ", mPort=" + this.port + ", mToken='" + this.token + '\'' + ", mTransferVersion=" + this.transferVersion + ", mPlatform=" + this.platform + ", mModel=" + this.model + '}';
    }
}
