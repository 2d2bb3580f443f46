package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMTrace;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
* Helper methods shared by the services.
*/
public final class ServiceHelper
{
    private ServiceHelper()
    {
    }

    /**
    * Return the service message of the key, and trace it.
    * @param trace Service trace, may be null.
    * @param resource Service resource.
    * @param key Message key.
    */
    public static String getServiceMessage(JSMTrace trace, JSMResource resource, String key)
    {
        String message = resource.getResource(key);
        if(trace != null)
        {
            trace.println(key, " : ", message);
        }
        return message;
    }

    /**
    * Return the service message of the key followed by a space and the value.
    */
    public static String getServiceMessage(JSMTrace trace, JSMResource resource, String key, String value)
    {
        return getServiceMessage(trace, resource, key) + " " + value;
    }

    /**
    * Return the value of the ENCODING keyword, or the default when none is given.
    */
    public static String getEncoding(JSMCommand command, String defaultEncoding)
    {
        String encoding = command.getKeywordValue("ENCODING");
        if(encoding == null || encoding.length() == 0)
        {
            return defaultEncoding;
        }
        return encoding;
    }

    /**
    * Return the bytes of the file.
    */
    public static byte[] readFile(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
    * Trim the value: 1 trims its start, 2 its end, 3 both.
    */
    public static String trimValue(int mode, String value)
    {
        if((mode & 1) != 0)
        {
            value = value.replaceAll("^\\s+", "");
        }
        if((mode & 2) != 0)
        {
            value = value.replaceAll("\\s+$", "");
        }
        return value;
    }
}
