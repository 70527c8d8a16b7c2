/*
 * Extends Android's Location with positioning-solution fields and lets them travel between
 * processes and into copies. Parceling and cloning cover different sets of fields. writeToParcel
 * and LocationParcelHelper.readLocation move the provider, eight base Location values and six
 * added fields in one fixed order, while clone copies nearly every field; anything left out comes
 * back as zero, false or null. The static deepCopyEnabled flag decides whether clones share the
 * NMEA list. Parceling errors are logged instead of thrown, and reading returns null on failure.
 */
package com.qx.wz.location.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.List;

public final class WZLocation extends Location {
   /**
    * Android looks up the static field named CREATOR on the runtime class, so this field, not
    * Location's, rebuilds WZLocation objects from a Parcel.
    */
   public static final Parcelable.Creator<WZLocation> CREATOR = new LocationParcelHelper();
   /**
    * Of the fields in this block, only totalElapsedMillis, debugInfo, serverElapsedMillis,
    * nmeaList, timeGetNmea and fixQuality are written to a Parcel. All of them are copied by
    * clone.
    */
   private int algorithmCode;
   private long totalElapsedMillis;
   private String debugInfo;
   private double sourceLatitude;
   private double sourceLongitude;
   private long serverElapsedMillis;
   /**
    * Held by reference. setNmeaList stores the caller's list and getNmeaList returns it, so
    * changes made through either side show up in this object.
    */
   private List<String> nmeaList;
   private long timeGetNmea;
   private int fixQuality;
   private int filter;
   private int usedSatellites;
   private int posFlag;
   private double heading;
   private long nmeaTime;
   private long systemTime;
   private String ggaTime;
   private String ggaSentence;
   private String rmcSentence;
   private boolean isMockGps;
   private boolean isNoGps;
   private boolean isPdr;
   private boolean isGpsTrust;
   private float verticalAccuracy;
   private double horizontalAccuracy;
   private double sigmaEast;
   private double sigmaNorth;
   private String solutionLabel;
   private String stationId;
   private String referenceStation;
   private int solutionType;
   private int visibleSatellites;
   /**
    * 浅拷贝开关 true深拷贝 false浅拷贝 （默认false浅拷贝,）
    */
   public static boolean deepCopyEnabled = false;

   /**
    * Every added field starts at zero, false or null.
    */
   public WZLocation(String provider) {
      super(provider);
   }

   /**
    * Copies only what the Location copy constructor copies. The added fields start at their
    * defaults, even when l is itself a WZLocation.
    */
   public WZLocation(Location l) {
      super(l);
   }

   public void setSourceLatitude(double sourceLatitude) {
      this.sourceLatitude = sourceLatitude;
   }

   public void setSourceLongitude(double sourceLongitude) {
      this.sourceLongitude = sourceLongitude;
   }

   public void setTotalElapsedMillis(long totalElapsedMillis) {
      this.totalElapsedMillis = totalElapsedMillis;
   }

   public void setServerElapsedMillis(long serverElapsedMillis) {
      this.serverElapsedMillis = serverElapsedMillis;
   }

   public List<String> getNmeaList() {
      return this.nmeaList;
   }

   public void setNmeaList(List<String> nmeaList) {
      this.nmeaList = nmeaList;
   }

   public void setTimeGetNmea(long timeGetNmea) {
      this.timeGetNmea = timeGetNmea;
   }

   public String getDebugInfo() {
      return this.debugInfo;
   }

   public void setDebugInfo(String debugInfo) {
      this.debugInfo = debugInfo;
   }

   public int getFixQuality() {
      return this.fixQuality;
   }

   public void setFixQuality(int fixQuality) {
      this.fixQuality = fixQuality;
   }

   public int getFilter() {
      return this.filter;
   }

   public void setFilter(int filter) {
      this.filter = filter;
   }

   /**
    * The fields from here to sequenceNumber are copied by clone but never written to a Parcel.
    */
   private float signalNoiseDensity;
   private int diffStatus;

   private double rangeResidual;

   private int satelliteViewCount;
   private int satelliteUsedCount;

