package com.galvedor.ws.api;

import com.galvedor.Value;

/**
 * Utility that converts string data of a variable to a Value instance. The
 * variable and its data are designated by an index.
 */
public interface IOutputVariableConverter
{
   /**
    * Attempts to convert string data into an appropriately typed value.
    * @param valText the string version of the variable value
    * @param varIndex the variable's index
    * @return the Value instance that represents the variable's value, or null
    */
   default public Value convertValue(String valText, int varIndex)
   {
      // Returning null means no conversion was made; implementations override this to return a
      // typed value for the variable's index.
      return null;  // no conversion
   }
}
