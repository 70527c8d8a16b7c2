/*
 * Keeps an in-memory log of debug messages from the event bus for a viewer that reads it line by
 * line. onEvent adds timestamped lines to a pending list, newList, and frush moves them into
 * dataList, which getSize and getData read. frush also applies the two text filters and caps the
 * size. Both lists change only under the monitor of the one instance getDefault creates.
 */
package com.cyrenex.android.common.eventbus;

import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DebugLogData {
    private static final String TAG = DebugLogData.class.getSimpleName();
    private static int MAX_SIZE = 800;
    private static int REDUCE_SIZE = 200;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss ", Locale.CHINA);
    private List<String> dataList = new ArrayList<>();
    private List<String> newList = new ArrayList<>();
    private String filterString1;
    private String filterString2;
    private String preMessage;

    private static volatile DebugLogData defaultInstance;

    public static DebugLogData getDefault(){
        if (defaultInstance == null) {
            synchronized (DebugLogData.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DebugLogData();
                }
            }
        }
        return defaultInstance;
    }

    private DebugLogData(){

    }

    public String getFilterString1(){
        return filterString1;
    }

    public String getFilterString2(){
        return filterString2;
    }

    public int getSize(){
        synchronized (this){
            return dataList.size();
        }
    }

    public String getData(int lineno) {
        synchronized (this) {
            // Out-of-range indexes give an empty string rather than an exception.
            if (lineno >= 0 && lineno < dataList.size()) {
                return dataList.get(lineno);
            }
            return "";
        }
    }

    /**
     * Keeps a line when either filter is empty or the line contains either one; the input list is
     * only read, never changed.
     */
    private List<String> filter(final List<String> list, String filterString1, String filterString2){
        List<String> newList = new ArrayList<>();
        for (String s: list){
            if (TextUtils.isEmpty(filterString1) || s.contains(filterString1)
                    || TextUtils.isEmpty(filterString2) || s.contains(filterString2)){
                newList.add(s);
            }
        }
        return newList;
    }

    public void frush(String filterString1, String filterString2){
        synchronized (this) {
            // Both arguments must be non-null because they are trimmed.
            filterString1 = filterString1.trim();
            filterString2 = filterString2.trim();
            if (!filterString1.equals(this.filterString1) || !filterString2.equals(this.filterString2)) {
                dataList = filter(dataList, filterString1, filterString2);
                newList = filter(newList, filterString1, filterString2);
                this.filterString1 = filterString1;
                this.filterString2 = filterString2;
                // The last pending line may have been filtered out.
                preMessage = null;
            }
            if (newList.size() > 0) {
                if (newList.size() >= MAX_SIZE - REDUCE_SIZE) {
                    dataList.clear();
                    dataList.add("...");
                } else {
                    int lastitem = MAX_SIZE - newList.size();
                    int reduceSize = dataList.size() - lastitem;
                    if (reduceSize > 0) {
                        List<String> list = dataList.subList(reduceSize, dataList.size());
                        dataList = new ArrayList<>();
                        dataList.add("...");
                        dataList.addAll(list);
                    }
                }
                dataList.addAll(newList);
                newList.clear();
                // newList is now empty, so a repeat of the last message must start a new line
                // rather than look for a last pending entry.
                preMessage = null;
            }
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event){
        if (event.getType() != 1){
            return;
        }
        String message = event.getMessage();
        if (TextUtils.isEmpty(message)){
            return;
        }
        // Drops the message only when both filters are set and it contains neither, the same test
        // that filter applies.
        if (!TextUtils.isEmpty(filterString1) && !message.contains(filterString1)
                && !TextUtils.isEmpty(filterString2) && !message.contains(filterString2)){
            return;
        }
        // This is the same monitor as synchronized (this), since the private constructor leaves
        // getDefault's object as the only instance; the shared date format is used only here.
        synchronized (defaultInstance) {
            StringBuilder sb = new StringBuilder();
            sb.append(sdf.format(new Date(event.getTime())));
            // A repeat of the previous message puts the new time in front of the last line:
            // "10:00:01 : hi" repeated at 10:00:02 becomes "10:00:02  10:00:01 : hi".
            if (preMessage != null && preMessage.equals(message)) {
                sb.append(" ");
                sb.append(newList.get(newList.size()-1));
                newList.remove(newList.size()-1);
                newList.add(sb.toString());
            } else {
                sb.append(": " + message);
                newList.add(sb.toString());
                preMessage = message;
            }
            if (newList.size() >= MAX_SIZE){
                // When pending lines reach MAX_SIZE the oldest REDUCE_SIZE are dropped, leaving
                // 600.
                newList = new ArrayList<>(newList.subList(REDUCE_SIZE, newList.size()));
            }
        }
    }
}
