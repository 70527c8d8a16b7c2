/*
 * T is the type the answer body is delivered as.
 */
package com.cyrenex.android.net;

/**
 * Receives the answer of a POP call, or the reason it failed.
 */
public interface FeedbackCallback<T> {
    void feedbackBody(T body);

    void failed(Exception e);
}
