/*
 * Carries a headunit firmware bundle's state as a plain data holder. It records the bundle's
 * build, version and filename, the URL to fetch it from, its MD5 checksum, two nRF dash firmware
 * entries and download progress. Each value lives in a public field that its getter and setter
 * read and write directly, so field access and bean access always see the same value. Every field
 * has a wrapper or reference type, so it stays null until set, and no method checks or derives one
 * value from another.
 */
package net.valderex.services.users.headunit;

import net.valderex.services.users.headunit.dash.DashFirmwareNrf;

/**
 * API-bean describing headunit firmware state.
 */
public class VUserHeadunitFirmware {
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// Fields
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////


    public Double build;
    /**
     * Bundle filename
     */
    public String filename;
    /**
     * nRF dash firmware.
     */
    public DashFirmwareNrf dash;
    /**
     * Secondary nRF dash firmware, in addition to `dash`.
     */
    public DashFirmwareNrf dash2;
    /**
     * The chunk counts are stored independently. Nothing here keeps chunksCompletedCount within
     * chunksTotalCount, so any consistency between them is up to whoever sets them.
     */
    public Integer chunksCompletedCount;
    public Integer chunksTotalCount;
    /**
     * progress is its own stored Float, not computed from the chunk counts, so it can disagree
     * with them unless the caller keeps them in step.
     */
    public Float progress;
    /**
     * Bundle download URL
     */
    public String url;
    /**
     * MD5 checksum of the bundle
     */
    public String md5;
    /**
     * Bundle version
     */
    public String version;


    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////// GEN: Getters/Setters
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    public Double getBuild() {
        return build;
    }

    public Integer getChunksCompletedCount() {
        return chunksCompletedCount;
    }

    public Integer getChunksTotalCount() {
        return chunksTotalCount;
    }

    public void setBuild(Double build) {
        this.build = build;
    }

    public void setChunksCompletedCount(Integer chunksCompletedCount) {
        this.chunksCompletedCount = chunksCompletedCount;
    }

    public void setChunksTotalCount(Integer chunksTotalCount) {
        this.chunksTotalCount = chunksTotalCount;
    }

    public DashFirmwareNrf getDash() {
        return dash;
    }

    public DashFirmwareNrf getDash2() {
        return dash2;
    }

    public void setDash(DashFirmwareNrf dash) {
        this.dash = dash;
    }

    /**
     * dash and dash2 are separate references, so setting one never touches the other, and either
     * may be null on its own.
     */
    public void setDash2(DashFirmwareNrf dash2) {
        this.dash2 = dash2;
    }

    public String getFilename() {
        return filename;
    }

    public String getMd5() {
        return md5;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Float getProgress() {
        return progress;
    }

    public void setProgress(Float progress) {
        this.progress = progress;
    }


}
