/*
 * Defines a type that is both Describable and a Handle, and supplies an untyped Object through
 * get().
 */
package app.core;

import app.common.Handle;

public interface Supplier extends Describable, Handle {

  Object get();
}
