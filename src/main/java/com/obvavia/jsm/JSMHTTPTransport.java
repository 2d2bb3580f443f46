package com.obvavia.jsm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

/**
 * Handles one HTTP connection over an accepted socket. It reads the request line, headers and
 * content through counting streams and writes the fixed interim and error responses. Input lines
 * are decoded as ISO-8859-1 and responses are encoded as UTF-8.
 */
public final class JSMHTTPTransport
{
	private static final int	CR = 13;
	private static final int	LF = 10;

	private static final String	CRLF	   = "\r\n";
	private static final String	EMPTY	   = "";
	private static final String	UTF8	   = "UTF-8";
	private static final String	ISO_8859_1 = "ISO8859_1";

	/**
	 * These are byte limits on a request or header line and on a chunk-size or trailer line:
	 * 128*1024 = 131072. Carriage returns count toward the limit even though readLine drops them.
	 */
	private static final int MAX_LINE_LENGTH		= 128*1024;
	private static final int MAX_CHUNK_LINE_LENGTH	= 128*1024;

	// the maximum number of header lines read for a single HTTP request
	private static final int MAX_HEADER_LINES = 128;

	private int					   id		   = 0;
	private Socket				   socket	   = null;
	private InetAddress			   inetAddress = null;
	private String				   clientAddress	   = null;
	private JSMCountingInputStream   inputStream   = null;
	private JSMCountingOutputStream  outputStream  = null;
	private JSMTrace			   trace	   = null;

	/**
	 * The addresses are captured once here, so getClientAddress and getInetAddress keep returning
	 * them after close.
	 */
	public JSMHTTPTransport(int id, Socket socket) throws IOException
	{
		this.id = id;

		this.socket = socket;

		inetAddress = this.socket.getInetAddress();

		clientAddress = inetAddress.getHostAddress();

		this.inputStream  = new JSMCountingInputStream(this.socket.getInputStream(), true);
		this.outputStream = new JSMCountingOutputStream(this.socket.getOutputStream(), true);
	}

	public final int getId()
	{
		return this.id;
	}

	public final Socket getSocket()
	{
		return this.socket;
	}

	public final boolean isSecure()
	{
		// Only an SSLSocket counts as secure.
		if (this.socket instanceof SSLSocket)
		{
			return true;
		}

		return false;
	}

	public final String getCipher()
	{
		if (this.socket instanceof SSLSocket)
		{
			// getSession starts the handshake if it has not completed yet, so this call can block
			// on a fresh socket.
			return ((SSLSocket)this.socket).getSession().getCipherSuite();
		}

		return null;
	}

	public final String getClientAddress()
	{
		return this.clientAddress;
	}

	public final InetAddress getInetAddress()
	{
		return this.inetAddress;
	}

	public final String getServerAddress()
	{
		return this.socket.getLocalAddress().getHostAddress();
	}

	public final InputStream getInputStream()
	{
		return this.inputStream;
	}

	public final OutputStream getOutputStream()
	{
		return this.outputStream;
	}

	public final long getReadCount()
	{
		return this.inputStream.getReadCount();
	}

	public final long getWriteCount()
	{
		return this.outputStream.getWriteCount();
	}

	/**
	 * Flush first so buffered response bytes reach the client. Each step swallows any Throwable,
	 * so the socket close is always attempted and close never throws.
	 */
	final void close()
	{
		try
		{
			outputStream.flush();
		}
		catch (Throwable e)
		{}

		try
		{
			socket.close();
		}
		catch (Throwable e)
		{}
	}

	final void setTrace(JSMTrace trace)
	{
		this.trace = trace;
	}

	// consume and throw away the rest of the request content
	public final void consumeInputStream(JSMHTTPRequest request) throws IOException
	{
		// chunked content must be consumed chunk by chunk, including its trailer
		//
		if (request.isContentChunked())
		{
			consumeChunkedInputStream();
		}
		else
		{
			consumeInputStream(request.getContentLength());
		}
	}

