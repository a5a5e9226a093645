/*
 * Holds one tag's registration choices, which SendTagInfo writes into the /tag body: string ids,
 * int targets, field values.
 */
package com.dsi.churchill;

import com.dsi.churchill.custom.CustomAuditField;

import java.util.ArrayList;

/**
 * The registration of one tag.
 */
public class TagInfo
{
	public String strObjectID;
	public String strCustomerID;
	public String strTagType;
	public int nMultitargetID;
	public int nRiskAreaID;
	public int nLocationID;
	public ArrayList<CustomAuditField> arTagCafs = new ArrayList<CustomAuditField>();
}
