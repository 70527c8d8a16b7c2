/*
 * Serializable record for a point of interest: id, names in three forms, type, floor and x/y
 * coordinates, with a labelled toString.
 */
package com.taobao.aliglmap.mapcore;

import java.io.Serializable;

public  class POIInfo implements Serializable{

	private static final long serialVersionUID = 2896879439904058007L;
	public String poi_id;
	public String nameCN;
	public String namePY;
	public String nameEN;
	public int poi_type;
	public int floor;
	public double xcoord;
	public double ycoord;
	
	public String toString()
	{
		// Fields print in declaration order, and a null name prints as "null".
		return "poi_id:"+poi_id+
				"-nameCN:"+nameCN+
				"-namePY:"+namePY+
				"-nameEN:"+nameEN+
				"-poi_type:"+poi_type+
				"-floor:"+floor+
				"-xcoord"+xcoord+
				"-ycoord"+ycoord;
	}
}
