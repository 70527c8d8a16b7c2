/*
 * Serializable value holding a 2D position plus range, angle and layer id.
 */
package com.cyrenex.android.common.blebase;

import java.io.Serializable;
import java.text.DecimalFormat;

public class Point implements Serializable {

	private static final long serialVersionUID = -6775402324386956778L;
	public double range;
	public double X;
	public double Y;
	public int angle;
	public int layerId;

	public Point() {
		
	}
	
	public Point(double X,double Y){
		this.X=X;
		this.Y=Y;
	}
	
	/**
	 * Copies all five fields.
	 */
	public Point(Point point){
		this.X=point.X;
		this.Y=point.Y;
		this.range=point.range;
		this.layerId=point.layerId;
		this.angle=point.angle;
	}
	
	/**
	 * Prints with three decimals, e.g. an X of 1.5 shows as "1.500"; angle and layerId are not
	 * printed.
	 */
	public String toString(){
		return "Point:"+df.format(X)+","+df.format(Y)+" range:"+df.format(range);
	}

	DecimalFormat df = new DecimalFormat("#0.000");
}
