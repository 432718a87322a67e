// Stand-in for the host platform's kd.sdk.tdc.tala.portrait.ITalentPortraitService: extension point adding rule engine inputs.
package kd.sdk.tdc.tala.portrait;

import java.util.Map;

public interface ITalentPortraitService {

    /** Extra input objects for the rule engine, by key, built from the caller's custom parameters. */
    Map<String, Object> getExtendedInputParam(Map<String, Object> customParam);
}
