/*
 * Callback through which PersonalPage gets the personal centre's answer, error or data.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import com.qihoo.gamecenter.sdk.suspend.personal.model.PersonalResult;

public interface PersonalResultListener {
    void onResult(PersonalResult result);
}
