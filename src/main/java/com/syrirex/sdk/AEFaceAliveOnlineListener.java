package com.syrirex.sdk;

/**
 * 在线活体检测回调
 */
public interface AEFaceAliveOnlineListener {
}
