package com.zeus.core.api.base;

import com.zeus.user.api.entity.UserInfo;

/** Stand-in for the publisher SDK's init listener. */
public interface OnZeusInitListener {
    void onPrivacyPolicyAccept();

    void onSwitchUserAccount(UserInfo userInfo);
}
