/*
 * Defines the fixed vocabulary of a W3C-style event log: field names, categories, event names,
 * numeric status codes and protocol labels, all as public static constants. Three arrays, FD_ALL,
 * CAT_ALL and EVT_ALL, are filled when the class initializes, by calling Base64.lastIndexOf and
 * FileChunk.equals with a string and an int argument per element. There are no methods and no
 * instances, so every member is read directly by other code. The literal constants need no setup,
 * but the arrays exist only once class initialization has run those calls in order.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static and public, so the class is used only as a namespace. The String and int
 * constants are compile-time constants, which Java copies into each class that uses them, so
 * changing a value means recompiling those callers too.
 */
public class WMSLoggerIDs
{

	// W3C Fields
    public static final String FD_x_event           = "x-event";
    public static final String FD_x_category        = "x-category";
    public static final String FD_date              = "date";
    public static final String FD_time              = "time";
    public static final String FD_tz                = "tz";
    public static final String FD_x_ctx             = "x-ctx";
    public static final String FD_x_ctx_override    = "x-ctx-override";
    public static final String FD_x_vhost           = "x-vhost";
    public static final String FD_x_app             = "x-app";
    public static final String FD_x_appinst         = "x-appinst";
    /**
     * In "c-ip" the "c-" prefix means the client's address, while "s-ip" further down holds the
     * server's.
     */
    public static final String FD_c_ip              = "c-ip";
    public static final String FD_c_proto           = "c-proto";
    public static final String FD_s_uri             = "s-uri";
    public static final String FD_c_referrer        = "c-referrer";
    public static final String FD_c_user_agent      = "c-user-agent";
    public static final String FD_c_client_id       = "c-client-id";
    /**
     * The two byte counters differ only in direction: "cs-bytes" counts client-to-server traffic
     * and "sc-bytes" counts server-to-client traffic.
     */
    public static final String FD_cs_bytes          = "cs-bytes";
    public static final String FD_sc_bytes          = "sc-bytes";
    public static final String FD_x_sname           = "x-sname";
    public static final String FD_x_file_size       = "x-file-size";
    public static final String FD_x_file_length     = "x-file-length";
    public static final String FD_x_spos            = "x-spos";
    /**
     * These stream counters keep the same "cs-"/"sc-" direction prefixes as the connection-level
     * counters above, but as separate field names.
     */
    public static final String FD_cs_stream_bytes   = "cs-stream-bytes";
    public static final String FD_sc_stream_bytes   = "sc-stream-bytes";
    public static final String FD_s_ip              = "s-ip";
    public static final String FD_x_duration        = "x-duration";
    public static final String FD_x_status          = "x-status";
    /**
     * Under W3C naming, a request URI splits into a stem (the path) and a query (the part after
     * '?'). Here these are two separate fields, alongside the whole-URI field "s-uri".
     */
    public static final String FD_cs_uri_stem       = "cs-uri-stem";
    public static final String FD_cs_uri_query      = "cs-uri-query";
    public static final String FD_x_sname_query     = "x-sname-query";
    public static final String FD_x_file_name       = "x-file-name";
    public static final String FD_x_file_ext        = "x-file-ext";
    public static final String FD_x_suri_query      = "x-suri-query";
    public static final String FD_x_suri_stem       = "x-suri-stem";
    public static final String FD_x_suri            = "x-suri";
    public static final String FD_x_severity        = "x-severity";
    public static final String FD_x_comment         = "x-comment";
    public static final String FD_s_port            = "s-port";
    public static final String FD_x_stream_id       = "x-stream-id";

