/*
 * Holds only the AlviTecApp instance, set through the public field.
 */
package com.alvitec.app.system;

import com.alvitec.app.AlviTecApp;

public final class PhoneRegion {
   public AlviTecApp context;
}
