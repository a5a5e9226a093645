package com.dsi.churchill;

import com.dsi.churchill.custom.CustomAuditField;
import com.dsi.churchill.custom.TwoWayHashmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A customer, as the server gives it.
 */
public class ClientInfo
{
	public int nId;
	public String strName;
	public HashMap<String, String> mapClientConfig = new HashMap<String, String>();
	public boolean bHaveMultiTargets;
	public TwoWayHashmap<Integer, String> mapMultiTargets;
	public ObjectInfo[] arObjects;
	/**
	 * Tag type name to its fields, in the server's order (an empty list for a type without fields).
	 */
	public LinkedHashMap<String, ArrayList<CustomAuditField>> mapTagTypes = new LinkedHashMap<String, ArrayList<CustomAuditField>>();
}
