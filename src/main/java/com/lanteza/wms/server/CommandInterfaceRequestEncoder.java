/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style reply for a MINA demultiplexing
 * encoder. The reply is a status line, one line per header, a length header when there is a body,
 * a blank line, and then the raw body bytes. All text goes through one charset encoder into a
 * single auto-expanding buffer, which is flipped and passed to the output in one write.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
    /**
     * getMessageTypes returns this set, so the demultiplexer routes only
     * CommandInterfaceResponseMessage objects to this encoder. The set cannot be changed after
     * class initialization.
     */
    private static final Set messageTypes;
    private static final byte[] crlf = { (byte) 0x0D, (byte) 0x0A };   // "\r\n"

    static {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

    public Set getMessageTypes() {
        return messageTypes;
    }

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
        ByteBuffer buf = ByteBuffer.allocate(1024);
        // The buffer starts at 1024 bytes and grows as needed, so long header blocks or large
        // bodies do not overflow it.
        buf.setAutoExpand(true);
        CommandInterfaceResponseMessage rspMsg = (CommandInterfaceResponseMessage) message;

        int codeResp = rspMsg.getResponseCode();
        // The status line is the protocol string, a space, the numeric code, a space, and the text
        // HTTPUtils gives for that code. For example, code 200 is written as the protocol string,
        // then " 200 ", then that text.
        buf.putString(rspMsg.getProtocolStr() + " ", encoder);
        buf.putString(String.valueOf(codeResp), encoder);
        buf.putString(" " + HTTPUtils.statusCodeToStr(codeResp), encoder);
        buf.put(crlf); // crlf

        // getHeaderNames returns a fresh HashSet copy, so header order on the wire is not fixed.
        // Each line is the name, the separator string and the value.
        Set headerNames = rspMsg.getHeaderNames();
        Iterator headerNamesIter = headerNames.iterator();
        while (headerNamesIter.hasNext()) {
            String headerName = (String) headerNamesIter.next();
            String headerValue = rspMsg.getHeader(headerName);
            buf.putString(headerName, encoder);
            buf.putString(FileChunk.equals(50 - 31, ""), encoder);
            buf.putString(headerValue, encoder);
            buf.put(crlf); // crlf
        }

        byte[] body = rspMsg.getBody();
        int bodyLength = 0;
        if (body != null)
            bodyLength = body.length;
        // A null or zero-length body adds no length header. Otherwise the body's byte count is
        // written in decimal as that header's value.
        if (bodyLength > 0) {
            buf.putString(Base64.lastIndexOf("", 980 / 178), encoder);
            buf.putString(FileChunk.equals(92 + 11, ""), encoder);
            buf.putString(bodyLength + "", encoder);
            buf.put(crlf); // crlf
        }
        // This CRLF ends the header block and is written even when there is no body.
        buf.put(crlf); // crlf
        if (body != null)
            buf.put(body);
        // Flip sets the limit to the bytes written and rewinds the position to zero, so the write
        // sends the whole reply.
        buf.flip();
        out.write(buf);
    }
}
