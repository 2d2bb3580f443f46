package com.obvavia.jsm.service;

/**
 * One entry of a directory list: its type ("D" a directory, "F" a file), modification date
 * and time, size and path.
 */
public class FTPServiceListFile
{
	private String m_type = null;
	private String m_date = null;
	private String m_time = null;
	private long m_size = 0L;
	private String m_path = null;

	public FTPServiceListFile(String type, String date, String time, long size, String path)
	{
		m_type = type;
		m_date = date;
		m_time = time;
		m_size = size;
		m_path = path;
	}

	public String getType()
	{
		return (m_type);
	}

	public String getDate()
	{
		return (m_date);
	}

	public String getTime()
	{
		return (m_time);
	}

	public long getSize()
	{
		return (m_size);
	}

	public String getPath()
	{
		return (m_path);
	}
}
