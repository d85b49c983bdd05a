/*
 * Holds one app update's details: version, release text, download location, checksum, size and
 * flags, plus the path of a local package file. It is a plain mutable bean that validates nothing.
 * It implements Serializable so it can be written out with Java serialization.
 */
package com.solvavo.solvavo.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppUpdateInfo implements Serializable {
    private String versionName;
    private int versionCode;
    private String releaseTitle;
    private String releaseNotes;
    /**
     * Starts as an empty list, so getWhatsNew returns non-null until setWhatsNew stores another
     * reference, which may be null. The getter hands out this same list, so a caller's changes
     * alter this object.
     */
    private List<String> whatsNew = new ArrayList<>();
    private String downloadUrl;
    private String sha256;
    private long fileSize;
    private boolean mandatory;
    private boolean updateAvailable;
    /**
     * Changed only through setReadyToInstall. Nothing here ties it to localApkPath or
     * updateAvailable, so each flag is set separately.
     */
    private boolean isReadyToInstall;
    private String localApkPath;

    public String getDownloadUrl() { return downloadUrl; }
    public long getFileSize() { return fileSize; }
    public String getLocalApkPath() { return localApkPath; }
    public String getReleaseNotes() { return releaseNotes; }
    public String getReleaseTitle() { return releaseTitle; }
    public String getSha256() { return sha256; }
    public int getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
    public List<String> getWhatsNew() { return whatsNew; }
    
    public boolean isMandatory() { return mandatory; }
    public boolean isReadyToInstall() { return isReadyToInstall; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public void setLocalApkPath(String localApkPath) { this.localApkPath = localApkPath; }
    public void setMandatory(boolean mandatory) { this.mandatory = mandatory; }
    public void setReadyToInstall(boolean readyToInstall) { this.isReadyToInstall = readyToInstall; }
    public void setReleaseNotes(String releaseNotes) { this.releaseNotes = releaseNotes; }
    public void setReleaseTitle(String releaseTitle) { this.releaseTitle = releaseTitle; }
    public void setSha256(String sha256) { this.sha256 = sha256; }
    public void setUpdateAvailable(boolean updateAvailable) { this.updateAvailable = updateAvailable; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public void setWhatsNew(List<String> whatsNew) { this.whatsNew = whatsNew; }
}
