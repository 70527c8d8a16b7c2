/*
 * Extends the platform Location with extra fields and lets the result be sent through a Parcel and
 * copied. The extra fields are the Location it was derived from, several elapsed-time values,
 * debug text, a string list with its own timestamp, a fix quality, and type, tech and floor
 * markers. writeToParcel writes the provider, then the base Location fields through writeLocation,
 * then the extra fields in a fixed order. CREATOR.createFromParcel reads them back in that same
 * order through readLocation, so the writer and reader must change together. clone rebuilds every
 * field into a new object, giving the copy its own originalLocation and list instead of sharing
 * them.
 */
package com.cyrenex.android.common.vo;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyrenex.android.common.util.LocationEnum;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class POPLocation extends Location implements Parcelable {
    /**
     * Optional source Location; null means there is none, and writeToParcel then writes only a 0
     * flag so the reader knows to skip it.
     */
    private Location originalLocation;
    private long totalElapsedMillis;
    private String debugInfo;
    private long serverElapsedMillis;
    private List<String> nmeaList;
    private long timeGetNmea;
    private int fixQuality;
    // 定位类型标识
    private int type = LocationEnum.LOCATION_OUTDOOR.getValue();

    // 定位技术标识
    private int tech = 1;

    // 楼层标识
    public static final int UNSPORT_FLOOR = -9999;
    /**
     * UNSPORT_FLOOR means no floor is known; isInDoor and the floor constructor treat any greater
     * value as a real floor.
     */
    private int floor = UNSPORT_FLOOR;

        public Location getOriginalLocation() {
            return originalLocation;
        }

        public void setOriginalLocation(Location originalLocation) {
            this.originalLocation = originalLocation;
        }
    public long getTotalElapsedMillis() {
            return this.totalElapsedMillis;
    }

    public long getServerElapsedMillis() {
        return this.serverElapsedMillis;
    }

    public void setTotalElapsedMillis(long totalElapsedMillis) {
        this.totalElapsedMillis = totalElapsedMillis;
    }

    public void setServerElapsedMillis(long serverElapsedMillis) {
        this.serverElapsedMillis = serverElapsedMillis;
    }
    public List<String> getNmeaList() {
        return nmeaList;
    }

    public void setNmeaList(List<String> nmeaList) {
        this.nmeaList = nmeaList;
    }

    public long getTimeGetNmea() {
        return timeGetNmea;
    }

    public void setTimeGetNmea(long timeGetNmea) {
        this.timeGetNmea = timeGetNmea;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public int getFixQuality() {
        return fixQuality;
    }

    public void setFixQuality(int fixQuality) {
        this.fixQuality = fixQuality;
    }
    public boolean isInDoor() {
        // Both conditions must hold: an indoor type with floor -9999 is not indoor, and neither is
        // a real floor with an outdoor type.
        if (type == LocationEnum.LOCATION_INDOOR.getValue() && floor > UNSPORT_FLOOR) {
            return true;
        }
        return false;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTech() {
        return tech;
    }

    public void setTech(int tech) {
        this.tech = tech;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }
    /**
     * The extra fields keep their initial values: type is outdoor, tech is 1, floor is
     * UNSPORT_FLOOR, and the rest are zero or null.
     */
    public POPLocation(String provider) {
        super(provider);
    }

    /**
     * Only the base Location fields come from l; the extra fields start at their defaults even
     * when l is itself a POPLocation.
     */
    public POPLocation(Location l) {
        super(l);
        type = LocationEnum.LOCATION_OUTDOOR.getValue();
    }

        /**
         * Same as the one-argument copy, but also keeps the given originalLocation by reference.
         */
        public POPLocation(Location l, Location originalLocation) {
            super(l);
            type = LocationEnum.LOCATION_OUTDOOR.getValue();
            this.originalLocation = originalLocation;
        }

      /**
       * A floor above UNSPORT_FLOOR switches type to indoor: floor 3 gives an indoor location on
       * floor 3, while floor -9999 leaves type outdoor and isInDoor false.
       */
      public POPLocation(Location l, int floor) {
            super(l);
            if (floor > UNSPORT_FLOOR) {
                type = LocationEnum.LOCATION_INDOOR.getValue();
            }
            this.floor = floor;
        }

    public static final Parcelable.Creator<POPLocation> CREATOR =
            new Parcelable.Creator<POPLocation>() {

                // 读取顺序须与 writeLocation 的写入顺序一致
                private void readLocation(Location l, Parcel in) {
                    // Reads the base fields in exactly the order writeLocation writes them, and
                    // reads the elapsed-realtime long only when the same reflection lookup the
                    // writer uses succeeds.
                    l.setTime(in.readLong());
                    try {
                        Method method = l.getClass().getMethod("setElapsedRealtimeNanos", long.class);
                        if (method != null) {
                            l.setElapsedRealtimeNanos(in.readLong());
                        }
                    } catch (Exception e) {
                    }
                    l.setLatitude(in.readDouble());
                    l.setLongitude(in.readDouble());
                    l.setAltitude(in.readDouble());
                    l.setSpeed(in.readFloat());
                    l.setBearing(in.readFloat());
                    l.setAccuracy(in.readFloat());
                    l.setExtras(in.readBundle());
                }

                public final POPLocation createFromParcel(Parcel in) {
                    // The provider is read first because the object must be built with it before
                    // any other field can be set.
                    String provider = in.readString();
                    POPLocation l = new POPLocation(provider);
                    readLocation(l, in);
                    l.setType(in.readInt());
                    l.setTech(in.readInt());
                    l.setFloor(in.readInt());
                    l.setTotalElapsedMillis(in.readLong());
                    l.setDebugInfo(in.readString());
                    // A nonzero flag means writeToParcel followed it with the original's provider
                    // and base fields; 0 means nothing was written for it.
                    if (in.readInt() != 0) {
                        Location original = new Location(in.readString());
                        readLocation(original, in);
                        l.setOriginalLocation(original);
                    }
                    l.setServerElapsedMillis(in.readLong());
                    // A newly built object has a null list, so one is created here for
                    // readStringList to fill. A list that was null when written therefore comes
                    // back empty, not null.
                    if (l.getNmeaList() == null) {
                        l.setNmeaList(new ArrayList<String>());
                    }
                    in.readStringList(l.getNmeaList());
                    l.setTimeGetNmea(in.readLong());
                    l.setFixQuality(in.readInt());
                    return l;
                }

                public final POPLocation[] newArray(int size) {
                    return new POPLocation[size];
                }
            };

    private void writeLocation(Parcel parcel, Location location) {
        // Writes the base fields in the order readLocation expects. The elapsed-realtime value is
        // written only when getMethod finds the getter, and any exception from that lookup just
        // skips it.
        parcel.writeLong(location.getTime());
        try {
            Method method = location.getClass().getMethod("getElapsedRealtimeNanos");
            if (method != null) {
                parcel.writeLong(location.getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
        }
        parcel.writeDouble(location.getLatitude());
        parcel.writeDouble(location.getLongitude());
        parcel.writeDouble(location.getAltitude());
        parcel.writeFloat(location.getSpeed());
        parcel.writeFloat(location.getBearing());
        parcel.writeFloat(location.getAccuracy());
        parcel.writeBundle(location.getExtras());
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param parcel The Parcel in which the object should be written.
     * @param flags  Additional flags about how the object should be written. May be
     *               0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        // Every write here must match a read in createFromParcel, one for one; a write added or
        // moved without its matching read shifts every later value.
        parcel.writeString(getProvider());
        writeLocation(parcel, this);
        parcel.writeInt(type);
        parcel.writeInt(tech);
        parcel.writeInt(floor);
        parcel.writeLong(this.totalElapsedMillis);
        parcel.writeString(this.debugInfo);
        if (this.originalLocation == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(this.originalLocation.getProvider());
            writeLocation(parcel, this.originalLocation);
        }
        parcel.writeLong(this.serverElapsedMillis);
        // A null list is written as an empty one, so the reader always finds a list to read.
        if (this.nmeaList == null) {
            parcel.writeStringList(new ArrayList<String>());
        } else {
            parcel.writeStringList(this.nmeaList);
        }
        parcel.writeLong(this.timeGetNmea);
        parcel.writeInt(this.fixQuality);
    }

    private void cloneLocation(Location cloneLocation, Location location) {
        // Copies the base fields onto an existing Location, using the same set of fields as
        // writeLocation, including the reflection-guarded elapsed-realtime value.
        cloneLocation.setTime(location.getTime());
        try {
            Method method = cloneLocation.getClass().getMethod("setElapsedRealtimeNanos", long.class);
            if (method != null) {
                cloneLocation.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
        }
        cloneLocation.setLatitude(location.getLatitude());
        cloneLocation.setLongitude(location.getLongitude());
        cloneLocation.setAltitude(location.getAltitude());
        cloneLocation.setSpeed(location.getSpeed());
        cloneLocation.setBearing(location.getBearing());
        cloneLocation.setAccuracy(location.getAccuracy());
        cloneLocation.setExtras(location.getExtras());
    }

    @Override
    public Object clone() {
        // Builds the copy field by field rather than calling super.clone. originalLocation is
        // copied into a new plain Location, so the copy's original has only base fields even if
        // the source's original was a POPLocation.
        POPLocation clonePopLocation = new POPLocation(this.getProvider());
        cloneLocation(clonePopLocation, this);
        clonePopLocation.setType(type);
        clonePopLocation.setTech(tech);
        clonePopLocation.setFloor(floor);
        clonePopLocation.setTotalElapsedMillis(this.totalElapsedMillis);
        clonePopLocation.setDebugInfo(this.debugInfo);
        if (this.originalLocation != null) {
            Location cloneOriginalLocation = new Location(this.originalLocation.getProvider());
            cloneLocation(cloneOriginalLocation, this.originalLocation);
            clonePopLocation.setOriginalLocation(cloneOriginalLocation);
        }
        clonePopLocation.setServerElapsedMillis(this.serverElapsedMillis);
        // A null list stays null in the clone, whereas a parcel round trip turns it into an empty
        // list.
        if (this.nmeaList != null) {
            clonePopLocation.setNmeaList(new ArrayList<String>(this.nmeaList));
        }
        clonePopLocation.setTimeGetNmea(this.timeGetNmea);
        clonePopLocation.setFixQuality(this.fixQuality);
        return clonePopLocation;
    }
}