	/**
	 * Uses the same framing as readInputStreamChunked but discards the data and has no size limit.
	 * It stops after the blank line ending the trailer, leaving the stream at whatever follows the
	 * body.
	 */
	private final void consumeChunkedInputStream() throws IOException
	{
		int 				chunkSize 	 = 0;
		int					readLength	 = 0;
		int					totalRead	 = 0;
		int					bytesRead	 = 0;
		int					chunkLength  = 8192;
		String				line   		 = null;
		byte[] 				chunk 		 = new byte[chunkLength];
		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(64);

		while (true)
		{
			chunkSize = JSMHTTPTransport.readChunkSize(inputStream, lineBuffer);

			if (chunkSize == 0)
			{
				// read the trailer
				while (true)
				{
					line = JSMHTTPTransport.readLine(inputStream, lineBuffer, JSMHTTPTransport.MAX_CHUNK_LINE_LENGTH);
					if (line == null)
					{
						throw new IOException("JSMHTTPTransport: unexpected end of chunk trailer read");
					}

					// check for end of the trailer (no data is returned)
					if (line.equals(JSMHTTPTransport.EMPTY) == true)
					{
						break;
					}
				}

				// we are finished
				break;
			}

			readLength = 0;
			totalRead  = 0;
			bytesRead  = 0;

			while (totalRead < chunkSize)
			{
				readLength = chunkSize - totalRead;

				if (readLength > chunkLength)
				{
					readLength = chunkLength;
				}

				// Every read fills from index 0 because the data is thrown away.
				bytesRead = inputStream.read(chunk, 0, readLength);

				if (bytesRead == -1)
				{
					throw new IOException("JSMHTTPTransport: socket closure during consume chunked read");
				}

				totalRead = totalRead + bytesRead;
			}
			
			// should be a CRLF at the end of the chunk
			if (inputStream.read() == JSMHTTPTransport.CR)
			{
				// After the data there must be exactly CR then LF. A bare LF, or end of stream
				// (-1), fails with the CR message, unlike readLine, which tolerates missing CRs.
				if (inputStream.read() != JSMHTTPTransport.LF)
				{
					throw new IOException("JSMHTTPTransport: expected end of chunk LF");
				}
			}
			else
			{
				throw new IOException("JSMHTTPTransport: expected end of chunk CR");
			}

		}
	}

	// consume and throw away the given number of content bytes
	public final void consumeInputStream(long contentLength) throws IOException
	{
		// Each read asks for at most 8192 bytes, so the int cast below cannot truncate. For
		// example, 20000 bytes take at least three reads (8192, 8192, 3616), more if reads return
		// short.
		if (contentLength < 0)
		{
			throw new IOException("JSMHTTPTransport: illegal content length: " + contentLength);
		}

		if (contentLength == 0)
		{
			// nothing to consume
			return;
		}

		// consume the HTTP content
		long 				offset 	      = 0;
		long				bytesRead	  = 0;
		int					chunkLength   = 8192;
		byte[] 				chunk 		  = new byte[chunkLength];

		while (offset < contentLength)
		{
			bytesRead = contentLength - offset;
			if (bytesRead > chunkLength)
			{
				bytesRead = chunkLength;
			}

			bytesRead = inputStream.read(chunk, 0, (int)bytesRead);
			if (bytesRead == -1)
			{
				throw new IOException("JSMHTTPTransport: socket closure during consume content read");
			}

			offset = offset + bytesRead;
		}
	}

	/**
	 * Allocates the whole body at once and returns exactly contentLength bytes or throws. Zero
	 * gives an empty array.
	 */
	public final byte[] readInputStream(int contentLength) throws IOException
	{
		if (contentLength < 0)
		{
			throw new IOException("JSMHTTPTransport: illegal content length: " + contentLength);
		}

		if (contentLength == 0)
		{
			return new byte[0];
		}

		// read the HTTP content
		int 				offset 	      = 0;
		int					bytesRead	  = 0;
		int					chunkLength   = contentLength;
		byte[] 				chunk 		  = new byte[chunkLength];

		while (offset < contentLength)
		{
			bytesRead = contentLength - offset;

			// Reading straight into place at offset means short reads need no copying.
			bytesRead = inputStream.read(chunk, offset, bytesRead);
			if (bytesRead == -1)
			{
				throw new IOException("JSMHTTPTransport: socket closure during content read");
			}

			offset = offset + bytesRead;
		}

		return chunk;
	}

