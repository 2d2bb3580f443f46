/*
 * Runs Ruby scripts for JSM commands through an embedded JRuby container, one fresh runtime per
 * EXECUTE. command wraps every request in tracing and turns any Throwable into a response, and
 * runCommand dispatches on the command name. SET stores a Ruby home and load path in fields that
 * persist across later commands, and EXECUTE resolves them, falling back to service resources.
 * EXECUTE then runs the script and can call a named top-level Ruby method with a hash built from
 * the command list, writing a returned hash back into that same list. The list is read by field
 * count: one field means script arguments, two fields means method properties in and results out.
 */
package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMContainer;
import com.obvavia.jsm.JSMException;
import com.obvavia.jsm.JSMList;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMResponse;
import com.obvavia.jsm.JSMService;
import com.obvavia.jsm.JSMTrace;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import org.jruby.CompatVersion;
import org.jruby.Ruby;
import org.jruby.RubyArray;
import org.jruby.RubyHash;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.ScriptingContainer;

/**
* JRuby service for JSM.
*/
public class RubyService implements JSMService
{
    private final static String EMPTY_STRING = "";

    private final static String ENCODING_UTF8 = "UTF-8";

    /**
     * A SET value equal to this, ignoring case, clears the stored setting so the next EXECUTE
     * falls back to the service resource again.
     */
    private final static String KEYWORD_VALUE_NONE = "*NONE";

    /**
     * A load path equal to this, ignoring case, means the directory that holds the script being
     * run.
     */
    private final static String KEYWORD_VALUE_AUTOMATIC = "*AUTOMATIC";

    private JSMTrace m_trace = null;

    private JSMResource m_serviceResource = null;

    /**
     * Set by SET RUBYHOME; while null, getHome reads the "rubyhome" service resource instead.
     */
    private String m_home = null;

    /**
     * Set by SET LOADPATH; while null, getPath reads the "loadpath" service resource and then
     * defaults to automatic.
     */
    private String m_path = null;

    /**
    * Constructor
    */
    public RubyService()
    {
    }

    /**
    * Define service.
    * @param container Service container.
    */
    public void service(JSMContainer container)
    {
        // getHome and getPath read m_serviceResource, so this must run before any EXECUTE.
        m_trace = container.getServiceTrace();
        m_serviceResource = container.getServiceResource();
    }

    /**
    * Send command.
    * @param command Service command.
    * @return Service response.
    */
    public final JSMResponse command(JSMCommand command) throws JSMException
    {
        try
        {
            if(m_trace != null)
            {
                m_trace.print(command);
            }
            JSMResponse response = runCommand(command);
            if(m_trace != null)
            {
                m_trace.print(command, response);
            }
            return response;
        }
        catch(Throwable e)
        {
            if(m_trace != null)
            {
                m_trace.print(command, e);
            }
            // Every failure ends here as a response rather than an exception, including the
            // IllegalArgumentException thrown by getHome or getPath and errors raised by the
            // script.
            return new JSMResponse(e);
        }
    }

