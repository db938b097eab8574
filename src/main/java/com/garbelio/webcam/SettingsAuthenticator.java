/*
 * Checks each request against LOGIN and PASSWORD, which are read afresh on every call, so a change
 * applies to the next request.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.http.Authenticator;
import com.garbelio.webcam.utils.Settings;
import com.garbelio.webcam.utils.StringSetting;

/**
 * With LOGIN empty every request passes; otherwise the credentials must be LOGIN:PASSWORD.
 */
final class SettingsAuthenticator extends Authenticator {
    public boolean checkAuth(String uri, String auth) {
        String login = Settings.getString(StringSetting.LOGIN);
        // auth is compared as text: with LOGIN me and PASSWORD pw, only "me:pw" passes.
        return login.length() == 0
                || (login + ":" + Settings.getString(StringSetting.PASSWORD)).equals(auth);
    }
}
