/*
 * Converts between strings, numbers and bytes, and builds a framed message. Text parsers return 0
 * for null, empty or unparsable input instead of throwing. Byte conversions are big-endian: the
 * most significant byte comes first, matching ByteBuffer's default order, and getSocketData uses
 * them to prefix the payload with a 16-byte header.
 */
package com.qx.wz.util.internal;

import android.text.TextUtils;

import java.nio.ByteBuffer;

public class DataUtils
{
	
	public static int toInt(String str){
		int result = 0;
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				// Example: "-5" gives -5, while "12a" and "3000000000" (out of int range) both
				// give 0.
				result = Integer.valueOf(str);
			}
			catch (Exception e)
			{
				// 不做处理
			}
		}
		return result;
	}
	
	public static double toDouble(String str){
		double result = 0;
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				// Accepts forms such as "1e3", which gives 1000.0.
				result = Double.valueOf(str);
			}
			catch (Exception e)
			{
				// 不做处理
			}
		}
		return result;
	}
	
	public static float toFloat(String str){
		float result = 0;
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				result = Float.valueOf(str);
			}
			catch (Exception e)
			{
				// 不做处理
			}
		}
		return result;
	}
	
	public static long toLong(String str){
		long result = 0;
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				result = Long.valueOf(str);
			}
			catch (Exception e)
			{
				// 不做处理
			}
		}
		return result;
	}
	
	/**
	 * 长整型数据转换成byte数组
	 * 
	 * @param x
	 *            传入的长整型数据
	 * @return byte数组
	 */
	public static byte[] longToBytes(long x)
	{
		// A new ByteBuffer is big-endian, so 1 becomes seven zero bytes followed by 0x01.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(0, x);
		return buffer.array();
	}

	/**
	 * 将int转为高字节在前，低字节在后的byte数组
	 * 
	 * @param n
	 *            传入的整型数据
	 * @return byte数组
	 */
	public static byte[] intToByteArray(int n)
	{
		byte[] b = new byte[4];
		// Example: 0x01020304 becomes {1, 2, 3, 4}.
		b[0] = (byte) (n >> 24 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[3] = (byte) (n >> 0 & 0xff);
		return b;
	}

	/**
	 * 将byte数组转换成int
	 * 
	 * @param src
	 *            传入的byte数组
	 * @return 整型数据
	 */
	public static int byteArrayToInt(byte[] src)
	{
		// Needs at least four bytes and reads only the first four. The 0xff masks stop sign
		// extension: byte -1 would otherwise spread 1 bits across the whole int.
		return ((src[3] & 0xff) | ((src[2] & 0xff) << 8) | ((src[1] & 0xff) << 16) | ((src[0] & 0xff) << 24));
	}

	/**
	 * 将byte数组转换成long
	 * 
	 * @param buffer
	 *            byte数组
	 * @return 长整型数据
	 */
	public static long bytesToLong(byte[] buffer)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(8);
		// Needs exactly eight bytes: more overflow the buffer when put, and fewer leave the limit
		// below 8 after flip, so getLong throws.
		byteBuffer.put(buffer, 0, buffer.length);
		// flip sets the limit to the bytes written and the position back to 0, so getLong reads
		// from the start.
		byteBuffer.flip();// need flip
		return byteBuffer.getLong();
	}
    
    /**
     * 将byte数组转换成十六进制字符串
     * 
     * @param bytes
     *            byte数组数值
     * @return 十六进制字符串
     */
    public static String bytesToHexadecimal(byte[] bytes)
    {
        final char[] CHARS = "0123456789abcdef".toCharArray();
        StringBuilder result = new StringBuilder(bytes.length << 1);
        for (byte aByte : bytes)
        {
            // The high nibble comes first; masking after the shift undoes sign extension. Example:
            // byte -85 (0xab) gives 'a' then 'b'.
            result.append(CHARS[(aByte >> 4) & 0x0f]).append(CHARS[aByte & 0x0f]);
        }
        return result.toString();
    }
	
	/**
	 * 获取需要发送的数据信息.
	 * 
	 * @param msgType 消息类型
	 * @param msgID 消息ID
	 * @param data 数据信息
	 * @return 组合的数据信息
	 */
    public static byte[] getSocketData(int msgType, long msgID, byte[] data)
    {
        // Layout: 4-byte type, 4-byte payload length, 8-byte message ID, then the payload.
        // Example: a 10-byte payload gives a 26-byte buffer with the payload at offset 16. A null
        // data array throws.
        byte[] typeBuffer = DataUtils.intToByteArray(msgType);
        byte[] sizeBuffer = DataUtils.intToByteArray(data.length);
        byte[] idBuffer = DataUtils.longToBytes(msgID);
        int len = typeBuffer.length + sizeBuffer.length + idBuffer.length + data.length;
        byte[] buffer = new byte[len];
        System.arraycopy(typeBuffer, 0, buffer, 0, typeBuffer.length);
        System.arraycopy(sizeBuffer, 0, buffer, typeBuffer.length, sizeBuffer.length);
        System.arraycopy(idBuffer, 0, buffer, typeBuffer.length + sizeBuffer.length, idBuffer.length);
        System.arraycopy(data, 0, buffer, typeBuffer.length + sizeBuffer.length + idBuffer.length,data.length);
        return buffer;
    }
}
