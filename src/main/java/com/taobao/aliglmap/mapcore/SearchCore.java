/*
 * Wraps the glmapdata native library in static methods that build a graph from JSON or a list of
 * lines, search points of interest, find the one nearest a GraphPoint, and free the graph. Each
 * call reaches native code only if the library loaded; otherwise queries return null and the rest
 * do nothing.
 */
package com.taobao.aliglmap.mapcore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class SearchCore {
	
	/**
	 * Only the static initializer sets this, so a failed load disables every wrapper for the
	 * class's lifetime.
	 */
	private static boolean sLoadSuccess = false;

	static {
		try {
			System.loadLibrary("glmapdata");
			sLoadSuccess = true;
		} catch (Throwable e) {
			// loadLibrary reports a missing library as an Error, not an Exception
			sLoadSuccess = false;
		}
	}

	public static ArrayList<POIInfo> getMapPOIKeys(String prefix)
	{
		if(sLoadSuccess){
			return getPOIKeys(prefix);
		}else{
			return null;
		}
	}
	
	private static native ArrayList<POIInfo> getPOIKeys(String prefix);

	public static ArrayList<POIInfo> mapSearch(String query)
	{
		if(sLoadSuccess){
			
			return search(query);
		}else{
			return null;
		}
	}

	private static native ArrayList<POIInfo> search(String query);
	
	public static String getPoint2NearestPOI(GraphPoint point)
	{
		if(sLoadSuccess){
			return graphPoint2NearestPOI(point);
		}else{
			return null;
		}
	}
	
	private native static String graphPoint2NearestPOI(GraphPoint point);
	
	public static void destory()
	{
		if(sLoadSuccess){
			destoryGraph();
		}
	}
	
	private native static void destoryGraph();

	public static void initJsonGraph(String json)
	{
		if(sLoadSuccess){
			try {
				// The native side receives GBK-encoded bytes. If GBK is unsupported, the stack
				// trace is printed and no graph is built.
				initGraphWithBytes(json.getBytes("GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private native static void initGraphWithBytes(byte[] jsonBytes);

	public static void initShapeGraph(ArrayList<String> lines)
	{
		if(sLoadSuccess){
			initGraph(lines);
		}
	}

	private native static void initGraph(ArrayList<String> lines);
}
