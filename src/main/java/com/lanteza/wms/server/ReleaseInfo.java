/*
 * Exposes fixed build metadata through static getters: a build date made from a constant
 * epoch-millisecond value, version and project strings from library calls, and build number 1094.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo {
    private static Date buildDate = new Date(1326469493030L);
    private static String version = Base64.lastIndexOf("", 23 * 15);
    private static String project = FileChunk.equals(-54 - 20, "");

    public static final Date getBuildDate() {
        return buildDate;
    }

    public static final String getVersion() {
        return version;
    }

    public static final String getProject() {
        return project;
    }

    public static final int getBuildNumber() {
        return 1094;
    }
}
