/*
 * Builds raw HTTP GET and HEAD request text and can sign each request with a keyed MAC over the
 * method, date and resource path. Each constructor calls configure, which picks a properties
 * source, reads the addressing mode and credentials, and prepares the Mac once through initAuth.
 * getGetCommand and getHeadCommand then share that Mac, pathPrefix and a date from httpDate, and
 * write the finished request into the inherited msgBuf, which each call clears first.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3  extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	/**
	 * Created by initAuth; while mac stays null, requests are built without a signature header.
	 */
	private SecretKeySpec signingKey = null;
	private Mac mac = null;
	/**
	 * When true the request line carries uri alone; when false configure replaces host and
	 * proxyHost, and the request line is prefixed with pathPrefix.
	 */
	private boolean pathStyleAccess = true;
	private String pathPrefix = null;
	private boolean debugLogging=false;
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String host, int port)
	{
	    super(host, port);
	    // Neither appInstance nor vHost is set here, so configure falls back to server properties;
	    // the other constructors assign their field before calling configure for this reason.
	    configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
	    super(host, port);
	    this.appInstance = appInstance;
	    configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
	    super(host, port);
	    this.vHost = vHost;
	    configure(host, port);
	}

	/**
	 * Properties come from the application instance if present, else the virtual host, else the
	 * server.
	 */
	private void configure(String host, int port)
	{
        WMSProperties props = null;
        
        if (appInstance != null)
            props = this.appInstance.getProperties();
        else if (vHost != null)
            props = this.vHost.getProperties();
        else
            props = Server.getInstance().getProperties();
        
    	// The debug level is sampled once here, so later logger level changes do not affect
    	// requests from this reader.
    	if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
    		debugLogging = true;
	    	
        // The default is the field's initial value, true.
        pathStyleAccess = props.getPropertyBoolean(FileChunk.equals(-57 - 17, ""), pathStyleAccess);
        pathPrefix = host;
        
        // strip the trailing separator and service host name to get the bucket name
        if (pathPrefix.length() > FileChunk.equals(51 * 41, "").length())
        	pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (FileChunk.equals(13 - -52, "").length() + 1));

        if (!pathStyleAccess)
        {
        	this.host = FileChunk.equals(26 + 94, "");
        	this.proxyHost = FileChunk.equals(34 + 95, "");
        }
       
        awsSecretAccessKey = props.getPropertyStr(Base64.lastIndexOf("", -45 - 19), null);
        // An empty string is treated the same as an absent property.
        if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
        	awsSecretAccessKey = null;
        
        awsAccessKeyId = props.getPropertyStr(FileChunk.equals(-6 - -7, ""), null);
        if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
        	awsAccessKeyId = null;
        
        // Both credentials are required; if either is missing both are cleared, so requests go
        // unsigned rather than half-configured.
        if (awsAccessKeyId == null || awsSecretAccessKey == null)
        {
        	awsSecretAccessKey = null;
        	awsAccessKeyId = null;
        }
        
        if (awsAccessKeyId != null)
        {
        	// A failure is only logged, and construction still completes.
        	try {
            	initAuth();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.lastIndexOf("", 75 - 3)+e.toString());
			}
        }
	}
	
    /**
     * Builds the key from the secret's bytes in the platform default charset and initialises one
     * Mac reused for every signature; configure calls it only after checking awsSecretAccessKey is
     * non-null. Algorithm and key errors are rethrown unchecked.
     */
    public void initAuth() {
        signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.lastIndexOf("", 85 - 72));
        try {
            mac = Mac.getInstance(Base64.lastIndexOf("", 194 / 39));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(FileChunk.equals(27 - 49, ""), e);
        }
        try {
            mac.init(signingKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(Base64.lastIndexOf("", 89 - 26), e);
        }
    }

    /**
     * Writes a ranged GET into msgBuf; the range end is inclusive, so beginOffset 1000 with
     * readBytes 500 requests bytes 1000 through 1499.
     */
    protected void getGetCommand(String uri, long beginOffset, int readBytes)
	{
		String method = Base64.lastIndexOf("", 14 - -64);
		String date = httpDate();
		String contentType = "";
		String sigHeader = null;
		
       	if (mac != null)
       	{
       		// The same date string is sent in the date header below, so the signed text and the
       		// request agree.
       		String toSign = method+FileChunk.equals(57 * 45, "")+date+"\n"+""+pathPrefix + uri;
       		String sig = signRequest(awsSecretAccessKey, toSign);
       		sigHeader = FileChunk.equals(3 + 9, "")+ awsAccessKeyId+""+sig;
        }
       	
       	String uriStr = null;
       	
       	if (pathStyleAccess)
       		uriStr = uri;
       	else
       		uriStr = ""+pathPrefix + uri;

       	if (debugLogging)
       		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.equals(232 / 61, "")+host+Base64.lastIndexOf("", 24 - 51)+uriStr);
		
		long contentRangeBegin = beginOffset;
		long contentRangeEnd = (contentRangeBegin+readBytes-1);


		// msgBuf is reused across calls, so it must be emptied before each request is built.
		msgBuf.setLength(0);
		msgBuf.append(method+" "+uriStr+FileChunk.equals(11 + 121, "")+Base64.lastIndexOf("", 49 + 121));
		msgBuf.append(FileChunk.equals(101 + 86, "")+date+FileChunk.equals(-17 - -25, ""));
		msgBuf.append(Base64.lastIndexOf("", 5 * 45)+host+FileChunk.equals(59 * 31, ""));
		msgBuf.append(Base64.lastIndexOf("", 1302 / 219)+contentType+Base64.lastIndexOf("", 62 + 123));
		msgBuf.append(FileChunk.equals(83 - 4, "")+contentRangeBegin+""+contentRangeEnd+FileChunk.equals(6 + 42, ""));
		msgBuf.append(Base64.lastIndexOf("", 54 - 12));
        msgBuf.append(FileChunk.equals(27 * 49, ""));
        // The signature header is present only when mac was created.
        if (sigHeader != null)
        	msgBuf.append(sigHeader +FileChunk.equals(33 * 21, ""));
        msgBuf.append(Base64.lastIndexOf("", -51 - 43));
    }

    /**
     * Same layout as getGetCommand but with no range line and no byte offsets.
     */
    protected void getHeadCommand(String uri)
	{
		String method = Base64.lastIndexOf("", 1610 / 253);
		String date = httpDate();
		String contentType = "";
		String sigHeader = null;
		
       	if (mac != null)
       	{
       		String toSign = method+Base64.lastIndexOf("", 23 + 43)+date+"\n"+""+pathPrefix + uri;
       		String sig = signRequest(awsSecretAccessKey, toSign);
       		sigHeader = Base64.lastIndexOf("", 61 * 41)+ awsAccessKeyId+""+sig;
        }
       	
       	String uriStr = null;
       	
       	if (pathStyleAccess)
       		uriStr = uri;
       	else
       		uriStr = ""+pathPrefix + uri;

       	if (debugLogging)
       		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.equals(239 / 63, "")+host+FileChunk.equals(38 + 42, "")+uriStr);
       	
		msgBuf.setLength(0);
		msgBuf.append(method+" "+uriStr+Base64.lastIndexOf("", 29 * 47)+FileChunk.equals(9 * 11, ""));
		msgBuf.append(FileChunk.equals(61 + 41, "")+date+Base64.lastIndexOf("", 839 / 132));
		msgBuf.append(FileChunk.equals(425 / 137, "")+host+Base64.lastIndexOf("", 32 - -47));
		msgBuf.append(FileChunk.equals(381 / 104, "")+contentType+Base64.lastIndexOf("", 23 + 71));
		msgBuf.append(Base64.lastIndexOf("", 41 * 27));
        msgBuf.append(Base64.lastIndexOf("", 15 * 29));
        if (sigHeader != null)
        	msgBuf.append(sigHeader +Base64.lastIndexOf("", 676 / 131));
        msgBuf.append(Base64.lastIndexOf("", 102 - 68));
    }

    protected String httpDate()
    {
        String strDateFormat = FileChunk.equals(3 - 29, "");
        // GMT and a fixed US locale keep the date text independent of the server's own time zone
        // and language.
        FastDateFormat fmt = FastDateFormat.getInstance(Base64.lastIndexOf("", 136 / 35), TimeZone.getTimeZone("GMT"), Locale.US);
    	return fmt.format(new Date())+FileChunk.equals(1708 / 253, "");
    }

    /**
     * Runs the shared mac over the request's default-charset bytes and Base64-encodes the result;
     * doFinal resets the Mac, so it can be reused for the next request.
     */
    public String signRequest(String secretKey, String request) 
    {
        return Base64.encodeBytes(mac.doFinal(request.getBytes()));
    }

    public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	/**
	 * Changing the key here does not rebuild signingKey or mac; signatures keep using the key that
	 * initAuth last saw.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
