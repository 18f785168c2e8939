/*
 * Wraps one int as a serialized node, written as a type byte plus four big-endian bytes. Equality
 * and hash follow the value, so equal integers act as one Hashtable key and share a reference id
 * when encoded.
 */
package com.weltalin.mitr.j2me.dispatch.serial;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MitrInteger extends MitrObject {
    private int value;
    
    public MitrInteger(int s)
    {
			value = s;
    }
		
		public final int hashCode()
		{
			return (new Integer(value)).hashCode();
		}
    
    public final boolean equals(Object o)
		{
			if (o instanceof MitrInteger)
			{
        int i = ((MitrInteger) o).value;
				if(value == i) {
		            return true;
		        } else {
		            return false;
		        }
			}
			else
			{
				return false;
			}
       
    }
    
    public final int getValue()
    {
    	return value;
    }
		
		protected final boolean writeBody(DataOutputStream dos, SerialContext context, Hashtable refs)
		throws IOException {
			dos.writeByte(TYPE_INTEGER);
			dos.writeInt(value);
			return clearDirty(true);
		}

		protected final void readBody(DataInputStream dis) throws IOException
		{
			value = dis.readInt();
		}

	/**
	 * Returns 0 when the text is not a decimal int, for example "12a", null, or a number beyond
	 * the int range.
	 */
	public static int parseValue(String s1) {
		int i1 = 0;
        
        try {
            i1 = Integer.parseInt(s1);
        } 
        catch (NumberFormatException f) { //this handles any non-numerical text
            i1 = 0;
        }
        
        return i1;
	}
}