	/**
	 * Long.MAX_VALUE as the limit means the size is never checked in practice.
	 */
	public final void readInputStreamChunked(OutputStream out) throws IOException
	{
		readInputStreamChunked(out, Long.MAX_VALUE);
	}

	/**
	 * Decodes the chunked body into out, dropping chunk extensions and trailer lines. out is
	 * closed on every error path but left open on success, so the caller closes it then.
	 */
	public final void readInputStreamChunked(OutputStream out, long contentLimit) throws IOException
	{
		String				line		 	= null;
		int 				chunkSize 	 	= 0;
		int 				bytesRead	 	= 0;
		int 				totalRead	 	= 0;
		long				contentSize	 	= 0;	// total byte count of the chunked content
		int 				chunkLength  	= 8192;
		byte[] 				chunk 		 	= new byte[chunkLength];
		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(64);

		while (true)
		{
			try
			{
				chunkSize = JSMHTTPTransport.readChunkSize(inputStream, lineBuffer);
			}
			catch (IOException | NumberFormatException e)
			{
				out.close();
				throw e;
			}

			if (chunkSize == 0)
			{
				// read the trailer
				while (true)
				{
					line = JSMHTTPTransport.readLine(inputStream, lineBuffer, JSMHTTPTransport.MAX_CHUNK_LINE_LENGTH);
					if (line == null)
					{
						out.close();
						throw new IOException("JSMHTTPTransport: unexpected end of chunk trailer read");
					}

					// check for end of the trailer (no data is returned)
					if (line.equals(JSMHTTPTransport.EMPTY) == true)
					{
						break;
					}
				}

				// we are finished
				break;
			}

			bytesRead  = 0;
			totalRead  = 0;
			// contentSize is a long so that summing int chunk sizes does not wrap. The limit is
			// checked against the declared size before the chunk's data is read, so nothing from
			// an oversized chunk reaches out.
			contentSize = contentSize + chunkSize;

			if (contentSize > contentLimit)
			{
				out.close();
				throw new IOException("JSMHTTPTransport: chunked content exceeds content limit: " + contentSize);
			}

			while (totalRead < chunkSize)
			{
				bytesRead = chunkSize - totalRead;

				if (bytesRead > chunkLength)
				{
					bytesRead = chunkLength;
				}

				bytesRead = inputStream.read(chunk, 0, bytesRead);
				if (bytesRead == -1)
				{
					out.close();
					throw new IOException("JSMHTTPTransport: socket closure during chunked read");
				}

				// write the data to the output stream
				out.write(chunk, 0, bytesRead);

				totalRead = totalRead + bytesRead;
			}

			// should be a CRLF at the end of the chunk
			if (inputStream.read() == JSMHTTPTransport.CR)
			{
				if (inputStream.read() != JSMHTTPTransport.LF)
				{
					out.close();
					throw new IOException("JSMHTTPTransport: expected end of chunk LF");
				}
			}
			else
			{
				out.close();
				throw new IOException("JSMHTTPTransport: expected end of chunk CR");
			}
		}
	}

	/**
	 * Returns null when the stream ends before a full request line, so the caller can tell a
	 * closed connection from a malformed request. The protocol text holds the request line and
	 * every header line, each ending in CRLF, without the blank terminator.
	 */
	final JSMHTTPRequest readRequest() throws IOException
	{
		JSMStringBuffer protocol = new JSMStringBuffer(1024);

		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(128);

		// read the request line
		String line = JSMHTTPTransport.readLine(inputStream, lineBuffer, JSMHTTPTransport.MAX_LINE_LENGTH);

		if (line == null)
		{
			return null;
		}

		protocol.append(line);
		protocol.append(JSMHTTPTransport.CRLF);

		// read the protocol lines
		Properties properties = readHeaders(this.inputStream, protocol);

		return parseRequest(protocol.toString(), line, properties);
	}

