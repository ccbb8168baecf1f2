/*
 * Holds one parsed command-interface request: method, path, protocol string, declared content
 * length, headers, query parameters, raw body and the MINA session it arrived on. Headers and
 * query parameters each use two maps. One is keyed by the name as given, and the other maps the
 * lowercased name to that spelling, which makes getHeader and getQueryParam case-insensitive.
 * Query parameters exist only after decodeMessage has parsed the path set through setPath; until
 * then getQueryParam returns null.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {
    private String path = "";
    private String method = "";
    private String protocolStr = FileChunk.equals(118 - 107, "");
    /**
     * Stays zero until setContentLength is called; nothing in this class derives it from the
     * headers or the body.
     */
    private int contentLength = 0;

    private Map<String, String> headerMap = new HashMap<String, String>();
    /**
     * Maps a lowercased name to the spelling last passed to setHeader, while headerMap keeps every
     * spelling. After setHeader("Foo", a) and setHeader("FOO", b), getHeaderNames returns both
     * names but getHeader("foo") returns b.
     */
    private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>(); // lowercased key

    private Map<String, String> queryParams = new HashMap<String, String>();
    private Map<String, String> lowerCaseQueryNames = new HashMap<String, String>();

    private byte[] body = null;

    private IoSession ioSession = null;

    public CommandInterfaceRequestMessage() {
    }

    /**
     * Takes the text after the position found in path, splits it with HTTPUtils.splitQueryStr, and
     * copies each pair into both query maps. Any exception is swallowed, so pairs copied before
     * the failure stay and the rest are lost. Repeated calls add to the maps rather than clearing
     * them.
     */
    public void decodeMessage() {
        try {
            if (path != null) {
                int queryPos = path.indexOf("");
                if (queryPos >= 0) {
                    Map queryParamMap = HTTPUtils.splitQueryStr(path.substring(queryPos + 1));
                    if (queryParamMap != null) {
                        Iterator<String> queryParamMapIter = queryParamMap.keySet().iterator();
                        while (queryParamMapIter.hasNext()) {
                            String queryParamName = queryParamMapIter.next();
                            ((Map) queryParams).put(queryParamName, queryParamMap.get(queryParamName));
                            lowerCaseQueryNames.put(queryParamName.toLowerCase(), queryParamName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void setHeader(String name, String value) {
        headerMap.put(name, value);
        lowerCaseHeaderNames.put(name.toLowerCase(), name);
    }

    /**
     * Looks up the stored spelling through the lowercase index, then the value, and returns null
     * for unknown names. A null name throws NullPointerException from toLowerCase.
     */
    public String getHeader(String name) {
        String listValue = null;
        String headerName = lowerCaseHeaderNames.get(name.toLowerCase());
        if (headerName != null) {
            listValue = headerMap.get(headerName);
        }
        return listValue;
    }

    public String getQueryParam(String name) {
        String listValue = null;
        String queryName = lowerCaseQueryNames.get(name.toLowerCase());
        if (queryName != null) {
            listValue = queryParams.get(queryName);
        }
        return listValue;
    }

    /**
     * Returns a new set, so callers may change it without affecting the request.
     */
    public Set<String> getQueryNames() {
        Set<String> names = new HashSet<String>();
        names.addAll(queryParams.keySet());
        return names;
    }

    public Set<String> getHeaderNames() {
        Set<String> names = new HashSet<String>();
        names.addAll(headerMap.keySet());
        return names;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocolStr() {
        return protocolStr;
    }

    public void setProtocolStr(String protocolStr) {
        this.protocolStr = protocolStr;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Returns the live map. Entries put into it directly are not in the lowercase index, so
     * getHeader will not find them.
     */
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public IoSession getIoSession() {
        return ioSession;
    }

    public void setIoSession(IoSession ioSession) {
        this.ioSession = ioSession;
    }
}