    private final JSMResponse runCommand(JSMCommand command) throws Exception
    {
        if(command.equals("SERVICE_LOAD"))
        {
            return new JSMResponse("OK", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.001"));
        }
        else
        if(command.equals("SERVICE_UNLOAD"))
        {
            return new JSMResponse("OK", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.002"));
        }
        else
        if(command.equals("SET"))
        {
            return commandSET(command);
        }
        else
        if(command.equals("EXECUTE"))
        {
            return commandEXECUTE(command);
        }
        else
        {
            // Any other command name gets an ERROR response whose message carries that name.
            return new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.003", command.getCommand()));
        }
    }

    private final JSMResponse commandSET(JSMCommand command) throws Exception
    {
        // Keywords other than RUBYHOME and LOADPATH are ignored. The last value given for a
        // keyword wins and stays in effect for later commands; for example, RUBYHOME *none resets
        // m_home to null.
        Enumeration keywords = command.getKeywords();
        while(keywords.hasMoreElements())
        {
            String keyword = (String)keywords.nextElement();
            String value = command.getKeywordValue(keyword);
            if(keyword.equals("RUBYHOME"))
            {
                if(value.equalsIgnoreCase(KEYWORD_VALUE_NONE))
                {
                    m_home = null;
                }
                else
                {
                    m_home = value;
                }
            }
            else
            if(keyword.equals("LOADPATH"))
            {
                if(value.equalsIgnoreCase(KEYWORD_VALUE_NONE))
                {
                    m_path = null;
                }
                else
                {
                    m_path = value;
                }
            }
        }
        return new JSMResponse("OK", EMPTY_STRING);
    }

    private final JSMResponse commandEXECUTE(JSMCommand command) throws Exception
    {
        String script = command.getKeywordValue("SCRIPT");
        // A missing SCRIPT keyword is rejected before any file or runtime work is done.
        if(script == null)
        {
            return new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.004"));
        }

        File file = new File(script);
        if(file.exists() == false)
        {
            return new JSMResponse("ERROR", ServiceHelper.getServiceMessage(m_trace, m_serviceResource, "message.005"));
        }

        // Home and load path are resolved before the runtime is created, so a bad setting fails
        // fast without starting Ruby.
        String home = getHome();
        String path = getPath(file);
        String text = readScript(command, file);

        // Every EXECUTE builds a fresh Ruby runtime, so nothing a script defines survives into the
        // next command. The finally below terminates it on every path to release it.
        ScriptingContainer container = new ScriptingContainer(LocalContextScope.SINGLETHREAD, LocalVariableBehavior.TRANSIENT);
        try
        {
            container.setHomeDirectory(home);
            // The load path holds exactly one entry: the resolved path, which may be the script's
            // own directory.
            container.setLoadPaths(Arrays.asList(new String[]{path}));
            container.setCompatVersion(CompatVersion.RUBY1_9);

            // A one-field list becomes ARGV; other lists leave ARGV unset and are read later as
            // method properties.
            setOptionalArguments(command, container);

            if(m_trace != null)
            {
                m_trace.println("Run script: ", file.getCanonicalPath());
            }

            Object scriptResult = container.runScriptlet(text);

            if(m_trace != null)
            {
                m_trace.println("Script exit/return: ", scriptResult);
            }

            // Only numeric and string script results produce text; anything else becomes an empty
            // string.
            String data = objectToString(scriptResult);

            String method = command.getKeywordValue("METHOD");
            if(method == null)
            {
                return new JSMResponse("OK", data);
            }

            if(m_trace != null)
            {
                m_trace.println("Call method: ", method);
            }

            // The hash must be created on this container's runtime, since it is handed to that
            // runtime's method.
            Ruby ruby = container.getProvider().getRuntime();

            RubyHash properties = new RubyHash(ruby);
            setOptionalProperties(command, properties);

            // A null receiver calls a top-level method. The properties hash is the only argument,
            // and it is empty when the list does not have two fields.
            Object methodResult = container.callMethod(null, method, new Object[]{properties});

            if(methodResult == null)
            {
                if(m_trace != null)
                {
                    m_trace.println("No method return object");
                }
                return new JSMResponse("OK", data);
            }

            if(methodResult instanceof RubyHash)
            {
                JSMList list = null;
                // Results are copied back only when the list has two fields, so the response
                // returns the command's own list, now rewritten with the results.
                if(setOptionalResult(command, (RubyHash)methodResult))
                {
                    list = command.getList();
                }
                return new JSMResponse("OK", data, list);
            }
            else
            {
                if(m_trace != null)
                {
                    m_trace.println("Unsupported method return object");
                }
                return new JSMResponse("OK", data);
            }
        }
        finally
        {
            container.terminate();
        }
    }

    private final String readScript(JSMCommand command, File file) throws IOException
    {
        // The script encoding comes from the command, defaulting to UTF-8.
        String encoding = ServiceHelper.getEncoding(command, ENCODING_UTF8);
        byte[] binary = ServiceHelper.readFile(file);
        return new String(binary, encoding);
    }

    private final String getHome() throws IOException
    {
        String home = m_home;
        if(home == null)
        {
            // Without a stored value or resource there is no default home, so EXECUTE fails
            // through the exception below.
            home = m_serviceResource.getResource("rubyhome");
            if(home == null)
            {
                throw new IllegalArgumentException("RubyService: require ruby home to be set");
            }
        }

        File file = new File(home);
        if(file.exists() == false)
        {
            throw new IllegalArgumentException("RubyService: ruby home does not exist: " + home);
        }

        return file.getCanonicalPath();
    }

    private final String getPath(File file) throws IOException
    {
        String path = m_path;
        if(path == null)
        {
            path = m_serviceResource.getResource("loadpath");
            if(path == null)
            {
                path = KEYWORD_VALUE_AUTOMATIC;
            }
        }

        if(path.equalsIgnoreCase(KEYWORD_VALUE_AUTOMATIC))
        {
            // Canonicalizing first resolves ".." and relative names. For example,
            // "scripts/../lib/run.rb" yields the canonical form of "lib".
            return file.getCanonicalFile().getParentFile().getCanonicalPath();
        }

        File pathFile = new File(path);

        if(pathFile.exists() == false)
        {
            throw new IllegalArgumentException("RubyService: load path does not exist: " + path);
        }

        return pathFile.getCanonicalPath();
    }

    private final boolean setOptionalArguments(JSMCommand command, ScriptingContainer container)
    {
        JSMList list = command.getList();
        if(list == null)
        {
            return false;
        }

        // Only single-column lists count as arguments, so one list cannot supply both ARGV and
        // method properties.
        if(list.getFieldCount() != 1)
        {
            return false;
        }

        if(m_trace != null)
        {
            m_trace.println("Set script arguments");
        }

        int count = list.getEntryCount();
        ArrayList<String> arguments = new ArrayList<String>(count);
        for(int nIndex = 0; nIndex < count; nIndex++)
        {
            // Only the first field of each entry is used.
            String data[] = list.getEntryArray(nIndex);
            if(m_trace != null)
            {
                m_trace.println("  ", data[0]);
            }
            arguments.add(data[0]);
        }
        container.setArgv(arguments.toArray(new String[count]));
        return true;
    }

    private final boolean setOptionalProperties(JSMCommand command, RubyHash hash)
    {
        JSMList list = command.getList();
        if(list == null)
        {
            return false;
        }

        if(list.getFieldCount() != 2)
        {
            return false;
        }

        if(m_trace != null)
        {
            m_trace.println("Set method properties");
        }

        int count = list.getEntryCount();
        for(int nIndex = 0; nIndex < count; nIndex++)
        {
            String data[] = list.getEntryArray(nIndex);
            // Names are trimmed and upper-cased, so " user " becomes "USER". Entries whose names
            // match after this overwrite one another, and the last one wins.
            String name  = data[0].trim().toUpperCase();
            String value = data[1];
            if(m_trace != null)
            {
                m_trace.println("  ", name, ": ", value);
            }
            hash.put(name, value);
        }
        return true;
    }

    private final boolean setOptionalResult(JSMCommand command, RubyHash hash)
    {
        JSMList list = command.getList();
        if(list == null)
        {
            return false;
        }

        if(list.getFieldCount() != 2)
        {
            return false;
        }

        if(m_trace != null)
        {
            m_trace.println("Get method result");
        }

        // The same list supplied the properties, so it is cleared first; otherwise the results
        // would be appended after the input entries.
        list.clear();

        Set keys = hash.keySet();
        for(Iterator iterator = keys.iterator(); iterator.hasNext();)
        {
            // Keys are cast to String, and each result name is upper-cased; values go through
            // objectToString, so nested hashes or arrays come back empty.
            String key   = (String)iterator.next();
            String name  = key.toUpperCase();
            String value = objectToString(hash.get(key));
            if(m_trace != null)
            {
                m_trace.println("  ", name, ": ", value);
            }
            String data[] = list.newEntryArray();
            data[0] = name;
            data[1] = value;
            list.add(data);
        }
        return true;
    }

    /**
     * Numbers use their toString, so a Ruby integer 42 gives "42". Strings are passed through
     * unchanged. Null, hashes, arrays and any other type all yield an empty string.
     */
    private final String objectToString(Object obj)
    {
        if(obj == null)
        {
            return EMPTY_STRING;
        }

        if(obj instanceof Number)
        {
            return obj.toString();
        }

        if(obj instanceof String)
        {
            return (String)obj;
        }

        if(obj instanceof RubyHash)
        {
            return EMPTY_STRING;
        }

        if(obj instanceof RubyArray)
        {
            return EMPTY_STRING;
        }

        return EMPTY_STRING;
    }
}