	private final JSMHTTPRequest parseRequest(String protocol, String firstLn, Properties props) throws IOException
	{
		// get method, protocol, and URI
		String method  = null;
		String version = null;
		String uri 	   = null;

		// The method is the text before the first space, the version the text after the last
		// space, and the URI everything in between, trimmed. So "get /a b http/1.1" gives GET, "/a
		// b" and HTTP/1.1. At least two spaces are required, so "GET /" is rejected.
		int firstSpaceIndex = firstLn.indexOf(' ');
		if (firstSpaceIndex == -1)
		{
			throw new IOException("JSMHTTPTransport: unexpected request line: " + firstLn);
		}

		int lastSpaceIndex = firstLn.lastIndexOf(' ');
		if (lastSpaceIndex == -1)
		{
			throw new IOException("JSMHTTPTransport: unexpected request line: " + firstLn);
		}

		if (firstSpaceIndex == lastSpaceIndex)
		{
			throw new IOException("JSMHTTPTransport: unexpected request line: " + firstLn);
		}

		method  = firstLn.substring(0, firstSpaceIndex).toUpperCase();
		version = firstLn.substring(lastSpaceIndex + 1).toUpperCase();
		uri 	= firstLn.substring(firstSpaceIndex + 1, lastSpaceIndex).trim();

		// check the protocol
		if (version.equals("HTTP/1.0") == false && version.equals("HTTP/1.1") == false)
		{
			throw new IOException("JSMHTTPTransport: unexpected request protocol: " + firstLn);
		}

		return new JSMHTTPRequest(method, uri, version, protocol, props);
	}

	/**
	 * Header names are trimmed and upper-cased. The value starts after the first colon, so "Host:
	 * h:80" gives HOST = "h:80". A line starting with a space or tab continues the previous value,
	 * joined with one space. The first occurrence of a name wins.
	 */
	private final Properties readHeaders(InputStream in, JSMStringBuffer protocol) throws IOException
	{
		String		  propertyName = null;
		Properties    properties   = new Properties();
		boolean		  propertyDup  = false;

		ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(128);

		// read the protocol lines - the number of lines is limited
		//
		String line = null;
		// The count includes the blank terminator, and it is checked only after the read. So at
		// most 127 header lines plus the blank line are accepted; the 129th line is still read and
		// then rejected.
		int    lineCount = 0;

		while (true)
		{
			lineCount++;

			line = JSMHTTPTransport.readLine(in, lineBuffer, JSMHTTPTransport.MAX_LINE_LENGTH);

			if (lineCount > JSMHTTPTransport.MAX_HEADER_LINES)
			{
				throw new IOException("JSMHTTPTransport: unexpected number of protocol lines: " + lineCount);
			}

			// check for abnormal termination (socket closure)
			if (line == null)
			{
				throw new IOException("JSMHTTPTransport: unexpected end of protocol read");
			}

			// check for end of the headers (no data is returned)
			if (line.length() == 0)
			{
				break;
			}

			// add the protocol line to the protocol buffer (blank lines do not get added)
			protocol.append(line);
			protocol.append(JSMHTTPTransport.CRLF);

			// check for a continuation line
			if (line.startsWith(" ") || line.startsWith("\t"))
			{
				if (propertyName == null)
				{
					throw new IOException("JSMHTTPTransport: no property for continuation line : " + line);
				}

				// continuation of a dropped duplicate property - ignore it
				if (propertyDup == true)
				{
					continue;
				}

				// this is a continuation line - look up the last property name and append this line
				String lastValue = properties.getProperty(propertyName);

				// replace the property value - use a single space to separate the values
				properties.setProperty(propertyName, lastValue + " " + line.trim());

				// get the next line from the protocol
				continue;
			}

			// reset the property name
			propertyName = null;
			propertyDup = false;

			// now split the line into the property name and value
			//
			int colon = line.indexOf(":");
			if (colon == -1)
			{
				throw new IOException("JSMHTTPTransport: unexpected protocol line encountered : " + line);
			}

			// get the property name
			propertyName = line.substring(0, colon).trim().toUpperCase();

			// A duplicate Content-Type or Content-Length throws. Any other duplicate, DAV and
			// Cookie included, keeps the first value, and the later line is dropped together with
			// its continuation lines.
			if (properties.getProperty(propertyName) != null)
			{
				propertyDup = true;

				// multiple instances of Content-Type or Content-Length are not allowed
				if (propertyName.equals("CONTENT-TYPE") == true)
				{
					throw new IOException("JSMHTTPTransport: duplicate Content-Type property");
				}
				else if (propertyName.equals("CONTENT-LENGTH") == true)
				{
					throw new IOException("JSMHTTPTransport: duplicate Content-Length property");
				}
				else if (propertyName.equals("DAV") == true)
				{
					// duplicate DAV properties are tolerated
				}
				else if (propertyName.equals("COOKIE") == true)
				{
					// duplicate Cookie properties are tolerated
				}

				// drop duplicate property
				continue;
			}

			// get the property value
			properties.setProperty(propertyName, line.substring(colon + 1).trim());
		}

		return properties;
	}

