package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMContainer;
import com.obvavia.jsm.JSMDateTime;
import com.obvavia.jsm.JSMException;
import com.obvavia.jsm.JSMList;
import com.obvavia.jsm.JSMManager;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMResponse;
import com.obvavia.jsm.JSMService;
import com.obvavia.jsm.JSMTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import jcifs.smb.SmbFile;

/**
 * Holds the connection defaults set by SET between calls, so one instance carries state from one
 * command to the next.
 */
public class SMBService implements JSMService
{
	/**
	 * Used both as the "no value" marker for the connection fields and as the status text of a
	 * plain success response.
	 */
	private static final String EMPTY_STRING = "";
	/**
	 * Stays null until service() runs, and every trace call is guarded by a null check, so
	 * commands sent before that run untraced.
	 */
	private JSMTrace m_trace = null;
	private JSMResource m_serviceResource = null;

	/**
	 * Connection defaults written only by SET. An empty value means "not set", so a command that
	 * lacks the keyword and finds the default empty is rejected with an error message.
	 */
	private String m_server = "";
	private String m_domain = "";
	private String m_user = "";
	private String m_password = "";

	/**
	 * Refuses to construct when JSMManager reports the class as unlicensed, so no instance exists
	 * without a licence.
	 */
	public SMBService()
	{
		if (!JSMManager.isLicenced(this))
		{
			throw new IllegalArgumentException("Class is not licenced : " + getClass().getName());
		}
	}

	/**
	 * Must run before commands for tracing and message lookup to use the container's trace and
	 * resource. It only stores references and opens no connection.
	 */
	public void service(JSMContainer container)
	{
		m_trace = container.getServiceTrace();
		m_serviceResource = container.getServiceResource();
	}

	/**
	 * Never lets an exception escape, despite its throws clause: runCommand's failures, including
	 * I/O errors rethrown from PUT and GET, become a JSMResponse built from the Throwable. The
	 * trace sees the command, then either the response or the error.
	 */
	public final JSMResponse command(JSMCommand command) throws JSMException
	{
		try
		{
			if (m_trace != null)
			{
				m_trace.print(command);
			}
		
			JSMResponse response = runCommand(command);
			if (m_trace != null)
			{
				m_trace.print(command, response);
			}
			return response;
		}
		catch (Throwable e)
		{	
			if (m_trace != null)
			{
				m_trace.print(command, e);
			}
			return new JSMResponse(e);
		}
	}

	/**
	 * Tests the command against each known name in turn and hands it to the first match. An
	 * unknown command yields ERROR with message.003, filled with the text from getCommand().
	 */
	private final JSMResponse runCommand(JSMCommand command) throws Exception
	{
		if (command.equals("SERVICE_LOAD"))
		{
			return (commandLOAD(command));
		}
		
		if (command.equals("SERVICE_UNLOAD"))
		{
			return (commandUNLOAD(command));
		}
		
		if (command.equals("SET"))
		{
			return (commandSET(command));
		}
		
		if (command.equals("PUT"))
		{
			return (commandPUT(command));
		}

		if (command.equals("GET"))
		{
			return (commandGET(command));
		}

		if (command.equals("CHECKFOR"))
		{
			return (commandCHECKFOR(command));
		}

		if (command.equals("DELETE"))
		{
			return (commandDELETE(command));
		}

		if (command.equals("CREATE"))
		{
			return (commandCREATE(command));
		}

		if (command.equals("RENAME"))
		{
			return (commandRENAME(command));
		}

		if (command.equals("COPY"))
		{
			return (commandCOPY(command));
		}

		if (command.equals("LIST"))
		{
			return (commandLIST(command));
		}

		return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.003", command.getCommand())));		
	}

