package com.weltalin.mitr.j2me.dispatch.serial;

/**
 * Default context: builds no method structs and gives every method type id -1.
 */
public class SerialContext {
	
	public MitrVector createStruct(MitrMethod method) {
		return null;
	}
	
	public int typeId(MitrMethod meth) {
		return -1;
	}

}
