package com.obvavia.jsm;

import com.obvavia.jsm.util.DataTypeDateTime;
import com.obvavia.jsm.util.DataTypeDateTimeFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HttpInstance
{
  private static final String LINE_BREAK                  = "\r\n";
  private static final String EMPTY                       = "";
  private static final String UTF8_NAME                   = "UTF-8";
  private static final String ISO_8859_1_NAME             = "ISO8859_1";
  private static final String BC_PROVIDER                 = "BC";
  private static final String RSA_ALGORITHM               = "RSA";

  // HTTP Configuration Settings
  private int                 port                        = 80;
  private String              portSuffix                  = ":80";
  private int                 backlog                     = 256;
  private int                 timeoutMillis               = 0;                          // TIMEOUT, milliseconds
  private int                 sendBufferSize              = -1;
  private int                 receiveBufferSize           = -1;
  private boolean             noDelay                     = false;
  private String              publicExponent              = null;
  private String              modulus                     = null;
  private PrivateKey          privateKey                  = null;
  private SecureRandom        secureRandom                = null;
  private Object              nonceLock                   = new Object();               // nonce lock
  private HashMap             nonces                      = new HashMap(512);           // nonces: Active Server Authentication
  private int                 nonceTimeoutMillis          = 60000;                      // nonce timeout, milliseconds
  private int                 nonceCounter                = 0;                          // nonce counter
  private long                lastNonceCleanup            = 0;                          // nonce last cleanup time
  private boolean             secure                      = false;                      // LISTEN SECURE?
  private String              sslProtocol                 = "TLS";                      // LISTEN SSL PROTOCOL
  private String              keyStorePath                = null;                       // LISTEN X.509 KEY STORE PATH
  private String              keyStoreType                = "JKS";                      // LISTEN X.509 KEY STORE TYPE
  private char[]              keyStorePassword            = null;                       // LISTEN X.509 KEY STORE PASSWORD
  private String              trustStorePath              = null;                       // LISTEN X.509 TRUST STORE PATH
  private String              trustStoreType              = "JKS";                      // LISTEN X.509 TRUST STORE TYPE
  private char[]              trustStorePassword          = null;                       // LISTEN X.509 TRUST STORE PASSWORD
  private boolean             needClientAuth              = false;                      // LISTEN X.509 CLIENT CERTIFICATE?
  private boolean             active                      = true;
  private String              name                        = EMPTY;
  private String              root                        = EMPTY;
  private String              index                       = EMPTY;
  private String              bindAddress                 = "*ALL";

  // ERROR log
  private File                errorLogFile                = null;                       // ERROR LOG FILE
  private int                 errorLogCounter             = 0;                          // ERROR LOG WRITE COUNTER
  private boolean             errorLogEnabled             = false;                      // ERROR LOG ENABLE FLAG
  private BufferedWriter      errorLogWriter              = null;                       // ERROR LOG WRITER
  private Object              errorLock                   = new Object();               // ERROR LOG LOCK

  // ACCESS log
  private File                accessLogFile               = null;                       // ACCESS LOG FILE
  private int                 accessLogCounter            = 0;                          // ACCESS LOG WRITE COUNTER
  private boolean             accessLogEnabled            = false;                      // ACCESS LOG ENABLE FLAG
  private BufferedWriter      accessLogWriter             = null;                       // ACCESS LOG WRITER
  private Object              accessLock                  = new Object();               // ACCESS LOG LOCK

  private JSMHTTPVirtual[]    virtuals                    = null;                       // VIRTUAL HOSTS
  private HashMap             mimeTypes                   = null;                       // MIME TYPES
  private volatile HashMap    customMimeTypes             = null;                       // custom MIME TYPES
  private volatile JSMHTTPAccessRule[] accessRules        = null;                       // ACCESS RULES

  private TimeZone            timeZone                    = JSMManager.getConsoleTimeZone(); // TIME ZONE
  private DataTypeDateTimeFormat dateTimeFormat                = new DataTypeDateTimeFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US); // LOG DATETIME FORMAT

  // CONSTRUCTOR
  public HttpInstance(Element httpElement) throws IOException, GeneralSecurityException
  {
    readSiteSettings(httpElement);
    readListenerConfig(httpElement);
    readErrorLogConfig(httpElement);
    readAccessLogConfig(httpElement);
    customMimeTypes = readMimeTypes(httpElement);
    accessRules = readAccessRules(httpElement);
    virtuals = readVirtuals(httpElement);
    generateKeyPair();

    mimeTypes = new HashMap();

    //GRAPHIC MIME TYPES
    mimeTypes.put("png", "image/png");
    mimeTypes.put("gif", "image/gif");
    mimeTypes.put("jpg", "image/jpeg");
    mimeTypes.put("jpeg", "image/jpeg");
    mimeTypes.put("tiff", "image/tiff");
    mimeTypes.put("ico", "image/x-icon");
    mimeTypes.put("svg", "image/svg+xml");

    //AUDIO MIME TYPES
    mimeTypes.put("wav", "audio/wav");
    mimeTypes.put("mpa", "audio/x-mp4");

    //VIDEO MIME TYPES
    mimeTypes.put("mp4", "video/mp4");
    mimeTypes.put("mov", "video/quicktime");
    mimeTypes.put("ts", "video/MP2T");
    mimeTypes.put("m3u8", "application/x-mpegURL");

    //TEXT AND HTML MIME TYPES
    mimeTypes.put("css", "text/css; charset=utf-8");
    mimeTypes.put("xsl", "text/xsl; charset=utf-8");
    mimeTypes.put("xml", "text/xml; charset=utf-8");
    mimeTypes.put("htm", "text/html; charset=utf-8");
    mimeTypes.put("html", "text/html; charset=utf-8");
    mimeTypes.put("js", "application/x-javascript; charset=utf-8");
    mimeTypes.put("appcache", "text/cache-manifest; charset=utf-8");
    mimeTypes.put("manifest", "text/cache-manifest; charset=utf-8");

    //CERTIFICATE MIME TYPES
    mimeTypes.put("crl", "application/x-pkcs7-crl");
    mimeTypes.put("crt", "application/x-x509-ca-cert");

    //OTHER MIME TYPES
    mimeTypes.put("zip", "application/zip");
    mimeTypes.put("zipx", "application/zip");
    mimeTypes.put("pdf", "application/pdf");
    mimeTypes.put("txt", "text/plain; charset=utf-8");

    //MICROSOFT WORD (Open XML Document)
    mimeTypes.put("doc", "application/msword");
    mimeTypes.put("dot", "application/msword");
    mimeTypes.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    mimeTypes.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
    mimeTypes.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
    mimeTypes.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");

    //MICROSOFT EXCEL (Microsoft Open XML Spreadsheet File)
    mimeTypes.put("xls", "application/vnd.ms-excel");
    mimeTypes.put("xlt", "application/vnd.ms-excel");
    mimeTypes.put("xla", "application/vnd.ms-excel");
    mimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    mimeTypes.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
    mimeTypes.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
    mimeTypes.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
    mimeTypes.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
    mimeTypes.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");

    //MICROSOFT POWERPOINT (Microsoft Open XML Presentation File)
    mimeTypes.put("ppt", "application/vnd.ms-powerpoint");
    mimeTypes.put("pot", "application/vnd.ms-powerpoint");
    mimeTypes.put("pps", "application/vnd.ms-powerpoint");
    mimeTypes.put("ppa", "application/vnd.ms-powerpoint");
    mimeTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    mimeTypes.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
    mimeTypes.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
    mimeTypes.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
    mimeTypes.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
    mimeTypes.put("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
    mimeTypes.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");

    //APPLE KEYNOTE
    mimeTypes.put("key", "application/vnd.apple.keynote");

    //APPLE PAGES
    mimeTypes.put("pages", "application/vnd.apple.pages");


    //APPLE NUMBERS
    mimeTypes.put("numbers", "application/vnd.apple.numbers");
  }

  final int getPort()
  {
    return port;
  }

  final String getName()
  {
    return name;
  }

  final boolean isActive()
  {
    return active;
  }

  final String getRoot()
  {
    return root;
  }

  final String getIndex()
  {
    return index;
  }

  final boolean isNoDelay()
  {
    return noDelay;
  }

  final int getTimeout()
  {
    return timeoutMillis;
  }

  final int getSendBufferSize()
  {
    return sendBufferSize;
  }

  final int getReceiveBufferSize()
  {
    return receiveBufferSize;
  }

  final String getBindAddress()
  {
    return bindAddress;
  }

  final JSMHTTPVirtual[] getVirtuals()
  {
    return virtuals;
  }

  final HashMap getCustomMimeTypes()
  {
    return customMimeTypes;
  }

  final JSMHTTPAccessRule[] getAccessRules()
  {
    return accessRules;
  }

  final boolean updateFrom(HttpInstance newInstance)
  {
    // CHECK FOR SAME NAME
    if (!newInstance.getName().equals(name))
    { // "HTTP" INSTANCE MISMATCH
      System.out.println("jsmmanger: HTTP instance name mismatch");
      return false;
    }

    // UPDATE ACCESS RULES
    accessRules = newInstance.getAccessRules();

    // UPDATE CUSTOM MIME TYPES
    customMimeTypes = newInstance.getCustomMimeTypes();

    // CHECK VIRTUAL COUNT
    JSMHTTPVirtual[] newVirtuals = newInstance.getVirtuals();
    if (virtuals.length != newVirtuals.length)
    { // "HTTP" INSTANCE VIRTUAL COUNT MISMATCH
      System.out.println("jsmmanger: HTTP instance virtual count mismatch");
      return false;
    }

    // UPDATE EACH VIRTUAL
    for (int i = 0; i < virtuals.length; i++)
    { // UPDATE EACH VIRTUAL
      if (!virtuals[i].updateFrom(newVirtuals[i]))
        return false;
    }

    // DONE
    return true;
  }

  final String getMimeType(File requestFile)
  {
    return getMimeType(requestFile.getName());
  }

  final String getMimeType(String fileName)
  {
    int index;
    String extension;
    String mimeType;
    // EXTRACT EXTENSION
    index = fileName.lastIndexOf('.');
    if (index == -1)
    { // NO EXTENSION
      return "application/octet-stream";
    }

    // FIND MIME TYPE
    extension = fileName.substring(index + 1).trim().toLowerCase();
    mimeType = (String)customMimeTypes.get(extension);
    if (mimeType == null)
    {
      mimeType = (String)mimeTypes.get(extension);
      if (mimeType == null)
      {
        return "application/octet-stream";
      }
    }

    // RETURN MIME TYPE
    return mimeType;
  }

  final boolean isAllowed(JSMHTTPTransport transport)
  {
    InetAddress address;
    int decision;
    JSMHTTPAccessRule[] localAccessRules;
    int i;
    // LOCAL VARIABLE
    localAccessRules = accessRules;
    if (localAccessRules.length == 0)
    {
      return true;
    }

    // 2 = UNDECIDED, 1 = ALLOW, 0 = DENY
    decision = 2;
    address = transport.getInetAddress();

    // MATCH RULE(S) FIRST
    for (i = 0; i < localAccessRules.length; i++)
    {
      decision = localAccessRules[i].match(address);
      if (decision != 2)
      {
        if (decision == 0)
          return false;
        else if (decision == 1)
          return true;
      }
    }

    // DECISION
    return true;
  }

  // I/O METHOD
  final ServerSocket createServerSocket() throws IOException, GeneralSecurityException
  {
    ServerSocket server = null;

    // CREATE SOCKET ADDRESS
    InetSocketAddress socketAddress = createSocketAddress();

    // CREATE SERVER SOCKET
    if (secure)
      server = createSslServerSocket();
    else
      server = new ServerSocket();

    // CONFIGURE RECEIVE BUFFER
    if (receiveBufferSize > 0)
      server.setReceiveBufferSize(receiveBufferSize);

    // BIND LISTENER
    try
    {
      server.bind(socketAddress, backlog);
    }
    catch (IOException ioException)
    {
      server.close();
      throw ioException;
    }

    // RETURN SERVER SOCKET
    return server;
  }

  // FIND MATCHING VIRTUAL HOST NAME -- IF ANY
  final JSMHTTPVirtual findVirtualHost(JSMHTTPTransport transport, JSMHTTPRequest request)
  {
    String host = request.getHost();
    if (host.endsWith(portSuffix))
    { // STRIP PORT SUFFIX FROM HOST
      host = host.substring(0, host.length() - portSuffix.length());
    }

    // EXACT MATCH
    for (int i = 0; i < virtuals.length; i++)
    {
      if (host.equalsIgnoreCase(virtuals[i].getHost()))
        return virtuals[i];
    }

    // SINGLE-MATCH ALL OTHERS
    for (int i = 0; i < virtuals.length; i++)
    {
      if (virtuals[i].getHost().equals("*"))
        return virtuals[i];
    }

    // NOT FOUND
    return null;
  }

  // LOG METHOD (OPEN)
  final void openLogs() throws IOException
  {
    // OPEN ERROR LOG
    if (errorLogEnabled)
    {
      synchronized (this.errorLock)
      {
        errorLogCounter = 0;
        errorLogWriter = openLogWriter(errorLogFile);
      }
    }

    // OPEN ACCESS LOG
    if (accessLogEnabled)
    {
      synchronized (this.accessLock)
      {
        accessLogCounter = 0;
        accessLogWriter = openLogWriter(accessLogFile);
      }
    }
  }

  // LOG METHOD (CLOSE)
  final void closeLogs()
  {
    // CLOSE ERROR LOG
    synchronized (errorLock)
    {
      try
      {
        if (errorLogWriter != null)
          errorLogWriter.close();
      }
      catch (Throwable t)
      {
        // IGNORED
      }
      errorLogWriter = null;
    }

    // CLOSE ACCESS LOG
    synchronized (accessLock)
    {
      try
      {
        if (accessLogWriter != null)
          accessLogWriter.close();
      }
      catch (Throwable t)
      {
        // IGNORED
      }
      accessLogWriter = null;
    }
  }

  // LOG METHOD (FLUSH)
  final void flushLogs()
  {
    // FLUSH ERROR LOG
    synchronized (errorLock)
    {
      try
      {
        if (errorLogWriter != null)
          errorLogWriter.flush();
      }
      catch (Throwable t)
      {
        // IGNORED
      }
    }

    // FLUSH ACCESS LOG
    synchronized (accessLock)
    {
      try
      {
        if (accessLogWriter != null)
          accessLogWriter.flush();
      }
      catch (Throwable t)
      {
        // IGNORED
      }
    }
  }

  // LOG METHOD (OPEN)
  private final BufferedWriter openLogWriter(File logFile) throws IOException
  {
    Charset utf8Charset;
    FileOutputStream fileOutputStream;
    OutputStreamWriter outputStreamWriter;
    // ARCHIVE LOG FILE
    if (logFile.exists() && (logFile.length() > 0))
    {
      File logDirectory = logFile.getParentFile();
      String name = archiveName(logFile);
      logFile.renameTo(new File(logDirectory, name));
    }

    // OPEN FILE
    utf8Charset = Charset.forName(UTF8_NAME);
    fileOutputStream = new FileOutputStream(logFile);
    outputStreamWriter = new OutputStreamWriter(fileOutputStream, utf8Charset);

    // RETURN WRITER
    return new BufferedWriter(outputStreamWriter);
  }

  // LOG METHOD (ARCHIVE)
  private final String archiveName(File logFile)
  {
    String extension = EMPTY;
    String name = logFile.getName();
    DataTypeDateTimeFormat format = new DataTypeDateTimeFormat("yyyy-MM-dd-HHmmss", Locale.US);
    int extensionIndex = name.lastIndexOf(".");
    if (extensionIndex > 0)
    {
      extension = name.substring(extensionIndex + 1);
      name = name.substring(0, extensionIndex);
    }

    // BUILD FILE NAME
    name = name + "-" + format.format(DataTypeDateTime.currentDateTime(timeZone));
    if (!extension.equals(EMPTY))
      name = name + "." + extension;

    // RETURN NAME
    return name;
  }

  // LOG METHOD (ERROR)
  final void logError(JSMHTTPTransport transport, Throwable t)
  {
    // CHECK FOR ACTIVE LOGGING
    if (!errorLogEnabled)
      return;

    // MESSAGE CONTENT
    String id = Integer.toString(transport.getId());
    String address = transport.getClientAddress();
    DataTypeDateTime dateTime = DataTypeDateTime.currentDateTime(timeZone);
    JSMStringBuffer buffer = new JSMStringBuffer(256);
    buffer.append(id);
    buffer.append(",");
    buffer.append(dateTimeFormat.format(dateTime));
    buffer.append(",");
    buffer.append(address);
    buffer.append(",");
    buffer.append(t.getClass().getName());
    String message = t.getMessage();
    if (message != null)
    {
      buffer.append(",");
      JSMCSVTokenizer.encodeValue(buffer, message, ',', false);
    }
    buffer.append(LINE_BREAK);
    String line = buffer.toString();

    // APPEND LINE TO ERROR LOG
    try
    {
      synchronized (errorLock)
      {
        writeErrorLine(line);
      }
    }
    catch (IOException ioException)
    {
      // IGNORED
    }
  }

  // LOG METHOD (RESOURCE)
  final void logResource(JSMHTTPTransport transport, JSMHTTPRequest request, String description)
  {
    // CHECK FOR ACTIVE LOGGING
    if (!errorLogEnabled)
      return;

    // ICON REQUEST
    if (isFaviconRequest(request))
      return;

    // MESSAGE CONTENT
    String id = Integer.toString(transport.getId());
    String address = transport.getClientAddress();
    DataTypeDateTime dateTime = DataTypeDateTime.currentDateTime(timeZone);
    JSMStringBuffer buffer = new JSMStringBuffer(256);
    buffer.append(id);
    buffer.append(",");
    buffer.append(dateTimeFormat.format(dateTime));
    buffer.append(",");
    buffer.append(address);
    buffer.append(",");
    buffer.append(request.getResourcePath());
    if (description != null)
    {
      buffer.append(",");
      JSMCSVTokenizer.encodeValue(buffer, description, ',', false);
    }
    buffer.append(LINE_BREAK);
    String line = buffer.toString();

    // APPEND LINE TO ERROR LOG
    try
    {
      synchronized (errorLock)
      {
        writeErrorLine(line);
      }
    }
    catch (IOException ioException)
    {
      // IGNORED
    }
  }

  // LOG METHOD (ACCESS)
  final void logAccess(JSMHTTPTransport transport, JSMHTTPRequest request, Date logDateTime, long timeTaken)
  {
    // CHECK FOR ACTIVE LOGGING
    if (!accessLogEnabled)
      return;
    if (isFavicon(request))
    {
      return;
    }

    // MESSAGE CONTENT
    String id = Integer.toString(transport.getId());
    String address = transport.getClientAddress();
    DataTypeDateTime dateTime = DataTypeDateTime.createDateTime(logDateTime, timeZone);
    JSMStringBuffer buffer = new JSMStringBuffer(256);
    buffer.append(id);
    buffer.append(",");
    buffer.append(dateTimeFormat.format(dateTime));
    buffer.append(",");
    buffer.append(address);
    buffer.append(",");
    buffer.append(request.getVersion());
    buffer.append(",");
    buffer.append(request.getMethod());
    buffer.append(",");
    buffer.append(Long.toString(transport.getReadCount()));
    buffer.append(",");
    buffer.append(Long.toString(transport.getWriteCount()));
    if (timeTaken == 0)
    {
      buffer.append(",");
      buffer.append("-");
    }
    else
    {
      buffer.append(",");
      buffer.append(Long.toString(timeTaken));
    }
    buffer.append(",");
    buffer.append(request.getResourcePath());
    if (request.getUserAgent().equals(EMPTY))
    { // RAW USER AGENT
      String rawUserAgent = request.getProperty("USER-AGENT");
      if (rawUserAgent == null)
        rawUserAgent = "-";
      buffer.append(",");
      JSMCSVTokenizer.encodeValue(buffer, rawUserAgent, ',', false);
    }
    else
    { // PARSED USER AGENT
      buffer.append(",");
      buffer.append(request.getUserAgent());
      buffer.append("/");
      buffer.append(request.getUserAgentVersion());
    }
    buffer.append(LINE_BREAK);
    String line = buffer.toString();

    // APPEND LINE TO ACCESS LOG
    try
    {
      synchronized (accessLock)
      {
        writeAccessLine(line);
      }
    }
    catch (IOException ioException)
    {
      // IGNORED
    }
  }

  // LOG METHOD (WRITE ACCESS LINE) [LOCKED]
  private final void writeAccessLine(String line) throws IOException
  {
    // IS LOG OPEN?
    if (accessLogWriter == null)
      return;

    // 1ST LINE (HEADINGS)
    if (accessLogCounter == 0)
    {
      accessLogWriter.write("TRANSACTION,DATETIME,ADDRESS,PROTOCOL,METHOD,"
          + "BYTESREAD,BYTESSENT,TIMETAKEN,"
          + "RESOURCE,USERAGENT");
      accessLogWriter.write(LINE_BREAK);
    }

    // WRITE LINE
    accessLogCounter++;
    accessLogWriter.write(line);
    if ((accessLogCounter % 10) == 0)
    { // FLUSH ACCESS LOG
      accessLogWriter.flush();
    }

    // SEE WHETHER TO ROLL ACCESS LOG
    if (accessLogCounter >= 100)
    { // ROLLOVER CHECK
      accessLogCounter = 1;
      if (accessLogFile.length() > (1 * 1024 * 1024))
      {
        accessLogWriter.close();
        accessLogCounter = 0;
        accessLogWriter = openLogWriter(accessLogFile);
      }
    }
  }

  // LOG METHOD (WRITE ERROR LINE) [LOCKED]
  private final void writeErrorLine(String line) throws IOException
  {
    // IS LOG OPEN?
    if (errorLogWriter == null)
      return;

    // 1ST LINE (HEADINGS)
    if (errorLogCounter == 0)
    {
      errorLogWriter.write("TRANSACTION,DATETIME,ADDRESS,RESOURCE,MESSAGE");
      errorLogWriter.write(LINE_BREAK);
    }

    // WRITE LINE
    errorLogCounter++;
    errorLogWriter.write(line);
    errorLogWriter.flush();

    // SEE WHETHER TO ROLL ERROR LOG
    if (errorLogCounter >= 100)
    { // ROLLOVER CHECK
      errorLogCounter = 1;
      if (errorLogFile.length() > (1 * 1024 * 1024))
      {
        errorLogWriter.close();
        errorLogCounter = 0;
        errorLogWriter = openLogWriter(errorLogFile);
      }
    }
  }

  // ICON REQUEST
  private final boolean isFavicon(JSMHTTPRequest request)
  {
    if (!request.getMethod().equals("GET")
        || !(request.getResourcePath().equals("/favicon.ico")
            || request.getResourcePath().equals("/favicon.png")
        || request.getResourcePath().equals("/apple-touch-icon.png")
        || request.getResourcePath().equals("/apple-touch-icon-76x76.png")
        || request.getResourcePath().equals("/apple-touch-icon-76x76-precomposed.png")))
      return false;

    // IT IS AN ICON REQUEST
    return true;
  }

  // ICON REQUEST
  private final boolean isFaviconRequest(JSMHTTPRequest request)
  {
    if (!request.getMethod().equals("GET")
        || !(request.getResourcePath().equals("/favicon.ico")
            || request.getResourcePath().equals("/favicon.png")
        || request.getResourcePath().equals("/apple-touch-icon.png")
        || request.getResourcePath().equals("/apple-touch-icon-76x76.png")
        || request.getResourcePath().equals("/apple-touch-icon-76x76-precomposed.png")))
      return false;

    // IT IS AN ICON REQUEST
    return true;
  }

  // AUTHENTICATION METHOD (GENERATE KEY)
  private final void generateKeyPair() throws GeneralSecurityException
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA_ALGORITHM, BC_PROVIDER);
    generator.initialize(1024);
    KeyPair keyPair = generator.generateKeyPair();
    privateKey = keyPair.getPrivate();
    RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
    modulus = publicKey.getModulus().toString(16);
    publicExponent = publicKey.getPublicExponent().toString(16);
    secureRandom = SecureRandom.getInstance("SHA1PRNG");
    secureRandom.setSeed(secureRandom.generateSeed(16));
  }

  // AUTHENTICATION METHOD (GENERATE AUTHENTICATION PARAMETERS)
  final String[] getAuthParams()
  {
    String nonce = generateNonce();
    // THE DEFAULT EXPONENT (10001) IS LEFT OUT
    return new String[]
    {
        nonce,
            modulus,
            (publicExponent.equals("10001") ? null : publicExponent)
    };
  }

  // AUTHENTICATION METHOD (GENERATE AN ENCRYPTION NONCE)
  private final String generateNonce()
  {
    String nonce;
    boolean pause = false;

    // CHECK FOR EXCESSIVE NONCES
    synchronized (nonceLock)
    {
      if (nonces.size() > 256)
        pause = true;
    }

    // PAUSE?
    if (pause)
    {
      pause(2000);
    }

    synchronized (nonceLock)
    {
      // CLEANUP
      long currentTime = System.currentTimeMillis();
      if (((currentTime - lastNonceCleanup) < 0) || ((currentTime - lastNonceCleanup) > nonceTimeoutMillis))
      { // EXECUTE CLEANUP
        Long timeoutTime = null;
        timeoutTime = new Long(currentTime - nonceTimeoutMillis);
        Object[] key = nonces.keySet().toArray();
        for (int i = 0; i < key.length; i++)
        {
          if (((Long)nonces.get(key[i])).compareTo(timeoutTime) < 0)
          {
            nonces.remove(key[i]);
          }
        }
        lastNonceCleanup = currentTime;
      }

      // UPDATE COUNTER
      nonceCounter++;
      if (nonceCounter > 1000)
      {
        nonceCounter = 0;
        secureRandom.setSeed(secureRandom.generateSeed(16));
      }

      // GENERATE UNIQUE NONCE
      nonce = new BigInteger(128, secureRandom).toString(32);
      if (nonces.put(nonce, new Long(currentTime)) != null)
      {
        System.out.println("Duplicate nonce creation");
        throw new IllegalArgumentException("Cannot create nonce");
      }
    }

    // RETURN NONCE
    return nonce;
  }

  // AUTHENTICATON METHOD (PARSE AUTHENTICATION TOKEN)
  final String[] parseAuthToken(String token)
  {
    String decryptedToken;
    String[] tokenValues;
    Long nonceTime;
    StringBuffer buffer;

    // NULL TOKEN
    if (token == null)
    {
      return null;
    }

    // TOKEN LENGTH TAMPERING
    if (token.length() > 256)
    {
      pause(5000);
      System.out.println("Authentication token length tampering" + " " + token.length() + " [" + token + "]");
      throw new IllegalArgumentException("Authentication token tampering");
    }

    // ADJUST FOR ZERO PADDING
    if (token.length() < 256)
    {
      int zeroCount = 256 - token.length();
      buffer = new StringBuffer(256);
      for (int i = 0; i < zeroCount; i++)
      {
        buffer.append("0");
      }
      buffer.append(token);
      token = new String(buffer);
    }

    // DECRYPT TOKEN
    try
    {
      Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      decryptedToken = new String(cipher.doFinal(JSMHEXDecoder.decodeToByte(token)), UTF8_NAME);
      tokenValues = JSMCSVTokenizer.getStringArray(decryptedToken, ':', true);
    }
    catch (Exception exception)
    {
      pause(5000);
      System.out.println("Authentication token encryption tampering");
      throw new IllegalArgumentException("Authentication token tampering");
    }

    // CHECK FIELD COUNT
    if (tokenValues.length != 4)
    {
      pause(5000);
      System.out.println("Authentication token count tampering");
      throw new IllegalArgumentException("Authentication token tampering");
    }

    // AUTHENTICATE TOKEN
    synchronized (nonceLock)
    {
      // CHECK FOR NONCE
      nonceTime = (Long)nonces.remove(tokenValues[0]);
      if (nonceTime != null)
      {
        return new String[]
        {
            tokenValues[2],
                tokenValues[3],
                tokenValues[1]
        };
      }
    }

    // AUTHENTICATION FAILED -- REPLAY ATTEMPT
    pause(5000);
    System.out.println("Authentication token replay attempt");
    throw new IllegalArgumentException("Authentication token tampering");
  }

  // PAUSE METHOD
  private final void pause(long timeMillis)
  {
    try
    {
      Thread.sleep(timeMillis);
    }
    catch (Exception ignoreException)
    {
    }
  }

  // AUTHENTICATION METHOD (COMPARE CREDENTIAL HASHES)
  final boolean checkCredentials(String credentials, String credentialsHash)
  {
    return JSMManager.compareCredentialHash(credentials, credentialsHash);
  }

  // AUTHENTICATION METHOD (CHECK REMOTE ACCESS)
  final boolean isRemoteAccessAllowed(String userId, String remoteHostAddress, String password)
  {
    return (isLocalAddress(remoteHostAddress))
        ? true : JSMManager.hasAuthority(userId, "REMOTEACCESS", EMPTY, password);
  }

  // AUTHENTICTION METHOD (CHECK FOR LOCAL IP ADDRESS)
  private static boolean isLocalAddress(String address)
  {
    try
    {
      InetAddress inetAddress = InetAddress.getByName(address);
      if (inetAddress.isLoopbackAddress())
        return true;
      if (NetworkInterface.getByInetAddress(inetAddress) != null)
        return true;
      return false;
    }
    catch (Exception exception)
    {
      return false;
    }
  }

  // I/O METHOD (CREATE SOCKET ADDRESS)
  private final InetSocketAddress createSocketAddress() throws IOException
  {
    if (bindAddress.equalsIgnoreCase("*ALL"))
    {
      return new InetSocketAddress(port);
    }
    return new InetSocketAddress(InetAddress.getByName(bindAddress), port);
  }

  // SECURE LISTENER METHOD (CREATE SSL SERVER SOCKET)
  private final ServerSocket createSslServerSocket() throws IOException, GeneralSecurityException
  {
    KeyStore keyStore = null;
    KeyStore trustStore = null;
    SSLContext sslContext;
    SSLServerSocket server;
    SSLServerSocketFactory factory;
    KeyManagerFactory keyManagerFactory;
    KeyManager[] keyManagers;
    TrustManager[] trustManagers = null;
    // LOAD KEY STORE
    keyStore = loadKeyStore();

    // CREATE KEY MANAGER FACTORY
    keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, keyStorePassword);
    keyManagers = keyManagerFactory.getKeyManagers();

    // LOAD TRUST STORE (CLIENT CERTIFICATES?)
    if (needClientAuth)
    { // SET UP TRUST MANAGER
      trustStore = loadTrustStore();
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
    }

    // CREATE SSL CONTEXT AND SSL SERVER SOCKET
    sslContext = SSLContext.getInstance(sslProtocol);
    sslContext.init(keyManagers, trustManagers, null);
    factory = sslContext.getServerSocketFactory();
    server = (SSLServerSocket)factory.createServerSocket();
    if (needClientAuth)
      server.setNeedClientAuth(true);

    // RETURN LISTEN SOCKET
    return server;
  }

  // SECURE LISTENER METHOD (LOAD KEY STORE)
  private final KeyStore loadKeyStore() throws IOException, GeneralSecurityException
  {
    KeyStore keyStore;
    FileInputStream fileInputStream;
    // CREATE NEW KEY STORE
    keyStore = KeyStore.getInstance(keyStoreType);

    // LOAD KEY STORE FROM INPUT STREAM
    fileInputStream = new FileInputStream(keyStorePath);
    keyStore.load(fileInputStream, keyStorePassword);

    // CLOSE STREAM
    fileInputStream.close();

    // RETURN KEY STORE
    return keyStore;
  }

  // SECURE LISTENER METHOD (LOAD TRUST STORE)
  private final KeyStore loadTrustStore() throws IOException, GeneralSecurityException
  {
    KeyStore trustStore;
    FileInputStream fileInputStream;
    // CREATE NEW TRUST STORE
    trustStore = KeyStore.getInstance(trustStoreType);

    // LOAD TRUST STORE FROM INPUT STREAM
    fileInputStream = new FileInputStream(trustStorePath);
    trustStore.load(fileInputStream, trustStorePassword);

    // CLOSE FILE INPUT STREAM
    fileInputStream.close();

    // RETURN TRUST STORE
    return trustStore;
  }

  // XML CONFIGURATION METHOD (READ HTTP SITE SETTINGS)
  private final void readSiteSettings(Element httpElement) throws IOException
  {
    // SITE NAME
    name = getAttributeOrEmpty(httpElement, "name");
    active = readBooleanAttribute(httpElement, "active", true);
    root = getAttributeOrEmpty(httpElement, "root");
    if (root.equals(EMPTY))
    {
      root = "www/instance/htdocs";
    }
    index = getAttributeOrEmpty(httpElement, "index");
    if (index.equals(EMPTY))
    { // DEFAULT
      index = "index.html";
    }
  }

  // XML CONFIGURATION METHOD (READ ERROR LOG SETTINGS)
  private final void readErrorLogConfig(Element httpElement)
  {
    // ELEMENT MISSING
    Element logElement = findChildElement(httpElement, "errorlog");
    if (logElement == null)
      return;

    // FILE ATTRIBUTE MISSING
    String filePath = getAttributeOrEmpty(logElement, "file");
    if (filePath.equals(EMPTY))
      return;

    // LOG FILE ENABLED?
    if (getAttributeOrEmpty(logElement, "enabled").equalsIgnoreCase("true"))
      errorLogEnabled = true;

    // CREATE LOG FILE OBJECT
    errorLogFile = new File(filePath);
  }

  // XML CONFIGURATION METHOD (READ ACCESS LOG SETTINGS)
  private final void readAccessLogConfig(Element httpElement)
  {
    // ELEMENT MISSING?
    Element logElement = findChildElement(httpElement, "accesslog");
    if (logElement == null)
      return;

    // FILE ATTRIBUTE MISSING
    String filePath = getAttributeOrEmpty(logElement, "file");
    if (filePath.equals(EMPTY))
      return;

    // LOG FILE ENABLED?
    if (getAttributeOrEmpty(logElement, "enabled").equalsIgnoreCase("true"))
      accessLogEnabled = true;

    // CREATE LOG FILE OBJECT
    accessLogFile = new File(filePath);
  }

  // XML CONFIGURATION METHOD (READ SITE LISTENER CONFIGURATION)
  private final void readListenerConfig(Element httpElement)
  {
    // LOCAL VARIABLE
    String string;

    // ELEMENT MISSING
    Element listenElement = findChildElement(httpElement, "listen");
    if (listenElement == null)
      return;

    // SECURE FLAG ATTRIBUTE
    if (getAttributeOrEmpty(listenElement, "secure").equalsIgnoreCase("true"))
      secure = true;

    // SSL PROTOCOL ATTRIBUTE
    String protocol = getAttributeOrEmpty(listenElement, "sslprotocol");
    if (!protocol.equals(EMPTY))
      sslProtocol = protocol;

    // KEY STORE ATTRIBUTES
    keyStorePath = getAttributeOrEmpty(listenElement, "store");
    keyStorePassword = getAttributeOrEmpty(listenElement, "password").toCharArray();

    // PORT ATTRIBUTE
    if (secure)
    {
      port = 443;
      portSuffix = ":443";
      string = getAttributeOrEmpty(listenElement, "sslport");
      if (!string.equals(EMPTY))
      {
        port = Integer.parseInt(string);
        portSuffix = ":" + port;
      }
    }
    else
    { // DEFAULT
      port = 80;
      portSuffix = ":80";
      string = getAttributeOrEmpty(listenElement, "port");
      if (!string.equals(EMPTY))
      {
        port = Integer.parseInt(string);
        portSuffix = ":" + port;
      }
    }

    // BIND ADDRESS ATTRIBUTE
    string = getAttributeOrEmpty(listenElement, "interface");
    if (!string.equals(EMPTY))
      bindAddress = string;

    // BACKLOG ATTRIBUTE
    string = getAttributeOrEmpty(listenElement, "backlog");
    if (!string.equals(EMPTY))
      backlog = Integer.parseInt(string);

    // NODELAY / TCP_NODELAY
    if (getAttributeOrEmpty(listenElement, "nodelay").equalsIgnoreCase("true"))
      noDelay = true;

    // SEND BUFFER SIZE
    string = getAttributeOrEmpty(listenElement, "buffersend");
    if (!string.equals(EMPTY))
      sendBufferSize = Integer.parseInt(string);

    // RECEIVE BUFFER SIZE
    string = getAttributeOrEmpty(listenElement, "bufferreceive");
    if (!string.equals(EMPTY))
      receiveBufferSize = Integer.parseInt(string);

    // SO_TIMEOUT
    string = getAttributeOrEmpty(listenElement, "timeout");
    if (!string.equals(EMPTY))
      timeoutMillis = Integer.parseInt(string) * 1000;

    // TIMEOUT FOR AUTHENTICATION CHALLENGES
    string = getAttributeOrEmpty(listenElement, "noncetime");
    if (!string.equals(EMPTY))
      nonceTimeoutMillis = Integer.parseInt(string) * 1000;
  }

  private final JSMHTTPVirtual[] readVirtuals(Element httpElement) throws IOException
  {
    Node node;
    Element element;
    JSMHTTPVirtual[] virtualArray;
    // INITIALIZE ARRAY LIST
    ArrayList arrayList = new ArrayList();
    NodeList nodeList = httpElement.getChildNodes();

    // LOOP THROUGH CHILD ELEMENTS
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    {
      node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals("virtual"))
        {
          element = (Element)node;

          // CREATE NEW VIRTUAL HOST INSTANCE
          JSMHTTPVirtual jsmHTTPVirtual = new JSMHTTPVirtual(this, element);
          if (jsmHTTPVirtual.isActive())
            arrayList.add(jsmHTTPVirtual);
        } // JSMHTTPVirtual
      } // CHILD ELEMENT
    } // LOOP THROUGH NODE LIST

    // CONVERT ARRAY LIST TO ARRAY
    virtualArray = new JSMHTTPVirtual[arrayList.size()];
    virtualArray = (JSMHTTPVirtual[])arrayList.toArray(virtualArray);

    // RETURN ARRAY
    return virtualArray;
  }

  final static JSMHTTPAccessRule[] readAccessRules(Element httpElement)
  {
    // INITIALIZE ACCESS RULES
    Element accessElement = findChildElement(httpElement, "access");
    if (accessElement == null)
      return new JSMHTTPAccessRule[0];

    // GET ACCESS RULES
    ArrayList arrayList = new ArrayList();
    NodeList nodeList = accessElement.getChildNodes();

    // LOOP THROUGH EACH CHILD ELEMENT
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    {
      Node node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals("allow"))
        {
          Element matchElement = (Element)node;
          String matchAddress = getAttributeOrEmpty(matchElement, "address");
          String matchUserAgent = getAttributeOrEmpty(matchElement, "useragent");
          String matchContentLength = getAttributeOrEmpty(matchElement, "contentlength");
          // 1 = ALLOW
          arrayList.add(new JSMHTTPAccessRule
          (1, matchAddress, matchUserAgent, matchContentLength));
        }
        if (node.getNodeName().equals("deny"))
        {
          Element matchElement = (Element)node;
          String matchAddress = getAttributeOrEmpty(matchElement, "address");
          String matchUserAgent = getAttributeOrEmpty(matchElement, "useragent");
          String matchContentLength = getAttributeOrEmpty(matchElement, "contentlength");
          // 0 = DENY
          arrayList.add(new JSMHTTPAccessRule
          (0, matchAddress, matchUserAgent, matchContentLength));
        }
      } // ELEMENT
    } // CURRENT CHILD NODE

    // CONVERT ARRAY LIST TO ACCESS RULE ARRAY
    JSMHTTPAccessRule[] accessRuleArray = new JSMHTTPAccessRule[arrayList.size()];
    accessRuleArray = (JSMHTTPAccessRule[])arrayList.toArray(accessRuleArray);

    // RETURN ACCESS RULE ARRAY
    return accessRuleArray;
  }

  final static HashMap readMimeTypes(Element httpElement)
  {
    // INITIALIZE MIME TYPE MAP
    HashMap mimeMap = new HashMap();

    // ELEMENT MISSING?
    Element mimeElement = findChildElement(httpElement, "mimetype");
    if (mimeElement == null)
      return mimeMap;

    // READ MIME TYPE MAPPINGS
    NodeList nodeList = mimeElement.getChildNodes();
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    { // EACH CHILD NODE
      Node node = nodeList.item(i);
      if (node instanceof Element)
      { // TOP LEVEL ELEMENT ONLY
        if (node.getNodeName().equals("map"))
        { // MATCHING ELEMENT
          Element pathElement = (Element)node;
          String type = getAttributeOrEmpty(pathElement, "type");
          if (!type.equals(EMPTY))
          { // TYPE EXISTS
            String extension = getAttributeOrEmpty(pathElement, "extension");
            if (!extension.equals(EMPTY))
              mimeMap.put(extension.toLowerCase(), type);
          } // TYPE EXISTS
        } // MATCHING ELEMENT
      } // TOP LEVEL ELEMENT ONLY
    } // EACH CHILD NODE

    // RETURN MIME TYPE MAP
    return mimeMap;
  }

  final static JSMHTTPScript[] readScripts(Element httpElement)
  {
    JSMHTTPScript[] scriptArray;

    // INITIALIZE SCRIPTS FOR PATHS
    Element scriptElement = findChildElement(httpElement, "script");
    if (scriptElement == null)
      return new JSMHTTPScript[0];

    // READ SCRIPT PATHS
    ArrayList arrayList = new ArrayList();
    NodeList nodeList = scriptElement.getChildNodes();

    // LOOP THROUGH EACH CHILD NODE
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    { // EACH CHILD NODE
      Node node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals("match"))
        { // MATCHING ELEMENT
          Element matchElement = (Element)node;
          arrayList.add(new JSMHTTPScript(matchElement));
        } // MATCHING ELEMENT
      } // TOP LEVEL ELEMENT
    } // EACH CHILD NODE

    // CONVERT ARRAY LIST TO ARRAY
    scriptArray = new JSMHTTPScript[arrayList.size()];
    scriptArray = (JSMHTTPScript[])arrayList.toArray(scriptArray);

    // RETURN ARRAY
    return scriptArray;
  }

  final static JSMAuthChallenge[] readProtectRules(Element httpElement)
  {
    JSMAuthChallenge[] authChallengeArray;

    // INITIALIZE PROTECT RULES
    Element protectElement = findChildElement(httpElement, "protect");
    if (protectElement == null)
      return new JSMAuthChallenge[0];

    // GET PROTECT RULES
    ArrayList arrayList = new ArrayList();
    NodeList nodeList = protectElement.getChildNodes();

    // LOOP THROUGH EACH CHILD ELEMENT
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    { // EACH CHILD NODE
      Node node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals("match"))
        { // MATCHING ELEMENT
          Element matchElement = (Element)node;
          arrayList.add(new JSMAuthChallenge(matchElement));
        } // MATCHING ELEMENT
      } // TOP LEVEL ELEMENT
    } // EACH CHILD NODE

    // CONVERT ARRAY LIST TO ARRAY
    authChallengeArray = new JSMAuthChallenge[arrayList.size()];
    authChallengeArray = (JSMAuthChallenge[])arrayList.toArray(authChallengeArray);

    // RETURN ARRAY
    return authChallengeArray;
  }

  final static JSMHTTPRealm[] readRealms(Element httpElement)
  {
    JSMHTTPRealm[] realmArray;

    // ELEMENT MISSING?
    Element protectElement = findChildElement(httpElement, "protect");
    if (protectElement == null)
      return new JSMHTTPRealm[0];

    // GET REALMS
    ArrayList arrayList = new ArrayList();
    NodeList nodeList = protectElement.getChildNodes();

    // LOOP THROUGH EACH CHILD ELEMENT
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    { // EACH CHILD NODE
      Node node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals("realm"))
        { // MATCHING ELEMENT
          Element matchElement = (Element)node;
          arrayList.add(new JSMHTTPRealm(matchElement));
        } // MATCHING ELEMENT
      } // TOP LEVEL ELEMENT
    } // EACH CHILD NODE

    // CONVERT ARRAY TO REALM ARRAY
    realmArray = new JSMHTTPRealm[arrayList.size()];
    realmArray = (JSMHTTPRealm[])arrayList.toArray(realmArray);

    // RETURN REALMS
    return realmArray;
  }

  final static String getAttributeOrEmpty(Element element, String name)
  {
    String value = element.getAttribute(name);
    if (value == null)
      return EMPTY;
    return value.trim();
  }

  final static int readIntAttribute(Element element, String name, int defaultValue)
  {
    String value = getAttributeOrEmpty(element, name);
    if (value.equals(EMPTY))
      return defaultValue;
    return Integer.parseInt(value);
  }

  final static boolean readBooleanAttribute(Element element, String name, boolean defaultValue)
  {
    String value = getAttributeOrEmpty(element, name);
    if (value.equals(EMPTY))
      return defaultValue;
    if (value.equalsIgnoreCase("true"))
      return true;
    return false;
  }

  final static Element findChildElement(Element element, String name)
  {
    Node node;
    NodeList nodeList = element.getChildNodes();
    for (int i = 0, length = nodeList.getLength(); i < length; i++)
    {
      node = nodeList.item(i);
      if (node instanceof Element)
      {
        if (node.getNodeName().equals(name))
        {
          return (Element)node;
        }
      }
    }
    return null;
  }
}