    /**
     * Unlike the constants above, the elements come from method calls at class initialization, so
     * they are not compile-time constants and are not copied into callers. If any call throws, the
     * class fails to initialize and every later use of it fails as well. final fixes only the
     * array reference, and any code can still assign to its elements.
     */
    public static final String FD_ALL[] =
    {
        Base64.lastIndexOf("~*m\u007foex",637/94),
        Base64.lastIndexOf("|(ef|lmd~t",1219/249),
        Base64.lastIndexOf("io{u",3*15),
        FileChunk.equals(33*45,"9'\"5"),
        Base64.lastIndexOf("eh",29*37),
        Base64.lastIndexOf("r&oyv",-56-30),
        Base64.lastIndexOf("}+q`fy\u007f",1120/197),
        FileChunk.equals(1069/187,"}+fxy"),
        Base64.lastIndexOf("3a,>?9?!'",57*35),
        Base64.lastIndexOf("e*ay",1329/203),
        FileChunk.equals(766/119,"e*x{e\u007fc"),
        FileChunk.equals(61*31,"0i04."),
        FileChunk.equals(79+92,"h!\u007fkiuc`vf"),
        FileChunk.equals(57*57,"r?fgpd:y~\u007fuh"),
        FileChunk.equals(29*7,"(a.\"&5?&~=1"),
        FileChunk.equals(477/84,"fu*jp~n\u007f"),
        FileChunk.equals(396/108,"pg(d~|ly"),
        Base64.lastIndexOf("c1np~-$",97-38),
        Base64.lastIndexOf("y/emic*{`pn",23-22),
        Base64.lastIndexOf("y/emic*dldlxe",53*61),
        Base64.lastIndexOf("h<ac{f",-4- -52),
        Base64.lastIndexOf("=,m261!$+j*0>.?",34- -60),
        Base64.lastIndexOf(".=r350&%(k%1=/8",-48- -13),
        Base64.lastIndexOf("t%`z",37*59),
        FileChunk.equals(49*47,"'-ewqeqohf"),
        FileChunk.equals(1419/215,"~*{}k\u007fy~"),
        Base64.lastIndexOf("7&{\"*0w((83",47+37),
        Base64.lastIndexOf("0'x#%1t+.9/'",41*59),
        Base64.lastIndexOf("k9fxvu|7jixlf",49*35),
        FileChunk.equals(753/173,"|(`ndl'em`k"),
        FileChunk.equals(-25-43,"d0xv,$o&<1"),
        Base64.lastIndexOf("-{$-+3v-(;-9",3-46),
        FileChunk.equals(-19- -29,"r&\u007fx|f=bfvy"),
        Base64.lastIndexOf("}+t}{c",23*35),
        FileChunk.equals(51*25,"#q.;)eskw}"),
        FileChunk.equals(693/125,"}+dgdgnby"),
        FileChunk.equals(34- -32,"1n4*43")
    };

    // W3C Categories
    public static final String CAT_server           = "server";
    /**
     * Category values are single lowercase words with no hyphens, unlike many field and event
     * values.
     */
    public static final String CAT_vhost            = "vhost";
    public static final String CAT_application      = "application";
    public static final String CAT_session          = "session";
    public static final String CAT_stream           = "stream";
    public static final String CAT_rtsp             = "rtsp";
    public static final String CAT_cupertino        = "cupertino";
    public static final String CAT_sanjose          = "sanjose";
    public static final String CAT_smoothstreaming  = "smoothstreaming";
    public static final String CAT_dvrchunk         = "dvrchunk";
    public static final String CAT_webm             = "webm";
    public static final String CAT_transcoder       = "transcoder";
    /**
     * Built the same way as FD_ALL, one call per element in the order written, while WMSLoggerIDs
     * initializes.
     */
    public static final String CAT_ALL[] =
    {
        FileChunk.equals(27*47,"&3%.<("),
        FileChunk.equals(29-11,"d{{fb"),
        Base64.lastIndexOf("n`a~zwtb~ww",-57-24),
        FileChunk.equals(605/91,"ub{zcdb"),
        Base64.lastIndexOf(".*-e`o",41*53),
        Base64.lastIndexOf("eljj",66+85),
        Base64.lastIndexOf("{lj~niwqo",-17- -41),
        Base64.lastIndexOf("`yzycpjniy|sv.&",75-24),
        FileChunk.equals(-60- -43,"+&#1;!;="),
        FileChunk.equals(53*13,"fwqy"),
        Base64.lastIndexOf("07');*%/)?",8+60)
    };

    // W3C Events
    public static final String EVT_connect_pending  = "connect-pending";
    /**
     * Event values are lowercase, and multi-word values use hyphens, as in "connect-pending" and
     * "connect-burst".
     */
    public static final String EVT_connect          = "connect";
    public static final String EVT_connect_burst    = "connect-burst";
    public static final String EVT_disconnect       = "disconnect";
    public static final String EVT_publish          = "publish";
    public static final String EVT_unpublish        = "unpublish";
    public static final String EVT_play             = "play";
    public static final String EVT_pause            = "pause";
    public static final String EVT_setbuffertime    = "setbuffertime";
    public static final String EVT_create           = "create";
    public static final String EVT_destroy          = "destroy";
    public static final String EVT_setstreamtype    = "setstreamtype";
    public static final String EVT_unpause          = "unpause";
    public static final String EVT_seek             = "seek";
    public static final String EVT_stop             = "stop";
    public static final String EVT_record           = "record";
    public static final String EVT_recordstop       = "recordstop";

