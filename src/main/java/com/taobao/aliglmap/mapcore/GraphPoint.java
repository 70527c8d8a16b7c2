/*
 * Serializable map point with a layer, longitude, latitude and type; toString joins them as
 * labelled, dash-separated fields.
 */
package com.taobao.aliglmap.mapcore;

import java.io.Serializable;

public  class GraphPoint implements Serializable{

	private static final long serialVersionUID = -4204242587286791892L;
	public int layer;
	public double longitude;
	public double latitude;
	public int type;
	
	public String toString()
	{
		return ("layer:"+layer+"-longitude:"+longitude+"-latitude:"+latitude+"-type:"+type);
	}
}
