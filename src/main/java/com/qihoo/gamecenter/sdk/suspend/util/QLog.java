package com.qihoo.gamecenter.sdk.suspend.util;

import com.qihoo.gamecenter.sdk.common.cloud.Logger;

/** The float ball's log: the SDK's one Logger under the name the suspend files use. */
public class QLog extends Logger {
}
