/*
 * Holds callbacks back until a condition is set. add buffers each parameter while the flag is
 * false. Once setFlag(true) has been called, the next add first replays the buffer in arrival
 * order through the listener and then delivers the new parameter. setFlag itself delivers nothing,
 * so buffered items wait for the following add.
 */
package com.cyrenex.android.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 该类只有在条件成立后才会调用回调方法，如果条件不满足将会存储用来补偿调用回调
 */

public class ConditionsTrueDo<Param> {

    List<Param> mList;

    ConditionsTrueListener<Param> mListener;

    /**
     * 该变量用来标志条件是否成立
     */
    boolean mFlag;

    /**
     * 保存调用次数的最大容量，防止占用的资源过多而导致内存泄露
     */
    int maxCounter = 1000;

    /**
     * A negative size keeps the default cap of 1000. The list-taking constructor also keeps 1000
     * and uses the given list as it is.
     */
    public ConditionsTrueDo(int size,ConditionsTrueListener<Param> listener) {
        if(size >= 0){
            maxCounter = size;
        }
        this.mListener = listener;
        mList = Collections.synchronizedList(new LinkedList<Param>());
    }

    public ConditionsTrueDo(ConditionsTrueListener<Param> listener) {
        this(1000,listener);
    }

    public ConditionsTrueDo(List<Param> list, ConditionsTrueListener<Param> listener){
        if(list == null){
            this.mList = Collections.synchronizedList(new ArrayList<Param>());
        }else {
            this.mList = list;
        }

        this.mListener = listener;
    }

    public void add(Param param) {

        if(param == null){
            return;
        }

        if(!mFlag){
            // At the cap the oldest item is dropped: with maxCounter 2, adding a, b, c leaves b
            // and c.
            if (mList.size() >= maxCounter) {
                mList.remove(0);
            }
            mList.add(param);
            return;
        }

        if(mListener != null){
            dispatchParam();
            mListener.getParam(param);
        }else {
            if (mList.size() >= maxCounter) {
                mList.remove(0);
            }
            mList.add(param);
        }

    }

    private void dispatchParam() {

        if (mList.isEmpty()) {
            return;
        }

        if (mListener != null) {
            Iterator<Param> iterator = mList.iterator();
            while (iterator.hasNext()) {
                Param buffered = iterator.next();
                // Each item leaves the buffer before the listener sees it.
                iterator.remove();
                mListener.getParam(buffered);
            }
        }
    }

    public void setFlag(boolean flag){
        this.mFlag = flag;
    }

    public void clear() {
        mList.clear();
    }

    public interface ConditionsTrueListener<Param> {
        void getParam(Param param);
    }
}
