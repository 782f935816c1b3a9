/*
 * Base for calls that need auth: because isNeededAuthData is true, PlanetApiBase merges
 * Common.getCommonAuthHeader() into each request's headers.
 */
package jp.co.dorrato.planet.api.modules;

import java.util.Map;

import jp.co.dorrato.planet.api.PlanetApiBase;
import jp.co.dorrato.planet.common.Common;

public class ApiBaseAuthed extends PlanetApiBase {
    @Override
    public boolean isNeededAuthData() {
        return true;
    }

    @Override
    public Map<String, String> onSetAuthData() {
        return Common.getCommonAuthHeader();
    }
}
