// Stand-in for React Native 0.60's Promise interface, with its full set of abstract methods.
package com.facebook.react.bridge;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(String code, @Nonnull WritableMap userInfo);

    void reject(String code, String message, @Nonnull WritableMap userInfo);

    void reject(String code, Throwable throwable, WritableMap userInfo);

    void reject(String code, String message, Throwable throwable, WritableMap userInfo);

    void reject(String message);

    void reject(Throwable throwable);

    void reject(Throwable throwable, WritableMap userInfo);
}