	/**
	 * Load and unload only report success with their messages; no connection or other state is
	 * touched.
	 */
	private final JSMResponse commandLOAD(JSMCommand command) throws Exception
	{
		return (new JSMResponse("OK", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.001")));		
	}

	private final JSMResponse commandUNLOAD(JSMCommand command) throws Exception
	{
		return (new JSMResponse("OK", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.002")));		
	}

	/**
	 * Walks every keyword on the command and updates only the four connection defaults. Other
	 * keywords are ignored. The value *NONE, in any letter case, clears a default back to empty;
	 * any other value replaces it. The response always has an empty status.
	 */
	private final JSMResponse commandSET(JSMCommand command) throws Exception
	{
		Enumeration keywords = command.getKeywords();
		while (keywords.hasMoreElements())
		{
			String keyword = (String)keywords.nextElement();
			String value = command.getKeywordValue(keyword);
			if (keyword.equals("SERVER"))
			{
				if (value.equalsIgnoreCase("*NONE"))
				{
					m_server = EMPTY_STRING;			
				}
				else
				{
					m_server = value;	
				}
			}
			else if (keyword.equals("DOMAIN"))
			{
				if (value.equalsIgnoreCase("*NONE"))
				{
					m_domain = EMPTY_STRING;			
				}
				else
				{
					m_domain = value;	
				}
			}
			else if (keyword.equals("USER"))
			{
				if (value.equalsIgnoreCase("*NONE"))
				{
					m_user = EMPTY_STRING;			
				}
				else
				{
					m_user = value;	
				}
			}
			else if (keyword.equals("PASSWORD"))
			{
				if (value.equalsIgnoreCase("*NONE"))
				{
					m_password = EMPTY_STRING;			
				}
				else
				{
					m_password = value;	
				}
			}
		}
		return (new JSMResponse(EMPTY_STRING));
	}

	/**
	 * Uploads the local file FROM to the remote path TO. SERVER, DOMAIN, USER and PASSWORD each
	 * come from the command first and otherwise from the SET defaults. An empty result after that
	 * fallback is an error, so a keyword given explicitly empty is also rejected.
	 */
	private final JSMResponse commandPUT(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String from = command.getKeywordValue("FROM");
		if (from == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.008")));
		}

		String to = command.getKeywordValue("TO");
		if (to == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.009")));
		}
		// Backslashes become forward slashes so Windows-style paths fit the URL. The local path is
		// converted too, before it is wrapped in a File.
		to = to.replace('\\', '/');
		from = from.replace('\\', '/');
		
		File localFile = new File(from);
		String smbPath = createSMBPath(server, domain, user, password, to);
		// The URL carries the password, so traces use the masked copy while the real URL is kept
		// for the SmbFile.
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("Put file   : ", localFile.getAbsolutePath());
			m_trace.println("           : ", traceSmbPath);
		}

		// Checks are ordered local source first, then remote target. A missing target is fine, but
		// an existing one that cannot be written stops the upload before anything is opened.
		if (!localFile.exists())
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.011")));
		}
	
		SmbFile smbFile = new SmbFile(smbPath);
		if (smbFile.exists() && !smbFile.canWrite())
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.012")));
		}

		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buffer = new byte[4096];
			int read = -1;
			is = new FileInputStream(localFile);
			os = smbFile.getOutputStream();
			// Copies in 4096-byte chunks until read() returns -1 at end of stream. The streams are
			// closed inside the try, so a failure while flushing on close also reaches the
			// cleanup.
			while ((read = is.read(buffer)) >= 0)
			{
				os.write(buffer, 0, read);
			}
			is.close();
			os.close();
		}
		catch (Exception e)
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception inner)
				{
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception inner)
				{
				}
			}
			try
			{
				if (os != null)
				{
					smbFile.delete();
				}
			}
			catch (Exception inner)
			{
			}
			throw e;
		}
	
		return (new JSMResponse(EMPTY_STRING));		
	}

	/**
	 * Downloads the remote file FROM to the local path TO, with the same credential fallback and
	 * checks as PUT but in the opposite direction. A missing remote file is reported as the status
	 * NOT_EXIST rather than ERROR.
	 */
	private final JSMResponse commandGET(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String from = command.getKeywordValue("FROM");
		if (from == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.008")));
		}

		String to = command.getKeywordValue("TO");
		if (to == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.009")));
		}
		to = to.replace('\\', '/');
		from = from.replace('\\', '/');
	
		File localFile = new File(to);
		String smbPath = createSMBPath(server, domain, user, password, from);
		String traceSmbPath = createTraceSMBPath(smbPath);

		if (m_trace != null)
		{
			m_trace.println("Get file   : ", traceSmbPath);
			m_trace.println("           : ", localFile.getAbsolutePath());
		}

		SmbFile smbFile = new SmbFile(smbPath);
		if (!smbFile.exists())
		{
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));
		}

		// Readability is checked only after existence, so NOT_EXIST and message.013 cannot both
		// apply.
		if (!smbFile.canRead())
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.013")));
		}
	
		InputStream is = null;
		OutputStream os = null;
		try
		{
			byte[] buffer = new byte[4096];
			int read = -1;
			is = smbFile.getInputStream();
			os = new FileOutputStream(localFile);
			while ((read = is.read(buffer)) >= 0)
			{
				os.write(buffer, 0, read);
			}
			is.close();
			os.close();
		}
		catch (Exception e)
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception inner)
				{
				}
			}
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception inner)
				{
				}
			}
			try
			{
				if (os != null)
				{
					localFile.delete();
				}
			}
			catch (Exception inner)
			{
			}
			throw e;
		}
	
		return (new JSMResponse(EMPTY_STRING));		
	}
	
	/**
	 * Reports whether PATH exists and, when the caller supplies a list, fills it with name/value
	 * rows about it. The time zone is resolved first because it shapes both date values written
	 * below.
	 */
	private final JSMResponse commandCHECKFOR(JSMCommand command) throws Exception
	{
		TimeZone timeZone = getTimeZone(command);
		
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String path = command.getKeywordValue("PATH");
		if (path == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.010")));
		}
		path = path.replace('\\', '/');

		String smbPath = createSMBPath(server, domain, user, password, path);
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("Check for  : ", traceSmbPath);
		}
		
		SmbFile smbFile = new SmbFile(smbPath);
		// A missing target gives NOT_EXIST. Without a list, an existing target gives a plain
		// success, which makes this usable as a bare existence check.
		if (!smbFile.exists())
		{
			return (new JSMResponse("NOT_EXIST", ""));
		}

		JSMList list = command.getList();
		if (list == null)
		{
			return (new JSMResponse(EMPTY_STRING));	
		}

		// Six rows are added, each with the name in field 0 and the value in field 1, reusing one
		// entry array: TYPE (D for a directory, F otherwise), CANREAD, CANWRITE, CREATE, MODIFIED
		// and FREESPACE. The two times use the zone chosen by TIMEZONE.
		DateFormat dateTimeFormat = JSMDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss", timeZone, Locale.US);
		String[] entry = list.newEntryArray();
		entry[0] = "TYPE";
		if (smbFile.isDirectory())
		{
			entry[1] = "D";
		}
		else
		{
			entry[1] = "F";
		}
		list.add(entry);

		entry[0] = "CANREAD";
		entry[1] = Boolean.toString(smbFile.canRead());
		list.add(entry);

		entry[0] = "CANWRITE";
		entry[1] = Boolean.toString(smbFile.canWrite());
		list.add(entry);
	
		entry[0] = "CREATE";
		entry[1] = dateTimeFormat.format(new Date(smbFile.createTime()));
		list.add(entry);

		entry[0] = "MODIFIED";
		entry[1] = dateTimeFormat.format(new Date(smbFile.lastModified()));
		list.add(entry);

		entry[0] = "FREESPACE";
		entry[1] = Long.toString(smbFile.getDiskFreeSpace());
		list.add(entry);

		return (new JSMResponse(list));		
	}

	/**
	 * Removes the file or directory at PATH. A target that does not exist counts as success, so
	 * repeated deletes do not fail.
	 */
	private final JSMResponse commandDELETE(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String path = command.getKeywordValue("PATH");
		if (path == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.010")));
		}
		path = path.replace('\\', '/');

		String smbPath = createSMBPath(server, domain, user, password, path);
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("Delete     : ", traceSmbPath);
		}

		SmbFile smbFile = new SmbFile(smbPath);
		if (!smbFile.exists())
		{
			return (new JSMResponse(EMPTY_STRING));
		}

		if (smbFile.isFile())
		{
			smbFile.delete();
			return (new JSMResponse(EMPTY_STRING));
		}
		
		// Directories need a URL ending in '/' for jcifs, so a directory path without one is
		// rebuilt with it before delete. For example, PATH "share/old" becomes ".../share/old/".
		if (!path.endsWith("/"))
		{
			smbPath = createSMBPath(server, domain, user, password, path+"/");
			smbFile = new SmbFile(smbPath);
		}

		smbFile.delete();
		return (new JSMResponse(EMPTY_STRING));		
	}

	/**
	 * Creates the directory DIR and any missing parents through mkdirs. An existing directory is
	 * success, while an existing file at that path gives message.015.
	 */
	private final JSMResponse commandCREATE(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String dir = command.getKeywordValue("DIR");
		if (dir == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.014")));
		}
		dir = dir.replace('\\', '/');

		String smbPath = createSMBPath(server, domain, user, password, dir);
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("Create     : ", traceSmbPath);
		}

		SmbFile smbFile = new SmbFile(smbPath);	
		if (smbFile.exists())
		{
			if (smbFile.isDirectory())
			{
				if (m_trace != null)
				{
					m_trace.println("Directory exists");
				}
				return (new JSMResponse(EMPTY_STRING));
			}
			else
			{
				if (m_trace != null)
				{
					m_trace.println("Directory is a file");
				}
				return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.015")));
			}
		}

		smbFile.mkdirs();
		return (new JSMResponse(EMPTY_STRING));		
	}

	/**
	 * Renames FROM to TO within FROM's own parent directory: TO is resolved against that parent,
	 * not against the share root. For example, FROM "share/in/a.txt" with TO "b.txt" targets
	 * ".../share/in/b.txt".
	 */
	private final JSMResponse commandRENAME(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String from = command.getKeywordValue("FROM");
		if (from == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.008")));
		}

		String to = command.getKeywordValue("TO");
		if (to == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.009")));
		}
		to = to.replace('\\', '/');
		from = from.replace('\\', '/');

		String smbPath = createSMBPath(server, domain, user, password, from);
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("Rename     : ", traceSmbPath);
			m_trace.println("           : ", to);
		}

		SmbFile smbFile = new SmbFile(smbPath);	
		if (!smbFile.exists())
		{
			if (m_trace != null)
			{
				m_trace.println("From file/folder does not exist");
			}
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));		
		}

		// getParent() returns the parent's URL, credentials included, so the new SmbFile reaches
		// the same server with the same logon.
		SmbFile directory = new SmbFile(smbFile.getParent());
		if (!directory.exists())
		{
			if (m_trace != null)
			{
				m_trace.println("Rename parent directory does not exist");
			}
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.016")));		
		}

		if (!directory.isDirectory())
		{
			if (m_trace != null)
			{
				m_trace.println("Rename parent directory is not a directory");
			}
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.017")));		
		}
		
		// An existing target is refused with message.018 before renameTo is called, so this code
		// never replaces an existing entry.
		SmbFile smbFileTo = new SmbFile(directory, to);
		if (smbFileTo.exists())
		{
			if (m_trace != null)
			{
				m_trace.println("To file/folder already exists");
			}
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.018")));		
		}

		smbFile.renameTo(smbFileTo);
		return (new JSMResponse(EMPTY_STRING));
	}

	/**
	 * Copies FROM to TO using one set of credentials for both ends. TOSERVER defaults to SERVER,
	 * so without it the copy stays on the source server.
	 */
	private final JSMResponse commandCOPY(JSMCommand command) throws Exception
	{
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String toServer = command.getKeywordValue("TOSERVER");
		if (toServer == null)
		{
			toServer = server;
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String from = command.getKeywordValue("FROM");
		if (from == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.008")));
		}

		String to = command.getKeywordValue("TO");
		if (to == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.009")));
		}
		to = to.replace('\\', '/');
		from = from.replace('\\', '/');

		String toSmbPath = createSMBPath(toServer, domain, user, password, to);
		String fromSmbPath = createSMBPath(server, domain, user, password, from);
		String toTraceSmbPath = createTraceSMBPath(toSmbPath);
		String fromTraceSmbPath = createTraceSMBPath(fromSmbPath);
		if (m_trace != null)
		{
			m_trace.println("Copy       : ", fromTraceSmbPath);
			m_trace.println("           : ", toTraceSmbPath);
		}

		SmbFile smbFile = new SmbFile(fromSmbPath);
		if (!smbFile.exists())
		{
			if (m_trace != null)
			{
				m_trace.println("From file/folder does not exist");
			}
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));		
		}

		// The copy is refused with message.018 when the target already exists, whether it is a
		// file or a directory.
		SmbFile smbFileTo = new SmbFile(toSmbPath);
		if (smbFileTo.exists())
		{
			if (m_trace != null)
			{
				m_trace.println("To file/folder already exists");
			}
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.018")));		
		}

		// A single file is copied straight to the target URL. Only directories continue to the
		// trailing-slash and mkdirs steps below.
		if (smbFile.isFile())
		{
			smbFile.copyTo(smbFileTo);
			return (new JSMResponse(EMPTY_STRING));
		}
		
		// Both directory URLs get a trailing '/', and the target tree is created with mkdirs
		// before copyTo runs. For example, FROM "share/a" and TO "share/b" become ".../share/a/"
		// and ".../share/b/".
		if (!from.endsWith("/"))
		{
			fromSmbPath = createSMBPath(server, domain, user, password, from+"/");
			smbFile = new SmbFile(fromSmbPath);
		}
		if (!to.endsWith("/"))
		{
			toSmbPath = createSMBPath(toServer, domain, user, password, to+"/");
			smbFileTo = new SmbFile(toSmbPath);
		}
		smbFileTo.mkdirs();

		smbFile.copyTo(smbFileTo);
		return (new JSMResponse(EMPTY_STRING));		
	}

	/**
	 * Lists the entries of the directory PATH into the caller's list, which must have one, two or
	 * five fields. A missing path, a non-directory, or a null result from listFiles all give
	 * NOT_EXIST rather than ERROR.
	 */
	private final JSMResponse commandLIST(JSMCommand command) throws Exception
	{
		TimeZone timeZone = getTimeZone(command);
		
		String server = command.getKeywordValue("SERVER");
		if (server == null)
		{
			server = m_server;
		}
		if (server.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004")));
		}

		String domain = command.getKeywordValue("DOMAIN");
		if (domain == null)
		{
			domain = m_domain;
		}
		if (domain.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005")));
		}
		
		String user = command.getKeywordValue("USER");
		if (user == null)
		{
			user = m_user;
		}
		if (user.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.006")));
		}

		String password = command.getKeywordValue("PASSWORD");
		if (password == null)
		{
			password = m_password;
		}
		if (password.equals(EMPTY_STRING))
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.007")));
		}

		String path = command.getKeywordValue("PATH");
		if (path == null)
		{
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.010")));
		}
		path = path.replace('\\', '/');
		// A trailing '/' is added so jcifs treats the URL as a directory. For example, "share/in"
		// becomes "share/in/".
		if (!path.endsWith("/"))
		{
			path += "/";
		}

		String smbPath = createSMBPath(server, domain, user, password, path);
		String traceSmbPath = createTraceSMBPath(smbPath);
		if (m_trace != null)
		{
			m_trace.println("List       : ", traceSmbPath);
		}

		SmbFile smbFile = new SmbFile(smbPath);
		if (!smbFile.exists())
		{
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));		
		}

		if (!smbFile.isDirectory())
		{
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));		
		}

		// Without a list, the command ends after the existence and directory checks, with a plain
		// success.
		JSMList entries = command.getList();
		if (entries == null)
		{
			return (new JSMResponse(EMPTY_STRING));	
		}

		// The field count is validated here, before any listing, so readFileList later only meets
		// 1, 2 or 5.
		int listFieldCount = entries.getFieldCount();
		if (listFieldCount != 1 && listFieldCount != 2 && listFieldCount != 5)
		{
			if (m_trace != null)
			{
				m_trace.println("List argument requires one, two or five fields");
			}
			return (new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.019")));
		}

		SmbFile[] smbFileList = smbFile.listFiles();
		if (smbFileList == null)
		{
			return (new JSMResponse("NOT_EXIST", EMPTY_STRING));		
		}
			
		// Copies the array into a Vector, tracing each name, because createList and FTPServiceList
		// take a Vector.
		Vector files = new Vector(smbFileList.length);
		for (int i = 0; i < smbFileList.length; i++)
		{
			if (m_trace != null)
			{
				m_trace.println(smbFileList[i].getName());
			}
		
			files.add(smbFileList[i]);
		}

		if (m_trace != null)
		{
			m_trace.println("Create directory/file list");
		}
		readFileList(entries, createList(files, timeZone));
		return (new JSMResponse(entries));
	}

	/**
	 * Wraps the SmbFile vector in an FTPServiceList and adds one entry per file, in vector order.
	 * The last-modified time is split into a "yyyy-MM-dd" date and an "HH:mm:ss" time in the given
	 * zone. Directories are added with size 0; files carry their length.
	 */
	public static final FTPServiceList createList(Vector<SmbFile> files, TimeZone timeZone) throws Exception
	{
		int fileCount = files.size();
		FTPServiceList entries = new FTPServiceList(files);
		DateFormat dateFormat = JSMDateTime.createDateFormat("yyyy-MM-dd", timeZone, Locale.US);
		DateFormat timeFormat = JSMDateTime.createDateFormat("HH:mm:ss", timeZone, Locale.US);
		for (int i = 0; i < fileCount; i++)
		{
			SmbFile smbFile = files.get(i);
			Date modified = new Date(smbFile.getLastModified());
			String date = dateFormat.format(modified);
			String time = timeFormat.format(modified);
			if (smbFile.isDirectory())
			{
				entries.addDirectory(date, time, 0L, smbFile.getName());
			}
			else
			{
				entries.addFile(date, time, smbFile.length(), smbFile.getName());
			}
		}
		return (entries);
	}

	/**
	 * Picks the output layout from the caller's list width. LIST has already rejected other
	 * widths, so the final branch only triggers for a caller that skipped that check.
	 */
	private final void readFileList(JSMList entries, FTPServiceList fileList)
	{
		int listFieldCount = entries.getFieldCount();
		if (listFieldCount == 1)
		{
			readFileList_ONE(entries, fileList);
		}
		else if (listFieldCount == 2)
		{
			readFileList_TWO(entries, fileList);
		}
		else if (listFieldCount == 5)
		{
			readFileList_FIVE(entries, fileList);
		}
		else
		{
			throw new IllegalArgumentException("SFTPService: unsupported number of list fields : " + listFieldCount);
		}	
	}

	/**
	 * The one-field layout reads the raw SmbFile vector and never sorts, so names come out in
	 * listFiles order with no type column.
	 */
	private final void readFileList_ONE(JSMList entries, FTPServiceList fileList)
	{
		Vector files = fileList.getRawData();
		int fileCount = files.size();
		String[] field = new String[1];
		for (int i = 0; i < fileCount; i++)
		{
			SmbFile smbFile = (SmbFile)files.get(i);
			field[0] = smbFile.getName();
			if (m_trace != null)
			{
				m_trace.println(field[0]);
			}
			entries.add(field);
		}
	}

	/**
	 * Sorts the FTPServiceList in place before reading, then writes type and path for each entry.
	 * One field array is refilled for every row.
	 */
	private final void readFileList_TWO(JSMList entries, FTPServiceList fileList)
	{
		if (m_trace != null)
		{
			m_trace.println("Sort directory/files for two field list");
		}

		fileList.sort();
		int fileCount = fileList.size();
		String[] field = new String[2];
		for (int i = 0; i < fileCount; i++)
		{
			FTPServiceListFile file = fileList.getEntry(i);
			field[0] = file.getType();
			field[1] = file.getPath();
			if (m_trace != null)
			{
				m_trace.println(field[0], " ", field[1]);
			}
			entries.add(field);
		}
	}

	/**
	 * Sorts like the two-field layout and writes type, date, time, size and path for each entry.
	 * The size is the decimal text of the long, which is 0 for directories as set in createList.
	 */
	private final void readFileList_FIVE(JSMList entries, FTPServiceList fileList)
	{
		if (m_trace != null)
		{
			m_trace.println("Sort directory/files for five field list");
		}

		fileList.sort();
		int fileCount = fileList.size();
		String[] field = new String[5];
		for (int i = 0; i < fileCount; i++)
		{
			FTPServiceListFile file = fileList.getEntry(i);
			field[0] = file.getType();
			field[1] = file.getDate();
			field[2] = file.getTime();
			field[3] = Long.toString(file.getSize());
			field[4] = file.getPath();
			if (m_trace != null)
			{
				m_trace.print(field[0]);
				m_trace.print(" ");
				m_trace.print(field[1]);
				m_trace.print(" ");
				m_trace.print(field[2]);
				m_trace.print(" ");
				m_trace.print(field[3]);
				m_trace.print(" ");
				m_trace.println(field[4]);
			}
			entries.add(field);
		}
	}

	/**
	 * Without TIMEZONE the JVM default zone applies. TimeZone.getTimeZone falls back to GMT for an
	 * ID it does not recognise, so a misspelt zone silently gives GMT times rather than an error.
	 */
	private final TimeZone getTimeZone(JSMCommand command)
	{
		String timeZone = command.getKeywordValue("TIMEZONE");
		if (timeZone == null)
		{
			return (TimeZone.getDefault());
		}
		return (TimeZone.getTimeZone(timeZone));
	}
	
	private static final String createSMBPath(String server, String domain, String user, String password, String path)
	{
		boolean hasUserInfo = false;
		StringBuffer buf = new StringBuffer(128);
		buf.append("smb://");
		if (!domain.equals(EMPTY_STRING))
		{
			hasUserInfo = true;
			buf.append(escapeUserInfo(domain));
			buf.append(";");
		}
		if (!user.equals(EMPTY_STRING))
		{
			hasUserInfo = true;
			buf.append(escapeUserInfo(user));
		}
		if (!password.equals(EMPTY_STRING))
		{
			hasUserInfo = true;
			buf.append(":");
			buf.append(escapeUserInfo(password));
		}
		// The '@' separator is written only when some credential part was added. The commands here
		// reject empty domain, user and password, so their URLs always include it.
		if (hasUserInfo)
		{
			buf.append("@");
		}
		buf.append(server);
		if (!path.startsWith("/"))
		{
			buf.append("/");
		}
		buf.append(path);
		return (new String(buf));
	}

	/**
	 * Escapes the characters that would end or split the URL's user info ('%' first, so the
	 * escapes added after it stay as they are). jcifs turns them back before it logs on.
	 */
	private static final String escapeUserInfo(String value)
	{
		// For example, "a%@b" becomes "a%25%40b". If '%' were escaped last, the "%40" would turn
		// into "%2540".
		return (value.replace("%", "%25").replace("/", "%2F").replace("?", "%3F").replace("#", "%23").replace("@", "%40"));
	}

	private static final String createTraceSMBPath(String smbPath)
	{
		if (!smbPath.startsWith("smb://"))
		{
			return (smbPath);
		}

		// Without a '/' after the host there is no path to split off, and the string is returned
		// as given.
		int pos = smbPath.indexOf('/', "smb://".length());
		if (pos == -1)
		{
			return (smbPath);
		}

		String pathAndQuery = smbPath.substring(pos);
		String serverAndUserInfo = smbPath.substring("smb://".length(), pos);

		// No '@' means no user info. The URL is rebuilt from its two parts unchanged.
		pos = serverAndUserInfo.indexOf('@');
		if (pos == -1)
		{
			return (new String("smb://"+serverAndUserInfo+pathAndQuery));		
		}
		
		// The server part keeps its leading '@', so joining the pieces puts the separator back in
		// place.
		String server = serverAndUserInfo.substring(pos);
		serverAndUserInfo = serverAndUserInfo.substring(0, pos);

		// The first ':' separates user from password. Without one, the user info holds no password
		// and is shown as it is.
		pos = serverAndUserInfo.indexOf(':');
		if (pos == -1)
		{
			return (new String("smb://"+serverAndUserInfo+server+pathAndQuery));		
		}

		// mask the password part of the user info
		String user = serverAndUserInfo.substring(0, pos+1);
		return (new String("smb://"+user+"*****"+server+pathAndQuery));		
	}
}