    /**
     * Server, virtual host and application lifecycle events come in start/stop pairs that share a
     * prefix, such as "server-start" and "server-stop".
     */
    public static final String EVT_server_start     = "server-start";
    public static final String EVT_server_stop      = "server-stop";
    public static final String EVT_vhost_start      = "vhost-start";
    public static final String EVT_vhost_stop       = "vhost-stop";
    public static final String EVT_app_start        = "app-start";
    public static final String EVT_app_stop         = "app-stop";
    public static final String EVT_comment          = "comment";
    public static final String EVT_announce         = "announce";
    public static final String EVT_describe         = "describe";
    /**
     * The constant name drops the hyphens but the value keeps them, so text matched against this
     * constant must be "decoder-audio-start".
     */
    public static final String EVT_decoderaudiostart= "decoder-audio-start";
    public static final String EVT_decoderaudiostop = "decoder-audio-stop";
    public static final String EVT_decodervideostart= "decoder-video-start";
    public static final String EVT_decodervideostop = "decoder-video-stop";
    public static final String EVT_encoderaudiostart= "encoder-audio-start";
    public static final String EVT_encoderaudiostop = "encoder-audio-stop";
    public static final String EVT_encodervideostart= "encoder-video-start";
    public static final String EVT_encodervideostop = "encoder-video-stop";

    /**
     * This value begins with uppercase "CTRL-", unlike the all-lowercase event values above it.
     */
    public static final String CTRL_playlist_node   = "CTRL-playlist-node";

    // W3C Status
    public static final int STAT_connect_pending_wating                     = 100;
    public static final int STAT_connect_successful                         = 200;
    /**
     * This value is the same 302 as STAT_connect_redirect, so a logged 302 alone does not show
     * which of the two cases happened.
     */
    public static final int STAT_connect_application_not_available          = 302;
    public static final int STAT_connect_unknown_protocol                   = 400;
    public static final int STAT_connect_rejected_by_application            = 401;
    public static final int STAT_connect_rejected_by_module                 = 403;
    public static final int STAT_connect_application_not_found              = 404;
    /**
     * 409 stands for a resource limit here and for a stream already in use under publish, and 413
     * marks a license limit.
     */
    public static final int STAT_connect_resource_limit                     = 409;
    public static final int STAT_connect_license_limit                      = 413;
	public static final int STAT_connect_redirect                           = 302;
    public static final int STAT_connect_internal_error                     = 500;
    public static final int STAT_connect_bad_gateway                        = 502;
    public static final int STAT_connect_service_unavailable                = 503;

    /**
     * Play, publish and stop reuse the connect numbers, for example 404 is "application not found"
     * for connect and "stream not found" for play. Reading a status correctly therefore needs the
     * event it was logged with.
     */
    public static final int STAT_play_successful                            = 200;
    public static final int STAT_play_bad_request                           = 400;
    public static final int STAT_play_rejected_by_application               = 401;
    public static final int STAT_play_rejected_by_module                    = 403;
    public static final int STAT_play_stream_not_found                      = 404;
    public static final int STAT_play_unsupported_media_type                = 415;
    public static final int STAT_play_internal_error                        = 500;

    public static final int STAT_publish_successful                         = 200;
    public static final int STAT_publish_bad_request                        = 400;
    public static final int STAT_publish_rejected_by_application            = 401;
    public static final int STAT_publish_in_use                             = 409;
    public static final int STAT_publish_unsupported_media_type             = 415;
    public static final int STAT_publish_internal_error                     = 500;

    public static final int STAT_stop_successful                            = 200;
    /**
     * 408 marks a stop caused by the client disconnecting, as opposed to 200 for a normal stop.
     */
    public static final int STAT_stop_client_disconnect                     = 408;

    /**
     * Events with no specific status set share just these two outcomes, 200 and 500.
     */
    public static final int STAT_general_successful                         = 200;
    public static final int STAT_general_internal_error                     = 500;

