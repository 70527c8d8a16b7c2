/*
 * Keeps one shared store of recent BLE signal readings per device name and turns it into a report
 * string. addDeviceRssi runs each reading through that device's own Filter and appends it with a
 * timestamp. getRssiMap averages the fresh readings, keeps those above MIN_SIGNAL and formats
 * them. removeOldDevices and clearHisRssi drop devices whose last update is too old. The three
 * maps share the same device-name keys, and addDeviceRssi, removeOldDevices and getRssiMap change
 * them under the instance lock.
 */
package com.cyrenex.android.common.blebase;

import com.cyrenex.android.common.util.Ulog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalRssiDataMap {
	private static LocalRssiDataMap instance=new LocalRssiDataMap();
	public static LocalRssiDataMap getInstance(){
		return instance;
	}
	private static final int MIN_SIGNAL = -93;
	private static final int FILTER_INTERVAL = 5000;
	private static final String tag = "LocalRssiDataMap";
	private static final int MAX_DEVICE_RSSI_COUNT = 4;
	private static final long MAX_ALIVE_TIME=10000;
	
	private static final int addedValue=200;
	private LocalRssiDataMap() {
	}

	/**
	 * Sleeps in FILTER_INTERVAL steps and does nothing else; it returns only when the thread is
	 * interrupted.
	 */
	public void run() {
		while (true) {
			try {
				while (true) {
					Thread.sleep(FILTER_INTERVAL);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Loops over a copy so entries can be removed from the live maps. Devices silent for more than
	 * 5000 ms lose their samples. The final clear also drops the timestamps of the devices that
	 * stay, so removeOldDevices won't see them until they report again.
	 */
	protected void clearHisRssi() {
		HashMap<String, Date> tempDataMap= new HashMap<String, Date>(deviceRssiUpdateTime);
		Set<String> keySet = tempDataMap.keySet();
		for (String key : keySet) {
			Date date = deviceRssiUpdateTime.get(key);
			long time = System.currentTimeMillis() - date.getTime();
			if(time > FILTER_INTERVAL){
				Ulog.d(tag,"清理失效信标:"+key);
				deviceRssiList.remove(key);
				deviceRssiUpdateTime.remove(key);
			}
		}
		deviceRssiUpdateTime.clear();
	}

	public void addDeviceRssi(String deviceName, Double rssi) {
		synchronized (this) {
			// Readings are shifted by +200 before filtering and by -200 after it, e.g. -70 enters
			// the filter as 130.
			Double newRssi = rssi + addedValue;
			ArrayList<RssiData> rssiDatas = deviceRssiList.get(deviceName);
			long now = System.currentTimeMillis();
			// For the first reading of a device, its new filter is stored so the filter state
			// carries over to that device's later readings.
			if (rssiDatas == null) {
				rssiDatas = new ArrayList<RssiData>();
				Filter filter = new DummyFilter(constantVoltage,
						measurementNoise, processNoise);
				newRssi = filter.doFilter(newRssi) - addedValue;
				RssiData rssiData = new RssiData();
				rssiData.rssi = newRssi;
				rssiData.time = now;
				rssiDatas.add(rssiData);
				kalmanFilterMap.put(deviceName, filter);
				deviceRssiList.put(deviceName, rssiDatas);
				deviceRssiUpdateTime.put(deviceName, new Date());
			} else {
				Filter filter = kalmanFilterMap.get(deviceName);
				newRssi = filter.doFilter(newRssi);
				RssiData rssiData = new RssiData();
				rssiData.rssi = newRssi - addedValue;
				rssiData.time = now;
				rssiDatas.add(rssiData);
				// The check runs after the add, so a list keeps at most four samples: a fifth
				// evicts the oldest at index 0.
				if (rssiDatas.size() >= MaxList) {
					rssiDatas.remove(0);
				}
				deviceRssiUpdateTime.put(deviceName, new Date());
			}
		}
	}

	public void removeOldDevices() {
		synchronized (this) {
			// Works on a copy of the entries so the live map can change during the loop; a device
			// is removed from all three maps once its last update is more than 10 s old.
			Set<Entry<String, Date>> entryUpdateTime = new HashSet<Map.Entry<String, Date>>(
					deviceRssiUpdateTime.entrySet());
			Iterator<Entry<String, Date>> iteratorRemoveList = entryUpdateTime
					.iterator();
			while (iteratorRemoveList.hasNext()) {
				Map.Entry<String, Date> oneEntry = iteratorRemoveList.next();
				if (oneEntry.getValue().before(
						new Date(System.currentTimeMillis() - MAX_ALIVE_TIME))) {
					deviceRssiUpdateTime.remove(oneEntry.getKey());
					deviceRssiList.remove(oneEntry.getKey());
					kalmanFilterMap.remove(oneEntry.getKey());
				}
			}
		}
	}

	private synchronized void clearRssiMap() {
		deviceRssiList.clear();
		deviceRssiUpdateTime.clear();
		kalmanFilterMap.clear();
	}

	/**
	 * Builds "name#rssi" pairs joined by '$', e.g. "a#-75$b#-80".
	 */
	public synchronized String getRssiMap() {
		Map<String, Double> rssiMap = new Hashtable<String, Double>();
		StringBuffer stringBuffer = new StringBuffer();
		synchronized (this) {
			Set<String> keySet = deviceRssiList.keySet();
			for (String name : keySet) {
				ArrayList<RssiData> rssiList = deviceRssiList.get(name);
				ArrayList<RssiData> freshlyList = new ArrayList<RssiData>(
						rssiList);
				double rssiSum = 0.0;
				int countSum = 0;
			    long now=new Date().getTime();
				for (RssiData rssiData : freshlyList) {
					// Only samples younger than 5000 ms count: -70 (1 s old), -80 (2 s old) and
					// -60 (6 s old) average to -75. A device with no fresh sample is left out.
					if (now-rssiData.time < FILTER_INTERVAL) {
						rssiSum += rssiData.rssi;
						countSum++;
					}
				}
				if (countSum > 0) {
					rssiMap.put(name, rssiSum / countSum);
				}
			}
		}
		// Formatting works on the local snapshot; the lock is held until the maps are cleared.
		List<Entry<String, Double>> rssiMaplist = new ArrayList<Entry<String, Double>>(
				rssiMap.entrySet());

		int mapSize = rssiMaplist.size();
		for (int index = 0; index < mapSize; index++) {
			String beaconName = rssiMaplist.get(index).getKey();
			double rssiValue = rssiMaplist.get(index).getValue();
			// The cast truncates toward zero, so -92.6 becomes -92 and passes, while -93.4 becomes
			// -93 and is dropped.
			int rssi = (int) rssiValue;
			if (rssi > MIN_SIGNAL) {
				stringBuffer.append(beaconName + "#" + rssi + "$");
			}
		}
		String rtnString = "";
		// Every pair is at least four characters long, so this holds exactly when something was
		// reported; substring strips the trailing '$'. The maps are cleared only in this case.
		if (stringBuffer.length() > 1) {
			rtnString = (stringBuffer.toString()).substring(0,
					stringBuffer.length() - 1);
			clearRssiMap();
			Ulog.i("ROCK getRssiMap", "" + rtnString + "\n");
			return rtnString;
		} else {
			Ulog.i("ROCK getRssiMap", "空的\n");
			return rtnString;
		}
	}

	/**
	 * Maps a device name to its recent filtered samples, oldest first.
	 */
	private Map<String, ArrayList<RssiData>> deviceRssiList = new Hashtable<String, ArrayList<RssiData>>();
	private Map<String, Date> deviceRssiUpdateTime = new ConcurrentHashMap<String, Date>();
	static final int MaxList=5;
	
	private double constantVoltage = 140;
	private double measurementNoise = 0.1;
	private double processNoise = 0.01;
	/**
	 * Maps a device name to the filter that holds that device's filtering state.
	 */
	private Map<String, Filter> kalmanFilterMap = new Hashtable<String, Filter>();
	public static final int BleScanPerTime=300;
	private DecimalFormat df = new DecimalFormat("#0.000");

}
