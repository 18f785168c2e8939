/*
 * Holds the engine passed at construction in a public field.
 */
package com.weltalin.mitr.j2me.core;

public final class EngineHolder
{

 public AppEngine engine = null;

 public EngineHolder(AppEngine a_engine)
 {
  engine = a_engine;
 }

}