   private int alignmentState;
   private int tileIndex;
   private int epochIndex;
   private int channelCount;
   private int sequenceNumber;

   public float getSignalNoiseDensity() {
      return this.signalNoiseDensity;
   }

   public void setSignalNoiseDensity(float signalNoiseDensity) {
      this.signalNoiseDensity = signalNoiseDensity;
   }

   /**
    * Writes the provider, then the eight base values through writeLocationFields, then six added
    * fields. readLocation must read in exactly this order, so a new field has to go at the same
    * position in both methods. If a write throws, the parcel is left part-written and the
    * exception is only logged.
    */
   public void writeToParcel(Parcel dest, int flags) {
      try {
         dest.writeString(this.getProvider());
         writeLocationFields(dest, this);
         dest.writeLong(totalElapsedMillis);
         dest.writeString(debugInfo);
         dest.writeLong(serverElapsedMillis);
         // A null list is written as an empty one, so the receiving side always gets a non-null
         // list, possibly empty.
         if(nmeaList == null){
            dest.writeStringList(new ArrayList());
         }else{
            dest.writeStringList(nmeaList);
         }

         dest.writeLong(timeGetNmea);
         dest.writeInt(fixQuality);
      } catch (Exception e) {
         WZULog.e(e);
      }
   }

   /**
    * Reads the eight values in the order writeLocationFields writes them. Location's setters for
    * speed, bearing and accuracy also mark those values as present, so a location that had none
    * comes back with them present and equal to zero.
    */
   private static void readLocationFields(Location location, Parcel source) {
      try {
         location.setTime(source.readLong());
         location.setLatitude(source.readDouble());
         location.setLongitude(source.readDouble());
         location.setAltitude(source.readDouble());
         location.setSpeed(source.readFloat());
         location.setBearing(source.readFloat());
         location.setAccuracy(source.readFloat());
         location.setExtras(source.readBundle());
      } catch (Exception e) {
         WZULog.e(e);
      }
   }

   /**
    * Only time, latitude, longitude, altitude, speed, bearing, accuracy and extras are carried.
    * Other Location state, such as elapsed realtime, is not written and reads back at its default.
    */
   private static void writeLocationFields(Parcel dest, Location location) {
      try {
         dest.writeLong(location.getTime());
         dest.writeDouble(location.getLatitude());
         dest.writeDouble(location.getLongitude());
         dest.writeDouble(location.getAltitude());
         dest.writeFloat(location.getSpeed());
         dest.writeFloat(location.getBearing());
         dest.writeFloat(location.getAccuracy());
         dest.writeBundle(location.getExtras());
      } catch (Exception e) {
         WZULog.e(e);
      }
   }

   /**
    * The Creator stored in CREATOR; both of its operations go through readLocation or a plain
    * array allocation.
    */
   private static final class LocationParcelHelper implements Creator<WZLocation> {
      @Override
      public WZLocation createFromParcel(Parcel source) {
         // May return null when reading fails, so receivers must handle a null WZLocation.
         return readLocation(source);
      }

      @Override
      public WZLocation[] newArray(int size) {
         return new WZLocation[size];
      }

      // 读取顺序与 writeToParcel 的写入顺序一致
      private static WZLocation readLocation(Parcel source) {
         try {
            // The provider string comes first because the constructor needs it, and it matches the
            // first value writeToParcel writes.
            WZLocation l = new WZLocation(source.readString());
            readLocationFields(l, source);
            l.setTotalElapsedMillis(source.readLong());
            l.setDebugInfo(source.readString());
            l.setServerElapsedMillis(source.readLong());
            // A freshly constructed instance always has a null list, so this creates the empty
            // list that readStringList then fills in place.
            if (l.getNmeaList() == null) {
               l.setNmeaList(new ArrayList());
            }

            // Fills the given list from the parcel. Two written strings yield a two-element list,
            // and an empty written list yields an empty one.
            source.readStringList(l.getNmeaList());
            l.setTimeGetNmea(source.readLong());
            l.setFixQuality(source.readInt());
            return l;
         } catch (Exception e) {
            WZULog.e(e);
            return null;
         }
      }
   }