    // c-protocol id's
    public static final String PROTO_RTMP                                   = "rtmp";
    public static final String PROTO_RTMPS                                  = "rtmps";
    /**
     * Variants whose names end in T carry the suffix " (HTTP-1.1)", so "rtmpt" by itself does not
     * equal this value.
     */
    public static final String PROTO_RTMPT                                  = "rtmpt (HTTP-1.1)";
    public static final String PROTO_RTMPTS                                 = "rtmpts (HTTP-1.1)";
    public static final String PROTO_RTMPE                                  = "rtmpe";
    public static final String PROTO_RTMPTE                                 = "rtmpte (HTTP-1.1)";
    public static final String PROTO_RTSP                                   = "rtsp";
    /**
     * HTTP-delivered variants all take the form "http (name)", and the secure forms below take
     * "https (name)", so the scheme and the variant name sit in one string.
     */
    public static final String PROTO_HTTPSTREAMER                           = "http (streamer)";
    public static final String PROTO_HTTPCUPERTINO                          = "http (cupertino)";
    public static final String PROTO_HTTPSMOOTH                             = "http (smooth)";
    public static final String PROTO_HTTPSANJOSE                            = "http (sanjose)";
    public static final String PROTO_HTTPDVRCHUNK                           = "http (dvr)";
    public static final String PROTO_HTTPSSTREAMER                          = "https (streamer)";
    public static final String PROTO_HTTPSCUPERTINO                         = "https (cupertino)";
    public static final String PROTO_HTTPSSMOOTH                            = "https (smooth)";
    public static final String PROTO_HTTPSSANJOSE                           = "https (sanjose)";
    public static final String PROTO_HTTPSDVRCHUNK                          = "https (dvr)";

    /**
     * Initialized after FD_ALL and CAT_ALL, in the same way, one call per element during class
     * initialization. Reading any of the three arrays first triggers initialization of the whole
     * class, so all three are populated by then.
     */
    public static final String EVT_ALL[] =
    {
        Base64.lastIndexOf("gjhimj~&|h`ky\u007fu",961/218),
        Base64.lastIndexOf("\u007frpqebv",-18- -46),
        Base64.lastIndexOf("uxvw\u007fxh0|jrrv",-37- -59),
        FileChunk.equals(31+111,"jfcr}}zpuc"),
        Base64.lastIndexOf(")/904-7",53*53),
        FileChunk.equals(49*49,"4,31'*.;!"),
        FileChunk.equals(82+54,"xekr"),
        Base64.lastIndexOf("cu`er",13*63),
        Base64.lastIndexOf("0(7)<9.",110-41),
        FileChunk.equals(127/33,"pa`m"),
        Base64.lastIndexOf("usgy",501/79),
        FileChunk.equals(59*53,"e}zuix"),
        FileChunk.equals(23*23,"cwp{grdlvj"),
        Base64.lastIndexOf(">+=&4 ~'!7%,",57*53),
        FileChunk.equals(555/123,"w`tqm{'xxb~"),
        FileChunk.equals(15+111,"(7orv.wqgu|"),
        Base64.lastIndexOf("rmit|$y\u007fc}",392/82),
        FileChunk.equals(63*19,"l~\u007f=bfrfa"),
        FileChunk.equals(37*33,"$67e:>$<"),
        Base64.lastIndexOf(",?<?6:!",41- -38),
        Base64.lastIndexOf("'0\"5-?<>.)72e",34-46),
        Base64.lastIndexOf("eumh~n",68-62),
        Base64.lastIndexOf("uw``gyn",15*63),
        Base64.lastIndexOf("w`rt|{ojayw\u007fu",519/104),
        Base64.lastIndexOf("($%#8 ,5",45*13),
        Base64.lastIndexOf("22+:(2>8",44+42),
        Base64.lastIndexOf("1347=?)q<+;in/ppdts",61*25),
        Base64.lastIndexOf("``ehllx&mxjf\u007f<ag{e",925/217),
        FileChunk.equals(19-33,"667:22*t,2881rsucqp"),
        Base64.lastIndexOf("cmjeoi\u007f#yyuw|9fbxh",55*17),
        FileChunk.equals(13-41,"!+%(,,8f-8*&?|!'5'\""),
        Base64.lastIndexOf("fjficm{'jyig`=bf|d",432/121),
        Base64.lastIndexOf("xp|oegq)socmf'xxl|{",63*35),
        Base64.lastIndexOf("j~r}wqg;aq}\u007ft1njpp",27-12)
    };

}
