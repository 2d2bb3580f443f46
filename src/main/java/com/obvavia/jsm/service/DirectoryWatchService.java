/*
 * Exposes a Java NIO WatchService as a command-driven service: command() traces each request and
 * hands it to runCommand, which dispatches on the command name, and any throwable becomes an error
 * response. START discards earlier state, opens a new watcher and fixes the event kinds and
 * recursion flag. ADDWATCH and REMOVEWATCH then add or cancel directory keys, and POLL drains
 * those keys into the caller's list. All of these share the watcher, the key-to-directory map and
 * a queue of pre-existing paths. service() must run first, since almost every path reads the
 * resource bundle, and START must precede ADDWATCH, REMOVEWATCH and POLL. GETFILEATTRIBUTES works
 * on its own and writes a file's attributes into caller-named fields.
 */
package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMContainer;
import com.obvavia.jsm.JSMException;
import com.obvavia.jsm.JSMFieldList;
import com.obvavia.jsm.JSMList;
import com.obvavia.jsm.JSMManager;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMResponse;
import com.obvavia.jsm.JSMService;
import com.obvavia.jsm.JSMTrace;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public final class DirectoryWatchService implements JSMService
{
	/**
	 * Set by service(); may stay null, so every use is guarded and tracing is simply skipped.
	 */
	private JSMTrace                     m_trace                     = null;
	private JSMResource                  m_serviceResource           = null;

	/**
	 * Null until START and again after any reset; ADDWATCH, REMOVEWATCH and POLL check it and
	 * reply with message.009 when it is absent.
	 */
	private WatchService                 m_watcher                   = null;
	/**
	 * Maps each registered key back to its directory, so POLL can turn an event's relative name
	 * into a full path. Cleared and nulled together with the watcher.
	 */
	private Map<WatchKey,Path>           m_keys                      = null;

	/**
	 * These flags are captured by START and read when directories are registered, so changing them
	 * needs a new START.
	 */
	private boolean                      m_recursive                 = false;
	private boolean                      m_watchCreate               = false;
	private boolean                      m_watchModify               = false;
	private boolean                      m_watchDelete               = false;

	/**
	 * Holds paths queued by ADDWATCH with POLLEXISTINGCONTENT *YES; the next POLL reports and
	 * empties it. Created on the first reset(), which START always runs before any command that
	 * uses it.
	 */
	private ArrayList<String>            m_pollCached                = null;

	/**
	 * Unchecked cast used only on non-OVERFLOW events, whose context is the path relative to the
	 * watched directory.
	 */
	@SuppressWarnings("unchecked")
	private static <T> WatchEvent<T> cast(WatchEvent<?> event)
	{
		return (WatchEvent<T>)event;
	}

	//--------------------------------------------------------
	// Default constructor
	//--------------------------------------------------------

	public DirectoryWatchService()
	{
		// Refuses construction with an IllegalArgumentException unless JSMManager reports this
		// instance as licensed.
		if(JSMManager.isLicenced(this) == false)
			{
			throw new IllegalArgumentException("Class is not licenced : " + this.getClass().getName());
			}
	}

	//--------------------------------------------------------
	// Initialise the service or perform re-initialise
	//--------------------------------------------------------

	public final void service(JSMContainer a_container)
	{
		// Must run before any command, because nearly every command path reads message text from
		// m_serviceResource.
		m_trace = a_container.getServiceTrace();
		m_serviceResource = a_container.getServiceResource();
	}

	//--------------------------------------------------------
	// Execute a command
	//--------------------------------------------------------

	public final JSMResponse command(JSMCommand a_command) throws JSMException
	{
		// Every failure in runCommand, including NumberFormatException from a bad TIMEOUT or a
		// JSMException for a missing keyword, is caught below and returned as a response instead
		// of being thrown.
		JSMResponse a_response = null;
		try
			{
			if(m_trace != null) { m_trace.print(a_command); }
			a_response = runCommand(a_command);
			if(m_trace != null) { m_trace.print(a_command, a_response); }
			}
		catch(Throwable a_e)
			{
			if(m_trace != null) { m_trace.print(a_command, a_e); }
			return new JSMResponse(a_e);
			}
		return a_response;
	}

	//--------------------------------------------------------
	// Run a command
	//--------------------------------------------------------

	private final JSMResponse runCommand(JSMCommand a_command) throws Exception
	{
		// Each name is tested in turn and the first match runs; an unknown name gets an ERROR
		// carrying message.004 and the command text.
		if(a_command.equals("SERVICE_LOAD"       )) { return commandSERVICELOAD       (a_command); }
		if(a_command.equals("SERVICE_UNLOAD"     )) { return commandSERVICEUNLOAD     (a_command); }
		if(a_command.equals("START"              )) { return commandSTART              (a_command); }
		if(a_command.equals("RESET"              )) { return commandRESET              (a_command); }
		if(a_command.equals("ADDWATCH"           )) { return commandADDWATCH           (a_command); }
		if(a_command.equals("REMOVEWATCH"        )) { return commandREMOVEWATCH        (a_command); }
		if(a_command.equals("POLL"               )) { return commandPOLL               (a_command); }
		if(a_command.equals("GETFILEATTRIBUTES"  )) { return commandGETFILEATTRIBUTES  (a_command); }
		
		return new JSMResponse("ERROR", m_serviceResource.getResource("message.004") + " " + a_command.getCommand());
	}

	//--------------------------------------------------------
	// Service load
	//--------------------------------------------------------

	private final JSMResponse commandSERVICELOAD(JSMCommand a_command) throws Exception
	{
		return new JSMResponse(m_serviceResource.getResource("message.001"));
	}

	//--------------------------------------------------------
	// Service unload
	//--------------------------------------------------------

	private final JSMResponse commandSERVICEUNLOAD(JSMCommand a_command) throws Exception
	{
		// Unloading closes any open watcher and drops all keys and queued paths.
		reset();
		return new JSMResponse(m_serviceResource.getResource("message.002"));
	}

	//--------------------------------------------------------
	// Start (create the watcher)
	//--------------------------------------------------------

	private final JSMResponse commandSTART(JSMCommand a_command) throws Exception
	{
		// This overload substitutes the default only when the keyword is absent; an empty EVENTS
		// value stays empty, selects no kinds and gets the message.014 error.
		String a_eventList = getKeywordString(a_command, "EVENTS", "*CREATE *MODIFY *DELETE");
		String a_recursive = getKeywordString(a_command, "RECURSIVE", "*NO");

		//--------------------- 
		// Reset, create the watcher and select the events
		//--------------------- 

		reset();
		m_watcher = FileSystems.getDefault().newWatchService();
		m_keys = new HashMap<WatchKey,Path>();
		m_recursive = a_recursive.equalsIgnoreCase("*YES") ? true : false;
		a_eventList = a_eventList.toUpperCase();
		// Substring matching makes the order and separators irrelevant; "*delete *create" selects
		// create and delete but not modify.
		m_watchCreate = a_eventList.indexOf("*CREATE") >= 0 ? true  : false;
		m_watchModify = a_eventList.indexOf("*MODIFY") >= 0 ? true  : false;
		m_watchDelete = a_eventList.indexOf("*DELETE") >= 0 ? true  : false;

		//--------------------- 
		// Is there anything to watch
		//--------------------- 

		if(m_watchCreate == false && m_watchModify == false && m_watchDelete == false)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.014"));
			}

		//--------------------- 
		// Send a reply
		//--------------------- 

		return new JSMResponse("OK", m_serviceResource.getResource("message.005"), a_command.getFieldList());
	}

	//--------------------------------------------------------
	// Reset
	//--------------------------------------------------------

	private final JSMResponse commandRESET(JSMCommand a_command) throws Exception
	{
		reset();
		return new JSMResponse("OK", m_serviceResource.getResource("message.003"));
	}

	//--------------------------------------------------------
	// Reset
	//--------------------------------------------------------

	private final void reset() throws Exception
	{
		// The event-kind flags are left as they are; only the next START sets them again.
		m_recursive = false;
		if(m_pollCached == null)
			{
			m_pollCached = new ArrayList<String>();
			}
		else
			{
			m_pollCached.clear();
			}
		if(m_keys != null)
			{
			m_keys.clear();
			m_keys = null;
			}
		if(m_watcher != null)
			{
			m_watcher.close();
			m_watcher = null;
			}
	}

	//--------------------------------------------------------
	// Add a watch
	//--------------------------------------------------------

	private final JSMResponse commandADDWATCH(JSMCommand a_command) throws Exception
	{
		if(m_watcher == null)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.009"));
			}
		// DIR is required; when it is missing, getKeywordString throws and command() turns that
		// into an error response.
		Path a_dir = Paths.get(getKeywordString(a_command, "DIR", true));

		if(m_recursive == true)
			{
			// Registers the directory and every subdirectory beneath it, each with its own key.
			registerDeep(a_dir);
			}
		else
			{
			registerPath(a_dir);
			}

		//--------------------- 
		// Queue the existing content for the next poll
		//--------------------- 

		String a_pollExistingContent = getKeywordString(a_command, "POLLEXISTINGCONTENT", "*NO");
		if(a_pollExistingContent.equalsIgnoreCase("*YES"))
			{
			// Depth 1 queues the directory itself and its direct children, with child directories
			// delivered through visitFile; in recursive mode the whole subtree is queued.
			int a_maxDepth = 1;
			if(m_recursive == true)
				{
				a_maxDepth = Integer.MAX_VALUE;
				}
			Files.walkFileTree(a_dir, EnumSet.noneOf(FileVisitOption.class), a_maxDepth, new SimpleFileVisitor<Path>()
				{
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
					{
					// The start directory is queued too, so it appears as an *EXISTS entry next to
					// its contents.
					m_pollCached.add(dir.toString());
					return FileVisitResult.CONTINUE;
					}
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
					{
					m_pollCached.add(file.toString());
					return FileVisitResult.CONTINUE;
					}
				});
			}
		return new JSMResponse("OK");
	}

	//--------------------------------------------------------
	// Remove a watch
	//--------------------------------------------------------

	private final JSMResponse commandREMOVEWATCH(JSMCommand a_command) throws Exception
	{
		// Only the first key whose stored path equals DIR is cancelled; keys for subdirectories
		// added by a recursive ADDWATCH stay registered.
		if(m_watcher == null)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.009"));
			}
		boolean a_found = false;
		String a_directory = getKeywordString(a_command, "DIR", true);
		Path a_SRCPathObject = Paths.get(a_directory);

		Iterator<Entry<WatchKey,Path>> a_iterator = m_keys.entrySet().iterator();
		while (a_iterator.hasNext())
			{
			Entry<WatchKey,Path> a_entry = a_iterator.next();
			Path a_currentPathObject = a_entry.getValue();
			if(a_currentPathObject.equals(a_SRCPathObject))
				{
				WatchKey a_tempWatchkey = a_entry.getKey();
				// Removing through the map during iteration is tolerated here only because the
				// loop breaks at once.
				m_keys.remove(a_tempWatchkey);
				a_tempWatchkey.cancel();
				a_found = true;
				break;
				}
			}
		if(a_found == false)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.015") + " " + a_directory );
			}
		return new JSMResponse("OK", m_serviceResource.getResource("message.008") + " " + a_directory);
	}

	//--------------------------------------------------------
	// Poll for changes and return a list of changes if any
	//--------------------------------------------------------

	private final JSMResponse commandPOLL(JSMCommand a_command) throws Exception
	{
		int a_events = 0;
		int a_overflowEvents = 0;
		if(m_watcher == null)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.009"));
			}
		// Milliseconds to wait for a key; 0, the default, returns at once when nothing is pending.
		int a_timeout = getKeywordInt(a_command, "TIMEOUT", 0);

		JSMList a_eventsList = a_command.getList();
		// The caller's list must provide at least the event-type and file-name columns, and its
		// previous entries are cleared.
		if(a_eventsList == null || a_eventsList.getFieldCount() < 2)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.010"));
			}
		a_eventsList.clear();

		//--------------------- 
		// Get some from the cache too
		//--------------------- 

		for(String a_fileName : m_pollCached)
			{
			++a_events;
			addEventsList(a_eventsList, "*EXISTS", a_fileName);
			// Pending existing-content entries force a zero wait, so the cached results come back
			// without blocking.
			a_timeout = 0;
			}
		m_pollCached.clear();

		//--------------------- 
		// Wait for key to be signalled
		//--------------------- 

		WatchKey a_listedKey = null;
		try
			{
			// At most one signalled key is handled per POLL; other directories' events wait for
			// later polls.
			a_listedKey = m_watcher.poll(a_timeout, TimeUnit.MILLISECONDS);
			} 
		catch (InterruptedException x)
			{
			}

		//--------------------- 
		// Anything from the watch service
		//--------------------- 

		if(a_listedKey != null)
			{
			// A key whose directory was removed by REMOVEWATCH is no longer in the map and was
			// cancelled there. An event queued before that is left undrained and the key is not
			// reset, so that directory stops reporting.
			Path a_currentDirectory = m_keys.get(a_listedKey);
			if(a_currentDirectory != null)
				{
				for (WatchEvent<?> event: a_listedKey.pollEvents())
					{
					String a_fullFileName = "";
					// Overflow events are still added to the list as *OVERFLOW with an empty file
					// name, but they count toward a_overflowEvents instead of a_events.
					String a_eventType = eventKindToJSMEvent(event.kind().name());

					WatchEvent.Kind<?> kind = event.kind();

					if (kind == StandardWatchEventKinds.OVERFLOW)
						{
						++a_overflowEvents;
						}
					else
						{
						++a_events;
						WatchEvent<Path> ev = cast(event);
						Path p = a_currentDirectory.resolve(ev.context());
						a_fullFileName = p.toString();

						//--------------------- 
						// Add to watch if new directory 
						//--------------------- 

						if(m_recursive == true)
							{
							// A new subdirectory must get its own key, or changes inside it would
							// go unseen in recursive mode. Symbolic links are not followed, so a
							// linked directory is not registered.
							if(kind == StandardWatchEventKinds.ENTRY_CREATE)
								{
								try
									{
									if(Files.isDirectory(p, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS}))
										{
										registerDeep(p);
										}
									}
								catch(IOException x)
									{
									}
								}
							}
						}
					addEventsList(a_eventsList, a_eventType, a_fullFileName);
					}

				//--------------------- 
				// Reset the key so further events are delivered
				//--------------------- 

				if(a_listedKey.reset() == false)
					{
					m_keys.remove(a_listedKey);
					}
				}
			}

		//--------------------- 
		// Construct a reply
		//--------------------- 

		if(a_overflowEvents <= 0)
			{
			return new JSMResponse("OK", m_serviceResource.getResource("message.013") + " " + a_events, a_eventsList);
			}
		return new JSMResponse("OK", m_serviceResource.getResource("message.012") + " " + m_serviceResource.getResource("message.013") + " " + a_events, a_eventsList);
	}

	//--------------------------------------------------------
	// Get the file attributes
	//--------------------------------------------------------

	private final JSMResponse commandGETFILEATTRIBUTES(JSMCommand a_command) throws Exception
	{
		String a_fileName = getKeywordString(a_command, "FILE", true);

		try
			{
			Path a_path = Paths.get(a_fileName);

			// The attributes of a symbolic link itself are read, not those of its target; a
			// missing file throws and ends in the message.017 error.
			BasicFileAttributes a_attrs = Files.readAttributes(a_path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

			String a_isDirectory = a_attrs.isDirectory() ? "Y" : "N";
			long a_size = a_attrs.size();

			FileTime a_creationTime = a_attrs.creationTime();
			FileTime a_lastAccessTime = a_attrs.lastAccessTime();
			FileTime a_lastModifiedTime = a_attrs.lastModifiedTime();

			// Each RTN keyword names a field in the command's field list. An absent keyword writes
			// nothing, and a name the list lacks throws JSMException, caught below as an error.
			setExchangeFieldByKeyword(a_command, "RTNISDIR", a_isDirectory, false);
			setExchangeFieldByKeyword(a_command, "RTNSIZE", Long.toString(a_size), false);
			setExchangeFieldByKeyword(a_command, "RTNCREATETIME", a_creationTime.toString(), false);
			setExchangeFieldByKeyword(a_command, "RTNACCESSTIME", a_lastAccessTime.toString(), false);
			setExchangeFieldByKeyword(a_command, "RTNCHANGETIME", a_lastModifiedTime.toString(), false);

			String a_fieldName;
			// Readability and lockability are checked only when asked for, since the lock test
			// opens the file for writing.
			a_fieldName = getKeywordString(a_command, "RTNREADABLE", false);
			if(isStringEmpty(a_fieldName) == false)
				{
				boolean a_isReadable = Files.isReadable(a_path);
				String a_value = a_isReadable ? "Y" : "N";
				setExchangeFieldValue(a_command, a_fieldName, a_value);
				}

			a_fieldName = getKeywordString(a_command, "RTNLOCKABLE", false);
			if(isStringEmpty(a_fieldName) == false)
				{
				boolean a_isLockable = false;
				String a_exception = "";
				try
					{
					File file = new File(a_fileName);    
					@SuppressWarnings("resource")
					FileChannel a_channel = new RandomAccessFile(file, "rw").getChannel();    
					try
						{
						// tryLock returns null when another program holds an overlapping lock, and
						// the result stays N. Any lock obtained is released at once.
						FileLock a_fileLock = a_channel.tryLock();  
						if(a_fileLock != null)
							{    
							a_isLockable = true; 
							a_fileLock.release();     
							}
						}
					catch (Exception a_e)
						{    
						a_exception = a_e.toString();
						}
					a_channel.close();
					}
				catch (Exception a_e)
					{
					a_exception = a_e.toString();
					}
				// The reason is traced only when the answer is N and an exception was recorded.
				if(a_isLockable == false && m_trace != null)
					{
					if(isStringEmpty(a_exception) == false) { m_trace.println(a_exception); } 
					}
				String a_value = a_isLockable ? "Y" : "N";
				setExchangeFieldValue(a_command, a_fieldName, a_value);
				}
			}
		catch (Exception a_e)
			{
			return new JSMResponse("ERROR", m_serviceResource.getResource("message.017") + " " + a_e.toString());
			}
		return new JSMResponse("OK", m_serviceResource.getResource("message.016"), a_command.getFieldList());
	}

	//--------------------------------------------------------
	// Add an event entry, with file details if the list has room for them
	//--------------------------------------------------------

	private final void addEventsList(JSMList a_eventsList, String a_eventType, String a_fullFileName) throws IOException
	{
		// Columns 0 and 1 are always filled; the directory flag, size and modified time are added
		// only when the list has five or more fields.
		String[] a_entry = a_eventsList.newEntryArray();
		a_entry[0] = a_eventType;
		a_entry[1] = a_fullFileName;
		if(a_eventsList.getFieldCount() >= 5)
			{
			try
				{
				Path p = Paths.get(a_fullFileName);
				// For a *DELETE event the file is gone, so this throws and those extra columns
				// stay unset.
				BasicFileAttributes a_attrs = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
				String a_isDirectory = "N";
				if(a_attrs.isDirectory())
					{
					a_isDirectory = "Y";
					}
				long a_size = a_attrs.size();

				FileTime a_lastModifiedTime = a_attrs.lastModifiedTime();

				a_entry[2] = a_isDirectory;
				a_entry[3] = Long.toString(a_size);
				a_entry[4] = a_lastModifiedTime.toString();

				}
			catch (Exception x)
				{
				//------------------------------------------------------
				// Just ignore any exception when trying to get the extra file information
				//------------------------------------------------------
				}
			}
		a_eventsList.add(a_entry);
	}

	//--------------------------------------------------------
	// Convert the native event type to a JSM event type string
	//--------------------------------------------------------

	private final String eventKindToJSMEvent(String a_eventKind)
	{
		// Maps a kind's name to the service's form, e.g. ENTRY_MODIFY gives *MODIFY; any other
		// name gives *UNKNOWN.
		String a_eventType = "*UNKNOWN";
		if(a_eventKind.equals("OVERFLOW"))
			{
			a_eventType = "*OVERFLOW";
			} 
		else if(a_eventKind.equals("ENTRY_CREATE"))
			{
			a_eventType = "*CREATE";
			}
		else if(a_eventKind.equals("ENTRY_MODIFY"))
			{
			a_eventType = "*MODIFY";
			} 
		else if(a_eventKind.equals("ENTRY_DELETE"))
			{
			a_eventType = "*DELETE";
			}
		return a_eventType;
	}

	//--------------------------------------------------------
	// Register a directory
	//--------------------------------------------------------

	private void registerPath(Path a_dir) throws IOException
	{
		int a_ix;
		// The array is sized to the number of selected kinds, e.g. create and delete give two
		// entries and modify is left out.
		int a_opCount = 0;

		if(m_watchCreate == true)
			{
			++a_opCount;
			}
		if(m_watchModify == true)
			{
			++a_opCount;
			}
		if(m_watchDelete == true)
			{
			++a_opCount;
			}

		a_ix = 0;
		@SuppressWarnings("unchecked")
		WatchEvent.Kind<Path>[] a_kind = new WatchEvent.Kind[a_opCount];
		if(m_watchCreate == true)
			{
			a_kind[a_ix++] = StandardWatchEventKinds.ENTRY_CREATE;
			}
		if(m_watchModify == true)
			{
			a_kind[a_ix++] = StandardWatchEventKinds.ENTRY_MODIFY;
			}
		if(m_watchDelete == true)
			{
			a_kind[a_ix++] = StandardWatchEventKinds.ENTRY_DELETE;
			}

		// Registering a directory that is already watched returns the existing key, so the trace
		// then shows message.007 instead of message.006.
		WatchKey key = a_dir.register(m_watcher, a_kind);
		if(m_trace != null)
			{
			Path a_prev = m_keys.get(key);
			if (a_prev == null)
				{
				m_trace.println(m_serviceResource.getResource("message.006") + " " + a_dir);
				}
			else
				{
				m_trace.println(m_serviceResource.getResource("message.007") + " " + a_dir);
				}
			}
		// Re-putting the same key just refreshes its path, so the map holds one entry per watched
		// directory.
		m_keys.put(key, a_dir);
	}

	//--------------------------------------------------------
	// Register a directory and all its subdirectories
	//--------------------------------------------------------

	private void registerDeep(final Path a_start) throws IOException
	{
		// Uses the default traversal, which does not follow links; preVisitDirectory runs for the
		// start directory and every directory below it.
		Files.walkFileTree(a_start, new SimpleFileVisitor<Path>() 
			{
			@Override
			public FileVisitResult preVisitDirectory(Path a_dir, BasicFileAttributes attrs) throws IOException
				{
				registerPath(a_dir);
				return FileVisitResult.CONTINUE;
				}
			});
	}


	//--------------------------------------------------------
	// Get an integer keyword value from an incoming command
	//--------------------------------------------------------

	private final int getKeywordInt(JSMCommand a_command, String a_keyword, int a_defaultValue) throws Exception
	{
		int a_returnInt=0;
		String a_keywordValue = a_command.getKeywordValue(a_keyword);
		if(isStringEmpty(a_keywordValue))
			{
			a_returnInt = a_defaultValue;
			}
		else
			{
			// A non-numeric value throws NumberFormatException, which command() returns as an
			// error response.
			a_returnInt = Integer.parseInt(a_keywordValue);
			}
		return a_returnInt;
	}

	//--------------------------------------------------------
	// Get a string keyword value from an incoming command
	//--------------------------------------------------------

	private final String getKeywordString(JSMCommand a_command, String a_keyword, boolean a_required) throws Exception
	{
		// Required variant: an absent or empty value throws with message.011 and the keyword.
		// Otherwise null is turned into "", so callers never get null.
		String a_keywordValue = a_command.getKeywordValue(a_keyword);
		if(isStringEmpty(a_keywordValue))
			{
			if (a_required)
				{
				throw new JSMException(m_serviceResource.getResource("message.011") + " " + a_keyword);
				}
			if(a_keywordValue == null)
				{
				a_keywordValue = "";
				}
			}
		return a_keywordValue;
	}

	private final String getKeywordString(JSMCommand a_command, String a_keyword, String a_defaultValue) throws Exception
	{
		String a_keywordValue = a_command.getKeywordValue(a_keyword);
		if(a_keywordValue == null)
			{
			a_keywordValue = a_defaultValue;
			}
		return a_keywordValue;
	}

	//--------------------------------------------------------
	// Set the exchange field named by a keyword
	//--------------------------------------------------------

	private final boolean setExchangeFieldByKeyword(JSMCommand a_command, String a_keyword, String a_value, boolean a_required) throws Exception
	{
		// An absent keyword with a_required false gives an empty name, so nothing is set and false
		// is returned.
		String a_fieldName = getKeywordString(a_command, a_keyword, a_required);
		return setExchangeFieldValue(a_command, a_fieldName, a_value);
	}

	//--------------------------------------------------------
	// Set an exchange field value
	//--------------------------------------------------------

	public final boolean setExchangeFieldValue(JSMCommand a_command, String a_fieldName, String a_value) throws Exception
	{
		boolean a_fieldSet = false;
		// An empty field name is a silent no-op that returns false; a non-empty name must exist in
		// the command's field list.
		if(isStringEmpty(a_fieldName) == false)
			{
			JSMFieldList a_fieldList = a_command.getFieldList();
			if(a_fieldList == null || a_fieldList.contains(a_fieldName) == false)
				{
				throw new JSMException(m_serviceResource.getResource("message.018") + " " + a_fieldName);
				}
			a_fieldSet = true;
			a_fieldList.setValue(a_fieldName, a_value);
			}
		return a_fieldSet;
	}

	//--------------------------------------------------------
	// Check for a null or empty string
	//--------------------------------------------------------

	private static boolean isStringEmpty(String a_str)
	{
		return a_str == null || a_str.length() == 0;
	}
}
