/*
 * Adds no members of its own; all behavior comes from SerialContext.
 */
package com.weltalin.mitr.j2me.core;

import com.weltalin.mitr.j2me.dispatch.serial.SerialContext;

public class DefaultEventHandler 
	extends SerialContext
{
	
}