   public String getGgaSentence() {
      return this.ggaSentence;
   }

   public void setGgaSentence(String ggaSentence) {
      this.ggaSentence = ggaSentence;
   }

   public void setRmcSentence(String rmcSentence) {
      this.rmcSentence = rmcSentence;
   }

   public void setAlgorithmCode(int algorithmCode) {
      this.algorithmCode = algorithmCode;
   }

   public int getUsedSatellites() {
      return this.usedSatellites;
   }

   public int getPosFlag() {
      return this.posFlag;
   }

   public void setPosFlag(int posFlag) {
      this.posFlag = posFlag;
   }

   public double getHorizontalAccuracy() {
      return this.horizontalAccuracy;
   }

   public void setHorizontalAccuracy(double horizontalAccuracy) {
      this.horizontalAccuracy = horizontalAccuracy;
   }

   public float getVerticalAccuracy() {
      return this.verticalAccuracy;
   }

   public void setVerticalAccuracy(float verticalAccuracy) {
      this.verticalAccuracy = verticalAccuracy;
   }

   public void setSigmaEast(double sigmaEast) {
      this.sigmaEast = sigmaEast;
   }

   public double getSigmaNorth() {
      return this.sigmaNorth;
   }

   public void setSigmaNorth(double sigmaNorth) {
      this.sigmaNorth = sigmaNorth;
   }

   public int getSolutionType() {
      return this.solutionType;
   }

   public void setSolutionType(int solutionType) {
      this.solutionType = solutionType;
   }

   public String getSolutionLabel() {
      return this.solutionLabel;
   }

   public void setSolutionLabel(String solutionLabel) {
      this.solutionLabel = solutionLabel;
   }

   public void setStationId(String stationId) {
      this.stationId = stationId;
   }

   public String getStationId() {
      return this.stationId;
   }

   public String getReferenceStation() {
      return this.referenceStation;
   }

   public void setReferenceStation(String referenceStation) {
      this.referenceStation = referenceStation;
   }

   public int getVisibleSatellites() {
      return this.visibleSatellites;
   }

   private float pdop;
   private float hdop;
   private float vdop;
   private float tdop;
   private int gnssSatelliteCount;
   private int diffAge;
   private float speedKnots;
   private float pitchAngle;
   private float magneticVariation;
   private float geoidSeparation;

   public void setPdop(float pdop) {
      this.pdop = pdop;
   }

   public void setHdop(float hdop) {
      this.hdop = hdop;
   }

   public void setVdop(float vdop) {
      this.vdop = vdop;
   }

   public void setTdop(float tdop) {
      this.tdop = tdop;
   }

   public void setGnssSatelliteCount(int gnssSatelliteCount) {
      this.gnssSatelliteCount = gnssSatelliteCount;
   }

   public int getDiffAge() {
      return this.diffAge;
   }

   public void setDiffAge(int diffAge) {
      this.diffAge = diffAge;
   }

   public void setSpeedKnots(float speedKnots) {
      this.speedKnots = speedKnots;
   }

   public void setMagneticVariation(float magneticVariation) {
      this.magneticVariation = magneticVariation;
   }

   public int getDiffStatus() {
      return this.diffStatus;
   }

   public void setDiffStatus(int diffStatus) {
      this.diffStatus = diffStatus;
   }

   public int getSatelliteViewCount() {
      return this.satelliteViewCount;
   }

   public void setSatelliteViewCount(int satelliteViewCount) {
      this.satelliteViewCount = satelliteViewCount;
   }

   public int getSatelliteUsedCount() {
      return this.satelliteUsedCount;
   }

   public double getRangeResidual() {
      return this.rangeResidual;
   }

   public void setRangeResidual(double rangeResidual) {
      this.rangeResidual = rangeResidual;
   }

   public void setAlignmentState(int alignmentState) {
      this.alignmentState = alignmentState;
   }

   public void setTileIndex(int tileIndex) {
      this.tileIndex = tileIndex;
   }

   public void setEpochIndex(int epochIndex) {
      this.epochIndex = epochIndex;
   }