	/**
	 * Returns the line without its LF, with every CR removed wherever it appears, not only before
	 * the LF. At end of stream it returns null and discards any partial line. Decoding as
	 * ISO-8859-1 maps each byte to exactly one char.
	 */
	private static final String readLine(InputStream in, ByteArrayOutputStream lineBuffer, int maxBytes) throws IOException
	{
		int data 	  = -1;
		int bytesRead = 0;

		// clear the buffer
		lineBuffer.reset();

		while (true)
		{
			data = in.read();
			if (data == -1)
			{
				return null;
			}

			// count the read bytes
			bytesRead++;

			// ignore carriage returns as we only use linefeeds
			if (data == JSMHTTPTransport.CR)
			{
				continue;
			}

			// check for the end of the line
			if (data == JSMHTTPTransport.LF)
			{
				// retrieve the line as an ISO8859-1 string
				return lineBuffer.toString(ISO_8859_1);
			}

			// check for illegal line length
			if (bytesRead > maxBytes)
			{
				throw new IOException("JSMHTTPTransport: illegal line length: " + lineBuffer.toString(ISO_8859_1));
			}

			// add the character to the buffer
			lineBuffer.write(data);
		}
	}

	/**
	 * Only the text before any ';' is parsed, so "1a;name=v" gives 26. Non-hex text, surrounding
	 * spaces, or a size above 7fffffff make Integer.parseInt throw NumberFormatException rather
	 * than IOException.
	 */
	private static final int readChunkSize(InputStream in, ByteArrayOutputStream lineBuffer) throws IOException
	{
		String line = JSMHTTPTransport.readLine(in, lineBuffer, JSMHTTPTransport.MAX_CHUNK_LINE_LENGTH);

		if (line == null)
		{
			throw new IOException("JSMHTTPTransport: unexpected end of chunk size read");
		}

		// chunk extensions are separated from the chunk size with a semicolon - we don't
		// understand any extensions so just read to the semicolon to ignore any extensions
		int semiColonIndex = line.indexOf(';');
		if (semiColonIndex >= 0)
		{
			line = line.substring(0, semiColonIndex);
		}

		// now convert the hex size into an integer value
		return Integer.parseInt(line, 16);
	}

