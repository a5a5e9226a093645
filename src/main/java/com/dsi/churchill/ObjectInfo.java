package com.dsi.churchill;

import com.dsi.churchill.custom.TwoWayHashmap;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A task or location of a customer. The maps are null where the server gives none.
 */
public class ObjectInfo
{
	public int nId;
	public String strName;
	public LinkedHashMap<Integer, String> mapCustomLocation;
	public TwoWayHashmap<Integer, String> mapRiskAreas;
	public TwoWayHashmap<Integer, String> mapMultiTargets;
	public HashMap<String, String> mapAuditConfig = new HashMap<String, String>();
}