   public void setChannelCount(int channelCount) {
      this.channelCount = channelCount;
   }

   public void setSequenceNumber(int sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }

   // Vehicle dead-reckoning output, set by WZAlgorithmInertialVDR.
   private double gnssSpeed;
   private double gnssBearing;
   private float velocityN;
   private float velocityE;
   private float velocityD;
   private int zuptFlag;
   private float horPosStd;
   private float horVelStd;
   private int errFlag;
   private int accel;
   private int decel;
   private int sharpTurn;
   private int sharpSwitch;
   private int overSpeed;

   public void setGnssSpeed(double gnssSpeed) {
      this.gnssSpeed = gnssSpeed;
   }

   public void setGnssBearing(double gnssBearing) {
      this.gnssBearing = gnssBearing;
   }

   public void setVelocityN(float velocityN) {
      this.velocityN = velocityN;
   }

   public void setVelocityE(float velocityE) {
      this.velocityE = velocityE;
   }

   public void setVelocityD(float velocityD) {
      this.velocityD = velocityD;
   }

   public void setZuptFlag(int zuptFlag) {
      this.zuptFlag = zuptFlag;
   }

   public void setHorPosStd(float horPosStd) {
      this.horPosStd = horPosStd;
   }

   public void setHorVelStd(float horVelStd) {
      this.horVelStd = horVelStd;
   }

   public void setErrFlag(int errFlag) {
      this.errFlag = errFlag;
   }

   public void setAccel(int accel) {
      this.accel = accel;
   }

   public void setDecel(int decel) {
      this.decel = decel;
   }

   public void setSharpTurn(int sharpTurn) {
      this.sharpTurn = sharpTurn;
   }

   public void setSharpSwitch(int sharpSwitch) {
      this.sharpSwitch = sharpSwitch;
   }

   public void setOverSpeed(int overSpeed) {
      this.overSpeed = overSpeed;
   }



