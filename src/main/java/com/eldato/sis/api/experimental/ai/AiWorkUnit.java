/*
 * Describes a unit of AI work as a map of string tags.
 */
package com.eldato.sis.api.experimental.ai;

import java.util.Map;

public interface AiWorkUnit {
    Map<String,String> tags();
}
