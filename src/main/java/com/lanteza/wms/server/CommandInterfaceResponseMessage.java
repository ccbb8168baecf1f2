/*
 * Carries a reply for CommandInterfaceRequestEncoder: protocol string, status code (200 unless
 * changed), headers, body and an encryption key. Headers use the same pair of maps as the request
 * class. getHeader is therefore case-insensitive and returns the value set last among spellings
 * that differ only in case, while getHeaderNames lists every stored spelling.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {
    private String protocolStr = FileChunk.equals(1083 / 241, "");
    private int responseCode = 200;

    private Map<String, String> headerMap = new HashMap<String, String>();
    private Map<String, String> lowerCaseHeaderNames = new HashMap<String, String>(); // lowercased key
    private byte[] body = null;
    private byte[] encryptionKey = null;

    public CommandInterfaceResponseMessage() {
    }

    public void setHeader(String name, String value) {
        headerMap.put(name, value);
        lowerCaseHeaderNames.put(name.toLowerCase(), name);
    }

    public String getHeader(String name) {
        String listValue = null;
        String headerName = lowerCaseHeaderNames.get(name.toLowerCase());
        if (headerName != null) {
            listValue = headerMap.get(headerName);
        }
        return listValue;
    }

    /**
     * Returns a copy. The encoder iterates over it, so this HashSet's order decides the order of
     * headers on the wire.
     */
    public Set<String> getHeaderNames() {
        Set<String> names = new HashSet<String>();
        names.addAll(headerMap.keySet());
        return names;
    }

    public String getProtocolStr() {
        return protocolStr;
    }

    public void setProtocolStr(String protocolStr) {
        this.protocolStr = protocolStr;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Encodes the text with the charset named by the Base64 call. If encoding throws, for example
     * on a null string, the exception is swallowed and the previous body stays.
     */
    public void setBody(String strData) {
        try {
            this.body = strData.getBytes(Base64.lastIndexOf("", 66 + 74));
        } catch (Exception e) {
        }

    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

}
