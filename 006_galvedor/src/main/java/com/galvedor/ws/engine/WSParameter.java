/*
 * Holds a parameter name and value, both reassignable, plus a flag fixed at construction.
 */
package com.galvedor.ws.engine;

public class WSParameter
{
   public String paramName;
   public String value;
   public final boolean isURIPathParameter;

   public WSParameter(String paramName, String value, boolean isURIPathParameter)
   {
      this.paramName = paramName;
      this.value = value;
      this.isURIPathParameter = isURIPathParameter;
   }
}
