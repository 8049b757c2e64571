package com.velvoza.mipsdkmobile.callbacks;

public interface ConnectionCallback {
    void onConnected();
}
