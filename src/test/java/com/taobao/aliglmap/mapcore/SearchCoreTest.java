package com.taobao.aliglmap.mapcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchCoreTest {

    @After
    public void tearDown() {
        SearchCore.destory();
    }

    private static List<String> ids(List<POIInfo> pois) {
        List<String> ids = new ArrayList<>();
        for (POIInfo p : pois) {
            ids.add(p.poi_id);
        }
        return ids;
    }

    private static GraphPoint point(int layer, double lon, double lat) {
        GraphPoint p = new GraphPoint();
        p.layer = layer;
        p.longitude = lon;
        p.latitude = lat;
        return p;
    }

    @Test
    public void searchFindsLoadedPoisAndNearest() {
        // the JSON graph goes to the library as GBK bytes, so the Chinese names must come back intact
        SearchCore.initJsonGraph("[{\"poi_id\":\"cafe\",\"nameCN\":\"咖啡店\",\"namePY\":\"kafeidian\",\"nameEN\":\"Cafe\","
                + "\"poi_type\":3,\"floor\":1,\"xcoord\":120.10,\"ycoord\":30.20},"
                + "{\"poi_id\":\"wc\",\"nameCN\":\"卫生间\",\"namePY\":\"weishengjian\",\"nameEN\":\"Toilet\","
                + "\"poi_type\":2,\"floor\":1,\"xcoord\":120.20,\"ycoord\":30.20}]");
        SearchCore.initShapeGraph(new ArrayList<>(Arrays.asList("lift|电梯|dianti|Lift|5|2|120.11|30.20")));

        ArrayList<POIInfo> found = SearchCore.mapSearch("咖啡");
        assertEquals(Arrays.asList("cafe"), ids(found));
        POIInfo cafe = found.get(0);
        assertEquals("咖啡店", cafe.nameCN);
        assertEquals(3, cafe.poi_type);
        assertEquals(1, cafe.floor);
        assertEquals(120.10, cafe.xcoord, 1e-9);
        assertEquals(30.20, cafe.ycoord, 1e-9);
        assertEquals(Arrays.asList("lift"), ids(SearchCore.mapSearch("电梯")));
        assertEquals(Arrays.asList("wc"), ids(SearchCore.getMapPOIKeys("wei")));
        assertEquals(3, SearchCore.getMapPOIKeys("").size());

        // nearest on the same floor only: the lift is closer but on floor 2
        assertEquals("cafe", SearchCore.getPoint2NearestPOI(point(1, 120.12, 30.20)));
        assertEquals("wc", SearchCore.getPoint2NearestPOI(point(1, 120.19, 30.21)));
        assertEquals("lift", SearchCore.getPoint2NearestPOI(point(2, 120.19, 30.21)));
        assertNull(SearchCore.getPoint2NearestPOI(point(3, 120.12, 30.20)));

        SearchCore.destory();
        assertTrue(SearchCore.mapSearch("咖啡").isEmpty());
        assertNull(SearchCore.getPoint2NearestPOI(point(1, 120.12, 30.20)));
    }
}
