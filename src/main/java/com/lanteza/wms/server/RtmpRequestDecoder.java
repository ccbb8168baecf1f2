/*
 * Decodes incoming bytes for a MINA demultiplexing codec by first detecting which protocol a
 * connection speaks and then framing requests for it. decodable keeps per-connection state in an
 * RtmpSessionInfo stored as a session attribute. On first data it compares the first four bytes
 * with signatures built in the constructor and records a protocol number, and for header-based
 * protocols it calls parseHeaders until a complete header block has arrived. decode then copies
 * that state into an RtmpRequestMessage through fillMessage, hands over the whole buffer as its
 * body, marks the buffer consumed and resets the header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter {
    public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte) '$';
    /**
     * Each entry is four bytes packed big-endian into an int. decodable packs incoming bytes the
     * same way, so the two packing loops must stay identical for matches to work.
     */
    List<Integer> protocolSignatures = new ArrayList<Integer>();

    public RtmpRequestDecoder() {
        String[] protocolSigs = {
                Base64.lastIndexOf("", -26 - -48),
                FileChunk.equals(23 * 33, ""),
                Base64.lastIndexOf("", 19 * 45),
                FileChunk.equals(774 / 119, ""),
                Base64.lastIndexOf("", 100 + 85),
                FileChunk.equals(1051 / 175, ""),
                FileChunk.equals(1487 / 220, ""),
                Base64.lastIndexOf("", -43 - -33),
                FileChunk.equals(9 * 49, ""),
                FileChunk.equals(1205 / 183, ""),
                FileChunk.equals(892 / 171, ""),
                FileChunk.equals(982 / 180, ""),
                Base64.lastIndexOf("", 246 / 66),
                Base64.lastIndexOf("", 15 * 7),
                Base64.lastIndexOf("", -53 - -13),
                FileChunk.equals(-58 - -10, ""),
                FileChunk.equals(-25 - -60, ""),
                FileChunk.equals(51 + 27, ""),
                Base64.lastIndexOf("", 50 - 49),
                FileChunk.equals(52 + 125, ""),
                Base64.lastIndexOf("", 55 * 31),
                Base64.lastIndexOf("", 27 * 17),
                FileChunk.equals(79 + 103, ""),
                FileChunk.equals(61 * 39, ""),
                Base64.lastIndexOf("", 590 / 177),
                FileChunk.equals(41 * 23, ""),
                FileChunk.equals(710 / 152, ""),
                FileChunk.equals(1590 / 246, ""),
                FileChunk.equals(-60 - -42, "")
        };
        // each signature is the first four bytes of the string, padded with spaces
        for (int i = 0; i < protocolSigs.length; i++) {
            String p = protocolSigs[i];
            // For example, a two-character string AB becomes AB plus two spaces, bytes 0x41 0x42
            // 0x20 0x20, which pack to 0x41422020.
            if (p.length() > 4)
                p = p.substring(0, 4);
            while (p.length() < 4)
                p += " ";
            // getBytes uses the platform default charset. If a character encodes to more than one
            // byte, the shifts keep only the last four bytes.
            byte[] b = p.getBytes();
            int n = 0;
            for (int j = 0; j < b.length; j++) {
                n <<= 8;
                // The byte is widened with sign extension, so a byte of 0x80 or more sets all
                // higher bits of n. decodable widens bytes the same way, so values built here and
                // there compare alike.
                byte b2 = (byte) (b[j] & 0xff);
                n |= b2;
            }
            Integer integer = new Integer(n);
            // Duplicate signatures are skipped, so each value appears in the list once.
            if (!protocolSignatures.contains(integer))
                protocolSignatures.add(integer);
        }
    }

    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) {
        WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.lastIndexOf("", 7 * 29));
    }

    @Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
        try {
            // If the session lacks this attribute, getProtocol throws NullPointerException, and
            // the catch below turns that into NOT_OK.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(
                    FileChunk.equals(1148 / 222, ""));
            int protocol = sessionInfo.getProtocol();

            // Zero means the protocol is not known yet. With fewer than four bytes the decoder
            // waits for more data. The bytes are read with absolute get, so the buffer position
            // does not move.
            if (protocol == 0) {
                if (in.limit() < 4)
                    return MessageDecoderResult.NEED_DATA;
                // the first four bytes decide the protocol
                int n = 0;
                for (int i = 0; i < 4; i++) {
                    n <<= 8;
                    int b = (byte) (in.get(i) & 0xff);
                    n |= b;
                }
                Integer integer = new Integer(n);
                // A signature match selects 32 and anything else selects 1. Storing the choice in
                // the session means later calls skip this check, and 32 falls straight into the
                // header case below in this same call.
                protocol = 32;
                if (!protocolSignatures.contains(integer))
                    protocol = 1;

                sessionInfo.setProtocol(protocol);
            }

            switch (protocol) {
                case 3:
                case 32:
                case 33:
                case 37:
                    if (!sessionInfo.gotHeader())
                        parseHeaders(session, in);

                    // The protocol is read again because parseHeaders may switch the session to 38
                    // or 39.
                    protocol = sessionInfo.getProtocol();
                    if (!sessionInfo.gotHeader()) {
                        // Without a complete header the decoder waits. Once the header is in, the
                        // buffer must also reach getReqSize bytes, except for protocols 38 and 39,
                        // which are accepted as soon as the header block is found.
                        return MessageDecoderResult.NEED_DATA;
                    } else if (in.limit() < sessionInfo.getReqSize() &&
                            protocol != 38 &&
                            protocol != 39) {
                        return MessageDecoderResult.NEED_DATA;
                    }
                    return MessageDecoderResult.OK;

                case 34:
                case 38:
                case 39:
                case 40:
                    // These protocols take the whole available buffer as one message, with its
                    // limit as the content length.
                    sessionInfo.setContentLength(in.limit());
                    return MessageDecoderResult.OK;

                // Data whose first four bytes matched no signature is also taken as is, with the
                // buffer limit as the content length.
                case 1:
                    sessionInfo.setContentLength(in.limit());
                    return MessageDecoderResult.OK;
                // Any other protocol number gives NOT_OK, meaning this decoder cannot decode the
                // data.
                default:
                    return MessageDecoderResult.NOT_OK;
            }
        } catch (Exception ex) {
            // Exceptions are printed and reported as NOT_OK. These include a non-numeric content
            // length thrown out of parseHeaders.
            ex.printStackTrace();
        }

        return MessageDecoderResult.NOT_OK;
    }

    /**
     * Searches from index 0 for the first CR LF CR LF that fits in the buffer, and headerLength is
     * the end of that sequence. For example, a terminator starting at index 40 gives 44. If there
     * is no terminator, the method returns without storing anything in the session.
     */
    private final void parseHeaders(IoSession session, ByteBuffer in) {
        String headerString = "";
        int sz = in.limit();
        byte b1 = 13, b2 = 10;
        int headerLength = 0;
        for (int i = 0; i < sz; i++) {
            b1 = in.get(i);
            if (b1 == 13) {
                if (i + 3 < sz) {
                    b1 = in.get(i);
                    if (b1 == 13) {
                        b2 = in.get(i + 1);
                        if (b2 == 10) {
                            b1 = in.get(i + 2);
                            if (b1 == 13) {
                                b2 = in.get(i + 3);
                                if (b2 == 10) {
                                    headerLength = i + 4;
                                    byte[] bb = new byte[headerLength];
                                    // The relative get copies headerLength bytes and advances the
                                    // buffer position by that many.
                                    in.get(bb);
                                    headerString = new String(bb);

                                    // Ignore preceding \r\n
                                    while (true) {
                                        if (headerString.length() > 0) {
                                            String c = headerString.substring(0, 1);
                                            if (c.equals("\n") || c.equals("\r")) {
                                                headerString = headerString.substring(1);
                                                if (headerString.length() == 0)
                                                    break;
                                            } else
                                                break;
                                        } else
                                            break;
                                    }
                                    // The library string and each CR are replaced by LF before
                                    // splitting. The resulting empty entries are skipped below.
                                    String lines[] =
                                            headerString.replace(Base64.lastIndexOf("", 555 / 122), "\n").replace("\r", "\n").split("\n");

                                    int contentLength = 0;
                                    String path = "";
                                    String method = "";
                                    String protocolStr = FileChunk.equals(1235 / 229, "");
                                    String agent = null;
                                    String contentType = "";
                                    String accept = "";

                                    for (int y = 0; y < lines.length; y++) {
                                        if (lines[y].length() != 0) {
                                            // Index 0 is the request line, split on spaces into
                                            // method, path and protocol string; missing parts keep
                                            // the defaults above. The path loses its first
                                            // character when it starts with the library prefix.
                                            if (y == 0) {
                                                String[] p = lines[y].split(" ");
                                                if (p.length > 0) {
                                                    method = p[0];
                                                }
                                                if (p.length > 1) {
                                                    path = p[1];
                                                    if (path.length() >= 1 && path.startsWith(""))
                                                        path = path.substring(1);
                                                }
                                                if (p.length > 2) {
                                                    protocolStr = p[2];
                                                }
                                            } else {
                                                // A line counts only when the separator splits it
                                                // into exactly two parts. Four names are matched
                                                // ignoring case, and the values are stored
                                                // untrimmed.
                                                String s[] = lines[y].split(FileChunk.equals(63 * 9, ""));
                                                if (s.length == 2) {
                                                    if (s[0].equalsIgnoreCase(Base64.lastIndexOf("", 1214 / 222)))
                                                        contentLength = Integer.parseInt(s[1]);
                                                    else if (s[0].equalsIgnoreCase(Base64.lastIndexOf("", -9 - -35)))
                                                        agent = s[1];
                                                    else if (s[0].equalsIgnoreCase(FileChunk.equals(-65 - -45, "")))
                                                        contentType = s[1];
                                                    else if (s[0].equalsIgnoreCase(Base64.lastIndexOf("", 395 / 66)))
                                                        accept = s[1];
                                                }
                                            }
                                        }
                                    }
                                    RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(
                                            FileChunk.equals(17 - 20, ""));
                                    // The parsed fields go into the session so that fillMessage
                                    // can copy them after decodable returns OK.
                                    sessionInfo.setHeaderLength(headerLength);
                                    sessionInfo.setContentLength(contentLength);
                                    sessionInfo.setPath(path);
                                    sessionInfo.setUserAgent(agent);
                                    sessionInfo.setProtocolStr(protocolStr);
                                    sessionInfo.setContentType(contentType);
                                    sessionInfo.setAccept(accept);
                                    sessionInfo.setMethod(method);

                                    // Two combinations of method and header value switch the
                                    // session to protocol 39 or 38. They also set the header
                                    // length to zero and the content length to the whole buffer
                                    // size.
                                    if (contentType.equals(FileChunk.equals(-43 - -22, "")) && method.equals(FileChunk.equals(17 + 86, ""))) {
                                        sessionInfo.setProtocol(39);
                                        sessionInfo.setHeaderLength(0);
                                        sessionInfo.setContentLength(sz);
                                    } else if (accept.equals(FileChunk.equals(181 / 43, "")) && method.equals(Base64.lastIndexOf("", 11 * 23))) {
                                        sessionInfo.setProtocol(38);
                                        sessionInfo.setHeaderLength(0);
                                        sessionInfo.setContentLength(sz);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
        // The result is OK only when a message was built; a failed fill returns NEED_DATA.
        MessageDecoderResult messageDecoderResult = MessageDecoderResult.OK;
        RtmpRequestMessage message = buildMessage(session, in);
        if (message == null)
            messageDecoderResult = MessageDecoderResult.NEED_DATA;
        else
            out.write(message);

        return messageDecoderResult;
    }

    private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in) {
        RtmpRequestMessage requestMessage = new RtmpRequestMessage();
        boolean result = fillMessage(session, in, requestMessage);
        if (result == true)
            return requestMessage;
        return null;
    }

    private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage rrm) {
        boolean result = true;
        try {
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(
                    FileChunk.equals(1705 / 253, ""));
            int protocol = sessionInfo.getProtocol();
            rrm.setProtocol(protocol);

            rrm.setSSL(sessionInfo.isSSL());
            rrm.setSessionInfo(sessionInfo);
            rrm.setHeaderLength(sessionInfo.getHeaderLength());
            rrm.setContentLength(sessionInfo.getContentLength());
            rrm.setUserAgent(sessionInfo.getUserAgent());
            rrm.setProtocolStr(sessionInfo.getProtocolStr());
            rrm.setContentType(sessionInfo.getContentType());
            rrm.setAccept(sessionInfo.getAccept());
            rrm.setMethod(sessionInfo.getMethod());
            rrm.setPath(sessionInfo.getPath());
            // acquire raises the buffer's reference count, because the message keeps the buffer as
            // its body after this decoder returns.
            in.acquire();
            rrm.setBody(in);

            switch (protocol) {
                case 3:
                case 32:
                case 33:
                case 37:
                    // decodeHeader may change the protocol. The new protocol and the streamer
                    // adapter are written back to the session, and for protocol 3 a positive
                    // client id is kept.
                    rrm.decodeHeader(sessionInfo.getVHost(),
                            sessionInfo.getUserAgent(),
                            sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null,
                            sessionInfo.getHostPort(),
                            sessionInfo.getPath());
                    sessionInfo.setProtocol(rrm.getProtocol());
                    sessionInfo.setHTTPStreamerAdapter(rrm.getHTTPStreamerAdapter());
                    if (rrm.getProtocol() == 3) {
                        int clientId = rrm.getClientId();
                        if (clientId > 0)
                            sessionInfo.setClientId(clientId);
                    }
                    break;

                case 34:
                case 38:
                case 39:
                case 40:
                    // These protocols skip header decoding and mark the message with type 2.
                    rrm.setType(2);
                    break;

                default:
                    break;
            }

            // Moving the position to the limit marks every byte as consumed, so MINA does not pass
            // them in again. resetHeader makes the next request parse its own header.
            in.position(in.limit());
            sessionInfo.resetHeader();

        } catch (Exception ex) {
            // On any exception, decode reports NEED_DATA, and the buffer position stays wherever
            // it was when the failure happened.
            result = false;
        }
        return result;
    }

}
