// Stand-in for React Native 0.60's PromiseImpl: keeps its first outcome and hands it to the JS side once.
package com.facebook.react.bridge;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PromiseImpl implements Promise {
    private static final String DEFAULT_ERROR = "EUNSPECIFIED";

    private @Nullable Callback mResolve;
    private @Nullable Callback mReject;

    public PromiseImpl(@Nullable Callback resolve, @Nullable Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public synchronized void resolve(@Nullable Object value) {
        if (mResolve != null) {
            mResolve.invoke(value);
        }
        mResolve = null;
        mReject = null;
    }

    @Override
    public synchronized void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        if (mReject != null) {
            // React Native's PromiseImpl also puts the throwable's native stack trace into this
            // error map; this stub leaves it out.
            WritableNativeMap error = new WritableNativeMap();
            error.putString("code", code != null ? code : DEFAULT_ERROR);
            if (message == null && throwable != null) {
                message = throwable.getMessage();
            }
            error.putString("message", message);
            if (userInfo != null) {
                error.putMap("userInfo", userInfo);
            }
            mReject.invoke(error);
        }
        mResolve = null;
        mReject = null;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, null, throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(String code, @Nonnull WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, String message, @Nonnull WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, null, throwable, userInfo);
    }

    @Override
    public void reject(String message) {
        reject(null, message, null, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, null, throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, null, throwable, userInfo);
    }
}
