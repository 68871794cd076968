/*
 * Marker interface: it declares no methods, so implementing it adds no obligations.
 */
package com.alvitec.core.agents;

public interface TaskHost {
}