	/**
	 * Each listed character becomes a decimal numeric reference, so '<' gives "&#60;" and a space
	 * gives "&#32;". Every other character, including non-ASCII, is copied unchanged.
	 */
	private final String escapeHtml(String data)
	{
		// HTML escaped characters
		final char[] escapedChars =
		{
			'&',  ' ',  '"',  '\'',
			'<',  '>',  '(',  ')',
			'{',  '}',  '[',  ']',
			'/',  '*',  '#',  '+',
			'-',  '.',  ',',  ':',
			';',  '%',  '=',  '$',
			'^',  '|',  '~',  '!',
			'`'
		};

		int length = data.length();

		JSMStringBuffer buffer = new JSMStringBuffer(length+20);

		for (int i = 0; i < length; i++)
		{
			boolean escaped = false;

			// the character we are analyzing
			char testChar = data.charAt(i);

			for (int j = 0; j<escapedChars.length; j++)
			{
				// compare the character with the known HTML escaped characters
				if (escapedChars[j] == testChar)
				{
					buffer.append("&#");
	                buffer.append(Integer.toString(testChar));
					buffer.append(";");

					// retain that we escaped the character
					escaped = true;
					break;
				}
			}

			// if the character was not escaped, just append it
			if (escaped == false)
			{
				buffer.append(testChar);
			}
		}

		// return the escaped string
		return buffer.toString();
	}

