/*
 * Base parameter type whose toMap returns a new, empty, mutable HashMap for subclasses to fill
 * with their own keys.
 */
package jp.co.dorrato.planet.api;

import java.util.HashMap;
import java.util.Map;

import jp.co.dorrato.zzlib.api.core.ZzApiParamBase;

public class PlanetApiParamBase extends ZzApiParamBase {
    @Override
    public Map<String, String> toMap() {
        return new HashMap<>();
    }
}
