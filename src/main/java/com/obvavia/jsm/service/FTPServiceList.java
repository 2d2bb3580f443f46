package com.obvavia.jsm.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * A directory list: the raw entries as the server gave them, and one FTPServiceListFile an
 * added directory or file.
 */
public class FTPServiceList
{
	private Vector m_rawData = null;
	private ArrayList<FTPServiceListFile> m_entries = new ArrayList<FTPServiceListFile>();

	public FTPServiceList(Vector rawData)
	{
		m_rawData = rawData;
	}

	public Vector getRawData()
	{
		return (m_rawData);
	}

	public void addDirectory(String date, String time, long size, String path)
	{
		m_entries.add(new FTPServiceListFile("D", date, time, size, path));
	}

	public void addFile(String date, String time, long size, String path)
	{
		m_entries.add(new FTPServiceListFile("F", date, time, size, path));
	}

	/**
	 * Sorts the entries as the lists show them, by type and then by path: the directories
	 * first, each group in path order.
	 */
	public void sort()
	{
		Collections.sort(m_entries, Comparator.comparing(FTPServiceListFile::getType).thenComparing(FTPServiceListFile::getPath));
	}

	public int size()
	{
		return (m_entries.size());
	}

	public FTPServiceListFile getEntry(int index)
	{
		return (m_entries.get(index));
	}
}