	/**
	 * This is the interim 100 response, headers only. It is flushed at once so a client waiting
	 * after Expect: 100-continue can send its body.
	 */
	final void sendContinue()
	{
		try
		{
			JSMStringBuffer protocol = new JSMStringBuffer(128);

			// append the protocol fields
			protocol.append("HTTP/1.1 100 Continue");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);

			// send the HTTP header termination empty line
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol response into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			// now send the protocol to the client and flush
			outputStream.write(protocolBytes);
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error is ignored
		}
	}

	/**
	 * The 417 response carries no body and no Content-Length.
	 */
	final void sendExpectationFailed()
	{
		try
		{
			JSMStringBuffer protocol = new JSMStringBuffer(128);

			// append the protocol fields
			protocol.append("HTTP/1.1 417 Expectation Failed");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);

			// send the HTTP header termination empty line
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol response into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			// now send the protocol to the client and flush
			outputStream.write(protocolBytes);
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error is ignored
		}
	}

	/**
	 * Emits a Digest challenge, a Basic one, or both with Digest first, as the flags select. Each
	 * call creates a fresh nonce. No body and no Content-Length are sent, and socket write errors
	 * are swallowed.
	 */
	final void sendUnauthorized(JSMAuthChallenge challenge) throws GeneralSecurityException
	{
		try
		{
			String realm = challenge.getRealm();

			JSMStringBuffer protocol = new JSMStringBuffer(128);

			// append the protocol fields
			protocol.append("HTTP/1.1 401 Access Denied");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);

			// send the authorization terms
			if (challenge.isDigestAuthentication() == true)
			{
				// generate a new nonce
				String nonce = JSMNonceGenerator.createNonce();

				protocol.append("WWW-Authenticate: Digest qop=\"auth\",algorithm=MD5-sess,charset=utf-8,nonce=\"" +
						nonce +
						"\",realm=\"" +
						realm +
						"\""
				);
				protocol.append(JSMHTTPTransport.CRLF);
			}

			// send the authorization terms
			if (challenge.isBasicAuthentication() == true)
			{
				protocol.append("WWW-Authenticate: Basic realm=\"" +
						realm +
						"\""
				);
				protocol.append(JSMHTTPTransport.CRLF);
			}

			// send the HTTP header termination empty line
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol response into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			// send the protocol
			outputStream.write(protocolBytes);
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error is ignored
		}
	}

	/**
	 * Sends a 200 OK response with the file as its content. A HEAD request gets the headers
	 * alone; Content-Length is the file length either way.
	 */
	public final void sendOK(File file, String mimeType, boolean head)
	{
		try
		{
			if (this.trace != null)
			{
				this.trace.println("Send message: 200 OK");
			}

			JSMStringBuffer protocol = new JSMStringBuffer(256);
			protocol.append("HTTP/1.1 200 OK");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Content-Type: ");
			protocol.append(mimeType);
			protocol.append(JSMHTTPTransport.CRLF);

			// get the number of bytes to follow
			protocol.append("Content-Length: ");
			protocol.append(Long.toString(file.length()));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Connection: close");
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP protocol response to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_PROTOCOL_RESPONSE.TXT"), protocolBytes);
			}

			// send the protocol followed by the file content to the client (200 OK)
			outputStream.write(protocolBytes);

			if (head == false)
			{
				try (FileInputStream in = new FileInputStream(file))
				{
					in.transferTo(outputStream);
				}
			}

			// flush the content out the socket
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error
			if (this.trace != null)
			{
				this.trace.println("Error sending ok response");
			}
		}
	}

	/**
	 * Sends a 501 Not Implemented response to the client
	 */
	public final void sendNotImplemented(String method)
	{
		try
		{
			if (this.trace != null)
			{
				this.trace.println("Send message: 501 Not Implemented");
			}

			JSMStringBuffer entity = new JSMStringBuffer(1024);
			// build the HTML reply
			entity.append("<html>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<head><title>501 Method Not Implemented</title></head>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<p>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<b>");
			entity.append("HTTP ");
			entity.append(escapeHtml(method));
			entity.append(" method is not implemented");
			entity.append("</b>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</p>");
			entity.append(JSMHTTPTransport.CRLF);

			// Padding is measured before the closing tags are appended.
			padErrorBody(entity);

			entity.append("</body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</html>");
			entity.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP response into a UTF-8 byte stream
			byte[] entityBytes = entity.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP data to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_CONTENT_RESPONSE.TXT"), entityBytes);
			}

			JSMStringBuffer protocol = new JSMStringBuffer(256);
			protocol.append("HTTP/1.1 501 Not Implemented");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Content-Type: text/html; charset=utf-8");
			protocol.append(JSMHTTPTransport.CRLF);

			// get the number of bytes to follow
			protocol.append("Content-Length: ");
			// This is the UTF-8 byte length, which can exceed the char count because escapeHtml
			// passes non-ASCII characters through. That is why the entity is encoded before the
			// headers are built.
			protocol.append(Integer.toString(entityBytes.length));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Connection: close");
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol response into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP protocol response to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_PROTOCOL_RESPONSE.TXT"), protocolBytes);
			}

			// send the protocol followed by the content to the client (501 not implemented)
			outputStream.write(protocolBytes);
			outputStream.write(entityBytes);

			// flush the content out the socket
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error
			if (this.trace != null)
			{
				this.trace.println("Error sending not implemented response");
			}
		}
	}
	/**
	 * Sends a 404 Not Found response to the client
	 */
	public final void sendNotFound(String resource)
	{
		try
		{
			// output the 404 to the trace
			if (this.trace != null)
			{
				this.trace.println("Send message: 404 Not Found");
			}

			JSMStringBuffer entity = new JSMStringBuffer(1024);
			// build the HTML reply
			entity.append("<html>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<head><title>404 Not Found</title></head>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<p>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<b>");
			entity.append("Resource ");
			entity.append(escapeHtml(resource));
			entity.append(" does not exist on server");
			entity.append("</b>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</p>");
			entity.append(JSMHTTPTransport.CRLF);

			padErrorBody(entity);

			entity.append("</body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</html>");
			entity.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP response into a UTF-8 byte stream
			byte[] entityBytes = entity.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP data to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_CONTENT_RESPONSE.TXT"), entityBytes);
			}

			JSMStringBuffer protocol = new JSMStringBuffer(256);
			protocol.append("HTTP/1.1 404 Not Found");
			protocol.append(JSMHTTPTransport.CRLF);

			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Content-Type: text/html; charset=utf-8");
			protocol.append(JSMHTTPTransport.CRLF);

			// get the number of bytes to follow
			protocol.append("Content-Length: ");
			protocol.append(Integer.toString(entityBytes.length));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Connection: close");
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append(JSMHTTPTransport.CRLF);

			// encode the complete HTTP protocol into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP protocol response to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_PROTOCOL_RESPONSE.TXT"), protocolBytes);
			}

			// send the protocol followed by the content to the client (404 not found)
			outputStream.write(protocolBytes);
			outputStream.write(entityBytes);

			// flush the content out the socket
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error
			if (this.trace != null)
			{
				this.trace.println("Error sending not found response");
			}
		}
	}

	/**
	 * Sends a 403 Forbidden response to the client
	 */
	public final void sendForbidden(String resource)
	{
		try
		{
			// output the 403 to the trace
			if (this.trace != null)
			{
				this.trace.println("Send message: 403 Forbidden");
			}

			JSMStringBuffer entity = new JSMStringBuffer(1024);
			// build the HTML reply
			entity.append("<html>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<head><title>403 Forbidden</title></head>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<p>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("<b>");
			// The body shows only the escaped resource text, with no surrounding wording.
			entity.append(escapeHtml(resource));
			entity.append("</b>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</p>");
			entity.append(JSMHTTPTransport.CRLF);
	
			padErrorBody(entity);
	
			entity.append("</body>");
			entity.append(JSMHTTPTransport.CRLF);
			entity.append("</html>");
			entity.append(JSMHTTPTransport.CRLF);
	
			// encode the complete HTTP response into a UTF-8 byte stream
			byte[] entityBytes = entity.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP data to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_CONTENT_RESPONSE.TXT"), entityBytes);
			}
	
			JSMStringBuffer protocol = new JSMStringBuffer(256);
			protocol.append("HTTP/1.1 403 Forbidden");
			protocol.append(JSMHTTPTransport.CRLF);
	
			// send the date
			protocol.append("Date: ");
			protocol.append(JSMDateTime.getFormattedHTTPDate(new Date()));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Content-Type: text/html; charset=utf-8");
			protocol.append(JSMHTTPTransport.CRLF);
	
			// get the number of bytes to follow
			protocol.append("Content-Length: ");
			protocol.append(Integer.toString(entityBytes.length));
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append("Connection: close");
			protocol.append(JSMHTTPTransport.CRLF);
			protocol.append(JSMHTTPTransport.CRLF);
	
			// encode the complete HTTP protocol into a UTF-8 byte stream
			byte[] protocolBytes = protocol.toString().getBytes(UTF8);

			if (this.trace != null)
			{
				// write the HTTP protocol response to disk for diagnosis purposes
				JSMHTTPHelper.outputToFile(trace.createTraceFile("HTTP_PROTOCOL_RESPONSE.TXT"), protocolBytes);
			}

			// send the protocol followed by the content to the client (403 forbidden)
			outputStream.write(protocolBytes);
			outputStream.write(entityBytes);
	
			// flush the content out the socket
			outputStream.flush();
		}
		catch (IOException ie)
		{
			// socket write error
			if (this.trace != null)
			{
				this.trace.println("Error sending forbidden response");
			}
		}
	}

	/**
	 * Pads the HTTP error content with spaces up to a minimum of 512 characters
	 * 
	 * @param buffer the buffer to add padding to
	 */
	private final void padErrorBody(JSMStringBuffer buffer)
	{
		// The length is measured in chars before the closing tags are added. For example, 300
		// gives 212 spaces plus CRLF. At exactly 512 no spaces are added but the CRLF still is;
		// anything over 512 is left unchanged.
		int HTTP_ERROR_CONTENT_PAD_MIN_SIZE       = 512;

		int msgSize = buffer.getLength();
		if (msgSize > HTTP_ERROR_CONTENT_PAD_MIN_SIZE)
		{
			return;
		}

		int padding = HTTP_ERROR_CONTENT_PAD_MIN_SIZE - msgSize;

		for (int i = 0; i < padding; i++)
		{
			buffer.append(" ");
		}

		buffer.append(JSMHTTPTransport.CRLF);
	}
}
