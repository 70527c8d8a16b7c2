/*
 * Location subclass that carries a positioning technique id, a solution flag, an optional original
 * fix and a string map, and moves all of them across process and serialization boundaries.
 * writeToParcel and CREATOR share one field order. Java serialization reuses that same parcel form
 * through writeReplace and SerializedForm.readResolve, so the writer and the reader must be
 * changed together. clone keeps every extra field, while toLocation keeps only the standard
 * Location fields.
 */
package com.cyrenex.android.common.beans;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WzOutLocation extends WzLocation {
    public static String FIX_QUALITY = "fixQuality";
    public static String SATELLITES_IN_USE = "SATELLITES_IN_USE";
    public static String BEIDOU_IN_USE = "BEIDOU_IN_USE";
    public static String CN0_GREAT_THAN_40 = "CN0_GREAT_THAN_40";
    public static String HORIZONTAL_DILUTION = "HORIZONTAL_DILUTION";
    public static String DGPS_AGE = "DGPS_AGE";
    public static String QUALITY_FLAG = "QUALITY_FLAG";
    public static String ERROR_FLAG = "ERROR_FLAG";
    public static String GNSS_CPU = "GNSS_CPU";
    public static String INS_CPU = "INS_CPU";
    public static String LIVE_COUNT = "LIVE_COUNT";
    public static String ACCURACY_RANGE = "ACCURACY_RANGE";




    /**
     * Solution types are parceled as their id; valueOf(int) maps an id back and throws
     * IllegalArgumentException for an id not listed, e.g. 11.
     */
    public enum SolutionFlag {
        /**
         * disabled solution
         */
        NONE(0, "NONE"),
        /**
         * fix solution
         */
        FIX(1, "FIX"),
        /**
         * float solution
         */
        FLOAT(2, "FLOAT"),
        /**
         * sbas solution
         */
        SBAS(3, "SBAS"),
        /**
         * dgps、rtd solution
         */
        DGPS(4, "DGPS"),
        /**
         * single solution
         */
        SINGLE(5, "SINGLE"),
        /**
         * ppp solution
         */
        PPP(6, "PPP"),
        /**
         * imu solution
         */
        DR(7, "DR"),
        /**
         * output internal point
         */
        INTERNAL(8, "INTERNAL"),
        /**
         * walk inertial
         */
        WALKINERTIAL(9, "WALKINERTIAL"),
        /**
         * forcing imu solution
         */
        FORCEINERTIAL(10, "FORCEINERTIAL");

        private final int mId;
        private final String mName;

        private SolutionFlag(final int id, final String name) {
            mId = id;
            mName = name;
        }

        /**
         * getter method
         *
         * @see SolutionFlag#mId
         * @return the id
         */
        public final int getId() {
            return mId;
        }

        /**
         * getter method
         *
         * @see SolutionFlag#mName
         * @return the name
         */
        public final String getName() {
            return mName;
        }

        /**
         * 根据type ID返回类型
         *
         * @param id 类型ID
         */
        public static WzOutLocation.SolutionFlag valueOf(final int id) {
            for (final WzOutLocation.SolutionFlag t : values()) {
                if (t.mId == id) {
                    return t;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Defaults to the GNSS id, 1, and is stored as a plain int, so any value given to setTech is
     * parceled unchecked.
     */
    private int mTech = WzLocationTech.GNSS.getId();

    /**
     * Must stay non-null for writeToParcel, which calls getId on it.
     */
    private SolutionFlag mSolutionFlag = SolutionFlag.NONE;

    /**
     * Optional; its presence is written to the parcel as a 1 or 0 flag.
     */
    private Location mOriginalLocation;

    /**
     * Stored as given by the constructor and setter; only clone makes a copy.
     */
    private Map<String, String> mExtraMap;

    /**
     * 构造函数
     *
     * @param provider provider provider
     */
    public WzOutLocation(final String provider) {
        super(provider);
    }

    /**
     * 构造函数
     *
     * @param location location
     */
    public WzOutLocation(final Location location) {
        this(location, null);
    }

    /**
     * 构造函数
     *
     * @param location         location
     * @param originalLocation originalLocation
     */
    public WzOutLocation(final Location location, final Location originalLocation) {
        this(location, originalLocation, null);
    }

    /**
     * 构造函数
     *
     * @param location         location
     * @param originalLocation originalLocation
     * @param extraMap         extraMap
     */
    public WzOutLocation(final Location location, final Location originalLocation, final Map<String, String> extraMap) {
        // Copies the standard fields through the Location copy constructor; tech and solution flag
        // keep their defaults even when location is itself a WzOutLocation.
        super(location);
        mOriginalLocation = originalLocation;
        mExtraMap = extraMap;
    }

    /**
     * setter method
     *
     * @param tech setter method
     * @see WzOutLocation#mTech
     */
    public void setTech(final int tech) {
        mTech = tech;
    }

    /**
     * setter method
     * @param solutionFlag 解类型
     */
    public void setSolutionFlag(final SolutionFlag solutionFlag) {
        mSolutionFlag = solutionFlag;
    }

    /**
     * setter method
     * @param originalLocation 原始定位点
     */
    public void setOriginalLocation(final Location originalLocation) {
        mOriginalLocation = originalLocation;
    }

    /**
     * setter method
     * @param extraMap 额外信息字典
     */
    public void setExtraMap(final Map<String, String> extraMap) {
        mExtraMap = extraMap;
    }

    /**
     * get the location tech
     *
     * @return the location tech
     */
    public int getTech() {
        return mTech;
    }

    /**
     * get the solution flag
     *
     * @return the solution flag
     */
    public SolutionFlag getSolutionFlag() {
        return mSolutionFlag;
    }

    @Override
    public Location getOriginalLocation() {
        return mOriginalLocation;
    }

    @Override
    public Map<String, String> getExtraMap() {
        return mExtraMap;
    }

    /**
     * Orders WzOutLocation instances by fix time, earliest first; any other object, including
     * null, yields -1 without comparing times.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof WzOutLocation) {
            WzOutLocation that = (WzOutLocation) o;
            return Long.compare(this.getTime(), that.getTime());
        } else {
            return -1;
        }
    }



    /** a {@link Creator} to parcel the object. */
    public static final Creator<WzOutLocation> CREATOR = new Creator<WzOutLocation>() {

        @Override
        public WzOutLocation createFromParcel(final Parcel in) {
            // The provider comes first because the instance must be constructed with it before the
            // remaining fields are read.
            String provider = in.readString();
            WzOutLocation loc = new WzOutLocation(provider);

            readLocation(loc,in);

            loc.setTech(in.readInt());
            // An id not in SolutionFlag makes valueOf throw, aborting the whole unparcel.
            loc.setSolutionFlag(SolutionFlag.valueOf(in.readInt()));
            // The loader of this Creator's class is passed for the map contents.
            loc.setExtraMap(in.readHashMap(getClass().getClassLoader()));
            int hasOriginalLocation = in.readInt();
            if (hasOriginalLocation == 1) {
                // The original fix's provider is not parceled, so it is restored as GPS_PROVIDER
                // whatever it was.
                loc.setOriginalLocation(new Location(LocationManager.GPS_PROVIDER));
                readLocation(loc.getOriginalLocation(),in);
            }
            return loc;
        }

        // Reads exactly what writeLocation writes, in the same order; a field added on one side
        // must be added at the same position on the other.
        private void readLocation(Location loc,final Parcel in) {
            loc.setTime(in.readLong());
            try {
                // getMethod throws rather than returning null, so on platforms without the method
                // the catch skips this long, just as writeLocation skips writing it.
                if (loc.getClass().getMethod("setElapsedRealtimeNanos", long.class) != null) {
                    loc.setElapsedRealtimeNanos(in.readLong());
                }
            } catch (Exception e) {
            }
            loc.setLatitude(in.readDouble());
            loc.setLongitude(in.readDouble());
            loc.setAltitude(in.readDouble());
            loc.setSpeed(in.readFloat());
            loc.setBearing(in.readFloat());
            loc.setAccuracy(in.readFloat());
            loc.setExtras(in.readBundle());
        }

        @Override
        public WzOutLocation[] newArray(final int size) {
            return new WzOutLocation[size];
        }
    };

    /**
     * Writes a Location without its provider; the caller writes the provider where it is needed.
     */
    private void writeLocation(Parcel parcel, Location loc) {
        parcel.writeLong(loc.getTime());
        try {
            if (loc.getClass().getMethod("getElapsedRealtimeNanos") != null) {
                parcel.writeLong(loc.getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
        }
        parcel.writeDouble(loc.getLatitude());
        parcel.writeDouble(loc.getLongitude());
        parcel.writeDouble(loc.getAltitude());
        parcel.writeFloat(loc.getSpeed());
        parcel.writeFloat(loc.getBearing());
        parcel.writeFloat(loc.getAccuracy());
        parcel.writeBundle(loc.getExtras());
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        // Layout: provider, location fields, tech, solution flag id, extra map, a 0/1 presence
        // int, then the original location's fields when present.
        parcel.writeString(getProvider());
        writeLocation(parcel,this);
        parcel.writeInt(mTech);
        parcel.writeInt(mSolutionFlag.getId());
        parcel.writeMap(mExtraMap);
        if (mOriginalLocation == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            writeLocation(parcel,mOriginalLocation);
        }
    }

    /**
     * Location is not serializable and has no no-arg constructor, so object streams carry the
     * parcel bytes of writeToParcel and rebuild the location from them through CREATOR.
     */
    private Object writeReplace() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        SerializedForm form = new SerializedForm(parcel.marshall());
        // Recycled once marshall has produced the byte array that the form keeps.
        parcel.recycle();
        return form;
    }

    private static class SerializedForm implements Serializable {
        private static final long serialVersionUID = 1L;
        private final byte[] data;

        SerializedForm(byte[] data) {
            this.data = data;
        }

        private Object readResolve() {
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // Rewinds to the start so CREATOR reads from the first field.
            parcel.setDataPosition(0);
            WzOutLocation location = CREATOR.createFromParcel(parcel);
            parcel.recycle();
            return location;
        }
    }

    /**
     * 克隆
     * @return 克隆对象
     */
    public Object clone() {
        // Builds a new instance through the Location copy constructor instead of super.clone, then
        // sets tech and flag, which that constructor leaves at their defaults.
        WzOutLocation newOne = new WzOutLocation(this);

        newOne.setTech(mTech);
        newOne.setSolutionFlag(mSolutionFlag);

        // The map and original location are copied so the clone can be changed without affecting
        // this instance; the map becomes a HashMap whatever its original type.
        if ( mExtraMap != null ) {
            newOne.setExtraMap(new HashMap<String, String>(mExtraMap));
        }

        if ( mOriginalLocation != null ) {
            newOne.setOriginalLocation(new Location(mOriginalLocation));
        }

        return newOne;
    }

    /**
     * 转换为location对象
     * @param provider location provider
     * @return location
     */
    public Location toLocation(String provider) {
        // Keeps only the standard Location fields under the given provider; tech, solution flag,
        // extra map and original location are not carried.
        Location location = new Location(provider);

        location.setLatitude(getLatitude());
        location.setLongitude(getLongitude());
        location.setAltitude(getAltitude());
        location.setTime(getTime());
        location.setAccuracy(getAccuracy());
        location.setSpeed(getSpeed());
        location.setBearing(getBearing());

        try {
            if (location.getClass().getMethod("getElapsedRealtimeNanos") != null) {
                location.setElapsedRealtimeNanos(getElapsedRealtimeNanos());
            }
        } catch (Exception e) {
        }

        location.setExtras(getExtras());
        // A missing or non-positive time is replaced by the current wall-clock time, e.g. 0
        // becomes System.currentTimeMillis().
        if (location.getTime() <= 0) {
            location.setTime(System.currentTimeMillis());
        }
        return location;
    }
}