   /**
    * Builds a new WZLocation from the provider instead of calling super.clone(). It copies the
    * eight base values through their setters and then assigns the added fields directly. String
    * fields are shared, which cannot leak changes because Strings are immutable.
    */
   @Override
   public Object clone()  {
      WZLocation copyLoc = new WZLocation(this.getProvider());
      WZLocation srcLoc = this;
      // Location父类属性拷贝
      if (this != null) {
         if (srcLoc != null) {
            copyLoc.setTime(srcLoc.getTime());
            copyLoc.setLatitude(srcLoc.getLatitude());
            copyLoc.setLongitude(srcLoc.getLongitude());
            copyLoc.setAltitude(srcLoc.getAltitude());
            copyLoc.setSpeed(srcLoc.getSpeed());
            copyLoc.setBearing(srcLoc.getBearing());
            copyLoc.setAccuracy(srcLoc.getAccuracy());
            copyLoc.setExtras(srcLoc.getExtras());
         }

         // Every added field is copied from here on, except the dead-reckoning block from
         // gnssSpeed through overSpeed, which a clone holds at zero.
         copyLoc.totalElapsedMillis = srcLoc.totalElapsedMillis;
         copyLoc.debugInfo = srcLoc.debugInfo;
         copyLoc.serverElapsedMillis = srcLoc.serverElapsedMillis;
         // Deep mode gives the clone its own ArrayList of the same strings, so adding or removing
         // entries in one list leaves the other unchanged. A null list stays null.
         if (deepCopyEnabled){
            if(srcLoc.nmeaList == null){
               copyLoc.nmeaList = null;
            }else{
               copyLoc.nmeaList = new ArrayList<String>(srcLoc.nmeaList);
            }
         }else{
            // Shallow mode shares the list object, so later edits made through either location are
            // seen by both.
            copyLoc.nmeaList = srcLoc.nmeaList;
         }
         copyLoc.timeGetNmea = srcLoc.timeGetNmea;
         copyLoc.fixQuality = srcLoc.fixQuality;
         copyLoc.filter = srcLoc.filter;
         copyLoc.signalNoiseDensity = srcLoc.signalNoiseDensity;
         copyLoc.algorithmCode = srcLoc.algorithmCode;
         copyLoc.posFlag = srcLoc.posFlag;
         copyLoc.heading = srcLoc.heading;
         copyLoc.nmeaTime = srcLoc.nmeaTime;
         copyLoc.sourceLongitude = srcLoc.sourceLongitude;
         copyLoc.sourceLatitude = srcLoc.sourceLatitude;
         copyLoc.usedSatellites = srcLoc.usedSatellites;
         copyLoc.systemTime = srcLoc.systemTime;
         copyLoc.isGpsTrust = srcLoc.isGpsTrust;
         copyLoc.isMockGps = srcLoc.isMockGps;
         copyLoc.isNoGps = srcLoc.isNoGps;
         copyLoc.isPdr = srcLoc.isPdr;
         copyLoc.ggaTime = srcLoc.ggaTime;
         copyLoc.sigmaNorth = srcLoc.sigmaNorth;
         copyLoc.sigmaEast = srcLoc.sigmaEast;
         copyLoc.horizontalAccuracy = srcLoc.horizontalAccuracy;
         copyLoc.verticalAccuracy = srcLoc.verticalAccuracy;
         copyLoc.ggaSentence = srcLoc.ggaSentence;
         copyLoc.rmcSentence = srcLoc.rmcSentence;
         copyLoc.solutionType = srcLoc.solutionType;
         copyLoc.solutionLabel = srcLoc.solutionLabel;
         copyLoc.stationId = srcLoc.stationId;
         copyLoc.referenceStation = srcLoc.referenceStation;
         copyLoc.visibleSatellites = srcLoc.visibleSatellites;
         copyLoc.pdop = srcLoc.pdop;
         copyLoc.hdop = srcLoc.hdop;
         copyLoc.vdop = srcLoc.vdop;
         copyLoc.tdop = srcLoc.tdop;
         copyLoc.gnssSatelliteCount = srcLoc.gnssSatelliteCount;
         copyLoc.diffAge = srcLoc.diffAge;
         copyLoc.speedKnots = srcLoc.speedKnots;
         copyLoc.pitchAngle = srcLoc.pitchAngle;
         copyLoc.magneticVariation = srcLoc.magneticVariation;
         copyLoc.geoidSeparation = srcLoc.geoidSeparation;
         copyLoc.diffStatus = srcLoc.diffStatus;
         copyLoc.satelliteViewCount = srcLoc.satelliteViewCount;
         copyLoc.satelliteUsedCount = srcLoc.satelliteUsedCount;
         copyLoc.rangeResidual = srcLoc.rangeResidual;
         copyLoc.alignmentState = srcLoc.alignmentState;
         copyLoc.tileIndex = srcLoc.tileIndex;
         copyLoc.epochIndex = srcLoc.epochIndex;
         copyLoc.channelCount = srcLoc.channelCount;
         copyLoc.sequenceNumber = srcLoc.sequenceNumber;
      }
      return copyLoc;
   }

   /**
    * Prints only some of the added fields and none of the base Location values, such as latitude
    * or time. Two instances at different positions can therefore print identically.
    */
   @Override
   public String toString() {
      return "WZLocation{" +
              "algorithmCode=" + algorithmCode +
              ", totalElapsedMillis=" + totalElapsedMillis +
              ", debugInfo='" + debugInfo + '\'' +
              ", serverElapsedMillis=" + serverElapsedMillis +
              ", nmeaList=" + nmeaList +
              ", timeGetNmea=" + timeGetNmea +
              ", fixQuality=" + fixQuality +
              ", filter=" + filter +
              ", snd=" + signalNoiseDensity +
              ", usedSatellites=" + usedSatellites +
              ", posFlag=" + posFlag +
              ", heading=" + heading +
              ", nmeaTime=" + nmeaTime +
              ", systemTime=" + systemTime +
              ", ggaTime='" + ggaTime + '\'' +
              ", isMockGps=" + isMockGps +
              ", isNoGps=" + isNoGps +
              ", isPdr=" + isPdr +
              ", isGpsTrust=" + isGpsTrust +
              '}';
   }
}
